/*
 * Gets the service locator from the first context in a context's chain that implements
 * ServiceLocatorSource, throwing IllegalStateException if none does.
 */
package com.dranenor.framework;

import android.content.Context;

public class ServiceLocatorProvider {

    public static interface ServiceLocatorSource {

        ServiceLocator getLocator();

    }

    public static ServiceLocator getServiceLocator(Context context) {
        return ContextFinder.findContext(context, ServiceLocatorSource.class).getLocator();
    }

}
