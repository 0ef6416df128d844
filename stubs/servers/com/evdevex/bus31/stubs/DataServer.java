/*
 * Stand-in for the app's data server (URL_BASE in SplashScreenActivity, stubs/, see README), on a
 * loopback port. fileinfo.php describes the database that it serves: the zipped SQLite file of the
 * sample network, dated from when the server built it.
 */
package com.evdevex.bus31.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer extends LoopbackServer {
    /** The app's setting that points at the data server. */
    public static final String PROPERTY = "bus31.data_url";
    private static final String PATH = "/bus31/";
    private static final String ZIP_NAME = "bus31.zip";

    private final byte[] mZip;
    private final long mSize;
    private final long mDate;
    /** The file name that fileinfo.php announces; only ZIP_NAME is served. */
    public String announcedName = ZIP_NAME;
    /** Set by a test: the zip is served cut short, as a download that breaks off midway. */
    public boolean cutShort;

    public DataServer() throws IOException {
        super(PATH);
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
        start();
    }

    public long date() {
        return mDate;
    }

    @Override
    protected byte[] answer(String name, String query) {
        if (name.equals("fileinfo.php")) {
            return String.format("{\"name\":\"%s\",\"size\":%d,\"date\":%d}", announcedName, mSize, mDate)
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (!name.equals(ZIP_NAME)) {
            return null;
        }
        return cutShort ? Arrays.copyOf(mZip, mZip.length / 4) : mZip;
    }
}
