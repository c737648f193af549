/*
 * Carries a retrieval's success flag, null until set, and runs an optional completion action when
 * run is called.
 */
package com.dranenor.speedtestengine;

public class RetrieveCallback {
	
	protected Boolean succeeded = null;
	
	protected Runnable onComplete = null;
	
	public void run() {
		if(onComplete != null) {
			onComplete.run();
		}
	}

	public void setOnComplete(Runnable onComplete) {
		this.onComplete = onComplete;
	}
	
	public Boolean isSucceeded() {
		return succeeded;
	}
}
