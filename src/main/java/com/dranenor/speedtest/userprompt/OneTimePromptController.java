/*
 * Holds at most one timestamped prompt and accepts a new one only if its day is strictly later
 * than both the current prompt and the last one shown. enqueue parses the day string as UTC
 * midnight, creates the prompt and notifies the listener; onPromptCompleted clears it, records the
 * shown time, and persists that time only when the user confirmed.
 */
package com.dranenor.speedtest.userprompt;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Manages showing one-time prompts without showing a prompt that is not newer than the last one shown
 */
public class OneTimePromptController implements OneTimePromptManager {

    static final private String TAG = OneTimePromptController.class.getSimpleName();

    private Listener listener;
    /**
     * -1 means nothing shown yet; getLastShownDate maps it to null, which every date passes.
     */
    private long lastTimestamp = -1;
    private OneTimePrompt current;
    private final PromptDatastore datastore;

    public OneTimePromptController() {
        datastore = new InMemoryDatastore();
        loadLastTimestamp();
    }

    /**
     * @param datastore Location of the stored timestamp
     */
    public OneTimePromptController(PromptDatastore datastore) {
        if (datastore == null) {
            throw new NullPointerException("datastore is null");
        }
        this.datastore = datastore;
        loadLastTimestamp();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void clearListener() {
        this.listener = null;
    }

    @Override
    public Prompt getCurrentPrompt() {
        return current;
    }

    @Override
    public void enqueue(String timestamp, String message) {
        // Null or empty messages are dropped before any date parsing.
        if (TextUtils.isEmpty(message)) {
            Log.w(TAG, "Empty prompt message, ignoring");
            return;
        }
        Date date = parseDate(timestamp);
        if (!isEligible(date)) {
            Log.d(TAG, "Prompt is outdated, not creating: " + date);
            return;
        }
        // A newer prompt replaces the current one without telling it, so the replaced prompt's
        // later completion no longer matches current and is ignored.
        current = createPrompt(date.getTime(), message);
        notifyListener();
    }

    @Override
    public void onPromptCompleted(OneTimePrompt prompt) {
        // Completions of prompts that are no longer current are ignored.
        if (prompt == current) {
            current = null;
            // The in-memory time blocks this day until the controller is rebuilt, but only a
            // confirmed prompt is persisted, so a dismissed one may be offered again after
            // reloading from the datastore.
            setLastShownTimestamp(prompt.getTimestamp());
            if (prompt.isAccepted()) {
                datastore.setLastTimestamp(prompt.getTimestamp());
            }
            notifyListener();
        }
    }

    protected OneTimePrompt createPrompt(long timestamp, String message) {
        return new OneTimePrompt(this, timestamp, null, message);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    private Date parseDate(String timeString) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-ddZ", Locale.US);
        Date date = null;
        try {
            // The pattern expects a year-month-day string; the appended offset makes it parse as
            // UTC midnight, and a bad string yields null, which isEligible rejects.
            date = formatter.parse(timeString + "+0000");
        } catch (ParseException e) {
            Log.e(TAG, "Invalid date given: " + timeString, e);
        }
        return date;
    }

    private boolean isEligible(Date promptDate) {
        // Comparisons are strict: with a last shown time of 1000 ms, a prompt at 1000 is refused
        // and one at 2000 is accepted.
        return promptDate != null &&
                isAfter(promptDate, getCurrentPromptDate()) &&
                isAfter(promptDate, getLastShownDate());
    }

    protected Date getLastShownDate() {
        return lastTimestamp == -1 ? null : new Date(lastTimestamp);
    }

    protected void setLastShownTimestamp(long lastShownTimestamp) {
        this.lastTimestamp = lastShownTimestamp;
    }

    protected Date getCurrentPromptDate() {
        return current == null ? null : new Date(current.getTimestamp());
    }

    private boolean isAfter(Date lhs, Date rhs) {
        if (lhs == null) {
            throw new NullPointerException("rhs is null");
        }
        return rhs == null ? true : lhs.after(rhs);
    }

    private void loadLastTimestamp() {
        setLastShownTimestamp(datastore.getLastTimestamp());
    }

    private class InMemoryDatastore implements PromptDatastore {

        private long timestamp = -1;

        @Override
        public long getLastTimestamp() {
            return timestamp;
        }

        @Override
        public void setLastTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
