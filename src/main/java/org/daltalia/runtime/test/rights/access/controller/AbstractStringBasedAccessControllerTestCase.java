/*
 * Abstract JUnit case that checks which AccessResult an access controller returns for rights on
 * string contexts, given profile assignments. Each test sets up profiles with initProfiles and
 * reads their ids from _profileIds. It records allow or deny assignments through
 * _profileAssignmentStorageEP for anonymous users, any connected user, groups or single users. It
 * then asserts results from _accessController for one right, for a map of all rights, or for a
 * workspace-wide check. Contexts come from overridable getters, with "/test3/foo" used as a
 * sub-context of "/test3". Caches are cleared between steps where later lookups must see changed
 * assignments.
 */
package org.daltalia.runtime.test.rights.access.controller;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.right.AccessController.AccessResult;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.runtime.test.framework.Unoptimized;
import org.junit.Test;

// Tests with sub-context and so on
@Unoptimized
public abstract class AbstractStringBasedAccessControllerTestCase extends AbstractAccessControllerTestCase
{
    /**
     * Unique string context
     * @return The unique string context
     */
    protected Object _getTest1()
    {
        // Returned as Object so a subclass can override these getters with another context type
        // while every test below stays unchanged.
        return "/test1";
    }
    
    /**
     * Unique string context
     * @return The unique string context
     */
    protected Object _getTest2()
    {
        return "/test2";
    }

    /**
     * Unique string context
     * @return The unique string context
     */
    protected Object _getTest3()
    {
        return "/test3";
    }

    /**
     * Unique string context (sub-context of test3)
     * @return The unique string context
     */
    protected Object _getTest3SubContext()
    {
        // The inheritance tests expect results assigned on "/test3" to flow down to this path
        // until inheritance is disallowed on it.
        return "/test3/foo";
    }
    
    /**
     * Protected so subclasses can replace it. The tests call it after changing assignments or
     * inheritance, so that the next lookups are computed again rather than taken from the right
     * manager's caches.
     */
    protected void emptyRightManagerCache()
    {
        _rightManager.clearCaches();
    }
    
