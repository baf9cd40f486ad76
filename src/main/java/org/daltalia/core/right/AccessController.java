package org.daltalia.core.right;

import java.util.Map;
import java.util.Set;

import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.user.UserIdentity;

/**
 * Tells the permissions of a user on the contexts it controls.
 */
public interface AccessController
{
    /** The result of a permission, with the level that decided it */
    public enum AccessResult
    {
        /** Allowed to the user */
        USER_ALLOWED,
        /** Denied to the user */
        USER_DENIED,
        /** Allowed to one of the user's groups */
        GROUP_ALLOWED,
        /** Denied to one of the user's groups */
        GROUP_DENIED,
        /** Allowed to any connected user */
        ANY_CONNECTED_ALLOWED,
        /** Denied to any connected user */
        ANY_CONNECTED_DENIED,
        /** Allowed to anonymous */
        ANONYMOUS_ALLOWED,
        /** Denied to anonymous */
        ANONYMOUS_DENIED,
        /** Neither allowed nor denied */
        UNKNOWN
    }
    
    /**
     * Gets the permission of a user for a right on a context
     * @param user the user
     * @param groups the user's groups
     * @param rightId the right's id
     * @param context the context, may be null
     * @return the permission
     */
    AccessResult getPermission(UserIdentity user, Set<GroupIdentity> groups, String rightId, Object context);
    
    /**
     * Gets the permissions of a user on a context, right by right
     * @param user the user
     * @param groups the user's groups
     * @param context the context
     * @return the permissions that are not UNKNOWN, by right id
     */
    Map<String, AccessResult> getPermissionByRight(UserIdentity user, Set<GroupIdentity> groups, Object context);
    
    /**
     * Tells if a user is allowed a right on one of the workspaces' contexts or on a context below them
     * @param workspacesContexts the workspaces' contexts
     * @param user the user
     * @param groups the user's groups
     * @param rightId the right's id
     * @return <code>true</code> if the right is allowed somewhere in the workspaces
     */
    boolean hasUserAnyPermissionOnWorkspace(Set<Object> workspacesContexts, UserIdentity user, Set<GroupIdentity> groups, String rightId);
}
