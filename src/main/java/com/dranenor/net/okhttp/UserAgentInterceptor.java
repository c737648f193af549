/*
 * OkHttp interceptor that puts one fixed User-Agent string on every outgoing request. The string
 * comes from UserAgent, built either from a Context or from a ready instance, and is captured once
 * at construction.
 */
package com.dranenor.net.okhttp;

import android.content.Context;

import com.dranenor.net.http.UserAgent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    public static UserAgentInterceptor create(Context context) {
        return create(UserAgent.create(context));
    }

    public static UserAgentInterceptor create(UserAgent userAgent) {
        return new UserAgentInterceptor(userAgent.getUserAgent());
    }

    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * OkHttp requests are immutable, so the request is rebuilt through newBuilder and the chain
     * continues with that copy.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Replaces any existing User-Agent header with this app's value
        return chain.proceed(chain.request().newBuilder()
            .removeHeader("User-Agent")
            .addHeader("User-Agent", userAgent)
            .build());
    }
}
