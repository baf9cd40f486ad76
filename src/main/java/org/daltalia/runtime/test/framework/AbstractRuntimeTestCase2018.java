package org.daltalia.runtime.test.framework;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.daltalia.runtime.data.DaltaliaHomeLock;
import org.daltalia.runtime.plugin.IncludePolicyFeatureActivator;
import org.daltalia.runtime.plugin.PluginsManager;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Environment;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Response;
import org.apache.cocoon.environment.commandline.CommandLineRequest;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

/**
 * Abstract test case that handles lifecycle of Daltalia Platform (start and stop).<br/>
 * By default, the platform is started once before all tests of the class and stopped after them.
 * Annotate the class with {@link Unoptimized} to start and stop it around each test.
 */
public abstract class AbstractRuntimeTestCase2018 extends AbstractBaseTestCase implements BeforeAndAfterClassTestCase, WithRuntimeFeaturesTestCase
{
    /** Data directory, removed before and after the tests */
    protected static final Path DATA_HOME_PATH = Paths.get ("test", "environments", "webapp", "WEB-INF", "data");
    
    /** Temporary directory, removed before and after the tests */
    protected static final Path TMP_PATH = Paths.get ("tmp");
    
    /** DaltaliaHome lock */
    protected static DaltaliaHomeLock _daltaliaHomeLock;
    
    private static String _webappPath;
    
    private static DatabaseProperties _dbProperties;
    private static VariableHandler _variableHandler;
    private static CocoonWrapper _cocoon;
    private static TestConfigSet _resolvedConfigSet;
    
    /** The current test environment */
    private static Map<String, Object> _environment;
    
    /**
     * Read once per instance. Without Unoptimized, the platform starts in beforeClass and stops in
     * afterClass. With it, the platform starts and stops around each test. All state below is
     * static, so every test of the class shares one platform.
     */
    private final boolean _optimized = !getClass().isAnnotationPresent(Unoptimized.class);
    
    @Override
    public final void beforeClass() throws Exception
    {
        if (_optimized)
        {
            _beforeCatchingException();
        }
    }
    
    @Before
    public final void beforeTest() throws Exception
    {
        if (!_optimized)
        {
            _beforeCatchingException();
        }
    }
    
    /**
     * Runs the setup, and cleans up if it fails
     * @throws Exception if the setup fails
     */
    private void _beforeCatchingException() throws Exception
    {
        // If setup fails midway, essentialsAfter runs to undo what did start, such as start
        // scripts and the home lock. The original failure is always rethrown, even when that
        // cleanup fails too.
        try
        {
            essentialsBefore();
        }
        catch (Throwable t)
        {
            try
            {
                // try to force cleaning
                essentialsAfter();
            }
            catch (Exception e)
            {
                // Both errors are logged, because only the setup failure is carried by the thrown
                // exception.
                _logger.error("An unexpected exception occured during tearDown after an error occured during setUp", e);
                _logger.error("The initial error was: ", t);
            }
            throw new Exception("Exception during setUp", t);
        }
    }

    /**
     * Initializes the test environment and starts the application
     * @throws Exception if the initialization fails
     */
    protected void essentialsBefore() throws Exception
    {
        // Starts from empty data and tmp directories so leftovers of an earlier run cannot affect
        // this one.
        _deleteDirectories();
        
        _dbProperties = new DatabaseProperties();
        // The variable handler takes the database properties, so they must be created first. The
        // start scripts run before the application so databases are ready when it starts.
        _variableHandler = new VariableHandler(this, _dbProperties);
        // Launch start scripts
        _dbProperties.executeStartScripts(this, _variableHandler.variableValues());
        
        // Start the Daltalia Application
        _startCocoon();
    }
    
    /**
     * Removes some directories to clean environment
     */
    private static void _deleteDirectories()
    {
        long start = System.currentTimeMillis();
        for (Path path : new Path[] {DATA_HOME_PATH, TMP_PATH})
        {
            try
            {
                // A failed deletion is only logged. Setup and teardown go on regardless.
                FileUtils.deleteDirectory(path.toFile());
                _staticLogger.info("Directory '{}' was successfully removed.", path);
            }
            catch (Exception e)
            {
                _staticLogger.error("Cannot remove directory '{}'. It can lead to unstable test running.", path, e);
            }
        }
        _staticLogger.info("Deletion of directories ended in {}ms", System.currentTimeMillis() - start);
    }
    
