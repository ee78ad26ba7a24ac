/*
 * Provides the network and parsing helpers the activity relies on: URL vetting, bounded HTTP
 * downloads, API fetches and schedule parsing. read accepts only URLs that pass https, follows
 * redirects by hand and re-vets each target, and caps the body size. fetch builds an API URL from
 * a route name and parses the body as a JSON object. slots turns the content document's schedule
 * array into validated, sorted Slot entries whose day and minute fields drive both the
 * current-show lookup and the grid.
 */
package com.brivonix.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Radio {
    static final String SITE = "https://sunsetwaves.example/";

    /**
     * Returns a normalised https URL, or "" for anything rejected: another scheme, no host, user
     * info, a fragment or a parse error. With relative set, "img/a.jpg" resolves against SITE;
     * "//host/x" is not resolved and, having no scheme, is rejected.
     */
    static String https(String raw, boolean relative) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            URI uri = new URI(raw.trim());
            if (relative && !uri.isAbsolute() && !raw.trim().startsWith("//")) {
                uri = URI.create(SITE).resolve(uri);
            }
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getFragment() != null) {
                return "";
            }
            return uri.toASCIIString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static byte[] read(String endpoint, int limit, String accept) throws Exception {
        String current = https(endpoint, false);
        // At most four requests are made; a fourth redirect, or a target rejected by https, ends
        // the loop with "Adresse indisponible".
        for (int redirects = 0; redirects < 4 && !current.isEmpty(); redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                // Redirects are followed by hand so each Location is resolved against the current
                // URL and checked again by https.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(6_000);
                connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String next = connection.getHeaderField("Location");
                    current = next == null ? "" : https(URI.create(current).resolve(next).toASCIIString(), false);
                    continue;
                }
                // An unknown length reports -1 and passes here; the read loop still enforces the
                // limit.
                if (code != 200 || connection.getContentLength() > limit) {
                    throw new IOException("Réponse indisponible");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        // Example: with a 1 MiB limit and 1,048,000 bytes read, a further 8192
                        // bytes exceed it, so the download fails instead of being truncated.
                        if (output.size() + count > limit) throw new IOException("Réponse trop grande");
                        output.write(buffer, 0, count);
                    }
                    return output.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Adresse indisponible");
    }

    static JSONObject fetch(String route) throws Exception {
        byte[] body = read(SITE + "api.php?route=" + route, 1024 * 1024, "application/json");
        // The body is decoded as UTF-8 and must be a JSON object, otherwise the parse exception
        // propagates to the caller.
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    static String clean(String value, int max) {
        // null becomes empty; the text is trimmed, then cut to max characters.
        String text = value == null ? "" : value.trim();
        return text.length() > max ? text.substring(0, max) : text;
    }

    /**
     * Parses strict HH:MM into minutes since midnight, e.g. "07:30" gives 450. "24:00" gives 1440
     * so a slot can end at midnight, and anything else gives -1.
     */
    static int minute(String value) {
        if ("24:00".equals(value)) return 24 * 60;
        if (!value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) return -1;
        return Integer.parseInt(value.substring(0, 2)) * 60
                + Integer.parseInt(value.substring(3));
    }

    static int radioDay(ZonedDateTime now) {
        // Monday = 0 through Sunday = 6, the numbering used by the schedule's day field and the
        // tabs.
        return now.getDayOfWeek().getValue() - 1;
    }

    static List<Slot> slots(JSONObject content) {
        ArrayList<Slot> output = new ArrayList<>();
        JSONArray source = content.optJSONArray("schedule");
        if (source == null) return output;
        // Reads at most 400 entries, skipping entries that are not objects or fail valid().
        for (int i = 0; i < Math.min(source.length(), 400); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            Slot slot = new Slot(item);
            if (slot.valid()) output.add(slot);
        }
        output.sort(Comparator.comparingInt((Slot slot) -> slot.day)
                .thenComparingInt(slot -> slot.from));
        return output;
    }

    static ZoneId zone(JSONObject content) {
        try {
            // A missing or unknown zone id falls back to Europe/Madrid.
            return ZoneId.of(content.optString("scheduleTimezone", "Europe/Madrid"));
        } catch (Exception ignored) {
            return ZoneId.of("Europe/Madrid");
        }
    }

    /**
     * One weekly schedule entry; from and to are minutes from minute(), and -1 when the time
     * cannot be parsed.
     */
    static final class Slot {
        final int day;
        final String start;
        final String end;
        final int from;
        final int to;
        final String title;
        final String desc;

        Slot(JSONObject item) {
            day = item.optInt("day", -1);
            start = item.optString("start");
            end = item.optString("end");
            from = minute(start);
            to = minute(end);
            title = clean(item.optString("title"), 100);
            desc = clean(item.optString("description"), 500);
        }

        boolean valid() {
            // Rejects a start of 24:00 and zero-length slots; an end of 24:00 is allowed, and so
            // is an end before the start, which means the slot runs overnight.
            return day >= 0 && day < 7 && from >= 0 && from < 24 * 60
                    && to >= 0 && to != from && !title.isEmpty();
        }

        // Slots ending before they start run past midnight into the next day.
        boolean active(int today, int now) {
            // Example: day 5 from 1380 (23:00) to 60 (01:00) is active on Saturday from 23:00 and
            // on Sunday before 01:00.
            return to < from
                    ? day == today && now >= from || (day + 1) % 7 == today && now < to
                    : day == today && now >= from && now < to;
        }
    }
}
