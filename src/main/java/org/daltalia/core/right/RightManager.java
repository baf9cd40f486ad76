package org.daltalia.core.right;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.daltalia.core.right.AccessController.AccessResult;

/**
 * The profiles, each a set of rights named by a profile id, and the cache of the permissions computed from them.
 */
public class RightManager
{
    /** The role of the component */
    public static final String ROLE = RightManager.class.getName();
    
    private final Map<String, Set<String>> _profiles = new HashMap<>();
    private final Map<Object, AccessResult> _permissionCache = new HashMap<>();
    
    /**
     * Creates a profile
     * @param rightIds the rights of the profile
     * @return the new profile's id
     */
    public String addProfile(Set<String> rightIds)
    {
        String profileId = UUID.randomUUID().toString();
        _profiles.put(profileId, Set.copyOf(rightIds));
        return profileId;
    }
    
    /**
     * Removes a profile, which then grants nothing
     * @param profileId the profile's id
     */
    public void removeProfile(String profileId)
    {
        _profiles.remove(profileId);
    }
    
    /**
     * Retrieves the ids of the profiles
     * @return the profile ids
     */
    public Set<String> getProfileIds()
    {
        return Set.copyOf(_profiles.keySet());
    }
    
    /**
     * Retrieves the rights of a profile
     * @param profileId the profile's id
     * @return the right ids, none for a removed profile
     */
    public Set<String> getRights(String profileId)
    {
        return _profiles.getOrDefault(profileId, Set.of());
    }
    
    /**
     * Retrieves a permission from the cache, computing it when it is not there
     * @param key what the permission was asked for
     * @param computation computes the permission
     * @return the permission
     */
    public AccessResult getCachedPermission(Object key, Supplier<AccessResult> computation)
    {
        return _permissionCache.computeIfAbsent(key, k -> computation.get());
    }
    
    /**
     * Empties the cache of permissions
     */
    public void clearCaches()
    {
        _permissionCache.clear();
    }
}
