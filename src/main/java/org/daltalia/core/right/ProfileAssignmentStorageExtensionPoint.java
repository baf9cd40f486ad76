package org.daltalia.core.right;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.user.UserIdentity;

/**
 * Keeps in memory the profiles allowed and denied on each context, to users, groups, any connected user and
 * anonymous, and the contexts that do not inherit from their parent.
 */
public class ProfileAssignmentStorageExtensionPoint
{
    /** The role of the component */
    public static final String ROLE = ProfileAssignmentStorageExtensionPoint.class.getName();
    
    /** The target of the assignments to any connected user */
    public static final Object ANY_CONNECTED_USER = "ANY_CONNECTED_USER";
    
    /** The target of the assignments to anonymous */
    public static final Object ANONYMOUS = "ANONYMOUS";
    
    /** Profile ids by [context, target, denied] */
    private final Map<List<Object>, Set<String>> _assignments = new HashMap<>();
    private final Set<Object> _inheritanceDisallowed = new HashSet<>();
    
    /**
     * Retrieves the profiles assigned on a context
     * @param context the context
     * @param target a user, a group, {@link #ANY_CONNECTED_USER} or {@link #ANONYMOUS}
     * @param denied <code>true</code> for the denied profiles, <code>false</code> for the allowed ones
     * @return the profile ids
     */
    public Set<String> getProfiles(Object context, Object target, boolean denied)
    {
        return _assignments.getOrDefault(List.of(context, target, denied), Set.of());
    }
    
    /**
     * Retrieves the contexts that hold assignments
     * @return the contexts
     */
    public Set<Object> getContexts()
    {
        Set<Object> contexts = new HashSet<>();
        _assignments.keySet().forEach(key -> contexts.add(key.get(0)));
        return contexts;
    }
    
    private void _assign(Object target, String profileId, Object context, boolean denied)
    {
        _assignments.computeIfAbsent(List.of(context, target, denied), key -> new HashSet<>()).add(profileId);
    }
    
    /**
     * Allows a profile to a user on a context
     * @param user the user
     * @param profileId the profile's id
     * @param context the context
     */
    public void allowProfileToUser(UserIdentity user, String profileId, Object context)
    {
        _assign(user, profileId, context, false);
    }
    
    /**
     * Denies a profile to a user on a context
     * @param user the user
     * @param profileId the profile's id
     * @param context the context
     */
    public void denyProfileToUser(UserIdentity user, String profileId, Object context)
    {
        _assign(user, profileId, context, true);
    }
    
    /**
     * Allows a profile to a group on a context
     * @param group the group
     * @param profileId the profile's id
     * @param context the context
     */
    public void allowProfileToGroup(GroupIdentity group, String profileId, Object context)
    {
        _assign(group, profileId, context, false);
    }
    
    /**
     * Denies a profile to a group on a context
     * @param group the group
     * @param profileId the profile's id
     * @param context the context
     */
    public void denyProfileToGroup(GroupIdentity group, String profileId, Object context)
    {
        _assign(group, profileId, context, true);
    }
    
    /**
     * Allows a profile to any connected user on a context
     * @param profileId the profile's id
     * @param context the context
     */
    public void allowProfileToAnyConnectedUser(String profileId, Object context)
    {
        _assign(ANY_CONNECTED_USER, profileId, context, false);
    }
    
    /**
     * Denies a profile to any connected user on a context
     * @param profileId the profile's id
     * @param context the context
     */
    public void denyProfileToAnyConnectedUser(String profileId, Object context)
    {
        _assign(ANY_CONNECTED_USER, profileId, context, true);
    }
    
    /**
     * Allows a profile to anonymous on a context
     * @param profileId the profile's id
     * @param context the context
     */
    public void allowProfileToAnonymous(String profileId, Object context)
    {
        _assign(ANONYMOUS, profileId, context, false);
    }
    
    /**
     * Denies a profile to anonymous on a context
     * @param profileId the profile's id
     * @param context the context
     */
    public void denyProfileToAnonymous(String profileId, Object context)
    {
        _assign(ANONYMOUS, profileId, context, true);
    }
    
    /**
     * Sets whether a context inherits the assignments of its parent
     * @param context the context
     * @param disallow <code>true</code> to stop the inheritance
     */
    public void disallowInheritance(Object context, boolean disallow)
    {
        if (disallow)
        {
            _inheritanceDisallowed.add(context);
        }
        else
        {
            _inheritanceDisallowed.remove(context);
        }
    }
    
    /**
     * Tells if a context does not inherit the assignments of its parent
     * @param context the context
     * @return <code>true</code> if the inheritance is disallowed
     */
    public boolean isInheritanceDisallowed(Object context)
    {
        return _inheritanceDisallowed.contains(context);
    }
}
