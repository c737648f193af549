/*
 * Computes an uppercase hex digest over streamed data followed by the encoded credentials. Callers
 * feed bytes through update or digestStream, and computeHexDigest then appends the credentials and
 * finishes. If the algorithm is unavailable, every method does nothing and the result is null.
 */
package com.dranenor.speedtest.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Digester {
    private final MessageDigest digest;
    private final Credentials credentials;
    private static final char algorithmName[] = {'S', 'H', 'A', '-', '2', '5', '6'};
    private static final char charsetName[] = {'U', 'T', 'F', '-', '8'};
    private static final String TAG = "Digester";

    public Digester(Credentials credentials) {

        this.credentials = credentials;

        // A missing algorithm leaves digest null rather than throwing; update and computeHexDigest
        // both check for this.
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(String.copyValueOf(algorithmName));
        } catch (NoSuchAlgorithmException ex) {
            Log.e("HttpAsyncTask", "Algo not found", ex);
        }
        this.digest = digest;
    }

    public void update(byte[] data, int len) {
        if (digest != null) {
            digest.update(data, 0, len);
        }
    }

    public String computeHexDigest() {
        String hex = null;
        if (digest != null) {
            String encoded_credentials = credentials.getEncodedCredentials();
            String charset = String.copyValueOf(charsetName);
            try {
                // Credentials are hashed after all data bytes, so the result depends on the data,
                // its order and the credentials.
                digest.update(encoded_credentials.getBytes(charset));
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "Encoding not available");
                return hex;
            }
            // digest() also resets the MessageDigest, so a second computeHexDigest covers only the
            // credentials.
            byte bytes[] = digest.digest();
            StringBuilder sb = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                // Each byte becomes exactly two hex chars, negatives included; for example -1
                // gives ff, which is later uppercased to FF.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            hex = sb.toString().toUpperCase(Locale.ENGLISH);
        }
        return hex;
    }

    public String digestStream(InputStream inputStream) throws IOException {
        int count;
        byte[] buffer = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1 at end of stream.
        while ((count = inputStream.read(buffer)) > 0) {
            update(buffer, count);
        }
        return computeHexDigest();
    }
}
