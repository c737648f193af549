/*
 * Immutable error value pairing a numeric code with an optional message; ResolveHostReport stores
 * it on report entries. Two errors are equal when their codes match and their messages are both
 * null or equal. toString prints the runtime class's simple name, the code and the message, so a
 * subclass shows its own name.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

@NativeCallable
public class SuiteError
{
    private final int mCode;
    private final String mMessage;

    public SuiteError(int code, String message)
    {
        mCode = code;
        mMessage = message;
    }

    public int getCode()
    {
        return mCode;
    }

    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ": code=" + mCode + " message=" + mMessage;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        SuiteError suiteError = (SuiteError) o;

        if (mCode != suiteError.mCode)
        {
            return false;
        }
        return mMessage != null ? mMessage.equals(suiteError.mMessage) : suiteError.mMessage ==
                null;

    }

    @Override
    public int hashCode()
    {
        // A null message adds 0, so SuiteError(5, null) hashes to 5.
        int result = mCode;
        result = 31 * result + (mMessage != null ? mMessage.hashCode() : 0);
        return result;

    }
}
