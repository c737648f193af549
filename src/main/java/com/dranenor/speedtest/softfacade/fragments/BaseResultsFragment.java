/*
 * Shows the stored speed-test results as a sortable list, slides to a detail pane when one is
 * tapped, and offers share, delete, delete-all and CSV-by-email export. The sort order is read
 * from settings in onCreate and written each time a column tab is tapped; the adapter reads rows
 * through tabState. The nested ExportTask is registered with lifecycleDispatcher, so the
 * fragment's create, start, resume, pause, stop and view-destroy calls reach it. Exports run in
 * the background and finish on the UI thread, where a token decides whether the result is still
 * wanted. The progress views follow the export flag only between onResume, which installs the
 * callback, and onPause, which removes it.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import bolts.Continuation;
import bolts.Task;

import com.dranenor.framework.ActivityListenerGroup;
import com.dranenor.framework.LifecycleFragment;
import com.dranenor.framework.Listener;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.ActivityPromptController;
import com.dranenor.speedtest.app.PromptGate;
import com.dranenor.speedtest.dialogs.ExportOptionsDialog;
import com.dranenor.speedtest.export.CsvExporter;
import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtest.softfacade.adapters.ResultCursorAdapter;
import com.dranenor.speedtest.softfacade.style.ResultsTabFragment;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.speedtestengine.ServerRepository;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.TestResult;

import java.text.NumberFormat;
import java.util.concurrent.Callable;

import org.zwanoo.android.speedtesu.R;

import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.AttributeMapFactory.buildAttributeMap;

/**
 * Abstract: subclasses must supply onMapClicked; everything else about the results tab is handled
 * here.
 */
public abstract class BaseResultsFragment extends ResultsTabFragment implements PromptGate, ExportOptionsDialog.ExportOptionsListener {

    /**
     * Runs one CSV export at a time as far as the UI is concerned: each start creates a new token
     * and only the run holding the current token may send its result, while the exporting flag and
     * callback tell the fragment when to show progress.
     */
    protected static class ExportTask extends LifecycleFragment {

        private static final String TAG = "ExportAndSend";

        private final Context context;
        /**
         * Identity of the latest run; null when no run is pending or after onFinish.
         */
        private Object currentToken;
        private boolean exporting;
        /**
         * Notified on every setExporting call; null while the fragment is paused, so flag changes
         * then update no views.
         */
        private Listener<ExportTask> callback;
        private final AnalyticsTracker analytics;

        public ExportTask(Context context, AnalyticsTracker analytics) {
            this.context = context;
            this.analytics = analytics;
        }

        /**
         * Calling this while a run is in progress does not stop that run, but its token no longer
         * matches, so only the newest run opens the chooser; the flag is raised before the run
         * starts so the listener sees progress at once.
         */
        public void startExport() {
            // A fresh token makes any export still running be ignored when it finishes
            setExporting(true);
            currentToken = new Object();
            runExport(currentToken);
        }

        public boolean isExporting() {
            return exporting;
        }

        public void setCallback(Listener<ExportTask> callback) {
            this.callback = callback;
        }

