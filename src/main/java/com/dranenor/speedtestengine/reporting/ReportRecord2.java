/*
 * Reads and writes a report row through its DAO. Each setter changes one field and immediately
 * calls dao.update, so every change is persisted on its own. The payload is stored as a JSON
 * string and rebuilt on each read, with missing or unreadable data read back as an empty object.
 * Type and state follow separate rules: setState accepts only 0, 1 and 2, while validateType also
 * accepts 3.
 */
package com.dranenor.speedtestengine.reporting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.reporting.dao.Report;

public class ReportRecord2 {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FINISHED = 2;
    private final Report dao;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportRecordTag {}


    /**
     * Accepts exactly 0, 1, 2 and 3. This is one more value than setState allows, matching the
     * type 3 used for background reports.
     */
    public static void validateType(int type)
    {
        if (type != 0 &&
                type != 1 &&
                type != 2 &&
                type != 3)
        {
            throw new IllegalArgumentException("Invalid type=" + type);
        }
    }

    public ReportRecord2(Report dao)
    {
        this.dao = dao;
    }


    public String getGuid()
    {
        return dao.getGuid();
    }


    public Date getTimestamp()
    {
        return dao.getCreatedDate();
    }

    /**
     * Returns the last-upload-attempt date, the same field that setTimestamp writes.
     */
    public Date getEndTime()
    {
        return dao.getLastUploadAttempt();
    }


    /**
     * Updates the last-upload-attempt field, not the created date that getTimestamp returns.
     */
    public void setTimestamp(Date date)
    {
        dao.setLastUploadAttempt(date);
        dao.update();
    }


    /**
     * A null payload, or one that fails to serialize, stores null data, which getPayload later
     * returns as an empty object.
     */
    public void setPayload(JSONObject payload)
    {
        String serialized = null;
        if (payload != null) {
            try {
                serialized = payload.toString(0);
            } catch (JSONException e) {
                DevMetrics.logError(e);
            }
        }
        dao.setData(serialized);
        dao.update();

    }

    /**
     * Never returns null. A new object is parsed on each call, so edits to it are not stored
     * unless passed back to setPayload.
     */
    public JSONObject getPayload()
    {
        JSONObject payload;
        String serialized = dao.getData();
        if (serialized == null) {
            payload = new JSONObject();
        } else {
            try {
                payload = new JSONObject(serialized);
            } catch (JSONException e) {
                DevMetrics.logError(e);
                payload = new JSONObject();
            }
        }
        return payload;
    }

    public int getState()
    {
        return dao.getState();
    }

    /**
     * Rejects any value other than 0, 1 or 2 before the DAO is touched.
     */
    public void setState(int state)
    {
        if (state != STATE_IDLE &&
                state != STATE_RUNNING &&
                state != STATE_FINISHED)
        {
            throw new IllegalArgumentException("Invalid state=" + state);
        }
        dao.setState(state);
        dao.update();
    }

    public int getType()
    {
        return dao.getType();
    }

    public int getCount()
    {
        return dao.getAttemptedCount();
    }

    /**
     * Zero is allowed. A negative count throws before the DAO is changed.
     */
    public void setCount(int count)
    {

        if (count < 0) {
            throw new IllegalArgumentException("Count < 0");
        }
        dao.setAttemptedCount(count);
        dao.update();
    }

    Long getRowId()
    {
        return dao.getId();
    }

    /**
     * Deletes the row through the DAO. What later calls on this object do afterwards depends on
     * the DAO.
     */
    public void discard()
    {
        dao.delete();
    }


}
