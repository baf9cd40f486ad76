package org.daltalia.runtime.test.framework;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;

/**
 * The files that a started application reads: runtime file, config file, webapp and context path.
 */
public class TestConfigSet
{
    private final String _runtime;
    private final String _configFile;
    private final String _webappPath;
    private final String _contextPath;
    private final List<File> _tmpFiles = new ArrayList<>();
    
    /**
     * Creates a config set
     * @param runtime the path of the runtime file
     * @param configFile the path of the config file
     * @param webappPath the path of the webapp folder
     * @param contextPath the context path of the requests
     */
    public TestConfigSet(String runtime, String configFile, String webappPath, String contextPath)
    {
        _runtime = runtime;
        _configFile = configFile;
        _webappPath = webappPath;
        _contextPath = contextPath;
    }
    
    /**
     * Retrieves the runtime file
     * @return the path of the runtime file
     */
    public String getRuntime()
    {
        return _runtime;
    }
    
    /**
     * Retrieves the config file
     * @return the path of the config file
     */
    public String getConfigFile()
    {
        return _configFile;
    }
    
    /**
     * Retrieves the webapp path
     * @return the path of the webapp folder
     */
    public String getWebappPath()
    {
        return _webappPath;
    }
    
    /**
     * Retrieves the context path
     * @return the context path
     */
    public String getContextPath()
    {
        return _contextPath;
    }
    
    /**
     * Writes copies of the runtime and config files into tmp/, with each ${name} replaced by its value.
     * A file that does not exist is not copied and keeps its path.
     * @param variables the values by variable name
     * @return the config set of the copies
     * @throws IOException if a copy cannot be written
     */
    public TestConfigSet resolve(Map<String, String> variables) throws IOException
    {
        List<File> copies = new ArrayList<>();
        TestConfigSet resolved = new TestConfigSet(_copy(_runtime, variables, copies), _copy(_configFile, variables, copies), _webappPath, _contextPath);
        resolved._tmpFiles.addAll(copies);
        return resolved;
    }
    
    private static String _copy(String path, Map<String, String> variables, List<File> copies) throws IOException
    {
        File file = new File(path);
        if (!file.isFile())
        {
            return path;
        }
        
        Path tmp = Files.createDirectories(AbstractRuntimeTestCase2018.TMP_PATH);
        File copy = Files.createTempFile(tmp, "resolved-", "-" + file.getName()).toFile();
        FileUtils.writeStringToFile(copy, StrSubstitutor.replace(FileUtils.readFileToString(file, StandardCharsets.UTF_8), variables), StandardCharsets.UTF_8);
        copies.add(copy);
        return copy.getPath();
    }
    
    /**
     * Deletes the copies that {@link #resolve(Map)} wrote for this config set
     * @param logger the logger for files that cannot be deleted
     */
    public void removeTmpFiles(Logger logger)
    {
        for (File file : _tmpFiles)
        {
            if (!file.delete())
            {
                logger.warn("Cannot delete temporary file '{}'", file);
            }
        }
        _tmpFiles.clear();
    }
    
    @Override
    public String toString()
    {
        return "TestConfigSet[runtime=" + _runtime + ", configFile=" + _configFile + ", webappPath=" + _webappPath + ", contextPath=" + _contextPath + "]";
    }
}
