/*
 * Holds the sort order of the test result list and runs the matching query against the result
 * repository. As a DataSetObservable, it tells registered observers through notifyChanged when the
 * order changes, and through notifyInvalidated when invalidate is called. SortColumn pairs a
 * Column with a direction and round-trips through a short setting string; any input it cannot read
 * falls back to Time descending. query turns the Column into the repository's column name through
 * a fixed map and passes the direction along.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.database.DataSetObservable;
import android.util.Log;

import com.dranenor.speedtestengine.ServerRepository;
import com.dranenor.speedtestengine.TestResultCursor;

public class ResultTabState extends DataSetObservable {
    public enum Column
    {
        Type,
        Time,
        Download,
        Upload,
        Ping
    }

    public static class SortColumn
    {
        private static String TAG = "ResultSortOrder";

        private final Column column;
        private final boolean descending;

        public SortColumn(Column column, boolean descending) {
            // The constructor rejects a null column, so equals, hashCode and toSettingString never
            // meet one.
            if (column == null){
                throw new NullPointerException("Field cannot be null");
            }
            this.column = column;
            this.descending = descending;
        }

        public Column getColumn() {
            return column;
        }

        public boolean isDescending() {
            return descending;
        }

        /**
         * Uses the enum name, so renaming a Column changes the stored format; Download descending
         * becomes Download,1.
         */
        public String toSettingString() {
            // COLUMN-NAME,0/1
            StringBuilder sb = new StringBuilder();
            sb.append(column.name());
            sb.append(",");
            sb.append(Integer.toString(descending ? 1 : 0));
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SortColumn that = (SortColumn) o;

            if (descending != that.descending) return false;
            if (column != that.column) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = column.hashCode();
            result = 31 * result + (descending ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("col=");
            sb.append(column);
            sb.append(",desc=");
            sb.append(descending);
            return sb.toString();
        }

        /**
         * Matches the enum name case-sensitively. Ping,1 gives Ping descending, and so does Ping,2
         * because any non-zero value counts. download,1 fails the match. Ping, splits to one
         * element because split drops trailing empty strings. Every failure, like null, returns
         * Time descending.
         */
        public static SortColumn fromSettingString(String setting) {
            // COLUMN-NAME,0/1
            if (setting == null) {
                return defaultOrder();
            }

            String[] split = setting.split(",");
            if (split.length == 2) {
                Column col = null;
                for (Column f : Column.values()) {
                    if (split[0].equals(f.name())) {
                        col = f;
                        break;
                    }
                }

                if (col == null) {
                    Log.w(TAG, "No matching column found: " + split[0]);
                    return defaultOrder();
                }

                boolean descending;
                try {
                    descending = Integer.parseInt(split[1]) != 0;
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "Invalid results order found: " + setting);
                    return defaultOrder();
                }

                return new SortColumn(col, descending);
            } else {
                return defaultOrder();
            }
        }

        /**
         * The fallback for the constructor and for every parse failure.
         */
        private static SortColumn defaultOrder()
        {
            return new SortColumn(Column.Time, true);
        }
    };

    /**
     * Maps all five Columns to the names the repository sorts by, so columnName does not return
     * null for any SortColumn.
     */
    private static final android.support.v4.util.ArrayMap<Column, String> COLUMN_NAMES = new android.support.v4.util.ArrayMap<Column, String>(5);

    static {
        COLUMN_NAMES.put(Column.Download, "download");
        COLUMN_NAMES.put(Column.Upload, "upload");
        COLUMN_NAMES.put(Column.Type, "conntype");
        COLUMN_NAMES.put(Column.Time, "date");
        COLUMN_NAMES.put(Column.Ping, "latency");
    }

    private SortColumn sortOrder;
    private final ServerRepository resultRepository;

    public ResultTabState(ServerRepository resultRepository) {
        this.sortOrder = SortColumn.defaultOrder();
        this.resultRepository = resultRepository;
    }

    public SortColumn getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortColumn sortOrder) {
        // Compares references: passing the current object does nothing, while a new SortColumn
        // equal to the current one still notifies observers.
        if (this.sortOrder != sortOrder) {
            this.sortOrder = sortOrder;
            notifyChanged();
        }
    }

    public TestResultCursor query() {
        String column = columnName(sortOrder);
        // Builds the query from the current order on each call; Ping ascending, for example, sorts
        // by latency with descending false.
        TestResultCursor cursor = resultRepository.queryResults(column, sortOrder.isDescending());
        return cursor;
    }

    /**
     * Signals observers that the data is no longer valid, unlike the change notice sent when the
     * sort order changes.
     */
    public void invalidate() {
        notifyInvalidated();
    }

    private String columnName(SortColumn order)
    {
        return COLUMN_NAMES.get(order.getColumn());
    }
}
