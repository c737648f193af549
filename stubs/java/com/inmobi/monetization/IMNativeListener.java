// Stand-in for the InMobi SDK 4.5: the native ad request listener.
package com.inmobi.monetization;

public interface IMNativeListener {

    void onNativeRequestSucceeded(IMNative nativeAd);

    void onNativeRequestFailed(IMErrorCode errorCode);
}
