/*
 * Turns feed date text into a Date by trying RFC 822 forms first and then ISO 8601 forms. parse
 * reshapes the text for each family before handing it to tryPatterns. tryPatterns runs strict
 * SimpleDateFormat patterns in array order and accepts the first one that consumes the whole text,
 * so each array lists longer forms before shorter ones.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses feed dates: RFC 822 (RSS pubDate, such as "Tue, 05 Mar 2024 14:30:00 GMT" or with a
 * "+0100" offset), ISO 8601 (such as "2024-03-05T14:30:00Z", "2024-03-05") and a bare year.
 */
public final class DateParser {
    /** RFC 822 forms, tried after the optional "Day," prefix is removed. */
    private static final String[] RFC822_PATTERNS = {
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm",
            "d MMM yyyy",
    };

    /**
     * ISO 8601 forms, tried after "Z" becomes "+0000", "+hh:mm" becomes "+hhmm" and fractions of a
     * second are dropped.
     */
    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /**
     * Returns null for null, empty or unparseable text. Times without a zone are taken as local
     * time.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.length() == 0) {
            return null;
        }

        // RFC 822: the day name is optional and carries no information.
        String rfc = value;
        // "Tue, 05 Mar 2024 14:30:00 GMT" becomes "05 Mar 2024 14:30:00 GMT". ISO text has no
        // comma and passes through unchanged, then fails every RFC pattern.
        int comma = rfc.indexOf(',');
        if (comma >= 0) {
            rfc = rfc.substring(comma + 1).trim();
        }
        Date date = tryPatterns(rfc, RFC822_PATTERNS);
        if (date != null) {
            return date;
        }

        // The ISO steps start again from the trimmed text, not from the comma-stripped one. For
        // example, "2024-03-05T14:30:00.123+01:00" loses ".123" here, then becomes
        // "...14:30:00+0100" below and matches the first ISO pattern.
        String iso = value.replaceFirst("(\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
        // The trailing zone letter becomes a numeric offset, which is the form the Z pattern
        // letter reads.
        if (iso.endsWith("Z") || iso.endsWith("z")) {
            iso = iso.substring(0, iso.length() - 1) + "+0000";
        }
        // Anchored at the end, so only a trailing offset loses its colon and the time's own colons
        // are kept.
        iso = iso.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        return tryPatterns(iso, ISO_PATTERNS);
    }

    private static Date tryPatterns(String value, String[] patterns) {
        for (String pattern : patterns) {
            // A new formatter per try avoids sharing one SimpleDateFormat, which is not
            // thread-safe. Locale.US lets English month names such as "Mar" parse whatever the
            // device language is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields such as "32 Mar 2024" instead of rolling
            // them over.
            format.setLenient(false);
            // The ParsePosition form returns null on failure instead of throwing, and its index
            // shows how much text was consumed.
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The whole text must match, so a shorter pattern never takes a prefix of a longer
            // date.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