        /**
         * Reached through lifecycleDispatcher.dispatchFinish from onDestroyView: dropping the
         * token makes a run that is still pending be ignored, and the callback fires only if the
         * flag was actually set.
         */
        @Override
        public void onFinish() {
            boolean wasExporting = isExporting();
            currentToken = null;
            if (wasExporting) {
                setExporting(false);
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }

        /**
         * The CSV string is built off the calling thread, and the continuation runs on the
         * executor in Task.UI_THREAD_EXECUTOR, which must be able to start activities because onExportFinished
         * does. The token is captured per run so the finish handler can tell stale runs apart.
         */
        protected Task<Void> runExport(final Object token) {
            // The exporter is built on the calling thread with the stored context; only
            // exportToString runs on the Bolts background executor.
            final CsvExporter exporter = createExporter(context);
            return Task.callInBackground(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return exporter.exportToString();
                        }
                    }).continueWith(new Continuation<String, Void>() {
                @Override
                public Void then(Task<String> task) throws Exception {
                    // Example: run A starts, then run B replaces the token; when A completes its
                    // token differs from B's and it is ignored, and B's later completion sends the
                    // email.
                    onExportFinished(token, task);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        protected void onExportFinished(Object token, Task<String> task) {
            // The null check covers the case where onFinish already cleared the token, so a result
            // arriving after the view was destroyed starts no activity.
            if (currentToken == null || token != currentToken) {
                // Token is not valid. Do not perform an action
                Log.d(TAG, "Unknown task, ignoring");
                return;
            }
            // The flag is cleared and the listener told before the result is looked at, so the
            // progress views hide even when there is nothing to send.
            currentToken = null;
            setExporting(false);

            // Bolts returns null from getResult for a task that failed, so a failed export stops
            // here without a chooser and without an analytics event.
            String csv = task.getResult();
            if (csv == null) {
                return;
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The body is the resource text, then two blank lines, then the whole CSV as plain
            // text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n\n%s", context.getString(R.string.email_body_with_csv), csv));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getString(R.string.speedtest_dot_net_results_csv_export));
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            sendIntent.setType("text/plain");
            // A chooser titled "Email" lets the user pick the sending app; context must be able to
            // start activities, which is why the continuation runs on the UI-thread executor.
            context.startActivity(Intent.createChooser(sendIntent, "Email"));

            // Tracked once the chooser is launched, not when a message is actually sent.
            analytics.trackEvent(AnalyticsTracker.Event.EMAIL_RESULTS);
        }

        protected Object getCurrentToken() {
            return currentToken;
        }

        /**
         * Override point for the exporter; runExport calls it once per run.
         */
        protected CsvExporter createExporter(Context context) {
            return new CsvExporter(context);
        }

        /**
         * The callback is invoked on every call, even when the value is unchanged.
         */
        private void setExporting(boolean exporting) {
            this.exporting = exporting;
            if (callback != null) {
                callback.onEvent(this);
            }
        }

    }

    private AnalyticsTracker analytics;
    private ExportTask exportTask;
    private Listener<ExportTask> exportCallback;

    /**
     * Protected so subclasses can set it; only read in onCreateView to show or hide the map
     * button.
     */
    protected boolean detailsVisible = false;
    /**
     * True only while the detail pane is scrolled in; isAvailable uses it to turn a back press
     * into a return to the list.
     */
    private boolean detailsShown = false;
    private TestResult selectedResult;
    private ActivityPromptController detailsHelper;
    /**
     * Forwards fragment lifecycle events to exportTask, which is added as its listener in
     * onCreate.
     */
    private ActivityListenerGroup lifecycleDispatcher = new ActivityListenerGroup();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lifecycleDispatcher.dispatchCreate(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragmentSlot2(this);

        // The saved order is read before tabState exists and applied right after construction, so
        // the adapter's first query is already sorted.
        ResultTabState.SortColumn initialSort = loadSortOrder();
        tabState = new ResultTabState(new ServerRepository());
        tabState.setSortOrder(initialSort);
        resultsAdapter = new ResultCursorAdapter(getActivity());
        resultsAdapter.setDataSource(tabState);

        // The cast requires the host activity to be MainActivity.
        detailsHelper = new ActivityPromptController((MainActivity)getActivity(), this);

        analytics = SpeedTestApplication.getAppOf(getActivity()).getAnalyticsSink();
        // The export task keeps the activity as its context for building the exporter and starting
        // the chooser.
        exportTask = new ExportTask(getActivity(), analytics);
        lifecycleDispatcher.addListener(exportTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // A new view starts on the list, so detailsShown is reset below whatever it was before.
        mapButton.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);

        detailsShown = false;

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the count and toggles the list or empty views; true also restores the selected
        // sort tab.
        setResultsVisible(true);
        // Units and formatters are reloaded on each resume so unit changes made elsewhere show in
        // the list.
        resultsAdapter.loadUnits();
        resultsAdapter.initFormatters();
        ResultTabState.SortColumn sortOrder = tabState.getSortOrder();

        analytics.trackEvent(AnalyticsTracker.Event.OPEN_SCREEN, buildAttributeMap(
                Attribute.SCREEN_NAME, AnalyticsTracker.Screen.RESULTS.toString(),
                Attribute.SORT, sortOrder.getColumn().toString(),
                Attribute.SORT_TABLE_ORDER, sortOrderName(sortOrder)));

        // Posted so rootLayout has been measured; e.g. a 1080 px wide layout at density 3 gives
        // 1080 - 18 = 1062 px of glow.
        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                topGlowView.setGlowWidth(rootLayout.getWidth() - SpeedTestApplication.dpToPx(6.0F));
                bottomGlowView.setGlowWidth(rootLayout.getWidth() - SpeedTestApplication.dpToPx(6.0F));
            }
        });

        // Fade in animation
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(200);
        SpeedTestFragment.showWithAnimation(fadeIn, rootLayout);

        // A new listener per resume; the identity check makes a listener from an earlier resume do
        // nothing if it is ever called.
        exportCallback = new Listener<ExportTask>() {
            @Override
            public void onEvent(ExportTask exportTask) {
                if (this == exportCallback) {
                    updateProgressVisibility();
                }
            }
        };
        exportTask.setCallback(exportCallback);
        // Called at once so progress is shown for an export that was already running when the
        // fragment came back.
        updateProgressVisibility();
        detailsHelper.show();
        lifecycleDispatcher.dispatchResume();
    }

