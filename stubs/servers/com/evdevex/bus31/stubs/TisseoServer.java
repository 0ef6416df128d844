/*
 * Stand-in for the live-departure API (TISSEO_URL in TisseoFetcher, stubs/, see README), on a
 * loopback port. stops_schedules.json answers the next departures of a line at a stop after the
 * request time, computed from stubs/timetable.txt: each day a line runs from its first to its last
 * departure at a fixed interval, past midnight when the last comes before the first. Only the services that have started are answered: after a day line's last
 * departure there is none until the next day. A line or stop that the timetable doesn't hold has
 * no departure.
 */
package com.evdevex.bus31.stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TisseoServer extends LoopbackServer {
    /** The app's setting that points at the live-departure API. */
    public static final String PROPERTY = "bus31.tisseo_url";
    private static final File TIMETABLE = new File("stubs/timetable.txt");
    private static final String PATH = "/v1/";
    private static final ZoneId ZONE = ZoneId.of("CET");
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int DEPARTURES = 3;

    /** Timetable lines: line id, first and last departure (HH:mm), interval in minutes, stop codes. */
    private final Map<String, String[]> mLines = new HashMap<>();
    /** The line ids asked for, in order. */
    public final List<String> requestedLines = Collections.synchronizedList(new ArrayList<>());

    public TisseoServer() throws IOException {
        super(PATH);
        for (String line : Files.readAllLines(TIMETABLE.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = line.trim().split("\\s+");
                mLines.put(fields[0], fields);
            }
        }
        start();
    }

    /**
     * The next departures after the given time, in the zone of the API's date-times.
     */
    public List<ZonedDateTime> nextDepartures(String lineId, String stopCode, ZonedDateTime after) {
        List<ZonedDateTime> departures = new ArrayList<>();
        String[] line = mLines.get(lineId);
        if (line == null || !Arrays.asList(line).subList(4, line.length).contains(stopCode)) {
            return departures;
        }
        LocalTime first = LocalTime.parse(line[1]);
        LocalTime last = LocalTime.parse(line[2]);
        long interval = Long.parseLong(line[3]);
        LocalDate today = after.withZoneSameInstant(ZONE).toLocalDate();
        // Yesterday's service may still run past midnight.
        for (LocalDate day = today.minusDays(1); !day.isAfter(today); day = day.plusDays(1)) {
            ZonedDateTime time = day.atTime(first).atZone(ZONE);
            ZonedDateTime end = (last.isAfter(first) ? day : day.plusDays(1)).atTime(last).atZone(ZONE);
            for (; !time.isAfter(end) && departures.size() < DEPARTURES; time = time.plusMinutes(interval)) {
                if (time.isAfter(after)) {
                    departures.add(time);
                }
            }
        }
        return departures;
    }

    @Override
    protected byte[] answer(String name, String rawQuery) throws IOException {
        if (!name.equals("stops_schedules.json")) {
            return null;
        }
        Map<String, String> query = new HashMap<>();
        for (String parameter : (rawQuery != null ? rawQuery : "").split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        requestedLines.add(query.get("lineId"));
        StringBuilder json = new StringBuilder("{\"departures\":{\"departure\":[");
        for (ZonedDateTime time : nextDepartures(query.get("lineId"), query.get("operatorCode"), ZonedDateTime.now(ZONE))) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"dateTime\":\"").append(FORMAT.format(time)).append("\",\"realTime\":\"no\"}");
        }
        return json.append("]}}").toString().getBytes(StandardCharsets.UTF_8);
    }
}
