package org.daltalia.runtime.test.framework;

import java.io.File;
import java.util.Collection;

import org.daltalia.runtime.data.DaltaliaHomeLock;
import org.daltalia.runtime.plugin.IncludePolicyFeatureActivator;
import org.daltalia.runtime.plugin.PluginsManager;
import org.slf4j.Logger;

/**
 * Starts and stops the application: home lock, plugins and Cocoon.
 */
final class CocoonHelper
{
    /**
     * Takes the home lock on <code>&lt;webapp&gt;/WEB-INF/data</code>, starts the plugins, then Cocoon. When the
     * start fails after the lock is taken, what started is stopped and the lock released.
     * @param configSet the config set
     * @param logger the logger
     * @param lockWrapper receives the lock as soon as it is taken
     * @param features the features to start, or null for all
     * @return the started Cocoon
     * @throws Exception if the home is locked or Cocoon fails to start
     */
    static CocoonWrapper startApplication(TestConfigSet configSet, Logger logger, DaltaliaHomeLockWrapper lockWrapper, Collection<IncludePolicyFeatureActivator.IncludedFeature> features) throws Exception
    {
        DaltaliaHomeLock lock = new DaltaliaHomeLock(new File(configSet.getWebappPath(), "WEB-INF/data"));
        lockWrapper.setLock(lock);
        try
        {
            PluginsManager.start(new File(configSet.getRuntime()), new File(configSet.getConfigFile()), features == null ? null : new IncludePolicyFeatureActivator(features));
            return new CocoonWrapper(configSet.getWebappPath());
        }
        catch (Exception e)
        {
            stopApplication(null, lock, logger);
            lockWrapper.setLock(null);
            throw e;
        }
    }
    
    /**
     * Stops Cocoon and the plugins, and releases the home lock. Failures are logged.
     * @param cocoon the running Cocoon, may be null
     * @param lock the home lock, may be null
     * @param logger the logger
     */
    static void stopApplication(CocoonWrapper cocoon, DaltaliaHomeLock lock, Logger logger)
    {
        try
        {
            if (cocoon != null)
            {
                cocoon.dispose();
            }
            PluginsManager.stop();
        }
        catch (Exception e)
        {
            logger.error("Cannot stop the application", e);
        }
        
        try
        {
            if (lock != null)
            {
                lock.release();
            }
        }
        catch (Exception e)
        {
            logger.error("Cannot release the Daltalia home lock", e);
        }
    }
}
