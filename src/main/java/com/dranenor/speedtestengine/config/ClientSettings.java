package com.dranenor.speedtestengine.config;

import java.util.List;
import java.util.Map;

/**
 * The config's ad settings (&lt;ad&gt;): debugEnabled = native ads off, hostnames = the native
 * waterfall, maxRetries = ads per session, syncEnabled = appMonet, headers = targeting,
 * endpointUrl = the DFP banner id, userAgent = the DFP native id.
 */
public class ClientSettings {
    private Boolean debugEnabled;
    private List<String> hostnames;
    private Integer maxRetries;
    private Boolean syncEnabled;
    private Map<String, String> headers;
    private String endpointUrl;
    private String userAgent;

    public Boolean getDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(Boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public List<String> getHostnames() {
        return hostnames;
    }

    public void setHostnames(List<String> hostnames) {
        this.hostnames = hostnames;
    }

    public Integer getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(Integer maxRetries) {
        this.maxRetries = maxRetries;
    }

    public Boolean getSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(Boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
