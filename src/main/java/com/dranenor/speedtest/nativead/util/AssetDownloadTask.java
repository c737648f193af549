/*
 * Downloads the bytes at one URL on whatever thread runs it and hands them over once. run stores
 * the full body in data, or leaves data null on any exception. It then invokes the callback, which
 * is cleared first so it fires at most once; the receiver takes the bytes with takeData.
 */
package com.dranenor.speedtest.nativead.util;

import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AssetDownloadTask implements Runnable {

    private static final String TAG = AssetDownloadTask.class.getSimpleName();

    final String url;
    /**
     * volatile because run writes it on a worker thread and takeData reads it from another thread.
     */
    private volatile byte[] data;
    private volatile Listener<AssetDownloadTask> callback;

    public AssetDownloadTask(String url) {
        this.url = url;
    }

    public void setCallback(Listener<AssetDownloadTask> callback) {
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void run() {
        try {
            download();
        } catch (Exception e) {
            Log.i(TAG, "Failed to download asset", e);
        } finally {
            // Runs in finally, so the callback fires after success and failure alike; after a
            // failure data is still null.
            notifyCallback();
        }
    }

    /**
     * Returns the bytes and drops the reference, so a second call returns null.
     */
    public byte[] takeData() {
        byte[] data = this.data;
        this.data = null;
        return data;
    }

    private void download() throws IOException {
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = openStream(url);
            StreamUtils.copy(in, out);
            // Assigned only after the whole stream is copied, so a failure part-way through leaves
            // data null.
            data = out.toByteArray();
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            Listener<AssetDownloadTask> callback = this.callback;
            this.callback = null;
            callback.onEvent(this);
        }
    }

    protected InputStream openStream(String url) throws IOException {
        URL u = new URL(url);
        return new BufferedInputStream(u.openStream());
    }

    protected byte[] getData() {
        return data;
    }
}
