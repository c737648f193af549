/*
 * Turns bytes into single-line Base64 text and back, and reports text that cannot be decoded as an
 * IOException rather than an IllegalArgumentException.
 */
package com.dranenor.zwanooutils;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text form of bytes for storage.
 */
public class ZwanoUtils {

    public static String encodeBytes(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeToBytes(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
