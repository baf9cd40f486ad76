/*
 * Runs a test case whose config file is missing and checks that the plugins are in safe mode, no
 * service manager exists, and the lookupComponents hook never ran.
 */
package org.daltalia.runtime.test.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.apache.avalon.framework.service.ServiceManager;
import org.daltalia.runtime.plugin.PluginsManager;
import org.junit.Test;

/**
 * A missing config file starts the plugins in safe mode, and the tests still run.
 */
public class SafeModeTest extends AbstractRuntimeTestCase2018 implements CocoonTestCase
{
    /**
     * Static, so a call on any instance of this class is seen by the test.
     */
    private static boolean _lookedUp;
    
    @Override
    public TestConfigSet getConfigSet()
    {
        return new TestConfigSet("test/environments/runtime.xml", "test/environments/missing.xml", "test/environments/webapp", "/daltalia");
    }
    
    @Override
    public void lookupComponents(ServiceManager manager)
    {
        // Only records the call; testSafeMode expects it never happens without a service manager.
        _lookedUp = true;
    }
    
    /**
     * No service manager, no lookup.
     */
    @Test
    public void testSafeMode()
    {
        assertFalse(isPluginsManagerOk());
        assertEquals(PluginsManager.Status.SAFE_MODE, PluginsManager.getInstance().getStatus());
        assertNull(getCocoonWrapper().getServiceManager());
        assertFalse(_lookedUp);
    }
}
