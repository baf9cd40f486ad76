package org.daltalia.runtime.test.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.apache.avalon.excalibur.datasource.DataSourceComponent;
import org.apache.avalon.framework.service.ServiceManager;
import org.daltalia.core.right.RightManager;
import org.daltalia.runtime.plugin.IncludePolicyFeatureActivator.IncludedFeature;
import org.daltalia.runtime.plugin.PluginsManager;
import org.junit.Test;

/**
 * The features that start: the needed ones, and the ones given.
 */
@Unoptimized
public class FeaturesTest extends AbstractRuntimeTestCase2018 implements CocoonTestCase
{
    @Override
    public TestConfigSet getConfigSet()
    {
        return EnvironmentTest.CONFIG_SET;
    }
    
    @Override
    public Set<String> getRuntimeFeatures()
    {
        return Set.of("rights");
    }
    
    /**
     * Only the needed feature starts.
     */
    @Test
    public void testNeededFeaturesOnly()
    {
        ServiceManager manager = getCocoonWrapper().getServiceManager();
        assertTrue(manager.hasService(RightManager.ROLE));
        assertFalse(manager.hasService(DataSourceComponent.ROLE));
    }
    
    /**
     * A given feature starts too: the broken one, which leaves error mode.
     * @throws Exception if the restart fails
     */
    @Test
    public void testGivenFeaturesAreAdded() throws Exception
    {
        stopCocoon();
        startCocoon(getConfigSet(), Set.of(new IncludedFeature("broken")));
        assertFalse(isPluginsManagerOk());
        assertEquals(PluginsManager.Status.ERROR_MODE, PluginsManager.getInstance().getStatus());
        assertNull(getCocoonWrapper().getServiceManager());
    }
}
