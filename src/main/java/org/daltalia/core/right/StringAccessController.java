/*
 * Answers permission questions for slash-separated string contexts from the profile assignments in
 * storage and the profile rights in the right manager. Each query first builds the counted
 * contexts: the context itself, then each parent in turn, stopping at one that does not inherit.
 * For each level, the profile ids assigned on those contexts are gathered and checked for the
 * right. Single permissions are cached by the right manager until its caches are cleared. service
 * must run before any query, because both collaborators stay null until then.
 */
package org.daltalia.core.right;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.user.UserIdentity;

/**
 * The access controller of string contexts, such as "/a/b", whose parent is "/a". The assignments that count on a
 * context are its own, then its parent's and so on, up to the first context that does not inherit.
 */
public class StringAccessController implements AccessController, Serviceable
{
    /**
     * A workspace context counts in hasUserAnyPermissionOnWorkspace only when its permission is
     * one of these four allow results.
     */
    private static final Set<AccessResult> _ALLOWED = EnumSet.of(AccessResult.USER_ALLOWED, AccessResult.GROUP_ALLOWED, AccessResult.ANY_CONNECTED_ALLOWED, AccessResult.ANONYMOUS_ALLOWED);
    
    private RightManager _rightManager;
    private ProfileAssignmentStorageExtensionPoint _storage;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _rightManager = (RightManager) manager.lookup(RightManager.ROLE);
        _storage = (ProfileAssignmentStorageExtensionPoint) manager.lookup(ProfileAssignmentStorageExtensionPoint.ROLE);
    }
    
    @Override
    public AccessResult getPermission(UserIdentity user, Set<GroupIdentity> groups, String rightId, Object context)
    {
        // Arrays.asList accepts a null context where List.of would throw. The counted contexts are
        // built only on a cache miss, and a cached result stays until RightManager.clearCaches,
        // even if assignments change.
        return _rightManager.getCachedPermission(Arrays.asList(user, groups, rightId, context), () -> _computePermission(user, groups, rightId, _countedContexts(context)));
    }
    
    @Override
    public Map<String, AccessResult> getPermissionByRight(UserIdentity user, Set<GroupIdentity> groups, Object context)
    {
        List<Object> contexts = _countedContexts(context);
        List<Object> targets = new ArrayList<>(groups);
        // The targets cover every level, so the candidate rights are those of any profile, allowed
        // or denied, that could reach this user.
        targets.addAll(List.of(user, ProfileAssignmentStorageExtensionPoint.ANY_CONNECTED_USER, ProfileAssignmentStorageExtensionPoint.ANONYMOUS));
        
        Set<String> profileIds = _profiles(contexts, targets, true);
        profileIds.addAll(_profiles(contexts, targets, false));
        
        Set<String> rightIds = new HashSet<>();
        profileIds.forEach(profileId -> rightIds.addAll(_rightManager.getRights(profileId)));
        
        Map<String, AccessResult> permissions = new HashMap<>();
        for (String rightId : rightIds)
        {
            // Reuses the contexts built above and bypasses the permission cache.
            AccessResult permission = _computePermission(user, groups, rightId, contexts);
            if (permission != AccessResult.UNKNOWN)
            {
                permissions.put(rightId, permission);
            }
        }
        return permissions;
    }
    
    @Override
    public boolean hasUserAnyPermissionOnWorkspace(Set<Object> workspacesContexts, UserIdentity user, Set<GroupIdentity> groups, String rightId)
    {
        // getContexts returns a new set, so adding the workspaces here leaves storage untouched. A
        // workspace with no assignments of its own is still checked and can inherit from its
        // parents.
        Set<Object> contexts = _storage.getContexts();
        for (Object workspace : workspacesContexts)
        {
            contexts.add(workspace);
            for (Object context : contexts)
            {
                // The trailing slash keeps workspace "/a" from matching "/ab" while matching
                // "/a/b". Every context is cast to String.
                if ((context.equals(workspace) || ((String) context).startsWith(workspace + "/")) && _ALLOWED.contains(getPermission(user, groups, rightId, context)))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The anonymous allow comes first, then the first level that is not empty: user, groups, any connected user,
     * anonymous.
     */
    private AccessResult _computePermission(UserIdentity user, Set<GroupIdentity> groups, String rightId, List<Object> contexts)
    {
        // An anonymous allow beats every deny: anonymous allowed plus user denied gives
        // ANONYMOUS_ALLOWED. An anonymous deny is kept only as the last level.
        AccessResult anonymous = _level(contexts, Set.of(ProfileAssignmentStorageExtensionPoint.ANONYMOUS), rightId, AccessResult.ANONYMOUS_ALLOWED, AccessResult.ANONYMOUS_DENIED);
        if (anonymous == AccessResult.ANONYMOUS_ALLOWED)
        {
            return anonymous;
        }
        
        // All levels are computed before the loop, and the first non-null one wins in the order
        // user, groups, any connected user, anonymous.
        for (AccessResult level : new AccessResult[] {
            _level(contexts, Set.of(user), rightId, AccessResult.USER_ALLOWED, AccessResult.USER_DENIED),
            _level(contexts, groups, rightId, AccessResult.GROUP_ALLOWED, AccessResult.GROUP_DENIED),
            _level(contexts, Set.of(ProfileAssignmentStorageExtensionPoint.ANY_CONNECTED_USER), rightId, AccessResult.ANY_CONNECTED_ALLOWED, AccessResult.ANY_CONNECTED_DENIED),
            anonymous})
        {
            if (level != null)
            {
                return level;
            }
        }
        return AccessResult.UNKNOWN;
    }
    
    /**
     * A level is denied when one of its denied profiles holds the right, else allowed when one of its allowed
     * profiles does, else empty (null).
     */
    private AccessResult _level(List<Object> contexts, Collection<?> targets, String rightId, AccessResult allowed, AccessResult denied)
    {
        // Within a level a deny beats an allow, even when both come from the same contexts.
        if (_holdsRight(_profiles(contexts, targets, true), rightId))
        {
            return denied;
        }
        return _holdsRight(_profiles(contexts, targets, false), rightId) ? allowed : null;
    }
    
    private boolean _holdsRight(Set<String> profileIds, String rightId)
    {
        // A removed profile has no rights, so it matches nothing.
        return profileIds.stream().anyMatch(profileId -> _rightManager.getRights(profileId).contains(rightId));
    }
    
    private Set<String> _profiles(List<Object> contexts, Collection<?> targets, boolean denied)
    {
        // Profiles from every counted context are merged, so a nearer context does not override an
        // ancestor. A deny on "/a" and an allow on "/a/b" give USER_DENIED on "/a/b".
        Set<String> profileIds = new HashSet<>();
        for (Object context : contexts)
        {
            for (Object target : targets)
            {
                profileIds.addAll(_storage.getProfiles(context, target, denied));
            }
        }
        return profileIds;
    }
    
    private List<Object> _countedContexts(Object context)
    {
        List<Object> contexts = new ArrayList<>();
        String current = (String) context;
        while (current != null)
        {
            contexts.add(current);
            int lastSlash = current.lastIndexOf('/');
            // For "/a/b": "/a/b" is added, the slash at 2 gives "/a"; then "/a" is added, the
            // slash at 0 stops. A null context gives an empty list, so the result is UNKNOWN.
            current = _storage.isInheritanceDisallowed(current) || lastSlash <= 0 ? null : current.substring(0, lastSlash);
        }
        return contexts;
    }
}
