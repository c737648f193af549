/*
 * Callbacks that CompatTask's inner AsyncTask forwards each lifecycle step to.
 */
package com.dranenor.speedtestengine.tasks;

public interface TaskListener<Params, Progress, Result> {
	Result runInBackground(Params... params);
	void onPreExecute2();
	void onResult(Result result);
	void onProgress(Progress... values);
	void onCancelled2();
}
