package org.daltalia.runtime.test.rights.access.controller;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avalon.framework.service.ServiceManager;
import org.daltalia.core.right.AccessController;
import org.daltalia.core.right.ProfileAssignmentStorageExtensionPoint;
import org.daltalia.core.right.RightManager;
import org.daltalia.runtime.test.framework.AbstractRuntimeTestCase2018;
import org.daltalia.runtime.test.framework.CocoonTestCase;

/**
 * Base of the access controller tests: the components of the platform's rights, and seven profiles.
 * The concrete test class gives the config set, the <code>rights</code> feature and the access controller's role.
 */
public abstract class AbstractAccessControllerTestCase extends AbstractRuntimeTestCase2018 implements CocoonTestCase
{
    /** The access controller under test */
    protected static AccessController _accessController;
    
    /** The right manager */
    protected static RightManager _rightManager;
    
    /** The storage of the profile assignments */
    protected static ProfileAssignmentStorageExtensionPoint _profileAssignmentStorageEP;
    
    /** The ids of the profiles that {@link #initProfiles()} created, in order */
    protected static List<String> _profileIds;
    
    /**
     * The role of the access controller under test
     * @return the role
     */
    protected abstract String getAccessControllerRole();
    
    @Override
    public void lookupComponents(ServiceManager manager) throws Exception
    {
        _accessController = (AccessController) manager.lookup(getAccessControllerRole());
        _rightManager = (RightManager) manager.lookup(RightManager.ROLE);
        _profileAssignmentStorageEP = (ProfileAssignmentStorageExtensionPoint) manager.lookup(ProfileAssignmentStorageExtensionPoint.ROLE);
    }
    
    /**
     * Removes every profile, then creates seven new ones: {right1, right12, rightall}, {right2, right12, rightall},
     * {right3, rightall}, {right4, rightall}, {right5, rightall}, {right6, right67, rightall} and
     * {right7, right67, rightall}, whose ids go to {@link #_profileIds} in that order.
     */
    protected void initProfiles()
    {
        _rightManager.getProfileIds().forEach(_rightManager::removeProfile);
        _profileIds = Stream.of(
                Set.of("right1", "right12", "rightall"),
                Set.of("right2", "right12", "rightall"),
                Set.of("right3", "rightall"),
                Set.of("right4", "rightall"),
                Set.of("right5", "rightall"),
                Set.of("right6", "right67", "rightall"),
                Set.of("right7", "right67", "rightall"))
            .map(_rightManager::addProfile)
            .collect(Collectors.toList());
    }
}
