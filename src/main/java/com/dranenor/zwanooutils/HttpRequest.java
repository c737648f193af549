/*
 * Runs one HTTP request that carries a body on a caller-chosen executor through AsyncTask, then
 * reports to a listener on the main thread. A subclass supplies the content type and the body
 * bytes, and is built by a self-typed Builder that holds the context, executor, URL, method and
 * optional credentials. doInBackground writes the body, then reads the status and the reply text
 * into fields; it keeps any exception instead of throwing it. onPostExecute chooses onSuccess or
 * onFailure from that kept exception, so setListener must be called before start.
 */
package com.dranenor.zwanooutils;

import android.content.Context;
import android.os.AsyncTask;

import com.dranenor.speedtest.utils.Credentials;
import com.dranenor.utils.ConnectionUtils;
import com.dranenor.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Sends one request with a body on the given executor and records the reply's code and body.
 */
public abstract class HttpRequest extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final Executor executor;
    private final String url;
    private final String method;
    private final Credentials credentials;
    private HttpRequestListener listener;
    /**
     * Written on the worker thread and read after completion; stays 0 when the request fails
     * before the status is read.
     */
    private int responseCode;
    private String responseBody;
    private Throwable error;

    protected HttpRequest(Builder<?> builder) {
        context = builder.context;
        executor = builder.executor;
        url = builder.url;
        method = builder.method;
        credentials = builder.credentials;
    }

    protected abstract String getContentType();

    protected abstract byte[] getBody() throws IOException;

    public void setListener(HttpRequestListener listener) {
        this.listener = listener;
    }

    public void start(Void... params) {
        executeOnExecutor(executor, params);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ConnectionUtils.applyConnectionProperties(context, connection);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", getContentType());
            if (credentials != null) {
                connection.setRequestProperty("Authorization", credentials.getEncodedCredentials());
            }
            // getOutputStream throws unless output is enabled first.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(getBody());
            } finally {
                out.close();
            }

            // Statuses of 400 and above come back here as a code, not through the catch, so they
            // reach onSuccess.
            responseCode = connection.getResponseCode();
            // getInputStream throws for these statuses, so the error stream is read instead; when
            // that stream is null the body is the empty string.
            InputStream in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    StreamUtils.copy(in, body);
                } finally {
                    in.close();
                }
            }
            responseBody = body.toString("UTF-8");
        } catch (Exception e) {
            error = e;
        }
        return responseBody;
    }

    @Override
    protected void onPostExecute(String body) {
        if (error != null) {
            listener.onFailure(this, error);
        } else {
            listener.onSuccess(this, body);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled(this);
    }

    /**
     * B is the concrete builder type, so chained setters keep returning the subclass and its own
     * setters, such as setBody, stay reachable. The casts are unchecked and hold only for a
     * subclass declared as its own B.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        private Context context;
        private Executor executor;
        private String url;
        private String method;
        private Credentials credentials;

        public B setContext(Context context) {
            this.context = context;
            return (B) this;
        }

        public B setExecutor(Executor executor) {
            this.executor = executor;
            return (B) this;
        }

        public B setUrl(String url) {
            this.url = url;
            return (B) this;
        }

        public B setMethod(String method) {
            this.method = method;
            return (B) this;
        }

        public B setCredentials(Credentials credentials) {
            this.credentials = credentials;
            return (B) this;
        }

        public abstract HttpRequest build();
    }
}
