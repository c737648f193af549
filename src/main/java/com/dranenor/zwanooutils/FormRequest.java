/*
 * Posts its parameters as a form body. The Builder collects the pairs, and getBody encodes each
 * name and value as UTF-8 and joins them with '&'.
 */
package com.dranenor.zwanooutils;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts its parameters url-encoded.
 */
public class FormRequest extends HttpRequest {

    private final List<NameValuePair> params;

    /**
     * Private, so a FormRequest is built only through its Builder.
     */
    private FormRequest(Builder builder) {
        super(builder);
        params = builder.params;
    }

    @Override
    protected String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    /**
     * For example, the pairs (a, "x y") and (b, null) give "a=x+y&b=", because a null value keeps
     * its name and '='. An empty list gives an empty body.
     */
    @Override
    protected byte[] getBody() throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // The '&' goes before every pair except the first, so the body has no leading or
            // trailing separator.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            if (pair.getValue() != null) {
                form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return form.toString().getBytes("UTF-8");
    }

    public static class Builder extends HttpRequest.Builder<Builder> {
        private List<NameValuePair> params;

        public Builder setParams(List<NameValuePair> params) {
            this.params = params;
            return this;
        }

        @Override
        public FormRequest build() {
            return new FormRequest(this);
        }
    }
}
