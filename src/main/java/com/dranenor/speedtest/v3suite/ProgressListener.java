/*
 * Callbacks through which a Suite reports notices, readings, errors, completion and IP lookup
 * results; a listener is registered with Suite.setProgressListener.
 */
package com.dranenor.speedtest.v3suite;

import com.dranenor.annotations.NativeCallable;
import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.SuiteError;

@NativeCallable
public interface ProgressListener
{
    void notice(String msg);
    void progress(Reading reading);
    void error(SuiteError e);
    void complete(Reading reading);
    void ipLookupComplete(String name, DeviceIpInfo info);
}
