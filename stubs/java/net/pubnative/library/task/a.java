// Stand-in for the PubNative library 1.x (shrunk name kept: the library isn't served and its real
// names aren't known): the task that confirms an ad view to PubNative. There is no PubNative server
// here, so it fails, told to the listener on the main looper.
package net.pubnative.library.task;

import android.content.Context;

import net.pubnative.library.model.response.Ad;

import org.droidparts.concurrent.task.AsyncTask;
import org.droidparts.concurrent.task.AsyncTaskResultListener;
import org.droidparts.net.http.HTTPResponse;

public class a extends AsyncTask<Void, Void, HTTPResponse> {

    public a(Context context, AsyncTaskResultListener<HTTPResponse> listener, Ad ad) {
        super(context, listener);
    }

    @Override
    protected HTTPResponse onExecute(Void... params) throws Exception {
        throw new IllegalStateException("No PubNative server in this build");
    }
}
