/*
 * Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 at a free
 * port, started by the tests that need it. POST /events parses the body as a JSON object and
 * stores it with the request's User-Agent; the reply's "success" says whether the event had any
 * field. /icon serves the image the test gave it. Any other path is 404.
 */
package com.ralnevan.android.ad;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records each parsed event and its User-Agent at the same index of two lists, so tests can read
 * them in pairs; a body that is not a JSON object gets 400 with the parser's message and is not
 * recorded.
 */
public final class AdServer
{

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<String> userAgents = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AdServer(byte[] icon) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try
            {
                JSONObject event = new JSONObject(body);
                events.add(event);
                userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                reply(exchange, 200, new JSONObject().put("success", event.length() > 0).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                reply(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/icon", exchange -> reply(exchange, 200, icon));
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

}
