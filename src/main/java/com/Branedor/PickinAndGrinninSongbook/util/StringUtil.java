package com.Branedor.PickinAndGrinninSongbook.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text clean-up for song files and file names, plus a few small string helpers.
 */
public class StringUtil {

    // Trailing whitespace, non-breaking spaces and NULs count as padding.
    private static final Pattern TRAILING_PADDING = Pattern.compile("[\\s\\u00A0\\u0000]+$");

    /**
     * Drops zero-width spaces anywhere, turns U+FFFD into an apostrophe and strips trailing
     * padding.
     */
    public static String CleanText(String text) {
        String result = text.replace("\u200B", "").replace('\uFFFD', '\'');
        return TRAILING_PADDING.matcher(result).replaceAll("");
    }

    /**
     * Cleans each line on its own, keeping the line breaks (and a line's CR) and blank lines.
     */
    public static String CleanSongText(String text) {
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean hasCR = line.endsWith("\r");
            sb.append(CleanText(hasCR ? line.substring(0, line.length() - 1) : line));
            if (hasCR) sb.append('\r');
            if (i < lines.length - 1) sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Upper-cases the first letter of each space-separated word: "good title" gives "Good Title".
     */
    public static String capitalize(String text) {
        StringBuilder sb = new StringBuilder(text);
        boolean wordStart = true;
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
            } else if (wordStart) {
                sb.setCharAt(i, Character.toUpperCase(c));
                wordStart = false;
            }
        }
        return sb.toString();
    }

    public static boolean containsStringIgnoreCase(String text, String part) {
        return text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    /**
     * Splits on the literal delimiter; trailing empty pieces are dropped as String.split does.
     */
    public static String[] split(String text, String delimiter) {
        return text.split(Pattern.quote(delimiter));
    }

    public static void CenterToast(Context context, String message, int length) {
        Toast toast = Toast.makeText(context, message, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
