/*
 * Part of the server stand-ins (stubs/, see README): the JDK's own HTTP server on a loopback port,
 * answering the requests under one path.
 */
package com.evdevex.bus31.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

abstract class LoopbackServer {
    private final String mPath;
    private final HttpServer mServer;

    LoopbackServer(String path) throws IOException {
        mPath = path;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(path, this::respond);
    }

    /**
     * The body that answers a request for a name under the path, with its raw query (or null);
     * null when there is nothing there.
     */
    protected abstract byte[] answer(String name, String query) throws IOException;

    /** Starts answering, once the subclass is ready to. */
    protected void start() {
        mServer.start();
    }

    /** The address to give the app's setting. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + mPath;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getPath().substring(mPath.length()), exchange.getRequestURI().getRawQuery());
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