    private void _startCocoon() throws Exception
    {
        if (this instanceof CocoonTestCase)
        {
            long start = System.currentTimeMillis();
            
            CocoonTestCase cocoonTestInstance = (CocoonTestCase) this;
            TestConfigSet configSet = cocoonTestInstance.getConfigSet();
            
            Map<String, String> variableValues = _variableHandler.variableValues();
                        
            // log variables and configSet
            _logger.info("Using configSet {}\n with values {}", configSet, _variableHandler.variableValuesWithHiddenPasswords());
            
            // Only the resolved set is kept. Its webapp path and temporary files are used later,
            // and the stop scripts also need it.
            _resolvedConfigSet = configSet.resolve(variableValues);
            _webappPath = _resolvedConfigSet.getWebappPath();
            
            // log variables and resolved configSet
            _logger.info("Using resolved configSet {}", _resolvedConfigSet);

            // The context path is read from the set as given, not from the resolved one.
            String contextPath = configSet.getContextPath();
            
            // Create a cocoon instance
            startCocoon(_resolvedConfigSet);
            
            if (cocoonTestInstance.withInitialEnvironment())
            {
                _environment = enterEnvironment(contextPath);
            }

            ServiceManager serviceManager = _cocoon.getServiceManager();
            // When plugins are in safe or error mode, components are neither looked up nor
            // prepared. Setup still succeeds, so the tests then run without them.
            if (!isPluginsManagerOk() || serviceManager == null)
            {
                _logger.error("No ServiceManager available. It may be due to PluginsManager in safe or error mode. Please refer to previous logs.");
            }
            else
            {
                // Prepare the tests
                cocoonTestInstance.lookupComponents(serviceManager);
                cocoonTestInstance.prepareComponents();
            }
            
            _logger.info("Start of Cocoon ended in {}ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * Start the Cocoon application by using data from previous refreshed config set.
     * @param configSet the TestConfigSet
     * @throws Exception if we can't start the cocoon application
     */
    protected void startCocoon (TestConfigSet configSet) throws Exception
    {
        
        // Only a CocoonTestCase gets feature filtering, computed for its database type. Any other
        // subclass passes null, which means no filtering at all.
        _startCocoonApplication(configSet, this instanceof CocoonTestCase
                ? new NeededFeatures(this, _optimized).compute(Optional.ofNullable(((CocoonTestCase) this).getDBType()))
                        : null);
    }

    /**
     * Start the Cocoon application by using data from previous refreshed config set.
     * @param configSet the TestConfigSet
     * @param useIncludePolicyWithFeatures the features that should be enabled or disabled in the include policy of the plugin loader. Emtpy set means all needed feature in
     *        test will be enabled and that's all. null means no feature filtering at all
     * @throws Exception if we can't start the cocoon application
     */
    protected void startCocoon (TestConfigSet configSet, Collection<IncludePolicyFeatureActivator.IncludedFeature> useIncludePolicyWithFeatures) throws Exception
    {
        
        // A null collection stays null, so there is no filtering. Any other collection, even an
        // empty one, is merged with the features the test needs.
        _startCocoonApplication(configSet, useIncludePolicyWithFeatures == null ? null : CollectionUtils.union(useIncludePolicyWithFeatures, new NeededFeatures(this, _optimized).compute(Optional.empty())));
    }
    
    private void _startCocoonApplication(TestConfigSet configSet, Collection<IncludePolicyFeatureActivator.IncludedFeature> useIncludePolicyWithFeatures) throws Exception
    {
        Objects.requireNonNull(configSet);
        Objects.requireNonNull(configSet.getRuntime());
        Objects.requireNonNull(configSet.getConfigFile());
        Objects.requireNonNull(configSet.getWebappPath());
        
        DaltaliaHomeLockWrapper lockWrapper = new DaltaliaHomeLockWrapper();
        try 
        {
            _cocoon = CocoonHelper.startApplication(configSet, _logger, lockWrapper, useIncludePolicyWithFeatures);
        }
        finally 
        {
            // Stored in finally so that a lock taken by a start that then failed can still be
            // released by stopCocoon.
            _daltaliaHomeLock = lockWrapper.getLock().orElse(null);
        }
    }
    
    /**
     * Retrieve the Cocoon application
     * @return the Cocoon application
     */
    protected final CocoonWrapper getCocoonWrapper()
    {
        return _cocoon;
    }
    
    /**
     * Retrieves the webapp path used in the current test
     * @return the webapp path
     */
    protected final String getWebappPath()
    {
        return _webappPath;
    }
    
    @Override
    public final void afterClass() throws Exception
    {
        if (_optimized)
        {
            essentialsAfter();
        }
    }
    
    @After
    public final void afterTest() throws Exception
    {
        if (!_optimized)
        {
            essentialsAfter();
        }
    }
    
    /**
     * Stops the application and cleans the test environment
     * @throws Exception if something wrong happens
     */
    protected void essentialsAfter() throws Exception
    {
        // Shutdown runs once setup got as far as the start scripts, even if Cocoon did not start. The databases are
        // listed first because stopping clears the service manager. The stop scripts run after the
        // stop and before _deleteTmpFiles, which clears _resolvedConfigSet.
        if (_dbProperties != null)
        {
            // Retrieve the databases to shut down
            _dbProperties.retrieveDbsToShutdown(_cocoon == null ? null : _cocoon.getServiceManager());
            
            _stopCocoon();
            
            // Launch stop scripts
            _dbProperties.executeStopScripts(this, _resolvedConfigSet);
        }
        
        // Cleared so that a second teardown, for example after a failed setup, does not run the
        // stop scripts again.
        _dbProperties = null;
        
        _deleteTmpFiles();
        _deleteDirectories();
    }

    private void _stopCocoon()
    {
        if (this instanceof CocoonTestCase)
        {
            long start = System.currentTimeMillis();
            
            // The environment must be left while _cocoon is still set, because leaveEnvironment
            // does nothing once it is null.
            leaveEnvironment();

            stopCocoon();
            
            _logger.info("End of Cocoon ended in {}ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * On all cases, stops the running Cocoon instance
     */
    protected void stopCocoon()
    {
        CocoonHelper.stopApplication(_cocoon, _daltaliaHomeLock, _logger);

        // Both fields are cleared so later environment calls and teardowns treat the platform as
        // stopped.
        _cocoon = null;
        _daltaliaHomeLock = null;
    }
    
    private static void _deleteTmpFiles()
    {
        if (_resolvedConfigSet != null)
        {
            _resolvedConfigSet.removeTmpFiles(_staticLogger);
            
            _resolvedConfigSet = null;
        }
    }
    
    /**
     * Enters a test environment, and returns the resulting <code>Map</code> for use in the test. If there was already an environment in place,
     * it is left.
     * @param contextPath The context path the request should target
     * @return The new test environment
     */
    protected Map<String, Object> enterEnvironment(String contextPath)
    {
        // Any previous environment is left first, so at most one is active. Without a running
        // Cocoon, this returns null and no environment is kept.
        leaveEnvironment();
        
        if (_cocoon != null)
        {
            _environment = _cocoon.enterEnvironment(contextPath);
            return _environment;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Leaves the current test environment.
     */
    protected void leaveEnvironment()
    {
        if (_cocoon != null && _environment != null)
        {
            try
            {
                // Failures are swallowed so the environment reference is always cleared and
                // teardown can continue.
                _cocoon.leaveEnvironment(_environment);
            }
            catch (Exception e)
            {
                // ignore
            }
            _environment = null;
        }
    }
    
    /**
     * Mock a server
     * @param port the server port
     * @return the http server mocked
     * @throws IOException if a problem occurs
     */
    protected static final HttpServer mockServer(int port) throws IOException
    {
        return ServerMocker.mockServer(port, _cocoon);
    }
    
    /**
     * Detects if the start of Cocoon had an error
     * @return <code>true</code> if {@link PluginsManager} was intiialized and its status is OK
     */
    protected static final boolean isPluginsManagerOk()
    {
        // Reports false when no PluginsManager instance exists yet, for example before start or
        // after a failed start.
        return Optional.ofNullable(PluginsManager.getInstance())
            .map(PluginsManager::getStatus)
            .map(PluginsManager.Status.OK::equals)
            .orElse(false);
    }

    /**
     * Retrieves the request object from the environment
     * @return the request
     */
    protected final CommandLineRequest getRequest()
    {
        Objects.requireNonNull(_environment, "Error. The environment is not available to get the request.");
        // Expects the map from CocoonWrapper.enterEnvironment to hold the Cocoon Environment under
        // the key "environment".
        Environment env = (Environment) _environment.get("environment");
        return (CommandLineRequest) ObjectModelHelper.getRequest(env.getObjectModel());
    }

    /**
     * Retrieves the response object from the environment
     * @return the response.
     */
    protected final Response getResponse()
    {
        Objects.requireNonNull(_environment, "Error. The environment is not available to get the response.");
        Environment env = (Environment) _environment.get("environment");
        return ObjectModelHelper.getResponse(env.getObjectModel());
    }
}
