/*
 * Fills a list with saved test results from a cursor that a ResultTabState query provides. The
 * adapter watches the data source through a DataSetObserver. A change re-queries it, records the
 * sort order and swaps in the new cursor, while an invalidation clears the cursor. Each row view
 * carries a ResultViewHolder that places its texts from the column widths and formats speed,
 * latency, date and time. It also highlights the sorted column and the whole row while pressed,
 * and reports a tap. setColumnWidths, initFormatters and loadUnits must be called, and a change
 * must have set the sort column, before rows are built, because the holders use these values
 * without checks.
 */
package com.dranenor.speedtest.softfacade.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.fragments.ResultTabState;
import com.dranenor.speedtest.ui.DateLabelFormatter;
import com.dranenor.speedtest.ui.IntegerFormatter;
import com.dranenor.speedtest.ui.SpeedFormatter;
import com.dranenor.speedtestengine.NetworkType;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.TestResultCursor;

import java.text.DateFormat;

import org.zwanoo.android.speedtesu.R;

public class ResultCursorAdapter extends CursorAdapter {
    private final SpeedFormatter speedFormatter;
    private final IntegerFormatter latencyFormatter;

    /**
     * Needs at least five entries: icon, a spacer, download, upload and ping, in that order, in
     * pixels; text margins are running sums of them.
     */
    private int[] columnWidths;
    private DateLabelFormatter dateFormatter;
    private SpeedUnit units;
    private DateFormat timeFormat;

    /**
     * Wraps the same cursor that changeCursor receives; the holders read the values of its current
     * row through it.
     */
    private TestResultCursor currentResults;
    private ResultTabState dataSource;
    private ResultTabState.SortColumn sortColumn;

    private int highlightColor = Color.rgb(126, 255, 0);
    private int normalTextColor = Color.rgb(255, 255, 255);
    private int selectedBackground = Color.rgb(0, 0, 0);
    private int defaultBackground = Color.argb(128, 0, 0, 0);

    private ResultClickListener clickListener;

