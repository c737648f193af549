/*
 * Mutable record of one speed test: network, location, throughput, latency, server details,
 * samples and a free-form JSON string. Numeric fields use -1 to mean not measured, and accuracy
 * uses Float.MAX_VALUE for the same purpose. The JSON string is kept in two forms: data, the text,
 * and jsonData, a JSONObject parsed from it on demand. Edits made through the JSON helpers and the
 * Wi-Fi setters go to jsonData and reach the text only when getData serializes it. The default
 * constructor calls reset, so reset, not the field initializers, decides a new instance's starting
 * values.
 */
package com.dranenor.speedtestengine;

import android.util.Log;

import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtest.suite.ThroughputSample;
import com.dranenor.speedtest.suite.ThroughputStatistics;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TestResult {

  /**
   * Transport used for the test; toString gives the lowercase form, so Http prints as http.
   */
  public enum Protocol{
    Http("http"),
    Tcp("tcp");

    private final String value;

    Protocol(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private NetworkType connectionType = NetworkType.Unknown;

  private int rssi = -1;

  private double latitude = -1;

  private double longitude = -1;

  private float accuracy = Float.MAX_VALUE;

  private long download = -1;

  private long upload = -1;

  private int latency = -1;

  private long serverId = -1;

  private String serverName = "";

  private String serverSponsor = "";

  private String serverUri = "";

  private Date date = new Date();

  /**
   * reset leaves this field alone, so it keeps the default zone captured when the object was
   * built.
   */
  private TimeZone timeZone = TimeZone.getDefault();

  private String internalIp = "";

  private String publicIp = "";

  // Client external IP
  private String externalIp = "";

  private long resultId = -1;
  
  private boolean secure = false;
  
  private boolean cached = false;
  
  private boolean complete = false;
  
  private String data = "";

  private LocationProvider state = LocationProvider.Unknown;

  /**
   * Parsed form of data; null means it has not been parsed yet or the last parse failed. Once set,
   * it holds the current content, and getData copies it back into data.
   */
  private JSONObject jsonData = null;

  private Protocol protocol;

  private int downloadThreads;

  private int uploadThreads;

  /**
   * The last entry of each list supplies the byte total when no explicit count has been set.
   */
  private List<ThroughputSample> downloadSamples;
  private List<ThroughputSample> uploadSamples;

  private List<ThroughputStatistics> downloadStats;
  private List<ThroughputStatistics> uploadStats;

  /**
   * Boxed so that null can mean no explicit count, which makes the getters fall back to the sample
   * lists.
   */
  private Long downloadBytes;
  private Long uploadBytes;

  private String testId;

  private float jitter = -1;

  private int sampleCount = -1;
  private int failedSampleCount = -1;

  private String serverAddress;

  private ResolveHostReport resolveHostReport;

  public TestResult() {
    reset();
  }

  /**
   * Field-by-field copy that does not call reset. Lists and other objects are shared with source
   * rather than duplicated, so a change made through either result shows in both. data is read
   * through source.getData(), so pending JSON edits in source arrive as text, while this copy's
   * jsonData starts null and is parsed again when first needed.
   */
  public TestResult(TestResult source) {
    connectionType = source.connectionType;
    rssi = source.rssi;
    latitude = source.latitude;
    longitude = source.longitude;
    accuracy = source.accuracy;
    download = source.download;
    upload = source.upload;
    latency = source.latency;
    serverId = source.serverId;
    serverName = source.serverName;
    serverSponsor = source.serverSponsor;
    serverUri = source.serverUri;
    date = source.date;
    timeZone = source.timeZone;
    internalIp = source.internalIp;
    publicIp = source.publicIp;
    externalIp = source.externalIp;
    resultId = source.resultId;
    secure = source.secure;
    cached = source.cached;
    complete = source.complete;
    data = source.getData();
    state = source.state;
    protocol = source.protocol;
    downloadThreads = source.downloadThreads;
    uploadThreads = source.uploadThreads;
    downloadSamples = source.downloadSamples;
    uploadSamples = source.uploadSamples;
    downloadBytes = source.downloadBytes;
    uploadBytes = source.uploadBytes;
    testId = source.testId;
    jitter = source.jitter;
    sampleCount = source.sampleCount;
    failedSampleCount = source.failedSampleCount;
    serverAddress = source.serverAddress;
    downloadStats = source.downloadStats;
    uploadStats = source.uploadStats;
  }

  /**
   * Returns each listed field to its unset value; timeZone and protocol are not touched. It logs
   * only when the location manager reports debug mode.
   */
  public void reset() {
    if (NetworkLocationManager.getInstance().isDebug()) {
      Log.v("TestResult", "reset");
    }

    connectionType = NetworkType.Unknown;
    rssi = -1;
    latitude = -1;
    longitude = -1;
    accuracy = Float.MAX_VALUE;
    download = -1;
    upload = -1;
    latency = -1;
    serverId = -1;   
    // As a result, a default-constructed result has a null date even though the field initializer
    // created one.
    date = null;
    // The server and IP strings become null here rather than the empty strings their initializers
    // give; only data goes back to an empty string.
    serverName = null;
    serverSponsor = null;
    serverUri = null;
    internalIp = null;
    publicIp = null;
    externalIp = null;
    resultId = -1;
    secure = false;
    cached = false;
    complete = false;
    data = "";
    state = LocationProvider.Unknown;
    jsonData = null;
    downloadThreads = 0;
    uploadThreads = 0;
    downloadSamples = null;
    uploadSamples = null;
    uploadBytes = null;
    downloadBytes = null;
    testId = null;
    jitter = -1;
    sampleCount = -1;
    failedSampleCount = -1;
    serverAddress = null;
    resolveHostReport = null;
    downloadStats = null;
    uploadStats = null;
  }

  public int getDownloadThreads() {
    return downloadThreads;
  }

  public void setDownloadThreads(int threads) {
    this.downloadThreads = threads;
  }

  public int getUploadThreads() {
    return uploadThreads;
  }

  public void setUploadThreads(int threads) {
    this.uploadThreads = threads;
  }
  
  public long getResultId() {
    return resultId;
  }

  public NetworkType getConnectionType()
  { return connectionType; }

  public Date getDate() {
      return date;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public long getDownload() {
    return download;
  }

  public long getUpload() {
    return upload;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  public int getLatency() { return latency;
  }

  public double getLatitude()
  { return latitude; }
  
  public double getLongitude()
  { return longitude; }

  public String getServerName()
  { return serverName; }
  
  public String getServerSponsor() { return serverSponsor; }

  public String getInternalIp() { return internalIp; }

  public String getPublicIp() {
    return publicIp;
  }

  public String getExternalIp() { return externalIp; }

  public long getServerId()
  { return serverId; }

  public void setLatency(int latency) {
      this.latency = latency;
  }

  public void setConnectionType(NetworkType type)
  { connectionType = type; }

  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }
  
  public void setLongitude(double longitude)
  {
    this.longitude = longitude;
  }

  public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
  
  public void setServerId(long id)
  { serverId = id; }

  public void setServerName(String name)
  { serverName = name; }

  public void setServerSponsor(String sponsor)
  { serverSponsor = sponsor; }

  public void setServerUri(String uri)
  { serverUri = uri; }

  public void setInternalIp(String ip) { internalIp = ip; }

  public void setPublicIp(String ip) {
    this.publicIp = ip;
  }

  public void setExternalIp(String ip) { this.externalIp = ip; }

  public void setSecure(boolean value) {
      secure = value;
  }

  public void setCached(boolean value) {
      cached = value;
  }

  public void setComplete(boolean value) {
      complete = value;
  }

  public void setDate(Date date) {
      this.date = date;
  }

  public void setDownload(long download) {
    this.download = download;
  }

  public void setUpload(long upload) {
    this.upload = upload;
  }

  public void setServerAddress(String host) {
    this.serverAddress = host;
  }

  public void setResultId(long id) {
    resultId = id;
  }

  /**
   * When a parsed object exists, it is dropped and rebuilt from the new text immediately. A parse
   * failure is only logged and leaves the object null, so the next getJsonObject call tries again
   * and throws. When nothing was parsed yet, parsing waits for the next JSON access.
   */
  public void setData(String data) {
    this.data = data;
    if (jsonData != null) {
      // Re-parse so the cached JSON object reflects the new data string
      jsonData = null;
      try {
        getJsonObject();
      } catch (Exception e) {
        Log.e("TestResult", "Could not convert data string to json object", e);
      }
    }
  }
  
  /**
   * The argument order is value then key, the reverse of JSONObject.put. Throws JSONException when
   * data is not valid JSON; otherwise the edit goes into the parsed object and later appears in
   * getData.
   */
  public void putJsonString(String value, String key) throws JSONException {
    JSONObject obj = getJsonObject();
    obj.put(key, value);
  }
  
  /**
   * Returns null, after logging, when the key is missing or data cannot be parsed, because both
   * cases surface as exceptions caught here.
   */
  public String getJsonString(String key) {
    String value = null;
    try {
      JSONObject obj = getJsonObject();
      value = obj.getString(key);
    } catch (Exception e) { Log.e("TestResult", "Error getting json value", e); }
    return value;
  }
  
  /**
   * Serializes the parsed object back into data whenever one exists, so the text matches any
   * edits. Example: with data "{}", putJsonString("x", "k") makes this return {"k":"x"}.
   */
  public String getData() {
    if (jsonData != null) {
      data = jsonData.toString();
    }
    return data;
  }

  /**
   * Null or empty data yields a new empty object instead of a parse error. Otherwise the text is
   * parsed once, and later calls return that same object.
   */
  public JSONObject getJsonObject() throws JSONException {
    if (jsonData == null) {
      if (data == null || data.length() == 0) {
        jsonData = new JSONObject();
      } else {
        jsonData = new JSONObject(data);
      }
    }
    return jsonData;
  }

  /**
   * With ignoreError set, a parse failure replaces the parsed object with an empty one, so the
   * unparseable text is overwritten by "{}" the next time getData runs. Without ignoreError, the
   * method returns null. The failure is logged either way.
   */
  private JSONObject fetchJsonObject(boolean ignoreError) {
    JSONObject json = null;
    try {
      json = getJsonObject();
    } catch (Exception e) {
      if (ignoreError) {
        jsonData = new JSONObject();
        json = jsonData;
      }
      Log.e("TestResult", "Error fetching JSON", e);
    }
    return json;
  }

  /**
   * Since fetchJsonObject is called with ignoreError, a write here does not fail on bad data; it
   * starts from an empty object instead.
   */
  private void putJsonField(String name, Object data) {
    try {
      fetchJsonObject(true).put(name, data);
    } catch (JSONException e) {
      Log.e("TestResult", "Error updating JSON", e);
    }
  }

  /**
   * A missing key raises JSONException, which is swallowed so that the caller gets null.
   */
  private Object getJsonField(String name) {
    Object result = null;
    try {
      result = fetchJsonObject(true).get(name);
    } catch (JSONException e) {
    }
    return result;
  }

  public LocationProvider getState() { return state; }

  public void setState(LocationProvider state) { this.state = state; }

  public int getRssi() {
    return rssi;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  /**
   * The Wi-Fi details live only inside the JSON data, not in fields of their own, so they travel
   * with the data string, for example through the copy constructor and
   * TestResultCursor.toTestResult.
   */
  public void setWifiSsid(String ssid) {
    putJsonField("WifiSsid", ssid);
  }

  public void setWifiBssid(String bssid) {putJsonField("WifiBssid", bssid); }

  public void setWifiRssi(String rssi) {putJsonField("WifiRssi", rssi); }

  /**
   * The cast expects a String value, which is what the Wi-Fi setters here store.
   */
  public String getWifiSsid() {
    return (String)getJsonField("WifiSsid");
  }

  public String getWifiBssid() { return (String)getJsonField("WifiBssid"); }

  public String getWifiRssi() { return (String)getJsonField("WifiRssi"); }

  public void setProtocol(Protocol protocol) {
    this.protocol = protocol;
  }

  public Protocol getProtocol() { return protocol; }

  public List<ThroughputSample> getDownloadSamples() {
    return downloadSamples;
  }

  public void setDownloadSamples(List<ThroughputSample> samples) {
    this.downloadSamples = samples;
  }

  public List<ThroughputSample> getUploadSamples() { return uploadSamples; }

  public void setUploadSamples(List<ThroughputSample> samples) {
    uploadSamples = samples;
  }

  /**
   * An explicit count takes priority; otherwise the last download sample's total is used, and null
   * comes back when there are no samples either. Example: with no explicit count and samples
   * totalling 100 and then 250 bytes, the result is 250.
   */
  public Long getDownloadBytes() {
    return downloadBytes == null ? lastTotalBytes(downloadSamples) : downloadBytes;
  }

  public void setDownloadBytes(Long bytes) { downloadBytes = bytes; }

  public Long getUploadBytes() {
    return uploadBytes == null ? lastTotalBytes(uploadSamples) : uploadBytes;
  }

  public void setUploadBytes(Long bytes) { uploadBytes = bytes; }

  /**
   * A null or empty list yields null, not zero.
   */
  private static Long lastTotalBytes(List<ThroughputSample> samples) {
    if (samples == null || samples.size() < 1) {
      return null;
    }
    return samples.get(samples.size() - 1).getTotalBytes();
  }

  public void setTestId(String testId) {
    this.testId = testId;
  }

  public String getTestId() {
      return testId;
  }

  public float getJitter() {
    return jitter;
  }

  public void setJitter(float jitter) { this.jitter = jitter; }

  public int getSampleCount() {
    return sampleCount;
  }

  public void setSampleCount(int sampleCount) {
    this.sampleCount = sampleCount;
  }

  public int getFailedSampleCount() {
    return failedSampleCount;
  }

  public void setFailedSampleCount(int failedSampleCount) {
    this.failedSampleCount = failedSampleCount;
  }

  public void setResolveHostReport(ResolveHostReport dnsReport) {
      resolveHostReport = dnsReport;
  }

  public ResolveHostReport getResolveHostReport() {
      return resolveHostReport;
  }
}
