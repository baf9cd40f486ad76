/*
 * Starts an HTTP server on the loopback address whose every request is answered by a running
 * Cocoon. The handler decodes the query into parameters, keeps the first value of each header, and
 * processes the path without its leading slash. A true result gives 200 with the Cocoon output. A
 * false result or ResourceNotFoundException gives 404 with an empty body.
 */
package org.daltalia.runtime.test.framework;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.cocoon.ResourceNotFoundException;

/**
 * An HTTP server on the loopback address that answers through the sitemap of a running Cocoon.
 */
final class ServerMocker
{
    /**
     * Starts the server
     * @param port the port, 0 for any free one
     * @param cocoon the running Cocoon
     * @return the started server
     * @throws IOException if the server cannot start
     */
    static HttpServer mockServer(int port, CocoonWrapper cocoon) throws IOException
    {
        // A backlog of 0 lets the system default apply.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The root context matches every request path.
        server.createContext("/", exchange -> _answer(exchange, cocoon));
        server.start();
        return server;
    }
    
    private static void _answer(HttpExchange exchange, CocoonWrapper cocoon) throws IOException
    {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        // A request without a query gets no parameters, and a repeated name keeps its last value.
        for (String parameter : query == null ? new String[0] : query.split("&"))
        {
            // The limit of 2 keeps later '=' in the value: "a=b=c" gives a → "b=c", and "flag"
            // gives flag → "".
            String[] nameAndValue = parameter.split("=", 2);
            parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int status;
        try
        {
            // "/site/page.html" is processed as "site/page.html".
            status = cocoon.process(exchange.getRequestURI().getPath().substring(1), parameters, headers, output) ? 200 : 404;
        }
        catch (ResourceNotFoundException e)
        {
            status = 404;
        }
        catch (Exception e)
        {
            throw new IOException("Cannot process " + exchange.getRequestURI(), e);
        }
        
        byte[] body = status == 200 ? output.toByteArray() : new byte[0];
        // A length of -1 announces no body, so an empty 200 output is also sent without one.
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream responseBody = exchange.getResponseBody())
        {
            responseBody.write(body);
        }
    }
}
