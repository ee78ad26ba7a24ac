/*
 * Unit checks of Radio's helpers against fixed inputs: address vetting, bounded HTTPS reads
 * through redirects, hh:mm parsing, slot validity and activity, schedule parsing and ordering, and
 * time zone fallback. Only the redirect test touches the network, through Stand's local HTTPS
 * server plus two extra handlers. The others build JSON in memory.
 */
package com.brivonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    @Test public void httpsResolvesRelativePathsAndRejectsTheRest() {
        // A trimmed relative path is resolved against the site only when the flag is true.
        // Protocol-relative, user-info, fragment and plain-http addresses come back empty, while
        // an upper-case HTTPS scheme is kept unchanged.
        assertEquals("https://sunsetwaves.example/img/a.jpg", Radio.https(" img/a.jpg ", true));
        assertEquals("", Radio.https("img/a.jpg", false));
        assertEquals("", Radio.https("//cdn.example/a.jpg", true));
        assertEquals("", Radio.https("https://user@cdn.example/a.jpg", false));
        assertEquals("", Radio.https("https://cdn.example/a.jpg#top", false));
        assertEquals("", Radio.https("http://cdn.example/a.jpg", false));
        assertEquals("HTTPS://cdn.example/a.jpg", Radio.https("HTTPS://cdn.example/a.jpg", false));
    }

    /**
     * Returns "read" on success and the exception's message otherwise, so each case compares a
     * single string.
     */
    private static String failure(String path, int limit) {
        try {
            Radio.read(Radio.SITE + path, limit, "*/*");
            return "read";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test public void readFollowsVettedRedirectsWithinLimits() throws Exception {
        Stand.site();
        // /hop?<target> redirects to <target>.
        Stand.server.createContext("/hop", exchange -> {
            exchange.getResponseHeaders().set("Location", exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // A length of 0 in sendResponseHeaders means chunked, so 20,000 bytes arrive with no
        // declared size and only a running count can hit the limit.
        Stand.server.createContext("/chunked", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20_000]);
            exchange.close();
        });
        // Three redirects and then the JSON route are followed; four redirects, or a redirect to
        // plain http, fail as "Adresse indisponible".
        byte[] body = Radio.read(Radio.SITE + "hop?/hop?/hop?/api.php?route=now-playing", 4096, "application/json");
        assertTrue(new String(body, StandardCharsets.UTF_8).contains("Sunset Groove"));
        assertEquals("Adresse indisponible", failure("hop?/hop?/hop?/hop?/cover.png", 4096));
        assertEquals("Adresse indisponible", failure("hop?http://sunsetwaves.example/cover.png", 4096));
        // A 404, and a cover larger than the 10-byte limit, both report "Réponse indisponible";
        // only the chunked body, 20,000 bytes against 10,000, reports "Réponse trop grande".
        assertEquals("Réponse indisponible", failure("missing.png", 4096));
        assertEquals("Réponse indisponible", failure("cover.png", 10));
        assertEquals("Réponse trop grande", failure("chunked", 10_000));
    }

    @Test public void minutesAndSlotValidity() {
        // 07:30 is 7 × 60 + 30 = 450 and 24:00 gives 1440, while a one-digit hour or 24:01 gives
        // -1. Slots are refused for a 24:00 start, start equal to end, a blank title or day 7.
        assertEquals(450, Radio.minute("07:30"));
        assertEquals(1440, Radio.minute("24:00"));
        assertEquals(-1, Radio.minute("7:30"));
        assertEquals(-1, Radio.minute("24:01"));
        assertTrue(slot(1, "23:00", "24:00", "Late").valid());
        assertFalse(slot(1, "24:00", "01:00", "Late").valid());
        assertFalse(slot(1, "10:00", "10:00", "Late").valid());
        assertFalse(slot(1, "10:00", "11:00", " ").valid());
        assertFalse(slot(7, "10:00", "11:00", "Late").valid());
    }

    @Test public void overnightSlotsAreActiveOnBothDays() {
        // Day 6, 23:00 to 01:00, is active from minute 1,380 of day 6 through minute 59 of day 0.
        // Minute 60 is the end and is excluded, as 11:00 is for a 10:00–11:00 slot.
        Radio.Slot night = slot(6, "23:00", "01:00", "Night");
        assertTrue(night.active(6, 23 * 60));
        assertTrue(night.active(0, 59));
        assertFalse(night.active(0, 60));
        assertFalse(night.active(6, 22 * 60));
        assertFalse(slot(2, "10:00", "11:00", "Day").active(2, 11 * 60));
    }

    @Test public void slotsSkipInvalidEntriesAndSortByDayThenStart() throws Exception {
        // The non-object entry 1 and the one-digit start 8:00 are dropped, and the rest sort to A
        // (day 1, 08:00), B (day 1, 12:00), C (day 3).
        List<Radio.Slot> slots = Radio.slots(new JSONObject("{\"schedule\":[1,"
                + "{\"day\":3,\"start\":\"09:00\",\"end\":\"10:00\",\"title\":\"C\"},"
                + "{\"day\":1,\"start\":\"12:00\",\"end\":\"13:00\",\"title\":\"B\"},"
                + "{\"day\":1,\"start\":\"08:00\",\"end\":\"09:00\",\"title\":\"A\"},"
                + "{\"day\":2,\"start\":\"8:00\",\"end\":\"09:00\",\"title\":\"X\"}]}"));
        assertEquals(3, slots.size());
        assertEquals("ABC", slots.get(0).title + slots.get(1).title + slots.get(2).title);
    }

    @Test public void unknownZoneFallsBackToMadrid() throws Exception {
        // An unknown zone id falls back to Europe/Madrid, while a known one is used as given.
        assertEquals(ZoneId.of("Europe/Madrid"), Radio.zone(new JSONObject("{\"scheduleTimezone\":\"Mars/Olympus\"}")));
        assertEquals(ZoneId.of("Asia/Tokyo"), Radio.zone(new JSONObject("{\"scheduleTimezone\":\"Asia/Tokyo\"}")));
    }

    /**
     * Builds a slot from the four fields; JSONException is checked, so it is rethrown as a test
     * failure.
     */
    private static Radio.Slot slot(int day, String start, String end, String title) {
        try {
            return new Radio.Slot(new JSONObject().put("day", day).put("start", start).put("end", end).put("title", title));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
