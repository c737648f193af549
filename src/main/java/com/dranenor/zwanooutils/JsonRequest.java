/*
 * Sends a JSON string as the request body, encoded as UTF-8 bytes under a matching content type.
 * Its Builder adds setBody to the inherited setters, and the body must be set, since getBody
 * encodes it without a null check.
 */
package com.dranenor.zwanooutils;

import java.io.IOException;

/**
 * Posts a JSON text as its body.
 */
public class JsonRequest extends HttpRequest {

    private final String body;

    private JsonRequest(Builder builder) {
        super(builder);
        body = builder.body;
    }

    @Override
    protected String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected byte[] getBody() throws IOException {
        return body.getBytes("UTF-8");
    }

    public static class Builder extends HttpRequest.Builder<Builder> {
        private String body;

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        @Override
        public JsonRequest build() {
            return new JsonRequest(this);
        }
    }
}
