package com.melvevex.apphelpers;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers: dates from unix seconds, plural forms, timers, sizes, MD5, links and clipboard.
 */
public class Utils {
    /** plural forms of "photo": one, few, many */
    public static final String[] pluralPhotos = {"фотография", "фотографии", "фотографий"};

    public static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** MD5 of the UTF-8 bytes as 32 lowercase hex characters. */
    public static String getStringMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The height that keeps the width:height proportion at newWidth. */
    public static int newHeightByWidth(int width, int height, int newWidth) {
        if (width <= 0) return newWidth;
        return (int) ((long) height * newWidth / width);
    }

    /** The smaller of two numbers, where a zero counts as absent. */
    public static int minNoZero(int a, int b) {
        if (a == 0) return b;
        if (b == 0) return a;
        return Math.min(a, b);
    }

    public static String TimestampToDate(long unixSeconds, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(unixSeconds * 1000L));
    }

    public static String TimestampToDateFormat(String unixSeconds, String format) {
        return TimestampToDate(Long.parseLong(unixSeconds), format);
    }

    private static Calendar dayOf(long unixSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixSeconds * 1000L);
        return c;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isDateToday(long unixSeconds) {
        return sameDay(dayOf(unixSeconds), Calendar.getInstance());
    }

    public static boolean isDateYesterday(long unixSeconds) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return sameDay(dayOf(unixSeconds), yesterday);
    }

    public static boolean isDateThisYear(long unixSeconds) {
        return dayOf(unixSeconds).get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * The plural form for n from forms {one, few, many}, by the Russian rule: 1, 21, 31 take
     * "one"; 2-4, 22-24 take "few"; the rest (5-20, 25-30, 11-14) take "many".
     */
    public static String pluralValue(int n, String[] forms) {
        int mod10 = Math.abs(n) % 10, mod100 = Math.abs(n) % 100;
        if (mod10 == 1 && mod100 != 11) return forms[0];
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return forms[1];
        return forms[2];
    }

    public static String pluralValue(Context c, int arrayRes, int n) {
        return pluralValue(n, c.getResources().getStringArray(arrayRes));
    }

    /** "m:ss", "h:mm:ss" past an hour, with tenths of a second ("m:ss.t") when asked. */
    public static String milliSecondsToTimer(long millis, boolean withTenths) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600, minutes = totalSeconds % 3600 / 60, seconds = totalSeconds % 60;
        String timer = hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
        return withTenths ? timer + "." + (millis % 1000) / 100 : timer;
    }

    /** A duration in seconds as "m:ss" or "h:mm:ss". */
    public static String convertSecToReadableDate(int seconds) {
        return milliSecondsToTimer(seconds * 1000L, false);
    }

    public static String convertBytesToReadableSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Groups thousands with spaces: 1234567 becomes "1 234 567". */
    public static String splitThousands(int n) {
        return String.format(Locale.US, "%,d", n).replace(',', ' ');
    }

    public static String splitThousands(String n) {
        try {
            return splitThousands(Integer.parseInt(n.trim()));
        } catch (NumberFormatException e) {
            return n;
        }
    }

    public static boolean isNumeric(String s) {
        return s != null && s.matches("\\d+");
    }

    public static boolean stringIsNumeric(String s) {
        return isNumeric(s);
    }

    public static int getStringLinesCount(String s) {
        if (s == null || s.isEmpty()) return 0;
        return s.split("\n", -1).length;
    }

    /** The first count lines of s. */
    public static String getLinesFromString(String s, int count) {
        String[] lines = s.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(count, lines.length); i++) {
            if (i > 0) sb.append('\n');
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    public static String getTextFromAssets(Context c, String name) {
        try {
            return NetUtils.readAll(c.getAssets().open(name));
        } catch (IOException e) {
            MyLog.log(e);
            return "";
        }
    }

    /**
     * True when more than the given minutes passed since the time kept under key (or none is
     * kept); then the current time is kept, so the next call counts from now.
     */
    public static boolean cacheExpired(String key, int minutes) {
        long now = System.currentTimeMillis();
        if (now - Sets.getLong(key, 0) < minutes * 60000L) return false;
        Sets.set(key, now);
        return true;
    }

    public static boolean isNetworkExists(Context c) {
        return NetUtils.isConnected(c);
    }

    /** The screen size class: 1 small, 2 normal, 3 large, 4 xlarge. */
    public static int determineScreen(Context c) {
        return c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** Opens the URL in an app that shows it; false when there is none. */
    public static boolean openUrl(String url, Context c) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (UIUtils.scanForActivity(c) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void copyToClipboard(String text, Context c) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void shareText(String text, Context c) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        c.startActivity(Intent.createChooser(intent, null));
    }
}
