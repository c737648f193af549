/*
 * Collects, in insertion order, the outcome of resolving a host; each entry holds an IP address,
 * an error, or both. Callers either hand raw values to createAndAddEntry, which normalises them
 * through createEntry, or add a prepared ReportEntry directly. The list field is final, and
 * getEntries returns that same list rather than a copy, so changes made through it show up in the
 * report and in equals.
 */
package com.dranenor.speedtest.suite;

import android.text.TextUtils;

import com.dranenor.annotations.NativeCallable;

import java.util.ArrayList;
import java.util.List;

@NativeCallable
public class ResolveHostReport
{
    private final ArrayList<ReportEntry> mReport = new ArrayList<>();

    public void createAndAddEntry(String ipAddress, int errorCode, String errorMessage)
    {
        ReportEntry entry = createEntry(ipAddress, errorCode, errorMessage);
        mReport.add(entry);
    }

    private ReportEntry createEntry(String ipAddress, int errorCode, String errorMessage)
    {
        ReportEntry reportEntry = new ReportEntry();
        if (TextUtils.isEmpty(ipAddress) && errorCode == 0)
        {
            reportEntry.setError(new SuiteError(-1,
                    "Entry created with no ip or error"));
        }
        else
        {
            if (!TextUtils.isEmpty(ipAddress))
            {
                reportEntry.setIpAddress(ipAddress);
            }

            if (errorCode != 0)
            {
                reportEntry.setError(new SuiteError(errorCode, errorMessage));
            }
        }

        return reportEntry;
    }

    public void addEntry(ReportEntry entry)
    {
        mReport.add(entry);
    }

    public List<ReportEntry> getEntries()
    {
        return mReport;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResolveHostReport that = (ResolveHostReport) o;

        return mReport != null ? mReport.equals(that.mReport) : that.mReport == null;
    }

    @Override
    public int hashCode()
    {
        return mReport != null ? mReport.hashCode() : 0;
    }

    @NativeCallable
    public static class ReportEntry
    {
        private String mIpAddress;
        private SuiteError mError;

        /**
         * Both fields start null; entries built this way rely on the setters, and can be left with
         * both fields unset.
         */
        public ReportEntry()
        {
        }

        public ReportEntry(String ipAddress)
        {
            mIpAddress = ipAddress;
        }

        public String getIpAddress()
        {
            return mIpAddress;
        }

        public void setIpAddress(String ipAddress)
        {
            mIpAddress = ipAddress;
        }

        public SuiteError getError()
        {
            return mError;
        }

        public void setError(SuiteError error)
        {
            mError = error;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReportEntry that = (ReportEntry) o;

            if (mIpAddress != null ? !mIpAddress.equals(that.mIpAddress) : that.mIpAddress != null)
                return false;
            return mError != null ? mError.equals(that.mError) : that.mError == null;

        }

        @Override
        public int hashCode()
        {
            int result = mIpAddress != null ? mIpAddress.hashCode() : 0;
            result = 31 * result + (mError != null ? mError.hashCode() : 0);
            return result;
        }
    }
}
