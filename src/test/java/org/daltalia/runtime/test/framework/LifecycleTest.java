package org.daltalia.runtime.test.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.service.ServiceManager;
import org.daltalia.runtime.data.DaltaliaHomeLock;
import org.daltalia.runtime.plugin.PluginsManager;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs test classes of the framework and checks what their lifecycle started and stopped.
 */
public class LifecycleTest
{
    /** The platforms that the tests of the last run saw */
    static final List<CocoonWrapper> _PLATFORMS = new ArrayList<>();
    
    /** The lookups of the last run */
    static int _lookups;
    
    /**
     * Two tests on one platform
     */
    public static class Optimized extends AbstractRuntimeTestCase2018 implements CocoonTestCase
    {
        @Override
        public TestConfigSet getConfigSet()
        {
            return EnvironmentTest.CONFIG_SET;
        }
        
        @Override
        public void lookupComponents(ServiceManager manager) throws Exception
        {
            _lookups++;
        }
        
        /** Records the platform */
        @Test
        public void first()
        {
            assertTrue(Files.isDirectory(DATA_HOME_PATH));
            _PLATFORMS.add(getCocoonWrapper());
        }
        
        /** Records the platform */
        @Test
        public void second()
        {
            first();
        }
    }
    
    /**
     * Two tests, each on its own platform
     */
    @Unoptimized
    public static class PerTest extends Optimized
    {
        // the tests of Optimized
    }
    
    /**
     * A setup that fails after the start
     */
    public static class FailingLookup extends Optimized
    {
        @Override
        public void lookupComponents(ServiceManager manager) throws Exception
        {
            throw new IllegalStateException("lookup failed");
        }
    }
    
    /**
     * A setup whose database start script fails
     */
    public static class FailingStartScript extends Optimized
    {
        @Override
        public String getDBType()
        {
            return "failing";
        }
    }
    
    /**
     * A setup on a home that is already locked
     */
    public static class LockedHome extends Optimized
    {
        @Override
        protected void startCocoon(TestConfigSet configSet) throws Exception
        {
            DaltaliaHomeLock lock = new DaltaliaHomeLock(DATA_HOME_PATH.toFile());
            try
            {
                super.startCocoon(configSet);
            }
            finally
            {
                lock.release();
            }
        }
    }
    
    /**
     * Without Unoptimized, all tests of a class share one platform, prepared once.
     */
    @Test
    public void testOptimizedLifecycle()
    {
        assertTrue(_run(Optimized.class).wasSuccessful());
        assertEquals(1, _lookups);
        assertSame(_PLATFORMS.get(0), _PLATFORMS.get(1));
        _assertStopped();
    }
    
    /**
     * With Unoptimized, each test has its own platform.
     */
    @Test
    public void testUnoptimizedLifecycle()
    {
        assertTrue(_run(PerTest.class).wasSuccessful());
        assertEquals(2, _lookups);
        assertNotSame(_PLATFORMS.get(0), _PLATFORMS.get(1));
        _assertStopped();
    }
    
    /**
     * A failed setup carries its cause, runs no test and is torn down.
     */
    @Test
    public void testFailedSetup()
    {
        _assertSetupFailure(FailingLookup.class, "lookup failed");
        _assertSetupFailure(FailingStartScript.class, "exit code 3");
        _assertSetupFailure(LockedHome.class, "already locked");
    }
    
    private static void _assertSetupFailure(Class<?> testClass, String cause)
    {
        Result result = _run(testClass);
        Throwable failure = result.getFailures().get(0).getException();
        assertEquals("Exception during setUp", failure.getMessage());
        assertTrue(failure.getCause().getMessage(), failure.getCause().getMessage().contains(cause));
        assertTrue(_PLATFORMS.isEmpty());
        _assertStopped();
    }
    
    private static Result _run(Class<?> testClass)
    {
        _PLATFORMS.clear();
        _lookups = 0;
        return JUnitCore.runClasses(testClass);
    }
    
    private static void _assertStopped()
    {
        assertNull(PluginsManager.getInstance());
        assertNull(AbstractRuntimeTestCase2018._daltaliaHomeLock);
        assertFalse(Files.exists(AbstractRuntimeTestCase2018.TMP_PATH));
        assertFalse(Files.exists(AbstractRuntimeTestCase2018.DATA_HOME_PATH));
    }
}
