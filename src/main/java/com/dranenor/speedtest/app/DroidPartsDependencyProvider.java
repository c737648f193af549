/*
 * Dependency provider for the DroidParts library that passes the context to its base class and
 * throws UnsupportedOperationException whenever a database open helper is requested.
 */
package com.dranenor.speedtest.app;

import android.content.Context;

import org.droidparts.AbstractDependencyProvider;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

public class DroidPartsDependencyProvider extends AbstractDependencyProvider {
    
    public DroidPartsDependencyProvider(Context context) {
        super(context);
    }
    
    @Override
    public AbstractDBOpenHelper getDBOpenHelper() {
        
        throw new UnsupportedOperationException("NOT IMPL");
    }
}
