/*
 * Walks both names with separate indexes, because digit runs of different lengths move them apart.
 * A digit run is compared as a number and any other character ignoring case; the first difference
 * decides.
 */
package com.Branedor.PickinAndGrinninSongbook.util;

import java.util.Comparator;

/**
 * Orders song names ignoring case, with runs of digits compared by value, so "Song 2" comes
 * before "Song 10". Names equal that way fall back to plain string order.
 */
public class SmarterListSort implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = digitsEnd(a, i);
                int endB = digitsEnd(b, j);
                String na = stripZeros(a.substring(i, endA));
                String nb = stripZeros(b.substring(j, endB));
                // Once leading zeros are stripped, a longer run is a larger number, so length
                // decides first. For example, 007 becomes 7 and sorts before 10.
                int cmp = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
                if (cmp != 0) return cmp;
                i = endA;
                j = endB;
            } else {
                int cmp = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (cmp != 0) return cmp;
                i++;
                j++;
            }
        }
        // When one name runs out, the name with less left sorts first: Song against Song 2 gives 0
        // - 2. Song 02 and Song 2 tie up to here, and compareTo then puts Song 02 first.
        int cmp = (a.length() - i) - (b.length() - j);
        return cmp != 0 ? cmp : a.compareTo(b);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        return end;
    }

    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') k++;
        return digits.substring(k);
    }
}