    /**
     * Kept in a field so the same instance can be unregistered when the data source is replaced.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataInvalidated();
        }
    };

    public ResultCursorAdapter(Context context) {
        super(context, null, 0);
        Resources resources = context.getResources();
        speedFormatter = new SpeedFormatter(resources);
        latencyFormatter = new IntegerFormatter();
    }

    public void setDataSource(ResultTabState dataSource) {
        // The old source is unregistered first so only the newest source drives this adapter.
        if (this.dataSource != null) {
            this.dataSource.unregisterObserver(dataObserver);
        }

        this.dataSource = dataSource;
        dataSource.registerObserver(dataObserver);
    }

    public void initFormatters() {
        timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        dateFormatter = new DateLabelFormatter(mContext);
    }

    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    public void setColumnWidths(int[] columnWidths) {
        this.columnWidths = columnWidths;
    }

    public void loadUnits() {
        units = SpeedTestApplication.instance.getSpeedUnit();
    }

    @Override
    public Object getItem(int position) {
        // CursorAdapter.getItem moves the cursor to the position, so currentResults then reads
        // that row; null means there is no cursor.
        Cursor cursor = (Cursor) super.getItem(position);
        return cursor == null ? null : currentResults.toTestResult();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        // The holder stores itself as the view's tag, which bindView reads back when the view is
        // reused.
        ResultViewHolder viewHolder = new ResultViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.result_item, null));
        viewHolder.bind(currentResults);
        return viewHolder.rootView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ResultViewHolder viewHolder = (ResultViewHolder) view.getTag();
        viewHolder.bind(currentResults);
    }

    private void onDataChanged() {
        TestResultCursor cursor = null;

        if (dataSource != null) {
            cursor = dataSource.query();
            this.sortColumn = dataSource.getSortOrder();
        }

        // A null source leaves the cursor cleared, and the list shows nothing.
        bindResults(cursor);
        notifyDataSetChanged();
    }

    private void onDataInvalidated() {
        bindResults((TestResultCursor) null);
        notifyDataSetInvalidated();
    }

    private void bindResults(TestResultCursor cursor) {
        currentResults = cursor;
        if (currentResults == null) {
            // changeCursor receives the raw cursor, or null when there are no results.
            changeCursor((Cursor) null);
        } else {
            changeCursor(currentResults.getCursor());
        }
    }

    /**
     * Assumes the view's layout params support margins; the new margin takes effect at the next
     * layout.
     */
    private void setLeftMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = margin;
    }

    public void setClickListener(ResultClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ResultClickListener {
        void onResultClick(TestResult result);
    }

    public class ResultViewHolder implements View.OnTouchListener {
        private View rootView;
        private View layoutView;
        private ImageView icon;

        private TextView downloadText;
        private TextView uploadText;
        private TextView pingText;
        private TextView dateText;
        private TextView timeText;

        private int position;
        private boolean cancelled;

        private NetworkType connectionType;

        private ResultViewHolder(View view) {
            rootView = view;
            rootView.setTag(this);
            rootView.setOnTouchListener(this);

            layoutView = view.findViewById(R.id.layout);
            layoutView.setBackgroundColor(defaultBackground);

            icon = (ImageView) view.findViewById(R.id.icon);
            // Centres a 30 dp icon in column 0: a 100 px column with a 60 px icon gives a 20 px
            // left margin.
            setLeftMargin(icon, (columnWidths[0] - SpeedTestApplication.dpToPx(30)) / 2);

            downloadText = (TextView) view.findViewById(R.id.downloadText);
            downloadText.getLayoutParams().width = columnWidths[2];
            // With widths {80, 40, 120, 120, 90}, download starts at 120, upload at 240 and ping
            // at 360.
            setLeftMargin(downloadText, columnWidths[0] + columnWidths[1]);

            uploadText = (TextView) view.findViewById(R.id.uploadText);
            uploadText.getLayoutParams().width = columnWidths[3];
            setLeftMargin(uploadText, columnWidths[0] + columnWidths[1] + columnWidths[2]);

            pingText = (TextView) view.findViewById(R.id.pingText);
            pingText.getLayoutParams().width = columnWidths[4];
            setLeftMargin(pingText,
                    columnWidths[0] + columnWidths[1] + columnWidths[2] + columnWidths[3]);

            dateText = (TextView) view.findViewById(R.id.dateText);
            timeText = (TextView) view.findViewById(R.id.timeText);

            LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.dateLayout);
            // The date block covers twice column 0 plus column 1, which is 200 px with the widths
            // above.
            dateLayout.getLayoutParams().width = (columnWidths[0] * 2) + columnWidths[1];
        }

        public void bind(TestResultCursor results) {
            // Remembers the row because the shared cursor moves on as other rows bind; the touch
            // handler uses this position to read the tapped row again.
            position = results.getCursor().getPosition();

            downloadText
                    .setText(speedFormatter.formatSpeed(results.getDownload(), units));
            uploadText.setText(speedFormatter.formatSpeed(results.getUpload(), units));
            pingText.setText(latencyFormatter.format(results.getLatency()));
            dateText.setText(dateFormatter.formatDate(results.getDate()));
            timeText.setText(timeFormat.format(results.getDate()));
            connectionType = results.getConnectionType();

            // A newly bound row starts unpressed, with only its sorted column highlighted.
            setHighlighted(false);
        }

        private void setHighlighted(boolean highlight) {
            // While pressed, every text and the icon are highlighted. Otherwise only the column
            // the list is sorted by is highlighted, and for Type that means the icon.
            if (highlight) {
                timeText.setTextColor(highlightColor);
                dateText.setTextColor(highlightColor);
                downloadText.setTextColor(highlightColor);
                uploadText.setTextColor(highlightColor);
                pingText.setTextColor(highlightColor);

                // Wifi has its own icon, and every other connection type shares the cell icon.
                switch (connectionType) {
                    case Wifi:
                        icon.setImageResource(R.drawable.result_ic_wifi_highlighted);
                        break;
                    default:
                        icon.setImageResource(R.drawable.result_ic_cell_highlighted);
                        break;
                }
            } else {
                downloadText.setTextColor(normalTextColor);
                uploadText.setTextColor(normalTextColor);
                pingText.setTextColor(normalTextColor);
                dateText.setTextColor(normalTextColor);
                timeText.setTextColor(normalTextColor);

                switch (connectionType) {
                    case Wifi:
                        icon.setImageResource(R.drawable.result_ic_wifi);
                        break;
                    default:
                        icon.setImageResource(R.drawable.result_ic_cell);
                        break;
                }

                // the column the list is sorted by stays highlighted
                switch (sortColumn.getColumn()) {
                    case Time:
                        dateText.setTextColor(highlightColor);
                        timeText.setTextColor(highlightColor);
                        break;
                    case Download:
                        downloadText.setTextColor(highlightColor);
                        break;
                    case Upload:
                        uploadText.setTextColor(highlightColor);
                        break;
                    case Ping:
                        pingText.setTextColor(highlightColor);
                        break;
                    case Type:
                        switch (connectionType) {
                            case Wifi:
                                icon.setImageResource(R.drawable.result_ic_wifi_highlighted);
                                break;
                            default:
                                icon.setImageResource(R.drawable.result_ic_cell_highlighted);
                                break;
                        }
                        break;
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelled = false;
                    SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                layoutView.setBackgroundColor(selectedBackground);
                                setHighlighted(true);
                            }
                        }
                    }, 50);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    cancelled = true;
                    layoutView.setBackgroundColor(defaultBackground);
                    setHighlighted(false);


                    if (clickListener != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Puts the shared cursor back on this holder's row before converting it,
                        // since the cursor may sit on another row.
                        currentResults.getCursor().moveToPosition(position);
                        TestResult result = currentResults.toTestResult();
                        clickListener.onResultClick(result);
                    }
                    break;
            }

            layoutView.requestLayout();

            return true;
        }
    }
}
