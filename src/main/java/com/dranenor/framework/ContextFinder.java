/*
 * Searches a context chain for the first context of a given type. It unwraps ContextWrapper bases
 * and then tries the application context, and throws IllegalStateException if nothing matches.
 */
package com.dranenor.framework;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

public class ContextFinder {

    public static <T> T findContext(Context startContext, Class<T> contextType) {
        Context context = startContext;
        while (context != null) {
            if (contextType.isAssignableFrom(context.getClass())) {
                return (T) context;
            }
            // Unwrapping stops at Application, and the walk ends once a context is its own
            // application context.
            if (context instanceof ContextWrapper && !(context instanceof Application)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            else if (context != context.getApplicationContext()) {
                context = context.getApplicationContext();
            }
            else {
                break;
            }
        }

        throw new IllegalStateException("Unable to find wrapped context: " + startContext + " that is of " + contextType);
    }

}
