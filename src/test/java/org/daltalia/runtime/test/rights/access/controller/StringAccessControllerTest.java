package org.daltalia.runtime.test.rights.access.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.daltalia.core.right.StringAccessController;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.runtime.test.framework.TestConfigSet;
import org.junit.Test;

/**
 * The access controller suite, run against the platform's string access controller.
 */
public class StringAccessControllerTest extends AbstractStringBasedAccessControllerTestCase
{
    @Override
    public TestConfigSet getConfigSet()
    {
        return new TestConfigSet("test/environments/runtime.xml", "test/environments/config.xml", "test/environments/webapp", "/daltalia");
    }
    
    @Override
    public Set<String> getRuntimeFeatures()
    {
        return Set.of("rights");
    }
    
    @Override
    protected String getAccessControllerRole()
    {
        return StringAccessController.class.getName();
    }
    
    /**
     * A right allowed only on a context below the workspace is found, but not one on a sibling of the workspace.
     */
    @Test
    public void testAnyPermissionBelowWorkspace()
    {
        initProfiles();
        UserIdentity user1 = new UserIdentity("user1", "population1");
        _profileAssignmentStorageEP.allowProfileToUser(user1, _profileIds.get(0), "/test1/page");
        
        assertTrue(_accessController.hasUserAnyPermissionOnWorkspace(Collections.singleton("/test1"), user1, Collections.emptySet(), "right1"));
        assertFalse(_accessController.hasUserAnyPermissionOnWorkspace(Collections.singleton("/test"), user1, Collections.emptySet(), "right1"));
    }
}