    /**
     * Shows the progress views of the activity while an export is running and hides them otherwise.
     */
    private void updateProgressVisibility() {
        // The progress views are looked up in the activity, not in this fragment's view; ids that
        // are not found are skipped.
        int visibility = exportTask.isExporting() ? View.VISIBLE : View.GONE;

        for (int id : new int[] { R.id.progressDetail, R.id.progressList }) {
            View view = getActivity().findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleDispatcher.dispatchStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // tabState is invalidated on every stop.
        tabState.invalidate();
        lifecycleDispatcher.dispatchStop();
    }

    @Override
    public void onDestroyView() {
        // Dispatched before super so exportTask drops its pending token while this fragment still
        // exists.
        lifecycleDispatcher.dispatchFinish();
        super.onDestroyView();
    }

    @Override
    public void hideResults() {
        super.hideResults();

        Log.d("SpeedTestDebug", "BaseResultsFragment:hideResults");

        // Only animated when the fragment is started; otherwise the views are left as they are.
        if (isStarted()) {
            // Fade out animation
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(200);
            SpeedTestFragment.hideWithAnimation(fadeOut, rootLayout);
            // Start the fade-out right away
            fadeOut.startNow();
        }
    }

    @Override
    protected void onBackClicked() {

        // Cleared at once, whereas onResultClick sets it only after its posted scroll runs.
        detailsShown = false;

        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Scrolls from the detail pane at screenWidth back by one screen width to the
                // list; the backgrounds are hidden 500 ms later, after the scroll.
                resultsContainer.smoothScrollHorizontal(screenWidth, -screenWidth);
            }
        });

        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadBackground.setVisibility(View.INVISIBLE);
                uploadBackground.setVisibility(View.INVISIBLE);
                downloadBackground.requestLayout();
                uploadBackground.requestLayout();

