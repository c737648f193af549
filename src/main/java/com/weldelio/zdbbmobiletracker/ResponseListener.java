/*
 * Receives the raw body of each request that returned one.
 */
package com.weldelio.zdbbmobiletracker;

public interface ResponseListener {
    public void onResponse(String response);
}
