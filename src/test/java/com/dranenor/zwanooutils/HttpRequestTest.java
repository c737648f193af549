/*
 * Posts a form through FormRequest to a local HttpServer that records the method, body and
 * Content-Type and answers 403 with a text body. The request is built with an inline executor, and
 * the main looper is then drained to deliver listener calls. The test checks the form encoding,
 * that the error reply reaches onSuccess rather than onFailure, and that the status code is kept
 * on the request.
 */
package com.dranenor.zwanooutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dranenor.utils.StreamUtils;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTest {

    @Test
    public void postsFormAndHandsErrorReplyToOnSuccessWithItsCode() throws Exception {
        // Arrays let the handler, which runs on a server thread, hand values back to the test.
        final String[] posted = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            StreamUtils.copy(exchange.getRequestBody(), body);
            posted[0] = exchange.getRequestMethod() + " " + body.toString("UTF-8");
            posted[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] reply = "rejected".getBytes("UTF-8");
            exchange.sendResponseHeaders(403, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            List<NameValuePair> params = Arrays.<NameValuePair>asList(
                    new BasicNameValuePair("guid", "a b&c"), new BasicNameValuePair("download", "9000"));
            HttpRequest request = new FormRequest.Builder()
                    .setContext(RuntimeEnvironment.getApplication())
                    .setExecutor(Runnable::run)
                    .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api")
                    .setMethod("POST")
                    .setParams(params)
                    .build();
            final Object[] outcome = new Object[2];
            request.setListener(new HttpRequestListener() {
                @Override
                public void onSuccess(HttpRequest r, String body) {
                    outcome[0] = body;
                }

                @Override
                public void onFailure(HttpRequest r, Throwable error) {
                    outcome[1] = error;
                }

                @Override
                public void onCancelled(HttpRequest r) {
                }
            });
            request.start();
            // Delivers anything the request posted to the main looper, such as its listener calls,
            // before asserting.
            ShadowLooper.idleMainLooper();

            assertEquals("POST guid=a+b%26c&download=9000", posted[0]);
            assertEquals("application/x-www-form-urlencoded", posted[1]);
            assertNull(outcome[1]);
            // A 403 still reaches onSuccess with the reply body, and the status is read from
            // getResponseCode.
            assertEquals("rejected", outcome[0]);
            assertEquals(403, request.getResponseCode());
        } finally {
            server.stop(0);
        }
    }
}
