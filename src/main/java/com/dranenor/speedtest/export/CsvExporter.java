/*
 * Builds CSV text from the stored speed test results: a localized header row, then one row per
 * result. exportToString is the entry point. It writes through a UTF-8 PrintStream into a
 * string-backed stream and returns the text, or null if the encoding is rejected. The result
 * cursor is closed even if writing fails. Speeds are formatted in the unit currently set on the
 * application's test runner.
 */
package com.dranenor.speedtest.export;

import android.content.Context;
import android.util.Log;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.ui.SpeedFormatter;
import com.dranenor.speedtest.utils.StringOutputStream;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResultCursor;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.zwanoo.android.speedtesu.R;

public class CsvExporter {
  private Context mContext;

  public CsvExporter(Context context) {
    mContext = context;
  }
  
  /**
   * Returns null, not an empty string, when UTF-8 is unsupported, so callers must check for it.
   */
  public String exportToString() {
    StringOutputStream out = new StringOutputStream();
    try {
      writeCsv(out);
      return out.toString();
    } catch (UnsupportedEncodingException e) {
      Log.e("ExportToCsv", "Error while exporting", e);
    }
    return null;
  }

  /**
   * Wraps the value in double quotes and doubles any quote inside it, so commas and quotes stay
   * within one field; for example, a"b becomes "a""b". A null input throws NullPointerException.
   */
  private String escapeCsv(String input) {
    StringBuilder sb = new StringBuilder(input.replace("\"", "\"\""));
    sb.insert(0, "\"");
    sb.append("\"");
    return sb.toString();
  }

  private void writeCsv(OutputStream out) throws UnsupportedEncodingException {
    // The cursor may be null: the finally guard then skips the close, and writeRows writes only
    // the header.
    TestResultCursor resultCursor = SpeedTestDatabase.queryResultSet("date", true);
    try {
      writeRows(resultCursor, out);
    } finally {
    	if ( resultCursor != null ) resultCursor.getCursor().close();
    }
  }

  /**
   * The header is printed before the null-cursor check, so a missing result set still produces a
   * one-line CSV.
   */
  private void writeRows(TestResultCursor testresults, OutputStream out) throws UnsupportedEncodingException {
    SpeedFormatter formatter = new SpeedFormatter(mContext.getResources());
    PrintStream pout = new PrintStream(out, false, "UTF-8");

    // Minute precision, using the default locale and time zone.
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    pout.print(String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", 
        mContext.getString(R.string.date),
        mContext.getString(R.string.export_col_connection_type_abbreviation),
        mContext.getString(R.string.export_col_latitude_abbreviation),
        mContext.getString(R.string.export_col_longitude_abbreviation),
        mContext.getString(R.string.export_col_download),
        mContext.getString(R.string.export_col_upload),
        mContext.getString(R.string.export_col_latency),
        mContext.getString(R.string.export_col_servername),
        mContext.getString(R.string.export_col_internalip),
        mContext.getString(R.string.export_col_externalip)
    ));
    
	SpeedUnit speedUnit = SpeedTestApplication.instance.getTestRunner().getSpeedUnit();
	Log.d("SpeedTestDebug", "MakeCsvThread:writeDataToStream:speedUnit=" + formatter.unitLabel(speedUnit));

    // Returning here leaves the header as the whole output.
    if (testresults == null) return;
	testresults.getCursor().moveToFirst();

	// Each pass writes one row with its columns in header order; moveToNext at the end advances
	// until the cursor passes the last row.
	while (!testresults.getCursor().isAfterLast()) {
	    // Date,Conn. Type,Latitude,Longitude,Download,Upload,Latency,Server,Internal IP,External IP
    	pout.print(String.format("%s", escapeCsv(format.format(testresults.getDate()))));
    	pout.print(String.format(",%s", escapeCsv(testresults.getConnectionType().toString())));
    	pout.print(String.format(",%s", escapeCsv(SpeedTestDatabase.getDecimalFormat().format(testresults.getLatitude()))));
    	pout.print(String.format(",%s", escapeCsv(SpeedTestDatabase.getDecimalFormat().format(testresults.getLongitude()))));
    	// Download and upload are formatted in the unit read above; latency is printed with %d as
    	// a plain integer.
    	pout.print(String.format(",%s", formatter.formatSpeed(testresults.getDownload(), speedUnit)));
    	pout.print(String.format(",%s", formatter.formatSpeed(testresults.getUpload(), speedUnit)));
    	pout.print(String.format(",%d", testresults.getLatency()));
    	pout.print(String.format(",%s", escapeCsv(testresults.getServerName())));
    	pout.print(String.format(",%s", escapeCsv(testresults.getInternalIp())));
    	pout.print(String.format(",%s", escapeCsv(testresults.getExternalIp())));
        pout.print("\n");
  
    	testresults.getCursor().moveToNext();
    }

  }
}
