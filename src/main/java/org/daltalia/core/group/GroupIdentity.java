package org.daltalia.core.group;

import java.util.Objects;

/**
 * A group, named by its id in a group directory.
 */
public class GroupIdentity
{
    private final String _id;
    private final String _directoryId;
    
    /**
     * Names a group
     * @param id the group's id
     * @param directoryId the directory's id
     */
    public GroupIdentity(String id, String directoryId)
    {
        _id = id;
        _directoryId = directoryId;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof GroupIdentity && _id.equals(((GroupIdentity) obj)._id) && _directoryId.equals(((GroupIdentity) obj)._directoryId);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(_id, _directoryId);
    }
}
