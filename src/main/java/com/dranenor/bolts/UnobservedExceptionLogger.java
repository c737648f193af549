/*
 * Reports Bolts task exceptions that nobody observed to DevMetrics. It wraps the cause in a new
 * exception, or logs a placeholder error when there is no cause.
 */
package com.dranenor.bolts;

import bolts.Task;
import bolts.UnobservedTaskException;

import com.dranenor.speedtestcommon.logger.DevMetrics;

public class UnobservedExceptionLogger implements Task.UnobservedExceptionHandler {

    @Override
    public void unobservedException(Task<?> task, UnobservedTaskException e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            DevMetrics.logError(new Exception("No cause given"));
        }
        else {
            Exception exception = new Exception("Unobserved bolts exception", cause);
            // Borrows the cause's stack trace so the report points at where the failure happened,
            // not at this handler.
            exception.setStackTrace(cause.getStackTrace());
            DevMetrics.logError(exception);
        }
    }
}
