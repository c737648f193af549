/*
 * Encodes text as Base64 of a gzip stream passed through a keyed xor chaining filter, and decodes
 * by undoing each layer in reverse. On encode, bytes flow from UTF-8 through gzip and
 * XorOutputStream into memory and then into Base64. On decode, they flow from Base64 through
 * XorInputStream and gunzip back into UTF-8 text. Both filters must use the same key and must each
 * see the whole message from its first byte, because each instance keeps its own position and
 * chaining state.
 */
package com.dranenor.speedtestengine;

import android.text.TextUtils;
import android.util.Base64;

import com.dranenor.framework.Unguarded;
import com.dranenor.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipXorCodec {

    public String encode(byte[] key, String content) throws IOException {

        // Null or empty content is returned unchanged, not encoded.
        if (!TextUtils.isEmpty(content)) {

            final InputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));

            // The char count only sets the first buffer size; multi-byte characters just make the
            // buffer grow.
            return encodeStream(key, inputStream, content.length());
        }

        return content;
    }

    public String encodeStream (byte[] key, InputStream input, int sizeHint) throws IOException {

        if (input == null) {
            throw new NullPointerException("Input stream is null");
        }

        final ByteArrayOutputStream outputStream;
        if (sizeHint > 0) {
            outputStream = new ByteArrayOutputStream(sizeHint);
        } else {
            outputStream = new ByteArrayOutputStream();
        }

        final OutputStream gzipOutput = openGzipOutput(new XorOutputStream(key, outputStream));
        try {
            StreamUtils.copy(input, gzipOutput);
        } finally {
            // Closing the gzip stream writes its trailer through the xor filter, so the buffer
            // must be read only after this point.
            StreamUtils.close(gzipOutput);
        }

        final String encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);

        return encoded;
    }

    public String decode(byte[] key, String encoded) throws IOException {

        if (!TextUtils.isEmpty(encoded)) {

            final byte[] compressed = Base64.decode(encoded.getBytes("UTF-8"), Base64.NO_WRAP);

            final InputStream base64Is = new ByteArrayInputStream(compressed);
            final InputStream gzipInputStream = openGzipInput(new XorInputStream(key, base64Is));

            final ByteArrayOutputStream inflatedOs = new ByteArrayOutputStream(compressed.length);

            byte[] buff = new byte[1024];
            int bytesRead = 0;
            // read returns -1 at end of stream, which ends the loop, and zero-length reads are
            // skipped.
            while (bytesRead >= 0) {
                bytesRead = gzipInputStream.read(buff);
                if (bytesRead < 1) {
                    continue;
                }
                inflatedOs.write(buff, 0, bytesRead);
            }
            inflatedOs.flush();
            inflatedOs.close();

            buff = inflatedOs.toByteArray();

            encoded = new String(buff, "UTF-8");
        }

        return encoded;
    }

    @Unguarded
    protected InputStream openGzipInput(InputStream input) throws IOException {
        return new GZIPInputStream(input);
    }

    @Unguarded
    protected OutputStream openGzipOutput(OutputStream output) throws IOException {
        return new GZIPOutputStream(output);
    }

    protected static class XorInputStream extends FilterInputStream {
        private final byte[] key;
        private int index = 0;
        private int state = 0;
        private int previous;

        protected XorInputStream(byte[] key, InputStream output) {
            super(output);
            // A null key acts as an empty key, so no byte is keyed and only the chaining remains.
            this.key = key != null ? key : new byte[0];
        }

        @Override
        public int read() throws IOException {
            return mix(in.read());
        }

        @Override
        public int read(byte[] bytes, int start, int length) throws IOException {
            // At end of stream length is -1, so the loop body never runs and -1 is passed on.
            length = in.read(bytes, start, length);

            for (int i = start; i < start + length; ++i) {
                bytes[i] = (byte)mix((int)bytes[i]);
            }

            return length;
        }

        // Undoes the output chaining: each plain byte is the cipher byte xor the previous cipher byte,
        // with the key applied to the leading bytes only
        private int mix(int b) {
            previous = state;
            state = b;

            if (index < key.length) {
                previous ^= key[index];
            }
            previous ^= b;
            index++;

            // The mask removes sign extension left by the byte cast, giving a value from 0 to 255.
            return previous & 0xff;
        }
    }

    protected static class XorOutputStream extends FilterOutputStream {
        private final byte[] key;
        private int index = 0;
        private int state = 0;

        public XorOutputStream(byte[] key, OutputStream out) {
            super(out);
            this.key = key != null ? key : new byte[0] ;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(mix(b));
        }

        @Override
        public void write(byte[] bytes, int start, int length) throws IOException {
            final byte[] data = new byte[length];
            System.arraycopy(bytes, start, data, 0, length);
            for (int i = start; i < start + length; ++i) {
                data[i - start] = (byte)mix((int)bytes[i]);
            }
            out.write(data, 0, length);
        }

        // Chains each byte with the previous output byte, with the key applied to the leading bytes only
        private int mix(int b) {
            // Example with key {5} and plain bytes 1, 2: output gives 0^5^1 = 4, then 4^2 = 6.
            // Input then gives 0^5^4 = 1, then 4^6 = 2.
            if (index < key.length) {
                state ^= key[index];
            }
            state ^= b;
            index++;

            // The returned int may carry sign bits from a negative byte, but only its low eight
            // bits are written.
            return state;
        }
    }
}
