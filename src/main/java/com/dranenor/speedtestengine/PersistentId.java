/*
 * Provides an identifier that survives across runs by keeping it in a Settings2 store under
 * "dg:String". getId loads and decodes the stored value. When none is stored, it generates a
 * random UUID, forces its last hex digit even, stores an encoded copy and returns the plain one.
 * Encoding streams the text through GzipXorCodec.XorOutputStream with the key's bytes and turns
 * the result into a string with ZwanoUtils; decoding reverses both steps.
 */
package com.dranenor.speedtestengine;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.utils.StreamUtils;
import com.dranenor.zwanooutils.ZwanoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class PersistentId {
    public PersistentId(Settings2 store, String key) {
        this.store = store;
        this.key = key;
    }

    public String getId() {
        String id = loadFromStore();
        // A missing entry and a decode failure both give null, which leads to a new id replacing
        // the stored one.
        if (id == null) {
            return generateAndStore();
        }
        return id;
    }

    private String generateAndStore() {
        String dg = padToEven(generateUuid());
        saveToStore(encrypt(dg));
        return dg;
    }

    private String encrypt(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            StreamUtils.copy(new ByteArrayInputStream(data.getBytes()), new GzipXorCodec.XorOutputStream(key.getBytes(), out));
        } catch (IOException e) {
            DevMetrics.logError(new RuntimeException("Error dg", e));
            // generateAndStore still passes this empty string to saveToStore.
            return "";
        }

        return ZwanoUtils.encodeBytes(out.toByteArray());
    }

    private String decrypt(String data) {
        String out;

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            InputStream in = new GzipXorCodec.XorInputStream(key.getBytes(), new ByteArrayInputStream(ZwanoUtils.decodeToBytes(data)));
            StreamUtils.copy(in, bout);
            out = new String(bout.toByteArray());
        } catch (IOException e) {
            DevMetrics.logError(new RuntimeException("Error dg", e));
            return null;
        }

        return out;
    }

    private void saveToStore(String secure) {
        store.putString("dg:String", secure);
    }

    private String padToEven(String dg) {
        // Example: a UUID ending in 7 ends in 8 instead, one ending in f wraps to 0, and even
        // endings stay unchanged.
        int lastDigit = Character.digit(dg.charAt(dg.length() - 1), 16);
        if (lastDigit % 2 != 0) {
            lastDigit++;
            lastDigit = lastDigit % 16;
            dg = new StringBuilder(dg.length())
                    .append(dg.substring(0, dg.length() - 1))
                    .append(Integer.toHexString(lastDigit))
                    .toString();
        }
        return dg;
    }

    private String loadFromStore() {
        String sec = store.getString("dg:String", null);
        return (sec != null) ? decrypt(sec) : null;
    }

    @Unguarded
    protected String generateUuid() {
        return UUID.randomUUID().toString();
    }

    private final Settings2 store;
    private final String key;
}
