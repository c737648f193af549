/*
 * Holds a user name and password and produces an encoded form by joining them as user:password and
 * passing that through SuiteStringUtil.transmogrify.
 */
package com.dranenor.speedtest.utils;

import com.dranenor.speedtest.v3suite.SuiteStringUtil;

public class Credentials {
    private final String user;
    private final String password;

    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getEncodedCredentials() {
        String username_password = user + ":" + password;
        return SuiteStringUtil.transmogrify(username_password);
    }
}
