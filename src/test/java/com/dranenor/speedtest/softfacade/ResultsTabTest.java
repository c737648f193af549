/*
 * Exercises the Results tab after two real test runs under Robolectric. twoRunsThenResults
 * launches the app, runs a test twice, records into shown the download text the Test tab showed,
 * newest first, and opens Results. listed reads the same texts back from the list rows, and ids
 * reads the stored result ids from the database, so the cases can compare screen, list and
 * storage. The cases cover sort toggling and its persistence, the detail page's share and delete,
 * and CSV export and delete-all from Tools. Two further checks run without the UI: the fallback
 * for a bad stored sort and CSV quoting.
 */
package com.dranenor.speedtest.softfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.export.CsvExporter;
import com.dranenor.speedtest.softfacade.fragments.ResultTabState.Column;
import com.dranenor.speedtest.softfacade.fragments.ResultTabState.SortColumn;
import com.dranenor.speedtestengine.NetworkType;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.speedtestengine.TestResultCursor;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zwanoo.android.speedtesu.R;

/** Jobs 5-7: the Results tab after two test runs from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTabTest {
    private AppHost host;
    /** The download text the Test tab showed after each run, newest first. */
    private final List<String> shown = new ArrayList<>();

    @After
    public void stop() {
        // The two UI-free cases never create a host, hence the null check.
        if (host != null) {
            host.stop();
        }
    }

    /** Starts the app, taps Begin, then Test again, waiting each time for the posted result; opens Results. */
    private void twoRunsThenResults() throws Exception {
        host = new AppHost();
        host.launch();
        for (int n = 1; n <= 2; n++) {
            String button = n == 1 ? "begin test" : "Test again";
            assertTrue(host.runUntil(() -> host.viewWithText(button) != null, 30000));
            host.tap(host.viewWithText(button));
            // A copy the lambda can capture, since n changes each pass.
            int runs = n;
            // Waits until the database holds n rows, none with id -1, and the button is back, so
            // the displayed result belongs to this run.
            assertTrue(host.runUntil(() -> ids().size() == runs && !ids().contains(-1L)
                    && host.viewWithText("Test again") != null, 60000));
            List<String> texts = host.texts();
            // The value follows the DOWNLOAD label and only its first token is kept, so "12.34
            // Mbps" gives "12.34". It goes to the front, so shown stays newest first.
            shown.add(0, texts.get(texts.indexOf("DOWNLOAD") + 1).split(" ")[0]);
        }
        openResults();
    }

    private void openResults() {
        host.tap(host.viewWithText("RESULTS"));
        // Gives the tab switch 500 ms of looper time to lay out the list.
        host.run(500);
    }

    /** Result ids of the stored rows, newest first. */
    private static List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        // Ordered by date descending, so the first id is the newest; the cursor is closed before
        // returning.
        TestResultCursor rows = SpeedTestDatabase.queryResultSet("date", true);
        for (rows.getCursor().moveToFirst(); !rows.getCursor().isAfterLast(); rows.getCursor().moveToNext()) {
            ids.add(rows.getResultId());
        }
        rows.getCursor().close();
        return ids;
    }

    private ListView list() {
        return host.controller.get().findViewById(R.id.resultsList);
    }

    /** The download texts of the listed rows, top to bottom. */
    private List<String> listed() {
        List<String> downloads = new ArrayList<>();
        // Only child views laid out on screen are read, which covers both rows here.
        for (int i = 0; i < list().getChildCount(); i++) {
            downloads.add(((TextView) list().getChildAt(i).findViewById(R.id.downloadText)).getText().toString());
        }
        return downloads;
    }

    private static void assertSorted(List<String> downloads, boolean descending) {
        for (int i = 1; i < downloads.size(); i++) {
            // Compares neighbours as numbers, not strings; equal values pass either way.
            int order = Double.compare(Double.parseDouble(downloads.get(i - 1)), Double.parseDouble(downloads.get(i)));
            assertTrue(downloads.toString(), descending ? order >= 0 : order <= 0);
        }
    }

    @Test
    public void listsBothRunsAndTheDownloadSortSurvivesARestart() throws Exception {
        twoRunsThenResults();
        // Without a sort choice the list is newest first, matching shown.
        assertEquals(shown, listed());
        assertTrue(host.texts().contains("2 RESULTS"));

        View downloadTab = ((View) list().getParent()).findViewById(R.id.downloadLayout);
        // The first tap sorts by download descending and the second reverses it, which is checked
        // as the exact reverse.
        host.tap(downloadTab);
        host.run(300);
        List<String> descending = listed();
        assertSorted(descending, true);
        host.tap(downloadTab);
        host.run(300);
        List<String> ascending = listed();
        Collections.reverse(descending);
        assertEquals(descending, ascending);

        // The activity is torn down and relaunched, so the ascending order must come back from the
        // setting checked below.
        host.controller.pause().stop().destroy();
        host.launch();
        openResults();
        assertEquals(ascending, listed());
        // Stored as the column name and a flag, with 0 for the ascending order reached here.
        assertEquals("Download,0", SettingsStore.getString(host.controller.get(), "historySortOrder:String", ""));
    }

    @Test
    public void detailPageSharesAndDeletesTheTappedResult() throws Exception {
        twoRunsThenResults();
        // The second row is the older run, so its detail shows shown.get(1).
        host.tap(list().getChildAt(1));
        host.run(1000);
        host.frame();
        MainActivity activity = host.controller.get();
        assertEquals(shown.get(1), ((TextView) activity.findViewById(R.id.downloadValueText)).getText().toString());
        // Megabytes with their tenths, as the stored byte count gives them.
        TestResultCursor rows = SpeedTestDatabase.queryResultSet("date", true);
        rows.getCursor().moveToPosition(1);
        // Upload bytes in millions with one decimal, so 1234567 gives "1.2".
        String megabytes = new DecimalFormat("0.0").format(rows.getUploadBytes() / 1e6);
        rows.getCursor().close();
        assertEquals(activity.getString(R.string.transfer_data_used, megabytes),
                ((TextView) activity.findViewById(R.id.uploadBytes)).getText().toString());

        host.tap(host.viewWithText("Share"));
        // The started intent carries the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.email_body_image_text, 1), send.getStringExtra(Intent.EXTRA_TEXT));

        host.tap(host.viewWithText("Delete"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1000);
        // Deleting the older row leaves only id 2, the newer run.
        assertEquals(List.of(2L), ids());
        assertEquals(shown.subList(0, 1), listed());
        assertTrue(host.texts().contains("1 RESULTS"));
    }

    @Test
    public void csvExportMailsEveryRowAndDeleteAllEmptiesTheList() throws Exception {
        twoRunsThenResults();
        MainActivity activity = host.controller.get();
        host.tap(host.viewWithText("Tools"));
        // Item 0 of the Tools dialog exports CSV. Item 1 deletes all, once confirmed with the
        // dialog's positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals(activity.getString(R.string.email_body_with_csv), lines[0]);
        // One message line, three lines not checked here and one row per run; rows start at index
        // 4 in newest-first order, matching shown.
        assertEquals(6, lines.length);
        for (int i = 0; i < 2; i++) {
            String q = "\"[^\"]*\"";
            // A row holds a quoted date with minutes, three quoted fields, the download as shown,
            // a number, an integer, a quoted name ending in a digit, and two quoted fields.
            assertTrue(lines[4 + i], Pattern.matches("\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\"," + q + "," + q + "," + q + ","
                    + Pattern.quote(shown.get(i)) + ",[\\d.]+,\\d+,\"Stand-in \\d\"," + q + "," + q, lines[4 + i]));
        }

        host.tap(host.viewWithText("Tools"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(500);
        assertEquals(List.of(), ids());
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultsText).getVisibility());
    }

    @Test
    public void badStoredSortFallsBackToTimeDescending() {
        // Null, empty, an unknown column, a bad flag and a missing flag all fall back to time
        // descending.
        for (String bad : new String[]{null, "", "Foo,1", "Ping,x", "Ping"}) {
            assertEquals(new SortColumn(Column.Time, true), SortColumn.fromSettingString(bad));
        }
    }

    @Test
    public void csvDoublesQuotesInsideAField() {
        // The text field holding a quote must come out with that quote doubled; 1250000 and 125000
        // are expected as 10.00 and 1.00.
        SpeedTestDatabase.insertRow(7, NetworkType.Wifi, 1.5, 2.5, 1250000, 125000, 20, 3, "a\"b",
                new Date(), "10.0.0.2", "127.0.0.1", null, null, null);
        String csv = new CsvExporter(SpeedTestApplication.instance).exportToString();
        assertTrue(csv, csv.contains(
                ",\"Wifi\",\"1.50000\",\"2.50000\",10.00,1.00,20,\"a\"\"b\",\"10.0.0.2\",\"127.0.0.1\"\n"));
    }
}
