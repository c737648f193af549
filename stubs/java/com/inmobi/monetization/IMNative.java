// Stand-in for the InMobi SDK 4.5: a native ad. There is no InMobi server here, so every request
// ends in NO_FILL, told to the listener on the main looper.
package com.inmobi.monetization;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashMap;

public class IMNative {

    private final IMNativeListener listener;

    public IMNative(IMNativeListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeRequestFailed(IMErrorCode.NO_FILL);
            }
        });
    }

    /** The ad's JSON content: none, as no ad is ever filled. */
    public String getContent() {
        return null;
    }

    public void attachToView(ViewGroup view) {
    }

    public void detachFromView() {
    }

    public void handleClick(HashMap<String, String> params) {
    }
}
