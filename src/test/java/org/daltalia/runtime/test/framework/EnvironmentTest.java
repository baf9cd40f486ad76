package org.daltalia.runtime.test.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The environment entered at the start, and switched by the test.
 */
public class EnvironmentTest extends AbstractRuntimeTestCase2018 implements CocoonTestCase
{
    /** The config set of the test environment */
    static final TestConfigSet CONFIG_SET = new TestConfigSet("test/environments/runtime.xml", "test/environments/config.xml", "test/environments/webapp", "/daltalia");
    
    @Override
    public TestConfigSet getConfigSet()
    {
        return CONFIG_SET;
    }
    
    @Override
    public boolean withInitialEnvironment()
    {
        return true;
    }
    
    /**
     * The request carries the config set's context path until another environment is entered, and no environment
     * is entered without a running Cocoon.
     */
    @Test
    public void testEnvironment()
    {
        assertEquals("/daltalia", getRequest().getContextPath());
        assertNotNull(getResponse());
        
        enterEnvironment("/other");
        assertEquals("/other", getRequest().getContextPath());
        
        stopCocoon();
        assertNull(enterEnvironment("/other"));
    }
}
