// Not a Google API: a small replacement for the Google Calendar v3 server, enough for the app's
// Calendar client (google-api-services-calendar). It listens on 127.0.0.1 and answers
//   GET  /calendar/v3/calendars/{calendarId}/events?timeMin=..&timeMax=..&orderBy=startTime&singleEvents=true
// with an Events resource holding the events of that calendar that overlap [timeMin, timeMax),
// sorted by start, and
//   POST /calendar/v3/calendars/{calendarId}/events   (body: an Event resource)
// by adding the event and answering it (with an id and status "confirmed" when it had none).
// Events can also come from a JSON file loaded at start: {"calendarId": {"summary": "...",
// "items": [Event, ...]}, ...}. An event's start and end hold "dateTime" (RFC 3339) or "date"
// (yyyy-MM-dd, an all-day event in this machine's time zone; the end date is exclusive).
// Point the app at it with getRootUrl().
package com.oblafen.sigismart.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class CalendarServer {

    private static final String PREFIX = "/calendar/v3/calendars/";

    private final HttpServer server;
    // calendar id -> {"summary": ..., "items": [...]}
    private final Map<String, JsonObject> calendars = new HashMap<String, JsonObject>();
    private int nextId = 1;

    /**
     * Starts serving on port (0 picks a free one), with the events of eventsFile when not null.
     */
    public CalendarServer(int port, Path eventsFile) throws IOException {
        if (eventsFile != null) {
            try (Reader reader = Files.newBufferedReader(eventsFile, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> calendar : new JsonParser().parse(reader).getAsJsonObject().entrySet()) {
                    JsonObject events = calendar.getValue().getAsJsonObject();
                    for (JsonElement event : events.has("items") ? events.getAsJsonArray("items") : new JsonArray()) {
                        addEvent(calendar.getKey(), event.getAsJsonObject());
                    }
                    if (events.has("summary")) {
                        calendar(calendar.getKey()).add("summary", events.get("summary"));
                    }
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds event to the calendar and returns it, given an id and status "confirmed" if missing.
     */
    public synchronized JsonObject addEvent(String calendarId, JsonObject event) {
        instant(event.getAsJsonObject("start"));
        instant(event.getAsJsonObject("end"));
        if (!event.has("id")) {
            event.addProperty("id", "event" + nextId++);
        }
        if (!event.has("status")) {
            event.addProperty("status", "confirmed");
        }
        event.addProperty("kind", "calendar#event");
        calendar(calendarId).getAsJsonArray("items").add(event);
        return event;
    }

    private synchronized JsonObject listEvents(String calendarId, Map<String, String> query) {
        Instant timeMin = query.containsKey("timeMin") ? OffsetDateTime.parse(query.get("timeMin")).toInstant() : Instant.MIN;
        Instant timeMax = query.containsKey("timeMax") ? OffsetDateTime.parse(query.get("timeMax")).toInstant() : Instant.MAX;
        JsonObject calendar = calendar(calendarId);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : calendar.getAsJsonArray("items")) {
            JsonObject event = element.getAsJsonObject();
            if (instant(event.getAsJsonObject("start")).isBefore(timeMax) && instant(event.getAsJsonObject("end")).isAfter(timeMin)) {
                found.add(event);
            }
        }
        found.sort(Comparator.comparing((JsonObject event) -> instant(event.getAsJsonObject("start"))));
        JsonArray items = new JsonArray();
        for (JsonObject event : found) {
            items.add(event);
        }
        JsonObject events = new JsonObject();
        events.addProperty("kind", "calendar#events");
        events.add("summary", calendar.get("summary"));
        events.add("items", items);
        return events;
    }

    private JsonObject calendar(String calendarId) {
        JsonObject calendar = calendars.get(calendarId);
        if (calendar == null) {
            calendar = new JsonObject();
            calendar.addProperty("summary", calendarId);
            calendar.add("items", new JsonArray());
            calendars.put(calendarId, calendar);
        }
        return calendar;
    }

    // the instant an event's start or end {"dateTime": ...} or {"date": ...} stands for
    private static Instant instant(JsonObject time) {
        if (time != null && time.has("dateTime")) {
            return OffsetDateTime.parse(time.get("dateTime").getAsString()).toInstant();
        }
        if (time != null && time.has("date")) {
            return LocalDate.parse(time.get("date").getAsString()).atStartOfDay(ZoneId.systemDefault()).toInstant();
        }
        throw new JsonParseException("start and end need a dateTime or a date: " + time);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring(PREFIX.length()).split("/");
            if (path.length != 2 || !path[1].equals("events")) {
                status = 404;
                answer = error(404, "Not Found");
            } else {
                String calendarId = URLDecoder.decode(path[0], "UTF-8");
                if (exchange.getRequestMethod().equals("GET")) {
                    answer = listEvents(calendarId, query(exchange.getRequestURI().getRawQuery()));
                } else if (exchange.getRequestMethod().equals("POST")) {
                    InputStream in = exchange.getRequestBody();
                    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                        in = new GZIPInputStream(in);
                    }
                    try (Reader body = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        answer = addEvent(calendarId, new JsonParser().parse(body).getAsJsonObject());
                    }
                } else {
                    status = 405;
                    answer = error(405, "Method Not Allowed");
                }
            }
        } catch (RuntimeException exception) {
            status = 400;
            answer = error(400, "Bad Request: " + exception.getMessage());
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static JsonObject error(int code, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error;
    }

    /**
     * args[0]: port (0 for a free one); args[1], optional: a JSON file of events.
     */
    public static void main(String[] args) throws IOException {
        CalendarServer server = new CalendarServer(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Calendar server at " + server.getRootUrl());
    }
}
