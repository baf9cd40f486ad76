package org.daltalia.runtime.test.framework;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The mocked server answers through the webapp's sitemap.
 */
public class MockServerTest extends AbstractRuntimeTestCase2018 implements CocoonTestCase
{
    @Override
    public TestConfigSet getConfigSet()
    {
        return EnvironmentTest.CONFIG_SET;
    }
    
    /**
     * A file of the webapp is served, a path that no pipeline matches is not found.
     * @throws Exception if the server fails
     */
    @Test
    public void testMockServer() throws Exception
    {
        HttpServer server = mockServer(0);
        try
        {
            String root = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
            HttpURLConnection found = (HttpURLConnection) new URL(root + "hello.txt").openConnection();
            assertEquals(200, found.getResponseCode());
            try (InputStream body = found.getInputStream())
            {
                assertEquals("Hello from the test webapp\n", new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals(404, ((HttpURLConnection) new URL(root + "no/pipeline").openConnection()).getResponseCode());
        }
        finally
        {
            server.stop(0);
        }
    }
}
