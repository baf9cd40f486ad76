package org.daltalia.runtime.test.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The copies of the config files, resolved with the variables.
 */
public class TestConfigSetTest
{
    /**
     * The runtime file is copied into tmp/ with its variables replaced, a missing config file keeps its path, and
     * the copies are removed.
     * @throws Exception if a file cannot be read
     */
    @Test
    public void testResolveAndRemove() throws Exception
    {
        TestConfigSet resolved = new TestConfigSet("test/environments/runtime.xml", "test/environments/missing.xml", "test/environments/webapp", "/daltalia")
            .resolve(Map.of("db.driver", "org.example.Driver", "db.url", "jdbc:example"));
        
        Path copy = Paths.get(resolved.getRuntime());
        assertEquals(AbstractRuntimeTestCase2018.TMP_PATH, copy.getParent());
        String content = Files.readString(copy);
        assertTrue(content.contains("<driver>org.example.Driver</driver>") && content.contains("<dburl>jdbc:example</dburl>"));
        assertEquals("test/environments/missing.xml", resolved.getConfigFile());
        
        resolved.removeTmpFiles(LoggerFactory.getLogger(TestConfigSetTest.class));
        assertFalse(Files.exists(copy));
        assertTrue(Files.exists(Paths.get("test/environments/runtime.xml")));
    }
}
