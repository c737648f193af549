// Stand-in for the InMobi SDK 4.5: the request error codes the app tells apart.
package com.inmobi.monetization;

public enum IMErrorCode {
    INTERNAL_ERROR,
    NETWORK_ERROR,
    NO_FILL
}
