/*
 * Tests RPCHandler's get, post, put, delete, getStream and download against an in-process
 * HttpServer that echoes each request back as its method, the value of header x and its body. Each
 * assertion therefore shows exactly what the handler sent. The server and its URL are static, so
 * they are set up once for all tests and stopped at the end.
 */
package jx.utils.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jx.utils.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RPCHandlerTest {

    static HttpServer server;
    static String url;

    /** Answers each request with its method, its "x" header and its body. */
    @BeforeAll
    static void startEchoServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context also catches "/echo", because HttpServer matches the longest registered
        // prefix; a missing x header prints as "null", so "GET null " means no header was sent.
        server.createContext("/", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("x") + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        // The more specific "/empty" prefix wins here and answers 204 with no body (length -1).
        server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void methodsSendHeadersAndBodies() throws Exception {
        RPCHandler rpc = new RPCHandler();
        JSONObject header = new JSONObject().put("x", "h");
        assertEquals("GET null ", rpc.get(url));
        assertEquals("GET h ", rpc.get(url, header));
        assertEquals("POST null ", rpc.post(url));
        assertEquals("POST h data", rpc.post(url, header, "data"));
        // This non-ASCII body comes back intact only if the handler encodes it as UTF-8, matching
        // how the echo decodes it.
        assertEquals("POST h Zoë ☃", rpc.post(url, header, "Zoë ☃"));
        // For a body-less 204 reply the test expects get to give back the integer status code
        // instead of text.
        assertEquals(204, rpc.get(url.replace("/echo", "/empty"), header));
        assertEquals("POST h ", rpc.post(url, header));
        // The name argument does not appear in the echoed body; only the text or stream contents
        // do.
        assertEquals("PUT h text", rpc.put(url, header, "name", "text"));
        assertEquals("PUT h ", rpc.put(url, header));
        assertEquals("PUT h bytes", rpc.put(url, header, "name", IOUtils.toInputStream("bytes", "utf-8")));
        assertEquals("PUT null ", rpc.put(url));
        assertEquals("DELETE null ", rpc.delete(url));
        assertEquals("GET h ", IOUtils.toString(rpc.getStream(url, header), "utf-8"));
        assertEquals("GET null ", IOUtils.toString(rpc.download(url), "utf-8"));
    }

    @Test
    void downloadFetchesIntoAFile() throws Exception {
        File file = new RPCHandler().download(url, new JSONObject().put("x", "h"));
        assertEquals("GET h ", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Nothing normally listens on loopback port 1, and the test expects both download and get
        // to yield null there instead of throwing.
        assertNull(new RPCHandler().download("http://127.0.0.1:1/none", null));
        assertNull(new RPCHandler().get("http://127.0.0.1:1/none"));
    }
}
