package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Result;

public class SubscriptionManagerCompat {

    /**
     * Allows access to the SubscriptionManager for API level 22 and above
     *
     * @param context The current context
     * @return The SubscriptionManager if present or failure if not
     */
    public static Result<SubscriptionManager> getSubscriptionManager(Context context) {
        // SubscriptionManager needs LOLLIPOP_MR1; older levels fail before the service is
        // requested.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return Result.failure();
        }
        return readSubscriptionManager(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static Result<SubscriptionManager> readSubscriptionManager(Context context) {
        SubscriptionManager subscriptionManager =
                (SubscriptionManager) context
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // getSystemService can return null; that becomes failure, so a success always holds a
        // manager.
        if (subscriptionManager == null) {
            return Result.failure();
        }
        return Result.success(subscriptionManager);
    }
}
