package org.daltalia.runtime.data;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * An exclusive lock on a Daltalia home folder, so that one application at a time uses it.
 */
public class DaltaliaHomeLock
{
    private final FileChannel _channel;
    private final FileLock _lock;
    
    /**
     * Takes the lock of a home folder, creating the folder if needed
     * @param home the home folder
     * @throws IOException if the home is already locked, or the lock file cannot be written
     */
    public DaltaliaHomeLock(File home) throws IOException
    {
        Files.createDirectories(home.toPath());
        _channel = FileChannel.open(home.toPath().resolve("home.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = null;
        try
        {
            lock = _channel.tryLock();
        }
        catch (OverlappingFileLockException e)
        {
            // held by this process
        }
        if (lock == null)
        {
            _channel.close();
            throw new IOException("The Daltalia home '" + home + "' is already locked");
        }
        _lock = lock;
    }
    
    /**
     * Releases the lock
     * @throws IOException if the lock cannot be released
     */
    public void release() throws IOException
    {
        _lock.release();
        _channel.close();
    }
}