                // Fade out animation
                AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                fadeOut.setDuration(250);
                downloadBackground.setAnimation(fadeOut);
                uploadBackground.setAnimation(fadeOut);
                fadeOut.start();
            }
        }, 500);


    }

    @Override
    public void onResultClick(final TestResult result) {
        // Kept for the share and delete buttons of the detail pane.
        selectedResult = result;

        analytics.trackEvent(AnalyticsTracker.Event.OPEN_SCREEN, buildAttributeMap(
                Attribute.SCREEN_NAME, AnalyticsTracker.Screen.RESULT_DETAILS.toString()));

        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The result is bound before scrolling from 0 to screenWidth so the pane slides in
                // with its data.
                bindResult(result);
                resultsContainer.smoothScrollHorizontal(0, screenWidth);
                detailsShown = true;
            }
        });

        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadBackground.setVisibility(View.VISIBLE);
                uploadBackground.setVisibility(View.VISIBLE);
                downloadBackground.requestLayout();
                uploadBackground.requestLayout();

                // Fade in animation
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(250);
                downloadBackground.setAnimation(fadeIn);
                uploadBackground.setAnimation(fadeIn);
                fadeIn.start();
            }
        }, 500);
    }

    /**
     * Makes tabState refresh before reading the adapter count; the count is formatted with the
     * default locale, e.g. 1234 becomes "1,234" in English, and the method returns whether any
     * rows exist.
     */
    private boolean updateResultsCount() {
        tabState.notifyChanged();

        int count = resultsAdapter.getCount();
        String formattedCount = NumberFormat.getIntegerInstance().format(count);

        resultsCountText.setText(formattedCount + " " + getString(R.string.results_uppercase));
        return count > 0;
    }

    @Override
    protected void onTabSelected(ResultTabState.Column column) {
        // The same column toggles the direction; a different column starts descending. E.g. column
        // A descending, tap A gives A ascending; tap B gives B descending.
        ResultTabState.SortColumn current = tabState.getSortOrder();
        ResultTabState.SortColumn next = null;
        switch (column) {
            default:
                if (current.getColumn() == column) {
                    next = new ResultTabState.SortColumn(column, !current.isDescending());
                } else {
                    next = new ResultTabState.SortColumn(column, true);
                }
        }
        // Saved and tracked immediately, while tabState is changed in a posted runnable.
        saveSortOrder(next);

        analytics.trackEvent(
                AnalyticsTracker.Event.SORT_TABLE,
                buildAttributeMap(
                        Attribute.SORT, column.toString(),
                        Attribute.SORT_TABLE_ORDER, sortOrderName(next)));

        final ResultTabState.SortColumn sortOrder = next;
        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                tabState.setSortOrder(sortOrder);
            }
        });
    }

    private String sortOrderName(ResultTabState.SortColumn sort) {
        // Same labels for the open-screen and sort analytics events.
        return sort.isDescending() ? "DESC" : "ASC";
    }

    @Override
    protected abstract void onMapClicked();

    @Override
    protected void onShareClicked() {
        super.onShareClicked();

        analytics.trackEvent(AnalyticsTracker.Event.TAP_SHARE_DETAILED_RESULT);

        // Sharing needs a selected result; request code 1 is the one onActivityResult checks.
        if (selectedResult != null) {
            SpeedTestApplication.instance.getUtilHelper().shareResults(selectedResult, getActivity(), this, 1);
        }
    }

    @Override
    protected void onDeleteClicked() {
        super.onDeleteClicked();

        analytics.trackEvent(AnalyticsTracker.Event.TAP_DELETE_DETAILED_RESULT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.result_delete_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (selectedResult != null) {
                            // A positive id deletes that row; otherwise rows are deleted by the
                            // result's date in milliseconds.
                            if (selectedResult.getResultId() > 0) {
                                SpeedTestDatabase.deleteResult(selectedResult.getResultId());
                            } else {
                                SpeedTestDatabase.deleteResultsByDate(selectedResult.getDate().getTime());
                            }
                            // The selection is dropped, the list is refreshed without restoring
                            // the tab, and the view returns to the list.
                            selectedResult = null;
                            setResultsVisible(false);
                            onBackClicked();

                            analytics.trackEvent(AnalyticsTracker.Event.DELETE_DETAILED_RESULT_SUCCESS);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void onToolsClicked() {
        ExportOptionsDialog dialog = new ExportOptionsDialog();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "");

        analytics.trackEvent(AnalyticsTracker.Event.TAP_RESULT_OPTIONS);
    }

    @Override
    public void onDeleteResultsSelected() {
        analytics.trackEvent(AnalyticsTracker.Event.DELETE_RESULTS_CONFIRM);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.result_delete_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes every stored result, then shows the empty state.
                        SpeedTestDatabase.clearResults();
                        setResultsVisible(false);

                        analytics.trackEvent(AnalyticsTracker.Event.DELETE_RESULTS);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Despite its name, the result decides which group of views is shown; the argument only
     * controls whether updateSelectedTab is posted.
     */
    private void setResultsVisible(boolean restoreSelectedTab) {
        if (updateResultsCount()) {
            resultsCountText.setVisibility(View.VISIBLE);
            toolsButton.setVisibility(View.VISIBLE);
            tabsLayout.setVisibility(View.VISIBLE);
            tabGlowView.setGlowVisible(true, false);
            resultsList.setVisibility(View.VISIBLE);
            noResultsText.setVisibility(View.INVISIBLE);
            if (restoreSelectedTab) {
                SpeedTestApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateSelectedTab();
                    }
                });
            }
        } else {
            resultsCountText.setVisibility(View.INVISIBLE);
            toolsButton.setVisibility(View.INVISIBLE);
            tabsLayout.setVisibility(View.INVISIBLE);
            tabGlowView.setGlowVisible(false, false);
            resultsList.setVisibility(View.INVISIBLE);
            noResultsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onExportResultsSelected() {
        // A second tap during an export starts a new run whose result replaces the earlier one.
        exportTask.startExport();
    }

    /**
     * The same settings key is used by saveSortOrder, and fromSettingString reads what
     * toSettingString wrote.
     */
    private ResultTabState.SortColumn loadSortOrder() {
        // An empty stored key is passed to SortColumn.fromSettingString when no order has been saved yet.
        String key = SettingsStore.getString(getActivity(), "historySortOrder:String", "");
        return ResultTabState.SortColumn.fromSettingString(key);
    }

    private void saveSortOrder(ResultTabState.SortColumn sort) {
        String key = sort.toSettingString();
        SettingsStore.putString(getActivity(), "historySortOrder:String", key);
    }

    @Override
    public void onPause() {
        // The callback is removed before super; an export keeps running but no views change until
        // the next resume installs a new listener.
        detailsHelper.hide();
        lifecycleDispatcher.dispatchPause();
        exportTask.setCallback(null);
        super.onPause();
    }

    /**
     * Back-press hook: returns true, meaning handled, only when the detail pane was open and has
     * been closed.
     */
    @Override
    public boolean isAvailable() {
        if (detailsShown) {
            onBackClicked();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches onShareClicked; only RESULT_OK is tracked.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                analytics.trackEvent(AnalyticsTracker.Event.SHARE_DETAILED_RESULT_SUCCESS);
            }
        }
    }
}
