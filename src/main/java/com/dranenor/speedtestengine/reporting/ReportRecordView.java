/*
 * Presents a ReportRecord2 as a ReportPayload. It forwards reads and writes to the record, maps a
 * completion flag onto the record's running and finished states, and returns the stored payload as
 * its JSON.
 */
package com.dranenor.speedtestengine.reporting;

import java.util.Date;

import org.json.JSONObject;

import com.dranenor.speedtestengine.reporting.dao.Report;

public class ReportRecordView implements ReportPayload
{
    private final ReportRecord2 record;

    public static ReportRecordView fromDao(Report dao)
    {
        return new ReportRecordView(new ReportRecord2(dao));
    }

    public ReportRecordView(ReportRecord2 record)
    {
        this.record = record;
    }

    @Override
    public String getGuid()
    {
        return record.getGuid();
    }

    @Override
    public int getType()
    {
        return record.getType();
    }

    @Override
    public Date getTimestamp()
    {
        return record.getTimestamp();
    }

    @Override
    public JSONObject toJson()
    {
        return record.getPayload();
    }

    public Date getEndTime()
    {
        return record.getEndTime();
    }

    public void setTimestamp(Date date)
    {
        record.setTimestamp(date);
    }

    /**
     * true stores STATE_FINISHED (2) and false stores STATE_RUNNING (1). This method never sets
     * STATE_IDLE.
     */
    public void setComplete(boolean complete)
    {
        if (complete) {
            record.setState(ReportRecord2.STATE_FINISHED);
        } else {
            record.setState(ReportRecord2.STATE_RUNNING);
        }
    }

    public int getCount()
    {
        return record.getCount();
    }

    public void setCount(int count)
    {
        record.setCount(count);
    }

    Long getRowId()
    {
        return record.getRowId();
    }

    /**
     * Gives, for example, "ReportRecordView:" followed by the guid. The payload is left out of the
     * string.
     */
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + ":" + record.getGuid();
    }
}
