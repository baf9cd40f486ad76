package org.daltalia.runtime.test.framework;

import org.apache.avalon.framework.service.ServiceManager;

/**
 * A test case that runs against a started Cocoon application.
 */
public interface CocoonTestCase
{
    /**
     * The config set of the application to start
     * @return the config set
     */
    TestConfigSet getConfigSet();
    
    /**
     * Tells if an environment is entered right after the start
     * @return <code>true</code> to enter the environment of the config set's context path
     */
    default boolean withInitialEnvironment()
    {
        return false;
    }
    
    /**
     * Looks up the components that the tests use. Keep them in static fields.
     * @param manager the service manager of the started application
     * @throws Exception if a lookup fails
     */
    default void lookupComponents(ServiceManager manager) throws Exception
    {
        // nothing by default
    }
    
    /**
     * Prepares the looked up components
     * @throws Exception if the preparation fails
     */
    default void prepareComponents() throws Exception
    {
        // nothing by default
    }
    
    /**
     * The type of database that the test needs
     * @return the database type of databases.properties, or null for no database
     */
    default String getDBType()
    {
        return null;
    }
}
