package org.daltalia.runtime.test.framework;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.avalon.excalibur.datasource.DataSourceComponent;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang.text.StrSubstitutor;

/**
 * The settings of the test databases, keyed <code>&lt;type&gt;.driver|url|user|password|start|stop</code>, and
 * the run of their start and stop scripts.
 */
class DatabaseProperties
{
    private static final Path PROPERTIES_PATH = Paths.get("test", "environments", "databases.properties");
    
    private final Properties _properties = new Properties();
    private final Set<String> _dbsToShutdown = new HashSet<>();
    private String _startedDbType;
    
    /**
     * Reads the database settings, when the file exists
     * @throws IOException if the file cannot be read
     */
    DatabaseProperties() throws IOException
    {
        if (Files.exists(PROPERTIES_PATH))
        {
            try (Reader reader = Files.newBufferedReader(PROPERTIES_PATH))
            {
                _properties.load(reader);
            }
        }
    }
    
    /**
     * Retrieves the database type of a test
     * @param test the test
     * @return the type, or null when the test needs no database
     */
    static String getDBType(Object test)
    {
        return test instanceof CocoonTestCase ? ((CocoonTestCase) test).getDBType() : null;
    }
    
    /**
     * Retrieves a setting of a database type
     * @param dbType the database type
     * @param key the setting's key, such as url
     * @return the value, or null
     */
    String get(String dbType, String key)
    {
        return _properties.getProperty(dbType + "." + key);
    }
    
    /**
     * Runs the start script of the test's database type, if any
     * @param test the test
     * @param variables the values that replace ${name} in the script
     * @throws Exception if the script fails
     */
    void executeStartScripts(Object test, Map<String, String> variables) throws Exception
    {
        _startedDbType = getDBType(test);
        if (_startedDbType != null)
        {
            _execute(get(_startedDbType, "start"), variables);
        }
    }
    
    /**
     * Keeps the started database type when the running platform holds a data source, or when no platform can tell
     * @param serviceManager the platform's service manager, null when it is not OK or did not start
     */
    void retrieveDbsToShutdown(ServiceManager serviceManager)
    {
        if (_startedDbType != null && (serviceManager == null || serviceManager.hasService(DataSourceComponent.ROLE)))
        {
            _dbsToShutdown.add(_startedDbType);
        }
    }
    
    /**
     * Runs the stop script of each database kept by {@link #retrieveDbsToShutdown(ServiceManager)}
     * @param test the test
     * @param configSet the config set the platform ran on
     * @throws Exception if a script fails
     */
    void executeStopScripts(Object test, TestConfigSet configSet) throws Exception
    {
        Map<String, String> variables = new VariableHandler(test, this).variableValues();
        for (String dbType : _dbsToShutdown)
        {
            AbstractBaseTestCase._staticLogger.info("Stopping database '{}' used with {}", dbType, configSet);
            _execute(get(dbType, "stop"), variables);
        }
        _dbsToShutdown.clear();
    }
    
    private static void _execute(String script, Map<String, String> variables) throws Exception
    {
        if (script != null)
        {
            int exitCode = new ProcessBuilder("sh", "-c", StrSubstitutor.replace(script, variables)).inheritIO().start().waitFor();
            if (exitCode != 0)
            {
                throw new IOException("The database script '" + script + "' failed with exit code " + exitCode);
            }
        }
    }
}
