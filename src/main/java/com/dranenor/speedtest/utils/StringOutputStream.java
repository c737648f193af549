/*
 * Collects written bytes into a string, mapping each byte 0 to 255 to the char with the same code,
 * so multi-byte UTF-8 text comes out as separate chars.
 */
package com.dranenor.speedtest.utils;

import java.io.IOException;
import java.io.OutputStream;

public class StringOutputStream extends OutputStream
{
    private StringBuffer mBuffer = new StringBuffer();

    public StringOutputStream()
    {
        mBuffer = new StringBuffer();
    }

    @Override
    public void write(int b) throws IOException
    {
        mBuffer.append((char)(b & 0xFF));
    }

    @Override
    public String toString()
    {
        return mBuffer.toString();
    }
}
