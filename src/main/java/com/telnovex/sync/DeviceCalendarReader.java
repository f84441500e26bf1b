/*
 * Reads visible, non-deleted events from the Android calendar provider into a JSON array of
 * per-day records, skipping every calendar that EntryCalendarSync.managedCalendars returns. read
 * first walks provider-expanded Instances for the near range, then queries raw Events for the far
 * range and expands single events and simple YEARLY or MONTHLY rules itself. Both passes append to
 * one shared array and stop once its length reaches remainingRecords, so near-term records take
 * priority. Each record holds title, day, id, description, time (null for all-day) and end.
 */
package com.telnovex.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class DeviceCalendarReader {
    private DeviceCalendarReader() {
    }

    /**
     * The returned array starts empty, so remainingRecords caps its total length. Near records
     * cover days from today up to but not including nearEnd, and far records cover days from
     * nearEnd up to but not including farEnd.
     */
    static JSONArray read(ContentResolver resolver, LocalDate today, LocalDate nearEnd,
            LocalDate farEnd, int remainingRecords) throws Exception {
        JSONArray calendar = new JSONArray();
        ZoneId zone = ZoneId.systemDefault();
        Set<Long> managedCalendars = EntryCalendarSync.managedCalendars(resolver);
        // Raw column names are used here, and this filter applies only to the Instances query.
        String selection = "visible=1 AND deleted=0";

        appendCalendarInstances(resolver, managedCalendars, today, nearEnd, selection,
                zone, calendar, remainingRecords);
        try {
            appendFarEvents(resolver, managedCalendars, nearEnd, farEnd, zone, calendar,
                    remainingRecords);
        } catch (Exception e) {
            // Near-term events collected above must survive failures in the
            // far-range pass.
            Log.w("EntriesActivity", "读取远期系统日历失败", e);
        }
        return calendar;
    }

    private static void appendSpanningRecord(JSONArray target, int limit,
            LocalDate rangeStart, LocalDate rangeEnd, ZoneId zone, long id, String title,
            String description, long startMillis, long endMillis, boolean allDay)
            throws Exception {
        // All-day events are stored by the provider at UTC midnight, so their dates are read in
        // UTC; timed events use the device zone.
        ZoneId itemZone = allDay ? ZoneOffset.UTC : zone;
        LocalDate start = Instant.ofEpochMilli(startMillis).atZone(itemZone).toLocalDate();
        // End is exclusive, so one millisecond is taken off: an all-day event running from
        // midnight of day D to midnight of D+1 yields only day D. The max keeps a zero-length or
        // inverted event to its start day.
        long endBoundary = Math.max(startMillis, endMillis - 1L);
        LocalDate end = Instant.ofEpochMilli(endBoundary).atZone(itemZone).toLocalDate();
        // Only the local copy of rangeStart moves, so the loop starts at the later of the range start
        // and the event start.
        if (start.isAfter(rangeStart)) rangeStart = start;
        for (LocalDate day = rangeStart; !day.isAfter(end) && day.isBefore(rangeEnd)
                && target.length() < limit; day = day.plusDays(1)) {
            // One record per covered day; time is JSON null for all-day events, and end keeps the
            // raw end millis for every day.
            target.put(new JSONObject().put("title", title).put("day", day.toString())
                    .put("id", id).put("description", description)
                    .put("time", allDay ? JSONObject.NULL : startMillis)
                    .put("end", endMillis));
        }
    }

    private static void appendCalendarInstances(ContentResolver resolver,
            Set<Long> managedCalendars, LocalDate today, LocalDate nearEnd, String selection,
            ZoneId zone, JSONArray target, int remainingRecords) throws Exception {
        if (target.length() >= remainingRecords || !today.isBefore(nearEnd)) return;
        // The query window is widened by one day on each side so UTC-stored all-day instances near
        // the edges are not lost; appendSpanningRecord then clips by date.
        long start = today.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        long end = nearEnd.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        Uri.Builder range = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the begin and end millis as two appended path segments.
        ContentUris.appendId(range, start);
        ContentUris.appendId(range, end);
        // Sorting by begin and then event id means the earliest instances are kept when the record
        // cap cuts the list.
        try (Cursor cur = resolver.query(range.build(),
                new String[]{CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.DESCRIPTION,
                        CalendarContract.Instances.CALENDAR_ID},
                selection, null,
                CalendarContract.Instances.BEGIN + " ASC," + CalendarContract.Instances.EVENT_ID + " ASC")) {
            if (cur == null) return;
            while (cur.moveToNext() && target.length() < remainingRecords) {
                // Index 6 is CALENDAR_ID in the projection above; the indexes that follow map to
                // EVENT_ID, TITLE, DESCRIPTION, BEGIN, END and ALL_DAY.
                if (managedCalendars.contains(cur.getLong(6))) continue;
                appendSpanningRecord(target, remainingRecords, today, nearEnd, zone,
                        cur.getLong(0), cur.getString(1), cur.getString(5), cur.getLong(2),
                        cur.getLong(4), cur.getInt(3) == 1);
            }
        }
    }

    /**
     * Works in two phases: it copies every matching row into strings and collects exception keys,
     * and only then expands them. The full read is needed because an exception row may sort after
     * its master, and its key must be known before the master is expanded.
     */
    private static void appendFarEvents(ContentResolver resolver,
            Set<Long> managedCalendars, LocalDate nearEnd, LocalDate farEnd,
            ZoneId zone, JSONArray target, int remainingRecords) throws Exception {
        if (target.length() >= remainingRecords || !nearEnd.isBefore(farEnd)) return;
        // Keys have the form "originalId:originalInstanceTime" and name recurring instances that
        // have their own exception row.
        HashSet<String> seenExceptions = new HashSet<>();
        ArrayList<String[]> rows = new ArrayList<>();
        String[] projection = new String[]{
                CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.RRULE, CalendarContract.Events.EXDATE,
                CalendarContract.Events.ORIGINAL_ID,
                CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                CalendarContract.Events.EVENT_TIMEZONE
        };
        // Recurring rows may start long before the range, so they are fetched
        // regardless of DTSTART and filtered here.
        String selection = CalendarContract.Events.VISIBLE + "=1 AND "
                + CalendarContract.Events.DELETED + "=0 AND "
                + "(" + CalendarContract.Events.RRULE + " IS NOT NULL OR "
                + CalendarContract.Events.DTSTART + " >= ? OR "
                + CalendarContract.Events.DTEND + " >= ? OR "
                + CalendarContract.Events.ORIGINAL_ID + " IS NOT NULL)";
        // Threshold is the start of the day before nearEnd in the device zone, and it is used for
        // both the DTSTART and the DTEND test.
        String threshold = Long.toString(nearEnd.minusDays(1).atStartOfDay(zone)
                .toInstant().toEpochMilli());
        try (Cursor cur = resolver.query(CalendarContract.Events.CONTENT_URI,
                projection, selection, new String[]{threshold, threshold},
                CalendarContract.Events.DTSTART + " ASC")) {
            if (cur == null) return;
            while (cur.moveToNext()) {
                if (managedCalendars.contains(cur.getLong(7)) || cur.isNull(2)) continue;
                long start = cur.getLong(2);
                // Rows with a zero or negative start are dropped, as are null starts above.
                if (start <= 0) continue;
                long originalId = cur.isNull(10) ? 0 : cur.getLong(10);
                long originalTime = cur.isNull(11) ? 0 : cur.getLong(11);
                // An exception row registers the instant it replaces, so that instance of the
                // master is suppressed; the exception row itself is still added below as a
                // separate row.
                if (originalId > 0 && originalTime > 0) {
                    seenExceptions.add(originalId + ":" + originalTime);
                }
                // Row layout: 0 id, 1 title, 2 start, 3 all-day flag, 4 end or "" when null, 5
                // duration, 6 description, 7 rrule, 8 exdate, 9 event time zone.
                rows.add(new String[]{String.valueOf(cur.getLong(0)),
                        cur.getString(1), String.valueOf(start),
                        String.valueOf(cur.getInt(3)),
                        cur.isNull(4) ? "" : String.valueOf(cur.getLong(4)),
                        cur.getString(5), cur.getString(6), cur.getString(8),
                        cur.getString(9), cur.getString(12)});
            }
        }

        // Start of the day after farEnd, so occurrences beginning at or after it stop expansion.
        long farEndMillis = farEnd.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        for (String[] row : rows) {
            if (target.length() >= remainingRecords) return;
            try {
                long id = Long.parseLong(row[0]);
                String title = row[1];
                long start = Long.parseLong(row[2]);
                boolean allDay = "1".equals(row[3]);
                long end = row[4].isEmpty() ? 0 : Long.parseLong(row[4]);
                String duration = row[5];
                String description = row[6];
                String rrule = row[7];
                String exdate = row[8];
                // Uses DTEND minus DTSTART when that is positive, otherwise the DURATION text as
                // parsed by EntryCalendarSync.parseDurationMillis.
                long durationMillis = end > start ? end - start : EntryCalendarSync.parseDurationMillis(duration);
                // Fallback length is 86,400,000 ms (one day) for all-day events and 1,800,000 ms
                // (30 minutes) otherwise.
                if (durationMillis <= 0) durationMillis = allDay ? 24L * 60 * 60 * 1000 : 30L * 60 * 1000;
                // Rows without an RRULE are single events.
                if (rrule == null || rrule.isBlank()) {
                    long itemEnd = end > start ? end : start + durationMillis;
                    // nearEnd and farEnd act as the day window here, so a single event only yields
                    // days inside the far range.
                    appendSpanningRecord(target, remainingRecords, nearEnd, farEnd,
                            zone, id, title, description, start, itemEnd, allDay);
                    continue;
                }
                expandFarRecurringEvent(target, remainingRecords, nearEnd, farEnd, farEndMillis,
                        zone, id, title, description, start, durationMillis, allDay, rrule,
                        exdate, row[9], seenExceptions);
            } catch (Exception e) {
                // A malformed row must not discard the other events.
                Log.w("EntriesActivity", "跳过异常远期系统日历事件", e);
            }
        }
    }

    // Expands simple YEARLY and MONTHLY rules up to the end of the range.
    private static void expandFarRecurringEvent(JSONArray target, int remainingRecords,
            LocalDate rangeStart, LocalDate rangeEnd, long farEndMillis, ZoneId zone,
            long id, String title, String description, long firstStart,
            long duration, boolean allDay, String rrule, String exdate,
            String eventTimeZone, Set<String> knownExceptions) throws Exception {
        // ROOT locale keeps the key matching below independent of the device language.
        String rule = rrule.toUpperCase(Locale.ROOT);
        // Rules with BY* parts are skipped rather than expanded incorrectly.
        if (rule.contains("BYDAY") || rule.contains("BYSETPOS")
                || rule.contains("BYYEARDAY") || rule.contains("BYWEEKNO")
                || rule.contains("BYMONTH") || rule.contains("BYMONTHDAY")
                || rule.contains("BYHOUR") || rule.contains("BYMINUTE")
                || rule.contains("BYSECOND")) return;
        // All-day rules are evaluated in UTC to match their stored midnights; timed rules use the
        // event's own zone, with the device zone as fallback.
        ZoneId ruleZone = allDay ? ZoneOffset.UTC : EntryCalendarSync.safeZone(eventTimeZone, zone);
        // Defaults are every period, no count limit and no end date.
        String frequency = ""; int interval = 1; int count = Integer.MAX_VALUE;
        long until = Long.MAX_VALUE;
        // Pieces without '=' or starting with '=' are ignored. Unparseable INTERVAL or COUNT
        // values keep their defaults and values below 1 become 1. An unparseable UNTIL becomes
        // Long.MAX_VALUE, meaning no limit.
        for (String piece : rule.split(";")) {
            int equal = piece.indexOf('=');
            if (equal <= 0) continue;
            String key = piece.substring(0, equal).trim();
            String value = piece.substring(equal + 1).trim();
            if ("FREQ".equals(key)) frequency = value;
            else if ("INTERVAL".equals(key)) {
                try { interval = Math.max(1, Integer.parseInt(value)); }
                catch (NumberFormatException ignored) {}
            } else if ("COUNT".equals(key)) {
                try { count = Math.max(1, Integer.parseInt(value)); }
                catch (NumberFormatException ignored) {}
            } else if ("UNTIL".equals(key)) until = parseRfcDateMillis(value, ruleZone);
        }
        // Any other frequency, for example DAILY or WEEKLY, produces no records.
        if (!"YEARLY".equals(frequency) && !"MONTHLY".equals(frequency)) return;

        Set<LocalDate> skipped = parseExdates(exdate, ruleZone);
        ZonedDateTime base = Instant.ofEpochMilli(firstStart).atZone(ruleZone);
        // Every occurrence reuses the first occurrence's day of month and local time.
        int monthDay = base.getDayOfMonth();
        // Only dates that exist in their year or month count towards COUNT.
        int generated = 0;
        for (int occurrence = 0; generated < count && target.length() < remainingRecords;
             occurrence++) {
            ZonedDateTime candidate;
            if ("YEARLY".equals(frequency)) {
                int year = base.getYear() + occurrence * interval;
                // Here rangeEnd is the caller's farEnd; this year bound only stops the loop, and
                // the exact cutoff is farEndMillis below.
                if (year > rangeEnd.getYear() + 1) return;
                MonthDay sourceDay = MonthDay.from(base.toLocalDate());
                // An event that starts on 29 February is skipped in non-leap years without
                // counting as an occurrence.
                if (!sourceDay.isValidYear(year)) continue;
                candidate = base.withYear(year);
            } else {
                YearMonth month = YearMonth.from(base.toLocalDate())
                        .plusMonths((long) occurrence * interval);
                // This stop is one month past the end month; the exact cutoff is again
                // farEndMillis.
                if (month.isAfter(YearMonth.from(rangeEnd).plusMonths(1))) return;
                // A monthly rule on day 31 skips every month with fewer days, for example 30 < 31.
                if (month.lengthOfMonth() < monthDay) continue;
                // Month is set before the day: withMonth may clamp the day, and withDayOfMonth
                // then restores monthDay, which is known to fit.
                candidate = base.withYear(month.getYear()).withMonth(month.getMonthValue())
                        .withDayOfMonth(monthDay);
            }
            // Counted before the UNTIL and exclusion checks, so excluded dates still use up COUNT.
            generated++;
            long millis = candidate.toInstant().toEpochMilli();
            // UNTIL is inclusive, so only instants strictly after it stop the expansion.
            if (millis > until || millis >= farEndMillis) return;
            // The exception key must match ORIGINAL_INSTANCE_TIME to the millisecond.
            if (skipped.contains(candidate.toLocalDate())
                    || knownExceptions.contains(id + ":" + millis)) continue;
            // Occurrences before the far range are passed as well; appendSpanningRecord keeps only
            // their days inside it.
            appendSpanningRecord(target, remainingRecords, rangeStart, rangeEnd, zone,
                    id, title, description, millis, millis + duration, allDay);
        }
    }

    /**
     * Returns the excluded local dates; a null or blank value gives an empty set.
     */
    private static Set<LocalDate> parseExdates(String exdate, ZoneId fallback) {
        HashSet<LocalDate> out = new HashSet<>();
        if (exdate == null || exdate.isBlank()) return out;
        String value = exdate.trim();
        ZoneId zone = fallback;
        if (value.startsWith("TZID=")) {
            int colon = value.indexOf(':');
            // colon > 5 requires a non-empty zone name after "TZID=", and that zone then applies
            // to every following date.
            if (colon > 5) {
                zone = EntryCalendarSync.safeZone(value.substring(5, colon), fallback);
                value = value.substring(colon + 1);
            }
        }
        // Dates may be separated by commas, semicolons or line breaks, and each token may carry
        // its own TZID prefix.
        for (String token : value.split("[,;\\r\\n]+")) {
            String date = token.trim();
            ZoneId itemZone = zone;
            if (date.startsWith("TZID=")) {
                int colon = date.indexOf(':');
                if (colon > 5) {
                    itemZone = EntryCalendarSync.safeZone(date.substring(5, colon), fallback);
                    date = date.substring(colon + 1).trim();
                }
            }
            long millis = parseRfcDateMillis(date, itemZone);
            // Long.MAX_VALUE marks an unparseable token, which is dropped.
            if (millis > 0 && millis < Long.MAX_VALUE) {
                // A date-only token parses to the last millisecond of that day, so converting back
                // in the same zone gives that same date.
                out.add(Instant.ofEpochMilli(millis).atZone(itemZone).toLocalDate());
            }
        }
        return out;
    }

    /**
     * Accepts three forms: date only, UTC date-time with Z, and floating date-time. Anything else,
     * or a parse failure, returns Long.MAX_VALUE.
     */
    private static long parseRfcDateMillis(String value, ZoneId fallback) {
        try {
            // Gives the last millisecond of the day in the fallback zone, so a date-only UNTIL
            // still includes occurrences later on that day.
            if (value.matches("\\d{8}")) {
                return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE)
                        .plusDays(1).atStartOfDay(fallback).toInstant().toEpochMilli() - 1;
            }
            // substring drops the trailing Z, and the time is then read as UTC.
            if (value.matches("\\d{8}T\\d{6}Z")) {
                return LocalDateTime.parse(value.substring(0, 15),
                        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                        .toInstant(ZoneOffset.UTC).toEpochMilli();
            }
            // A date-time without Z is local time in the fallback zone.
            if (value.matches("\\d{8}T\\d{6}")) {
                return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                        .atZone(fallback).toInstant().toEpochMilli();
            }
        } catch (RuntimeException ignored) {
        }
        return Long.MAX_VALUE;
    }

}
