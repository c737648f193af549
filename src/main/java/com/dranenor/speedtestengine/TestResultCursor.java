/*
 * Reads saved speed test rows from an Android Cursor and turns the current row into a TestResult.
 * The constructor looks up each column's position by name once. Each getter reads the row the
 * cursor currently points at, so the caller must position the cursor before calling them.
 * toTestResult combines all the getters into a new result.
 */
package com.dranenor.speedtestengine;

import android.database.Cursor;

import java.util.Date;

public class TestResultCursor {

  private final Cursor cursor;

  /**
   * Cursor.getColumnIndex returns -1 for any column the query did not select, so each of these
   * indexes is -1 in that case.
   */
  private final int resultIdIndex;
  private final int connectionTypeIndex;
  private final int latitudeIndex;
  private final int longitudeIndex;
  private final int downloadIndex;
  private final int uploadIndex;
  private final int latencyIndex;
  private final int serverIdIndex;
  private final int serverNameIndex;
  private final int dateIndex;
  private final int internalIpIndex;
  private final int externalIpIndex;
  private final int dataIndex;
  private final int downloadBytesIndex;
  private final int uploadBytesIndex;

  public TestResultCursor(Cursor cursor) {
    this.cursor = cursor;

    resultIdIndex = this.cursor.getColumnIndex("resultid");
    connectionTypeIndex = this.cursor.getColumnIndex("conntype");
    latitudeIndex = this.cursor.getColumnIndex("latitude");
    longitudeIndex = this.cursor.getColumnIndex("longitude");
    downloadIndex = this.cursor.getColumnIndex("download");
    uploadIndex = this.cursor.getColumnIndex("upload");
    latencyIndex = this.cursor.getColumnIndex("latency");
    serverIdIndex = this.cursor.getColumnIndex("serverid");
    serverNameIndex = this.cursor.getColumnIndex("servername");
    dateIndex = this.cursor.getColumnIndex("date");
    internalIpIndex = this.cursor.getColumnIndex("internalip");
    externalIpIndex = this.cursor.getColumnIndex("externalip");
    dataIndex = this.cursor.getColumnIndex("data");
    downloadBytesIndex = this.cursor.getColumnIndex("downloadBytes");
    uploadBytesIndex = this.cursor.getColumnIndex("uploadBytes");
  }

  public Cursor getCursor() {
    return cursor;
  }

  public long getResultId(){
    return cursor.getLong(resultIdIndex);
  }

  public NetworkType getConnectionType(){
    return NetworkType.fromCode(cursor.getInt(connectionTypeIndex));
  }

  public double getLatitude(){
    return cursor.getDouble(latitudeIndex);
  }

  public double getLongitude(){
    return cursor.getDouble(longitudeIndex);
  }

  /**
   * Read as an int even though TestResult stores download and upload as long.
   */
  public int getDownload(){
    return cursor.getInt(downloadIndex);
  }

  public int getUpload(){
    return cursor.getInt(uploadIndex);
  }

  public int getLatency(){
    return cursor.getInt(latencyIndex);
  }

  public long getServerId(){
    return cursor.getLong(serverIdIndex);
  }

  public String getServerName(){
    return cursor.getString(serverNameIndex);
  }

  /**
   * The column holds milliseconds since the epoch, which Date(long) takes directly.
   */
  public Date getDate(){
    return new Date(cursor.getLong(dateIndex));
  }

  public String getInternalIp(){
    return cursor.getString(internalIpIndex);
  }

  public String getExternalIp(){
    return cursor.getString(externalIpIndex);
  }

  public String getData(){
    return cursor.getString(dataIndex);
  }

  /**
   * A SQL NULL stays null instead of becoming 0. A fresh TestResult then falls back to its sample
   * lists for the byte count, and since those lists are null the count is also null.
   */
  public Long getDownloadBytes(){
    return cursor.isNull(downloadBytesIndex) ? null : cursor.getLong(downloadBytesIndex);
  }

  public Long getUploadBytes(){
    return cursor.isNull(uploadBytesIndex) ? null : cursor.getLong(uploadBytesIndex);
  }

  /**
   * Fields with no column here, such as accuracy and protocol, keep the starting values of a new
   * result. setData runs on a result that has no parsed JSON yet, so the text is not parsed until
   * the first JSON access.
   */
  public TestResult toTestResult(){
    TestResult result = new TestResult();

    result.setResultId(getResultId());
    result.setConnectionType(getConnectionType());
    result.setLatitude(getLatitude());
    result.setLongitude(getLongitude());
    result.setDownload(getDownload());
    result.setUpload(getUpload());
    result.setLatency(getLatency());
    result.setServerId(getServerId());
    result.setServerName(getServerName());
    result.setDate(getDate());
    result.setInternalIp(getInternalIp());
    result.setExternalIp(getExternalIp());
    result.setData(getData());
    result.setDownloadBytes(getDownloadBytes());
    result.setUploadBytes(getUploadBytes());

    return result;
  }

}
