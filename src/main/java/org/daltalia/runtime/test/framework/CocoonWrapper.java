package org.daltalia.runtime.test.framework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.daltalia.runtime.plugin.PluginsManager;
import org.apache.avalon.excalibur.logger.LoggerLoggerManager;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.Cocoon;
import org.apache.cocoon.Constants;
import org.apache.cocoon.components.CocoonComponentManager;
import org.apache.cocoon.environment.commandline.CommandLineContext;

/**
 * A Cocoon running in-process on a webapp folder, beside the plugins' components.
 */
public class CocoonWrapper
{
    private static final String _SAX_DRIVER = "org.xml.sax.driver";
    
    private final Logger _logger = new ConsoleLogger(ConsoleLogger.LEVEL_WARN);
    private final CommandLineContext _context;
    private final Cocoon _cocoon;
    
    /**
     * Starts Cocoon on a webapp folder, configured by its WEB-INF/cocoon.xconf
     * @param webappPath the webapp folder
     * @throws Exception if Cocoon fails to start
     */
    CocoonWrapper(String webappPath) throws Exception
    {
        boolean saxDriverUnset = System.getProperty(_SAX_DRIVER) == null;
        _cocoon = new Cocoon();
        if (saxDriverUnset)
        {
            // Cocoon names a parser that is not on the class path
            System.clearProperty(_SAX_DRIVER);
        }
        _cocoon.enableLogging(_logger);
        _cocoon.setLoggerManager(new LoggerLoggerManager(_logger));
        
        _context = new CommandLineContext(webappPath);
        _context.enableLogging(_logger);
        
        DefaultContext context = new DefaultContext();
        context.put(Constants.CONTEXT_ENVIRONMENT_CONTEXT, _context);
        context.put(Constants.CONTEXT_CONFIG_URL, new File(webappPath, "WEB-INF/cocoon.xconf").toURI().toURL());
        context.put(Constants.CONTEXT_WORK_DIR, Files.createDirectories(AbstractRuntimeTestCase2018.TMP_PATH.resolve("cocoon-work")).toFile());
        context.put(Constants.CONTEXT_CLASS_LOADER, getClass().getClassLoader());
        context.put(Constants.CONTEXT_CLASSPATH, "");
        _cocoon.contextualize(context);
        _cocoon.initialize();
    }
    
    /**
     * Retrieves the plugins' components
     * @return the service manager, or null when the plugins are not OK
     */
    public ServiceManager getServiceManager()
    {
        PluginsManager pluginsManager = PluginsManager.getInstance();
        return pluginsManager == null ? null : pluginsManager.getServiceManager();
    }
    
    /**
     * Enters a new environment on the empty URI
     * @param contextPath the context path of its request
     * @return a map holding the environment under "environment"
     */
    public Map<String, Object> enterEnvironment(String contextPath)
    {
        TestEnvironment environment = _createEnvironment("", new HashMap<>(), new HashMap<>(), contextPath, new ByteArrayOutputStream());
        CocoonComponentManager.enterEnvironment(environment, _cocoon.getComponentManager(), _cocoon);
        Map<String, Object> result = new HashMap<>();
        result.put("environment", environment);
        return result;
    }
    
    /**
     * Leaves the environment entered last
     * @param environment the map that {@link #enterEnvironment(String)} returned
     */
    public void leaveEnvironment(Map<String, Object> environment)
    {
        CocoonComponentManager.leaveEnvironment();
    }
    
    /**
     * Processes a request through the sitemap
     * @param uri the request's URI, without leading slash
     * @param parameters the request parameters
     * @param headers the request headers
     * @param output receives the response
     * @return <code>true</code> if a pipeline processed the request
     * @throws Exception if the processing fails
     */
    boolean process(String uri, Map<String, String> parameters, Map<String, String> headers, OutputStream output) throws Exception
    {
        return _cocoon.process(_createEnvironment(uri, parameters, headers, "", output));
    }
    
    private TestEnvironment _createEnvironment(String uri, Map<String, String> parameters, Map<String, String> headers, String contextPath, OutputStream output)
    {
        try
        {
            return new TestEnvironment(uri, parameters, new HashMap<>(), headers, contextPath, _context, _logger, output);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException("Invalid webapp folder", e);
        }
    }
    
    /**
     * Stops Cocoon
     */
    void dispose()
    {
        _cocoon.dispose();
    }
}
