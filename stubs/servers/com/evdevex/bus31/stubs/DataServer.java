/*
 * Stand-in for the app's data server (URL_BASE in SplashScreenActivity, stubs/, see README), on a
 * loopback port of the JDK's own HTTP server. fileinfo.php describes the database that it serves:
 * the zipped SQLite file of the sample network, dated from when the server built it.
 */
package com.evdevex.bus31.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer {
    /** The app's setting that points at the data server. */
    public static final String PROPERTY = "bus31.data_url";
    private static final String PATH = "/bus31/";
    private static final String ZIP_NAME = "bus31.zip";

    private final HttpServer mServer;
    private final byte[] mZip;
    private final long mSize;
    private final long mDate;
    /** The file name that fileinfo.php announces; only ZIP_NAME is served. */
    public String announcedName = ZIP_NAME;

    public DataServer() throws IOException {
        File database = File.createTempFile("bus31", ".db");
        SampleDatabase.write(database);
        byte[] bytes = Files.readAllBytes(database.toPath());
        Files.delete(database.toPath());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("bus31.db"));
            out.write(bytes);
        }
        mZip = zip.toByteArray();
        mSize = bytes.length;
        mDate = System.currentTimeMillis() / 1000;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /** The address to give the app's setting. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public long date() {
        return mDate;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body = null;
        if (name.equals("fileinfo.php")) {
            body = String.format("{\"name\":\"%s\",\"size\":%d,\"date\":%d}", announcedName, mSize, mDate)
                    .getBytes(StandardCharsets.UTF_8);
        } else if (name.equals(ZIP_NAME)) {
            body = mZip;
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
