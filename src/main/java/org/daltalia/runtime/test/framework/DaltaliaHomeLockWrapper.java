package org.daltalia.runtime.test.framework;

import java.util.Optional;

import org.daltalia.runtime.data.DaltaliaHomeLock;

/**
 * Holds the home lock that a start took, so that it can be released even when the start fails afterwards.
 */
class DaltaliaHomeLockWrapper
{
    private DaltaliaHomeLock _lock;
    
    /**
     * Sets the lock taken
     * @param lock the lock, or null when none is held
     */
    void setLock(DaltaliaHomeLock lock)
    {
        _lock = lock;
    }
    
    /**
     * Retrieves the lock taken
     * @return the lock, if any
     */
    Optional<DaltaliaHomeLock> getLock()
    {
        return Optional.ofNullable(_lock);
    }
}
