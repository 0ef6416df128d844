/*
 * Part of the data server stand-in (stubs/, see README): writes the sample network of
 * stubs/bus31.sql into an SQLite file, as the real server's database export would be.
 */
package com.evdevex.bus31.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SampleDatabase {
    private static final File SQL = new File("stubs/bus31.sql");

    public static void write(File database) throws IOException {
        String script = new String(Files.readAllBytes(SQL.toPath()), StandardCharsets.UTF_8);
        Files.deleteIfExists(database.toPath());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getPath());
             Statement statement = connection.createStatement()) {
            for (String sql : script.split(";\n")) {
                if (!sql.trim().isEmpty()) {
                    statement.executeUpdate(sql);
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
