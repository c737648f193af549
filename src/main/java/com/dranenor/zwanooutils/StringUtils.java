package com.dranenor.zwanooutils;

public class StringUtils {

    /**
     * The first maxLength characters of text; shorter text and null are returned as given.
     */
    public static String truncate(String text, int maxLength) {
        // truncate("abcdef", 3) gives "abc". A negative maxLength makes substring throw for any
        // non-null text.
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
