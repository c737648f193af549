/*
 * Receives a start action and an end action, the end one carrying name-value pairs.
 */
package com.dranenor.speedtest.app;

import java.util.List;

import org.apache.http.NameValuePair;

public interface ActionSink
{
    void sendStart();
    void sendEnd(List<NameValuePair> nvps);
}