    @Test
    public void testEmpty() 
    {
        // With no assignments made at all, every lookup must fall back to UNKNOWN. This holds
        // whether the context is null or a real context, and whether the user has no groups or two
        // groups.
        Object test = _getTest1();
        
        UserIdentity user1 = new UserIdentity("user1", "population1");
        
        GroupIdentity group1 = new GroupIdentity("group1", "directory1");
        GroupIdentity group2 = new GroupIdentity("group2", "directory2");
        
        Set<GroupIdentity> bothGroups = Stream.of(group1, group2).collect(Collectors.toSet());
        
        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user1, Collections.EMPTY_SET, "right1", null));
        
        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user1, Collections.EMPTY_SET, "right1", test));
        
        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user1, bothGroups, "right1", test));
        
    }
    
    @Test
    public void testGetPermissions() 
    {
        Object test1 = _getTest1();
        Object test2 = _getTest2();
        
        // Must run before the profile ids are read, since the seven get calls below index into the
        // list it fills; fewer than seven entries would throw.
        initProfiles();
    
        String profile1 = _profileIds.get(0);
        String profile2 = _profileIds.get(1);
        String profile3 = _profileIds.get(2);
        String profile4 = _profileIds.get(3);
        String profile5 = _profileIds.get(4);
        String profile6 = _profileIds.get(5);
        String profile7 = _profileIds.get(6);
                
        UserIdentity user1 = new UserIdentity("user1", "population1");
        UserIdentity user2 = new UserIdentity("user2", "population1");
        UserIdentity user3 = new UserIdentity("user3", "population1");
        UserIdentity user4 = new UserIdentity("user4", "population1");

        GroupIdentity group1 = new GroupIdentity("group1", "directory1");
        GroupIdentity group2 = new GroupIdentity("group2", "directory23");
        GroupIdentity group3 = new GroupIdentity("group3", "directory23");

        // Builds the fixture on test1 only, with one profile per rule. Profile1 goes to any
        // connected user, profiles 2 and 3 are allowed and denied to user1, and profiles 4 to 7
        // are allowed or denied to groups. Group3 gets the reverse allow and deny of group1.
        _profileAssignmentStorageEP.allowProfileToAnyConnectedUser(profile1, test1);
        _profileAssignmentStorageEP.allowProfileToUser(user1, profile2, test1);
        _profileAssignmentStorageEP.denyProfileToUser(user1, profile3, test1);

        _profileAssignmentStorageEP.allowProfileToGroup(group1, profile4, test1);
        _profileAssignmentStorageEP.denyProfileToGroup(group1, profile5, test1);
        
        _profileAssignmentStorageEP.allowProfileToGroup(group2, profile6, test1);
        _profileAssignmentStorageEP.denyProfileToGroup(group2, profile7, test1);
        
        _profileAssignmentStorageEP.allowProfileToGroup(group3, profile5, test1);
        _profileAssignmentStorageEP.denyProfileToGroup(group3, profile4, test1);
        
        // any connected user right test1
        assertEquals(AccessResult.ANY_CONNECTED_ALLOWED, _accessController.getPermission(user1, Collections.EMPTY_SET, "right1", test1));

        // user denies rightall (profile3) but any connected users allow it (profile1) 
        assertEquals(AccessResult.USER_DENIED, _accessController.getPermission(user1, Collections.EMPTY_SET, "rightall", test1));

        // no defined profiles on test2 -- but no default permission, so unknown
        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user1, Collections.EMPTY_SET, "rightall", test2));

        // right4 is only given to group1, which user1 is not in
        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user1, Collections.EMPTY_SET, "right4", test1));
        
        // explicitly allow
        assertEquals(AccessResult.USER_ALLOWED, _accessController.getPermission(user1, Collections.EMPTY_SET, "right2", test1));

        // explicitly deny
        assertEquals(AccessResult.USER_DENIED, _accessController.getPermission(user1, Collections.EMPTY_SET, "right3", test1));
        
        // granted from group test
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user2, Collections.singleton(group1), "right4", test1));
        // denied from group test
        assertEquals(AccessResult.GROUP_DENIED, _accessController.getPermission(user2, Collections.singleton(group1), "right5", test1));

        // granted from group2 test
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user3, Collections.singleton(group2), "right6", test1));
        // denied from group2 test 
        assertEquals(AccessResult.GROUP_DENIED, _accessController.getPermission(user3, Collections.singleton(group2), "right7", test1));
        
        // mixed rules from group2, allow and deny, deny wins
        assertEquals(AccessResult.GROUP_DENIED, _accessController.getPermission(user3, Collections.singleton(group2), "right67", test1));

        // granted from group3 test
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user4, Collections.singleton(group3), "right5", test1));
        // denied from group3 test
        assertEquals(AccessResult.GROUP_DENIED, _accessController.getPermission(user4, Collections.singleton(group3), "right4", test1));
        
    }

    /*
    // test3
      |---------------|  user 1 | user2 | 
      | rightall      |  1      |-1     |
      | right12       |  1      |-1     |
      | right1        |  1      |-1     |
      |---------------|---------|-------|
    
    // test3/foo
     |---------------|  user 1 | user2 | 
     | right2        |  1      |       |
     | rightall      |         |       |
     | right12       |         |       |
     | right1        |         |       |
     |---------------|---------|-------|
    */
    @Test
    public void testInheritance() 
    {
        // Both contexts come from the test3 getters so that subCtx is a sub-context of ctx. The
        // assignments are made only on ctx at first, to check inheritance.
        Object ctx = _getTest3();
        Object subCtx = _getTest3SubContext();

        initProfiles();

        String profile1 = _profileIds.get(0);
        String profile2 = _profileIds.get(1);

        UserIdentity user1 = new UserIdentity("user1", "population1");
        UserIdentity user2 = new UserIdentity("user2", "population1");
        
        // Inherit directly from a user
        _profileAssignmentStorageEP.allowProfileToUser(user1, profile1, ctx);
        _profileAssignmentStorageEP.denyProfileToUser(user2, profile1, ctx);

        // User1 and user2 get the same profile on ctx with opposite effects. Each lookup on subCtx
        // is expected to equal the one on ctx, because nothing is assigned on subCtx yet.
        assertEquals(AccessResult.USER_ALLOWED, _accessController.getPermission(user1, Collections.EMPTY_SET, "right1", ctx));
        assertEquals(AccessResult.USER_ALLOWED, _accessController.getPermission(user1, Collections.EMPTY_SET, "right1", subCtx));

        assertEquals(AccessResult.USER_DENIED, _accessController.getPermission(user2, Collections.EMPTY_SET, "right1", ctx));
        assertEquals(AccessResult.USER_DENIED, _accessController.getPermission(user2, Collections.EMPTY_SET, "right1", subCtx));
        
        // The same map is expected for ctx and subCtx. It lists the three rights the first profile
        // is expected to carry: right1, right12 and rightall.
        Map<String, AccessResult> expectedMap1 = new HashMap<>();
        expectedMap1.put("right1", AccessResult.USER_ALLOWED);
        expectedMap1.put("right12", AccessResult.USER_ALLOWED);
        expectedMap1.put("rightall", AccessResult.USER_ALLOWED);
        
        assertEquals(expectedMap1, _accessController.getPermissionByRight(user1, Collections.EMPTY_SET, ctx));
        assertEquals(expectedMap1, _accessController.getPermissionByRight(user1, Collections.EMPTY_SET, subCtx));
        
        // inherit now override on subctx    
        _profileAssignmentStorageEP.allowProfileToUser(user1, profile2, subCtx);
        
        // Adding profile2 for user1 directly on subCtx merges with the inherited rights, so the
        // map grows by right2 rather than being replaced.
        Map<String, AccessResult> expectedMap2 = new HashMap<>();
        expectedMap2.put("right1", AccessResult.USER_ALLOWED);
        expectedMap2.put("right12", AccessResult.USER_ALLOWED);
        expectedMap2.put("rightall", AccessResult.USER_ALLOWED);
        expectedMap2.put("right2", AccessResult.USER_ALLOWED); // new right
        
        assertEquals(expectedMap2, _accessController.getPermissionByRight(user1, Collections.EMPTY_SET, subCtx));
        
        // After inheritance is cut, right1 drops out of the map. Right12 and rightall stay because
        // profile2, assigned on subCtx itself, is expected to contain them as well.
        _profileAssignmentStorageEP.disallowInheritance(subCtx, true);
        
        Map<String, AccessResult> expectedMap3 = new HashMap<>();
        expectedMap3.put("right12", AccessResult.USER_ALLOWED);
        expectedMap3.put("rightall", AccessResult.USER_ALLOWED);
        expectedMap3.put("right2", AccessResult.USER_ALLOWED); // new right
          
        assertEquals(expectedMap3, _accessController.getPermissionByRight(user1, Collections.EMPTY_SET, subCtx));
        
        // Cleared before the single-right lookups, so that they reflect the cut inheritance. After
        // the cut, neither user has anything of their own for right1 on subCtx, so both are
        // expected to get UNKNOWN.
        emptyRightManagerCache();

        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user1, Collections.EMPTY_SET, "right1", subCtx));
        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user2, Collections.EMPTY_SET, "right1", subCtx));
        
        emptyRightManagerCache();

        // The users' roles are now reversed on subCtx compared with ctx. User2 is expected to be
        // allowed here even though denied on ctx, which shows the cut inheritance keeps ctx's deny
        // out.
        _profileAssignmentStorageEP.denyProfileToUser(user1, profile1, subCtx);
        _profileAssignmentStorageEP.allowProfileToUser(user2, profile1, subCtx);

        assertEquals(AccessResult.USER_DENIED, _accessController.getPermission(user1, Collections.EMPTY_SET, "right1", subCtx));        
        assertEquals(AccessResult.USER_ALLOWED, _accessController.getPermission(user2, Collections.EMPTY_SET, "right1", subCtx));        
    }

    @Test
    public void testInheritanceWithGroups() 
    {
        Object ctx = _getTest3();
        Object subCtx = _getTest3SubContext();

        initProfiles();

        String profile1 = _profileIds.get(0);

        UserIdentity user1 = new UserIdentity("user1", "population1");
        UserIdentity user2 = new UserIdentity("user2", "population1");

        // User1 belongs to both groups and user2 only to group1. Group1 gets profile1 on ctx and
        // group2 gets it on subCtx, so the two users reach subCtx by different paths.
        GroupIdentity group1 = new GroupIdentity("group1", "directory1");
        GroupIdentity group2 = new GroupIdentity("group2", "directory1");
        
        Set<GroupIdentity> user1Groups = Stream.of(group1, group2).collect(Collectors.toSet());
        Set<GroupIdentity> user2Groups = Stream.of(group1).collect(Collectors.toSet());
        
        // Inherit directly from a group
        _profileAssignmentStorageEP.allowProfileToGroup(group1, profile1, ctx);
        _profileAssignmentStorageEP.allowProfileToGroup(group2, profile1, subCtx);

        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user1, user1Groups, "rightall", ctx));
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user2, user2Groups, "rightall", ctx));
        // On subCtx, user1 is allowed through group2's direct assignment, and user2 only through
        // group1's assignment inherited from ctx.
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user1, user1Groups, "rightall", subCtx));
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user2, user2Groups, "rightall", subCtx));
        
        emptyRightManagerCache();

        // Once inheritance on subCtx is cut, ctx lookups are unchanged. User1 keeps GROUP_ALLOWED
        // on subCtx through group2, while user2 loses its only path and gets UNKNOWN.
        _profileAssignmentStorageEP.disallowInheritance(subCtx, true);
    
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user1, user1Groups, "rightall", ctx));
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user2, user2Groups, "rightall", ctx));
        assertEquals(AccessResult.GROUP_ALLOWED, _accessController.getPermission(user1, user1Groups, "rightall", subCtx));
        assertEquals(AccessResult.UNKNOWN, _accessController.getPermission(user2, user2Groups, "rightall", subCtx));
    }

    @Test
    public void testGetPermissionsByProfile() 
    {
        Object test1 = _getTest1();
        
        initProfiles();
        
        String profile1 = _profileIds.get(0);
        String profile2 = _profileIds.get(1);
        String profile3 = _profileIds.get(2);
        String profile4 = _profileIds.get(3);
        
        UserIdentity user1 = new UserIdentity("user1", "population1");
        GroupIdentity group1 = new GroupIdentity("group1", "directory1");
      
        // nothing
        assertEquals(Collections.EMPTY_MAP, _accessController.getPermissionByRight(user1, Collections.singleton(group1), test1));
        
        // One profile is granted per subject kind: anonymous, any connected user, group1 and
        // user1. The expected maps below then show which kind is reported when a right comes from
        // several profiles.
        _profileAssignmentStorageEP.allowProfileToAnonymous(profile1, test1);
        _profileAssignmentStorageEP.allowProfileToAnyConnectedUser(profile2, test1);
        _profileAssignmentStorageEP.allowProfileToGroup(group1, profile3, test1);
        _profileAssignmentStorageEP.allowProfileToUser(user1, profile4, test1);
        
        // all allowed
        Map<String, AccessResult> expectedMap1 = new HashMap<>();
        // With everything allowed, the rights of profile1 report ANONYMOUS_ALLOWED even where
        // profile4, given to the user, also covers them (rightall). So an anonymous allow is
        // listed ahead of other allows.
        expectedMap1.put("right12", AccessResult.ANONYMOUS_ALLOWED);
        expectedMap1.put("right1", AccessResult.ANONYMOUS_ALLOWED);
        expectedMap1.put("rightall", AccessResult.ANONYMOUS_ALLOWED);
        expectedMap1.put("right2", AccessResult.ANY_CONNECTED_ALLOWED);
        expectedMap1.put("right3", AccessResult.GROUP_ALLOWED);
        expectedMap1.put("right4", AccessResult.USER_ALLOWED);

        assertEquals(expectedMap1, _accessController.getPermissionByRight(user1, Collections.singleton(group1), test1));

        _profileAssignmentStorageEP.denyProfileToAnonymous(profile1, test1);

        // anonymous now denied
        Map<String, AccessResult> expectedMap2 = new HashMap<>();
        // After denying profile1 to anonymous, right1 has no other source and becomes
        // ANONYMOUS_DENIED. Right12 is also expected in profile2, so the any-connected allow wins
        // and it reports ANY_CONNECTED_ALLOWED. Rightall is covered by profile4, so it reports
        // USER_ALLOWED.
        expectedMap2.put("right12", AccessResult.ANY_CONNECTED_ALLOWED);
        expectedMap2.put("right1", AccessResult.ANONYMOUS_DENIED);
        expectedMap2.put("rightall", AccessResult.USER_ALLOWED);
        expectedMap2.put("right2", AccessResult.ANY_CONNECTED_ALLOWED);
        expectedMap2.put("right3", AccessResult.GROUP_ALLOWED);
        expectedMap2.put("right4", AccessResult.USER_ALLOWED);

        assertEquals(expectedMap2, _accessController.getPermissionByRight(user1, Collections.singleton(group1), test1));
        
        _profileAssignmentStorageEP.denyProfileToAnyConnectedUser(profile2, test1);
        
        // any connected users now denied too
        Map<String, AccessResult> expectedMap3 = new HashMap<>();
        // Denying profile2 to any connected user turns right2 and right12 into
        // ANY_CONNECTED_DENIED. Rightall still reports USER_ALLOWED through profile4.
        expectedMap3.put("right12", AccessResult.ANY_CONNECTED_DENIED);
        expectedMap3.put("right1", AccessResult.ANONYMOUS_DENIED);
        expectedMap3.put("rightall", AccessResult.USER_ALLOWED);
        expectedMap3.put("right2", AccessResult.ANY_CONNECTED_DENIED);
        expectedMap3.put("right3", AccessResult.GROUP_ALLOWED);
        expectedMap3.put("right4", AccessResult.USER_ALLOWED);
        
        assertEquals(expectedMap3, _accessController.getPermissionByRight(user1, Collections.singleton(group1), test1));

        _profileAssignmentStorageEP.denyProfileToGroup(group1, profile3, test1);
        
        // group now denied too
        Map<String, AccessResult> expectedMap4 = new HashMap<>();
        // Only right3 changes here. It is the one right carried by profile3 alone, the profile
        // given to group1.
        expectedMap4.put("right12", AccessResult.ANY_CONNECTED_DENIED);
        expectedMap4.put("right1", AccessResult.ANONYMOUS_DENIED);
        expectedMap4.put("rightall", AccessResult.USER_ALLOWED);
        expectedMap4.put("right2", AccessResult.ANY_CONNECTED_DENIED);
        expectedMap4.put("right3", AccessResult.GROUP_DENIED);
        expectedMap4.put("right4", AccessResult.USER_ALLOWED);
        
        assertEquals(expectedMap4, _accessController.getPermissionByRight(user1, Collections.singleton(group1), test1));
        
        _profileAssignmentStorageEP.denyProfileToUser(user1, profile4, test1);
        
        // user now denied too
        Map<String, AccessResult> expectedMap5 = new HashMap<>();
        // With the user deny, both rights covered by profile4 (right4 and rightall) report
        // USER_DENIED. Every entry is now a deny.
        expectedMap5.put("right12", AccessResult.ANY_CONNECTED_DENIED);
        expectedMap5.put("right1", AccessResult.ANONYMOUS_DENIED);
        expectedMap5.put("rightall", AccessResult.USER_DENIED);
        expectedMap5.put("right2", AccessResult.ANY_CONNECTED_DENIED);
        expectedMap5.put("right3", AccessResult.GROUP_DENIED);
        expectedMap5.put("right4", AccessResult.USER_DENIED);
        
        assertEquals(expectedMap5, _accessController.getPermissionByRight(user1, Collections.singleton(group1), test1));
        
        // Profiles are initialised again and profile1 is re-read. The expected map holds only the
        // three rights of the new first profile, so the test relies on the earlier assignments no
        // longer counting for these profiles.
        initProfiles();

        profile1 = _profileIds.get(0);

        _profileAssignmentStorageEP.denyProfileToAnonymous(profile1, test1);

        // Profile denied with anonymous    
        Map<String, AccessResult> expectedMap6 = new HashMap<>();
        expectedMap6.put("rightall", AccessResult.ANONYMOUS_DENIED);
        expectedMap6.put("right1", AccessResult.ANONYMOUS_DENIED);
        expectedMap6.put("right12", AccessResult.ANONYMOUS_DENIED);

        assertEquals(expectedMap6, _accessController.getPermissionByRight(user1, Collections.singleton(group1), test1));
    }
    
    @Test
    public void testHasUserAnyPermission()
    {
        Object test1 = _getTest1();
        
        initProfiles();
        
        String profile2 = _profileIds.get(1);
        
        UserIdentity user1 = new UserIdentity("user1", "population1");
        GroupIdentity group1 = new GroupIdentity("group1", "directory1");
        
        // Only group1 receives profile2 on test1. The three assertions below thus tell apart a
        // right outside profile2 (right1, false) from rights the profile is expected to include
        // (right2 and right12, true).
        _profileAssignmentStorageEP.allowProfileToGroup(group1, profile2, test1);

        // right1 is not granted through group1
        assertEquals(false, _accessController.hasUserAnyPermissionOnWorkspace(Collections.singleton(test1), user1, Collections.singleton(group1), "right1"));
        assertEquals(true, _accessController.hasUserAnyPermissionOnWorkspace(Collections.singleton(test1), user1, Collections.singleton(group1), "right2"));

        assertEquals(true, _accessController.hasUserAnyPermissionOnWorkspace(Collections.singleton(test1), user1, Collections.singleton(group1), "right12"));
    }
}
