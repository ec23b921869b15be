/*
 * Tests BcReader and BcWriter against a local HttpServer. The server records each request as
 * method, URI and body. It answers every request with the same one-row JSON array, under whatever
 * status the test has set.
 */
package com.android.audev.caritapp.rules;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import data.remote.client.BcReader;
import data.remote.client.BcWriter;

/** The requests BcReader and BcWriter send, as a server on 127.0.0.1 receives them, and the answers they pass on. */
@RunWith(RobolectricTestRunner.class)
public class BcClientUrlTest {

    private final List<String> requests = new ArrayList<>();
    /**
     * Read by the handler at answer time, so a test can change it between calls.
     */
    private int status = 200;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read so the record ends with it; for a GET it is empty, which
            // leaves a trailing space.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "[{\"PARTNR\":\"A B/1\"}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void readSendsEncodedQueryAndFieldSelectionAndReturnsTheBody() {
        // The last argument is a Basic credential string.
        BcReader reader = new BcReader(null, base, "Parts", "dXNlcjpwd2Q=");
        reader.addQueryParam("PARTNR", "A B/1");
        reader.addField("PARTNR");
        reader.addField("LOCATION");

        assertEquals("[{\"PARTNR\":\"A B/1\"}]", reader.read());
        // The space goes out as %20 and the slash as %2F. The fields join with commas in the order
        // added, and an empty _scope parameter follows them.
        assertEquals("GET /api/Parts?PARTNR=A%20B%2F1&_fieldsel=PARTNR,LOCATION&_scope= ", requests.get(0));
        assertEquals(200, reader.getResponseCode());
    }

    @Test
    public void readOfAnErrorGivesNoTextAndTheStatus() {
        status = 404;
        BcReader reader = new BcReader(null, base, "Parts", "dXNlcjpwd2Q=");

        // On an error status the read gives empty text even though the server sent a body; the
        // status is still available.
        assertEquals("", reader.read());
        assertEquals(404, reader.getResponseCode());
        // With no parameters or fields, no query string is sent at all.
        assertEquals("GET /api/Parts ", requests.get(0));
    }

    @Test
    public void writePutsToTheEncodedKeyPathOrIgnoreKeysAndReturnsTheStatus() {
        JsonObject row = new JsonObject();
        row.addProperty("COMP_ID", "1");
        row.addProperty("PARTNR", "A/1");
        BcWriter writer = new BcWriter(null, base, "Parts", "dXNlcjpwd2Q=");
        writer.setRow(row);
        writer.addKey("COMP_ID");
        writer.addKey("PARTNR");
        // The status is set after configuring but before write, so the first PUT gets 201.
        status = 201;

        assertEquals(201, writer.write());
        writer.setIgnoreKeys(true);
        status = 404;
        assertEquals(404, writer.write());
        // The key values follow addKey order and the slash in A/1 is encoded, while the body is
        // the whole row in both requests.
        assertEquals("PUT /api/Parts/1/A%2F1 " + row, requests.get(0));
        // With setIgnoreKeys(true) the path ends in IgnoreKeys instead of key values, and write
        // returns the 404 as its result.
        assertEquals("PUT /api/Parts/IgnoreKeys " + row, requests.get(1));
    }
}
