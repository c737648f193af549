package com.dranenor.zwanooutils;

import android.util.Patterns;

public class IpValidator {

    /**
     * True for a dotted IPv4 address.
     */
    public static boolean isValid(String address) {
        // Null is rejected first, since matcher throws on a null input.
        return address != null && Patterns.IP_ADDRESS.matcher(address).matches();
    }
}
