package org.daltalia.runtime.test.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.avalon.excalibur.datasource.DataSourceComponent;
import org.apache.avalon.framework.service.ServiceManager;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * A test with a database type: its scripts run around the platform, which holds its data source.
 */
public class DatabaseTest
{
    private static final Path _TRACE = Paths.get("target", "databases.trace");
    private static final String _START = "start hsqldb jdbc:hsqldb:mem:daltalia";
    private static final String _STOP = "stop hsqldb jdbc:hsqldb:mem:daltalia";
    
    /**
     * A test on the in-memory HSQLDB type
     */
    public static class WithHsqldb extends AbstractRuntimeTestCase2018 implements CocoonTestCase
    {
        private static DataSourceComponent _dataSource;
        
        @Override
        public TestConfigSet getConfigSet()
        {
            return EnvironmentTest.CONFIG_SET;
        }
        
        @Override
        public String getDBType()
        {
            return "hsqldb";
        }
        
        @Override
        public void lookupComponents(ServiceManager manager) throws Exception
        {
            _dataSource = (DataSourceComponent) manager.lookup(DataSourceComponent.ROLE);
        }
        
        /**
         * The start script ran before, and the data source answers
         * @throws Exception if the database fails
         */
        @Test
        public void testDataSource() throws Exception
        {
            assertEquals(List.of(_START), Files.readAllLines(_TRACE));
            try (Connection connection = _dataSource.getConnection(); ResultSet result = connection.createStatement().executeQuery("VALUES 1"))
            {
                assertTrue(result.next());
            }
        }
    }
    
    /**
     * The HSQLDB type on a home that is already locked, so the start fails after the start script
     */
    public static class LockedHome extends LifecycleTest.LockedHome
    {
        @Override
        public String getDBType()
        {
            return "hsqldb";
        }
    }
    
    /**
     * The start script runs before the start, the stop script after the stop, both with the type's variables,
     * and the stop script also runs when the start fails.
     * @throws Exception if the trace cannot be read
     */
    @Test
    public void testDatabaseLifecycle() throws Exception
    {
        Files.deleteIfExists(_TRACE);
        Result result = JUnitCore.runClasses(WithHsqldb.class);
        assertTrue(result.getFailures().toString(), result.wasSuccessful() && result.getRunCount() == 1);
        assertEquals(List.of(_START, _STOP), Files.readAllLines(_TRACE));
        
        Files.delete(_TRACE);
        assertFalse(JUnitCore.runClasses(LockedHome.class).wasSuccessful());
        assertEquals(List.of(_START, _STOP), Files.readAllLines(_TRACE));
    }
    
    /**
     * The variables of a database type hide its password for the log.
     * @throws Exception if the settings cannot be read
     */
    @Test
    public void testHiddenPasswords() throws Exception
    {
        VariableHandler variables = new VariableHandler(new WithHsqldb(), new DatabaseProperties());
        assertEquals("secret", variables.variableValues().get("db.password"));
        assertEquals("********", variables.variableValuesWithHiddenPasswords().get("db.password"));
    }
}
