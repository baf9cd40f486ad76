package org.daltalia.runtime.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.avalon.framework.service.ServiceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the components of the runtime file's features and holds them in a service manager.
 */
public final class PluginsManager
{
    /** The state of the plugins after a start */
    public enum Status
    {
        /** Every component started */
        OK,
        /** The config file is missing: no component started */
        SAFE_MODE,
        /** A component failed to start */
        ERROR_MODE
    }
    
    private static final Logger _LOGGER = LoggerFactory.getLogger(PluginsManager.class);
    
    private static PluginsManager _instance;
    
    private final DefaultServiceManager _serviceManager = new DefaultServiceManager();
    private final List<Object> _components = new ArrayList<>();
    private Status _status;
    
    /**
     * Retrieves the running instance
     * @return the instance, or null before a start and after a stop
     */
    public static PluginsManager getInstance()
    {
        return _instance;
    }
    
    /**
     * Retrieves the status of the last start
     * @return the status
     */
    public Status getStatus()
    {
        return _status;
    }
    
    /**
     * Retrieves the components
     * @return the service manager, or null when the status is not OK
     */
    public ServiceManager getServiceManager()
    {
        return _status == Status.OK ? _serviceManager : null;
    }
    
    /**
     * Starts the components of the runtime file's features. Each <code>&lt;feature id&gt;</code> holds
     * <code>&lt;component role class&gt;</code> elements, whose children configure the component.
     * @param runtimeFile the runtime file
     * @param configFile the config file: when it is missing, the plugins start in safe mode
     * @param policy the features to start, or null for all
     * @return the started instance
     */
    public static PluginsManager start(File runtimeFile, File configFile, IncludePolicyFeatureActivator policy)
    {
        _instance = new PluginsManager();
        _instance._status = configFile.exists() ? _instance._startComponents(runtimeFile, policy) : Status.SAFE_MODE;
        _LOGGER.info("Plugins started in status {}", _instance._status);
        return _instance;
    }
    
    private Status _startComponents(File runtimeFile, IncludePolicyFeatureActivator policy)
    {
        try
        {
            for (Configuration feature : new DefaultConfigurationBuilder().buildFromFile(runtimeFile).getChildren("feature"))
            {
                if (policy == null || policy.isIncluded(feature.getAttribute("id")))
                {
                    for (Configuration component : feature.getChildren("component"))
                    {
                        Object instance = Class.forName(component.getAttribute("class")).getConstructor().newInstance();
                        _components.add(instance);
                        ContainerUtil.enableLogging(instance, new ConsoleLogger(ConsoleLogger.LEVEL_WARN));
                        ContainerUtil.service(instance, _serviceManager);
                        ContainerUtil.configure(instance, component);
                        ContainerUtil.initialize(instance);
                        ContainerUtil.start(instance);
                        _serviceManager.put(component.getAttribute("role"), instance);
                    }
                }
            }
            return Status.OK;
        }
        catch (Exception e)
        {
            _LOGGER.error("A component failed to start: the plugins are in error mode", e);
            return Status.ERROR_MODE;
        }
    }
    
    /**
     * Stops and disposes the components of the running instance, which is then forgotten
     */
    public static void stop()
    {
        if (_instance != null)
        {
            for (Object component : _instance._components)
            {
                try
                {
                    ContainerUtil.stop(component);
                    ContainerUtil.dispose(component);
                }
                catch (Exception e)
                {
                    _LOGGER.error("Cannot stop component {}", component, e);
                }
            }
            _instance = null;
        }
    }
}
