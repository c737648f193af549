/*
 * Parses a speed-test configuration XML document fetched from a URL with a SAX handler that keeps
 * a stack of open element names and compares it with fixed root-to-element paths. Each matched
 * start tag hands its attributes to a readX method, which fills a test session config, ad and
 * client settings, a server list, a carrier list, a map style config and background report
 * settings, or writes values straight to SettingsStore and NetworkLocationManager. Callers run
 * parse(URL), which opens the stream, builds a namespace-aware parser and records any failure in
 * parseError instead of throwing. They then check hasParseError and take the config and server
 * list with the take methods, while endDocument pushes the other results to the ConfigProvider
 * callback and clears them. Missing or unparseable attributes mostly leave defaults untouched,
 * with -1 and null used as "not given" markers.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.dranenor.speedtestcommon.analytics.AnalyticsFlag;
import com.dranenor.speedtestengine.config.ClientSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.config.ConnectionMode;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;
import com.dranenor.utils.ConnectionUtils;
import com.dranenor.utils.StreamUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Parses the configuration XML into a {@link com.dranenor.speedtestengine.config.TestSessionConfig} object.</p>
 *
 */
public class ConfigXmlHandler extends DefaultHandler
{
    protected static final String LOG_TAG = "XmlConfigHandler";

    // XML element names
    private static final String ELEM_MSG_DATE = "msgdate";
    private static final String ELEM_MSG = "msg";
    private static final String ELEM_SETTINGS = "settings";
    private static final String ELEM_CLIENT = "client";
    private static final String ELEM_CONFIG = "config";
    private static final String ELEM_AD = "ad";
    private static final String ELEM_SERVERS = "servers";
    private static final String ELEM_SERVER = "server";
    private static final String ELEM_TAG = "tag";
    private static final String ELEM_TR = "tr";
    private static final String ELEM_PF = "pf";
    private static final String ELEM_ENDPOINTS = "endpoints";
    private static final String ELEM_ENDPOINT = "endpoint";
    private static final String ELEM_TARGETING = "targeting";
    private static final String ELEM_DYNAMIC = "dynamic";
    private static final String ELEM_CARRIERS = "carriers";
    private static final String ELEM_CARRIER = "carrier";
    private static final String ELEM_COVERAGE = "coverage";

    // Attribute names
    private static final String ATTR_ISP = "isp";
    private static final String ATTR_ISP_ID = "ispid";
    private static final String ATTR_CARRIER = "carrier";
    private static final String ATTR_CARRIER_ID = "carrierid";

    /**
     * Each path is the whole element stack from the document root down, and matchesElementPath
     * compares it for exact equality. So [settings, config] matches only the config element itself
     * and never its children, and the root element must be settings.
     */
    private final List<String> clientPath = Arrays.asList(ELEM_SETTINGS, ELEM_CLIENT);
    private final List<String> configPath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG);
    private final List<String> adPath = Arrays.asList(ELEM_SETTINGS, ELEM_AD);
    private final List<String> configTagPath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG, ELEM_TAG);
    private final List<String> configTrPath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG, ELEM_TR);
    private final List<String> configPfPath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG, ELEM_PF);
    private final List<String> endpointsPath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG, ELEM_TR, ELEM_ENDPOINTS);
    private final List<String> endpointPath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG, ELEM_TR, ELEM_ENDPOINTS, ELEM_ENDPOINT);
    private final List<String> adTargetingPath = Arrays.asList(ELEM_SETTINGS, ELEM_AD, ELEM_TARGETING);
    private final List<String> serverPath = Arrays.asList(ELEM_SETTINGS, ELEM_SERVERS, ELEM_SERVER);
    private final List<String> dynamicPath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG, ELEM_DYNAMIC);
    private final List<String> carrierPath = Arrays.asList(ELEM_SETTINGS, ELEM_CARRIERS, ELEM_CARRIER);
    private final List<String> coveragePath = Arrays.asList(ELEM_SETTINGS, ELEM_CONFIG, ELEM_COVERAGE);

    /**
     * Receives the connection mode, client settings, reminder count, analytics flag, carrier list
     * and map config in endDocument, and background report settings as soon as they are read.
     */
    private final ConfigProvider callback;
    private Context context = null;

    /**
     * Cached across calls to parse, because it is only loaded from SettingsStore while it is still
     * null.
     */
    private LocationFix gpsLocation = null;
    /**
     * When false, readClientSettings still builds the IP fix but neither stores it nor passes it
     * to the location manager.
     */
    private boolean locationEnabled = true;

    /**
     * Holds the last failure from the SAX callbacks or from parse(URL). It is never reset here, so
     * once set it stays set for this handler instance.
     */
    private Exception parseError = null;
    /**
     * Servers accumulate here across every server element in the document until takeServerList
     * hands the list over and drops this reference.
     */
    private ServerList serverList = new ServerList();

    // Carriers parsed from the carrier list
    private List<ServerEndpoint> carrierEntries = new LinkedList<ServerEndpoint>();

    // parsed elements
    private TestSessionConfig speedTestConfig;
    /**
     * A new object is made for each ad element, and ad targeting entries are added to whichever
     * object was made last.
     */
    private ClientSettings clientSettings;
    private Integer privacyReminderFrequency;
    private ConnectionMode proConfig;
    private AnalyticsFlag analyticsSettings;
    private MapStyleConfig mapConfig;

    private ServerMessageSender messageStore;
    /**
     * Non-null only while text is being collected inside the config tag element, and cleared again
     * at each end tag.
     */
    private StringBuilder textBuffer;

    // Stack tracking the current element hierarchy
    private Stack<String> elementPath = new Stack<String>();
    /**
     * The message sender is built on the app's local broadcast manager; version and server message
     * notices from the client element go through it.
     */
    public ConfigXmlHandler(Context context, ConfigProvider callback)
    {
        this.context = context;
        messageStore = new ServerMessageSender(android.support.v4.content.LocalBroadcastManager.getInstance(context));
        this.callback = callback;
    }

    // Handle the start of an element, compare it to the expected paths
    // and act accordingly
    @Override
    public void startElement(String namespaceUri, String localName, String qName, Attributes attr)
    {
        // Pushed before matching so that the stack includes the element that is opening now;
        // endElement pops it again to keep the stack balanced.
        elementPath.push(localName);
        // Only one branch can match, because the paths all differ. Nested elements rely on their
        // parent's branch having run first, since SAX delivers the parent's start tag before its
        // children.
        if (matchesElementPath(clientPath)) {
            readClientSettings(attr);
        } else if(matchesElementPath(configPath)) {
            // create a new object
            speedTestConfig = TestSessionConfig.createDefault();
            // A fresh default config replaces any earlier one each time a config element opens, so
            // only the last config element in a document survives.
            readConfigSettings(speedTestConfig, attr);
        } else if(matchesElementPath(adPath)) {
            readAdSettings(attr);
        } else if(matchesElementPath(adTargetingPath)) {
            readAdParameter(attr);
        } else if(matchesElementPath(serverPath)) {
            readServer(attr);
        } else  if(matchesElementPath(configTrPath)) {
            readTracerouteSettings(attr);
        } else  if(matchesElementPath(configPfPath)) {
            readEndpointSettings(attr);
        } else  if(matchesElementPath(endpointsPath)) {
            // Initialize the endpoint list
            speedTestConfig.getBgConfig().setHosts(new ArrayList<String>());
        } else if(matchesElementPath(endpointPath)) {
            // Adds to the host list that the enclosing endpoints element installed on its start
            // tag, so each endpoints element begins with an empty list.
            readHostEntry(attr);
        } else if(matchesElementPath(dynamicPath)) {
            readDynamicSettings(speedTestConfig, attr);
        } else if(matchesElementPath(carrierPath)){
            readCarrier(attr);
        } else if(matchesElementPath(coveragePath)){
            readCoverageSettings(attr);
        }
    }

    // Parse an ad targeting name/value pair
    private void readAdParameter(Attributes attr){
        // A missing value is stored as null under its name; entries without a name are skipped.
        String name = attr.getValue("name");
        String value = attr.getValue("value");

        if(!TextUtils.isEmpty(name)){
            // Relies on readAdSettings having created clientSettings when the parent ad element
            // opened.
            Map<String,String> headers = clientSettings.getTargeting();
            if(headers == null){
                headers = new HashMap<String, String>();
                clientSettings.setTargeting(headers);
            }
            headers.put(name, value);
        }
    }

    // Handle the end of an element, set properties on objects
    @Override
    public void endElement(String namespaceUri, String localName, String qName)
            throws SAXException {
        // The path is checked before the pop below, so while the tag element is closing the stack
        // still ends in tag and the collected text is stored, trimmed of surrounding whitespace.
        if (textBuffer != null) {
            if (matchesElementPath(configTagPath)) {
                speedTestConfig.setTag(textBuffer.toString().trim());
            }
            textBuffer = null;
        }
        // Pops for every element, including ones that matched no path, so the stack depth always
        // follows the document nesting.
        elementPath.pop();
    }

    @Override
    public void endDocument() throws SAXException {
        // Each result is copied out and its field set to null before it goes to the callback, so
        // the handler holds no reference to what it has handed over.
        ConnectionMode proConfig = this.proConfig;
        this.proConfig = null;
        callback.setConnectionMode(proConfig);
        ClientSettings clientSettings = this.clientSettings;
        this.clientSettings = null;
        callback.setClientSettings(clientSettings);
        Integer frequency = privacyReminderFrequency;
        privacyReminderFrequency = null;
        callback.setCount(frequency);

        AnalyticsFlag analyticsSettings = this.analyticsSettings;
        this.analyticsSettings = null;
        callback.setAnalytics(analyticsSettings);

        // The callback receives the carrier entries built by readCarrier; the field stays null
        // afterwards.
        List<ServerEndpoint> carrierEntries = this.carrierEntries;
        this.carrierEntries = null;
        callback.setServers(carrierEntries);
        
        // Created fresh in parseSource, so it is non-null here after a normal parse even if no
        // coverage element appeared.
        MapStyleConfig mapConfig = this.mapConfig;
        this.mapConfig = null;
        
        callback.setMapStyleConfig(mapConfig);

    }

    // Handle the characters of a current element
    @Override
    public void characters(char ch[], int start, int length) {
        // if we're in one of our elements of interest add a holder for the
        // data
        if (matchesElementPath(configTagPath)) {
            // SAX may split one element's text over several characters calls, so the chunks are
            // appended into one buffer rather than overwritten.
            if (textBuffer == null) {
                textBuffer = new StringBuilder();
            }
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void error(SAXParseException e) {
        // Only recorded and logged; hasParseError and getParseError expose it to the caller after
        // parse returns.
        parseError = e;

        Log.e(LOG_TAG, "error", e);
    }

    // Parses the client information for the local ip address and the current
    // gps location
    private void readClientSettings(Attributes attr)
    {
        // Parse ip location, storing it for later use
        if ( attr.getValue("lat") != null && attr.getValue("lon") != null ) {
            // The fix is built only when both lat and lon are present. A value that is not a
            // number makes parseDouble throw out of startElement, and parse(URL) then records the
            // failure.
            LocationFix fix = new LocationFix();
            fix.latitude = Double.parseDouble(attr.getValue("lat"));
            fix.longitude = Double.parseDouble(attr.getValue("lon"));
            fix.source = LocationFix.LocationSource.IP;

            // The IP location goes both to SettingsStore and, as an android Location, to the
            // location manager.
            if (locationEnabled) {
                SettingsStore.putGeoLocation(context, "myCurrentIpLocation", fix);
                // Pass the ip location on to the location manager
                Location ipLocation = new Location("xmlconfig");
                ipLocation.setLatitude( Double.parseDouble(attr.getValue("lat")) );
                ipLocation.setLongitude( Double.parseDouble( attr.getValue("lon")));
                NetworkLocationManager.getInstance().setIpLocation(ipLocation);
            }
        }

        if (attr.getValue("usemiles").equals("1")) {
            SettingsStore.putBoolean(context, "UseMiles", true);
        } else {
            SettingsStore.putBoolean(context, "UseMiles", false);
        }

        // store the ip address
        SettingsStore.putString(context, "MyIp", attr.getValue("ip"));

        // A notice is sent only for a non-empty latestver value.
        String latestVer = attr.getValue("latestver");
        if (latestVer != null && latestVer.length() > 0) {
            messageStore.sendVersion(latestVer);
        }

        readMessage(attr);

        // Falls back to 0 when pp is missing or not an integer; a bad value is logged and the
        // count still goes to the location manager.
        int privacyRetries = 0;
        try
        {
            final String value = attr.getValue("pp");
            if ( value != null )
            {
                privacyRetries = Integer.parseInt(value);
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Failed to get privacy policy version number.", e);
        }
        NetworkLocationManager.getInstance().setRetryCount(privacyRetries);

        // The ISP pair is stored only when both id and name are present. The check tests for null
        // only, so an empty string counts as present.
        if (hasAllAttributes(attr, ATTR_ISP_ID, ATTR_ISP)) {
            SettingsStore.putString(context, "ISPId", attr.getValue(ATTR_ISP_ID));
            SettingsStore.putString(context, "ISPName", attr.getValue(ATTR_ISP));
        }

        if (hasAllAttributes(attr, ATTR_CARRIER_ID, ATTR_CARRIER)) {
            SettingsStore.putString(context, "carrierId", attr.getValue(ATTR_CARRIER_ID));
            SettingsStore.putString(context, "carrierName", attr.getValue(ATTR_CARRIER));
        }
    }

    /**
     * Returns true for an empty names list; otherwise true only when no attribute lookup returns
     * null.
     */
    boolean hasAllAttributes(Attributes attrs, String ... names) {
        for (String name: names) {
            if (attrs.getValue(name) == null) {
                return false;
            }
        }
        return true;
    }

    private void readServer(Attributes attr) {
        ServerInfo server = new ServerInfo();

        // Integer.parseInt throws NumberFormatException for a missing or non-numeric sponsor_adj,
        // so reachable and rank are set only when the value is a valid integer.
        try {
            int rank = Integer.parseInt(attr.getValue("sponsor_adj"));
            server.setReachable(true);
            server.setRank(rank);
        }
        catch(NumberFormatException e) {
            // ignore
        }

        // These parses are not guarded. A missing or malformed id, lat or lon throws out of the
        // handler, the SAX parse stops, and parse(URL) records the error.
        server.setId(Long.parseLong(attr.getValue("id")));
        server.setUri(attr.getValue("url"));
        server.setTcpHost(attr.getValue("host"));
        server.setLatitude(Double.parseDouble(attr.getValue("lat")));
        server.setLongitude(Double.parseDouble(attr.getValue("lon")));
        server.setName(attr.getValue("name"));
        server.setSponsor(attr.getValue("sponsor"));

        serverList.addServer(server);
    }

    private void readConfigSettings(
        TestSessionConfig hostConfig,
        Attributes attr
    ) {
        // load up the speed test configuration
        try {
            // getIntAttribute returns -1 when an attribute is missing, empty or negative, and
            // throws on text that is not a number. Such a throw jumps to the catch at the end, so
            // every attribute after the bad one keeps its default.
            int count = getIntAttribute(attr, "pingCountV2");
            if (count > 0) {
                hostConfig.getV2Config().setLatencySampleCount(count);
            }

            int dlThreads = getIntAttribute(attr, "downloadThreadCount");
            if (dlThreads > 0) {
                hostConfig.getV2Config().setDownloadThreadCount(dlThreads);
                if (dlThreads > 1) {
                    if (NetworkLocationManager.getInstance().isDebug()) {
                        Log.v(LOG_TAG, String.format("%d download threads configured", dlThreads));
                    }
                }
            }

            int ulThreads = getIntAttribute(attr, "uploadThreadCount");
            if (ulThreads > 0) {
                hostConfig.getV2Config().setUploadThreadCount(ulThreads);
                if (ulThreads > 1) {
                    if (NetworkLocationManager.getInstance().isDebug()) {
                        Log.v(LOG_TAG, String.format("%d upload threads configured", ulThreads));
                    }
                }
            }

            int dlDuration = getIntAttribute(attr, "downloadDuration");
            if (dlDuration > 0) {
                hostConfig.getV2Config().setDownloadMaxDurationSeconds(dlDuration);
            }

            int ulDuration = getIntAttribute(attr, "uploadDuration");
            if (ulDuration > 0) {
                hostConfig.getV2Config().setUploadMaxDurationSeconds(ulDuration);
            }

            // Byte limits use >= 0 rather than > 0, so an explicit 0 is applied; only the -1
            // meaning "not given" is skipped.
            int dlBytes = getIntAttribute(attr, "downloadMaxBytesPerConnection");
            if (dlBytes >= 0) {
                hostConfig.getV2Config().setDownloadMaxBytesPerConnection(dlBytes);
            }

            int ulBytes = getIntAttribute(attr, "uploadMaxBytesPerConnection");
            if (ulBytes >= 0) {
                hostConfig.getV2Config().setUploadMaxBytesPerConnection(ulBytes);
            }

            int closeCount = getIntAttribute(attr, "pingClosestSampleCount");
            if (closeCount > 0) {
                hostConfig.getV2Config().setSelectServerLatencySampleCount(closeCount);
            }
            int countV3 = getIntAttribute(attr, "pingCountV3");
            if (countV3 > 0) {
                hostConfig.getSuiteConfig().setLatencySampleCount(countV3);
            }

            int dlThreadsV3 = getIntAttribute(attr, "downloadThreadCountV3");
            if (dlThreadsV3 > 0) {
                hostConfig.getSuiteConfig().setDownloadThreadCount(dlThreadsV3);
            }

            int ulThreadsV3 = getIntAttribute(attr, "uploadThreadCountV3");
            if (ulThreadsV3 > 0) {
                hostConfig.getSuiteConfig().setUploadThreadCount(ulThreadsV3);
            }

            int dlDurationV3 = getIntAttribute(attr, "downloadDurationV3");
            if (dlDurationV3 > 0) {
                hostConfig.getSuiteConfig().setDownloadMaxDurationSeconds(dlDurationV3);
            }

            int ulDurationV3 = getIntAttribute(attr, "uploadDurationV3");
            if (ulDurationV3 > 0) {
                hostConfig.getSuiteConfig().setUploadMaxDurationSeconds(ulDurationV3);
            }

            int dlBytesV3 = getIntAttribute(attr, "downloadMaxBytesPerConnectionV3");
            if (dlBytesV3 >= 0) {
                hostConfig.getSuiteConfig().setDownloadMaxBytesPerConnection(dlBytesV3);
            }

            int ulBytesV3 = getIntAttribute(attr, "uploadMaxBytesPerConnectionV3");
            if (ulBytesV3 >= 0) {
                hostConfig.getSuiteConfig().setUploadMaxBytesPerConnection(ulBytesV3);
            }

            int packetLossCount = getIntAttribute(attr, "packetLossCount");
            if (packetLossCount > 0) {
                hostConfig.getSuiteConfig().setPacketLossCount(packetLossCount);
            }

            int packetLossDelayV3 = getIntAttribute(attr, "packetLossDelay");
            if (packetLossDelayV3 > 0) {
                hostConfig.getSuiteConfig().setPacketLossDelayMillis(packetLossDelayV3);
            }

            int repeats = getIntAttribute(attr, "pingClosestCount");
            if (repeats > 0) {
                hostConfig.setPingClosestCount(repeats);
            }

            int closeCountV3 = getIntAttribute(attr, "pingClosestSampleCountV3");
            if (closeCountV3 > 0) {
                hostConfig.getSuiteConfig().setSelectServerLatencySampleCount(closeCountV3);
            }

            // Only min (0) and mean (1) are recognised; any other value or no value leaves the
            // algorithm unchanged.
            String latencyAlgo = attr.getValue("pingAlgoV3");
            if ("min".equals(latencyAlgo)) {
                hostConfig.getSuiteConfig().setLatencyAlgorithm(0);
            } else if ("mean".equals(latencyAlgo)) {
                hostConfig.getSuiteConfig().setLatencyAlgorithm(1);
            }

            // The one flag is applied to both the V2 and the suite config so they stay in step.
            Boolean useLegacyAlgo = toBoolean(attr.getValue("useLegacyAlgo"));
            if (useLegacyAlgo != null) {
                hostConfig.getV2Config().setUseLegacyAlgorithm(useLegacyAlgo);
                hostConfig.getSuiteConfig().setUseLegacyAlgorithm(useLegacyAlgo);
            }

            Boolean useRandomUrl = toBoolean(attr.getValue("useRandomURL"));
            if (useRandomUrl != null) {
                hostConfig.getV2Config().setEnabled(useRandomUrl.booleanValue());
            }

            Boolean uploadSamples = toBoolean(attr.getValue("uploadSamples"));
            if (uploadSamples != null) {
                hostConfig.setUploadSamples(uploadSamples.booleanValue());
            }

            // The OrDefault variant logs a malformed proId and returns -1 instead of throwing, so
            // a bad value here does not abort the remaining attributes.
            int proId = getIntAttributeOrDefault(attr, "proId");
            if(proId >-1 ){
                getProConfig().setMode(proId);
            }

            String reportUrl = attr.getValue("emUrl");
            if (reportUrl != null) {
                hostConfig.setReportUrl(reportUrl);
            }

            Boolean useMonotonicClock = toBoolean(attr.getValue("monotonicClock"));
            if (useMonotonicClock != null) {
                hostConfig.getV2Config().setUseMonotonicClock(useMonotonicClock);
                hostConfig.getSuiteConfig().setUseMonotonicClock(useMonotonicClock);
            }

            Boolean selectReachable = toBoolean(attr.getValue("selectReachable"));
            // Only an explicit false changes anything, switching the endpoint mode to 1; true or
            // no value leaves the default.
            if (selectReachable != null && !selectReachable) {
                hostConfig.getSuiteConfig().setSelectEndpointMode(1);
            }

            // The attribute is inverted: ipv6="false" disables IPv6, while ipv6="true" leaves the
            // setting as it was.
            Boolean disableIpv6 = toBoolean(attr.getValue("ipv6"));
            if (disableIpv6 != null && !disableIpv6) {
                hostConfig.getSuiteConfig().setDisableIpv6(true);
            }

            // Stored on the handler and passed to the callback as the count in endDocument; -1
            // means missing or malformed and is not stored.
            int privacyReminderFrequency = getIntAttributeOrDefault(attr,"privacyRemindFrequency");
            if(privacyReminderFrequency >-1){
                this.privacyReminderFrequency = privacyReminderFrequency;
            }

            Boolean useAppsFlyer = toBoolean(attr.getValue("useAppFlyer"));
            if(useAppsFlyer != null){
                // analyticsSettings is created in parseSource before parsing starts, so it is
                // there when the config element is read.
                analyticsSettings.setEnabled(useAppsFlyer.booleanValue());
            }

            Boolean useSessionId = toBoolean(attr.getValue("useSession"));
            if (useSessionId != null) {
                hostConfig.getV2Config().setUseSessionId(useSessionId);
                hostConfig.getSuiteConfig().setUseSessionId(useSessionId);
            }

            Boolean usePo3x = toBoolean(attr.getValue("usePo3x"));
            if (usePo3x != null) {
                hostConfig.getSuiteConfig().setUsePo3x(usePo3x);
            }

            Boolean enableTPStats = toBoolean(attr.getValue("enableThroughputStats"));
            if(enableTPStats != null)
            {
                speedTestConfig.getSuiteConfig().setEnableThroughputStats(enableTPStats);
            }

            int throughputMinUpdateFrequency = getIntAttributeOrDefault(attr,"throughputMinUpdateFrequency");
            if(throughputMinUpdateFrequency >-1){
                speedTestConfig.getSuiteConfig().setThroughputMinUpdateFrequency(throughputMinUpdateFrequency);
            }

            // Any value other than a case-insensitive true, including a missing attribute, stores
            // false. Each config element therefore overwrites an earlier stored true.
            Boolean vpnOffer = toBoolean(attr.getValue("vpn"));
            if(vpnOffer != null && vpnOffer)
            {
                //VPNOffer value is true
                SettingsStore.putBoolean(context, "VPNOffer:Boolean", vpnOffer.booleanValue());
            }
            else
            {
                SettingsStore.putBoolean(context, "VPNOffer:Boolean", false);
            }

        } catch (Exception e) {

            // Any failure is logged and the values already set are kept. The config object itself
            // stays in place, partly filled.
            Log.e(LOG_TAG, "Failed parsing config data", e);
        }
    }

    private void readTracerouteSettings( Attributes attr)
    {
        Boolean enableTrace = toBoolean(attr.getValue("enabled"));
        if (enableTrace != null) {
            speedTestConfig.getBgConfig().setEnabled(enableTrace.booleanValue());
        }

        // The timeout is read in milliseconds and widened to long. Zero and the -1 for missing or
        // malformed are both ignored.
        int timeoutMS = getIntAttributeOrDefault(attr,"hopTimeout");
        if(timeoutMS > 0){
            speedTestConfig.getBgConfig().setTimeoutMillis((long) timeoutMS);
        }

        // Unlike hopTimeout, a non-numeric pingsPerHop throws out of startElement, because
        // getIntAttribute does not catch.
        int pingAttempts = getIntAttribute(attr,"pingsPerHop");
        if(pingAttempts > 0){
            speedTestConfig.getBgConfig().setPingCount(pingAttempts);
        }
    }

    private void readEndpointSettings( Attributes attr)
    {
        String endpointUri = attr.getValue("endpoint");
        if (endpointUri != null) {
            speedTestConfig.getReportConfig().setUrl(endpointUri);
        }

        // batchSize and queueSize accept 0, since only the -1 marker is rejected; uploadAttempts
        // below needs at least 1.
        int batchSize = getIntAttribute(attr,"batchSize");
        if(batchSize > -1){
            speedTestConfig.getReportConfig().setBatchSize(batchSize);
        }

        int queueSize = getIntAttribute(attr,"queueSize");
        if(queueSize > -1){
            speedTestConfig.getReportConfig().setQueueSize(queueSize);
        }

        int uploadAttempts = getIntAttribute(attr,"uploadAttempts");
        if(uploadAttempts > 0){
            speedTestConfig.getReportConfig().setMaxUploadAttempts(uploadAttempts);
        }

        Boolean sendAllReports = toBoolean(attr.getValue("sendAllReports"));
        if (sendAllReports != null) {
            speedTestConfig.getReportConfig().setSendAllReports(sendAllReports.booleanValue());
        }

        Boolean sendExtendedReports = toBoolean(attr.getValue("sendExtendedReports"));
        if (sendExtendedReports != null) {
            speedTestConfig.getReportConfig().setSendExtendedReports(sendExtendedReports.booleanValue());
        }

        // -1 for missing or malformed skips the update; 0 or more is widened to long milliseconds.
        Integer maxSensorWatch = getIntAttributeOrDefault(attr, "maxSensorWatch");
         if (maxSensorWatch.intValue() >= 0) {
            speedTestConfig.getReportConfig().setSensorWatchMaxMillis((long) maxSensorWatch.intValue());
        }

        // Background report attributes sit on the same element, so they are read from the same
        // attribute set.
        readBackgroundSettings(attr);
    }

    private void readBackgroundSettings(Attributes attr)
    {
        // Presence is enough, whatever the value, so the callback is called only when at least one
        // background attribute appears.
        if (!hasAnyAttribute(attr, "bgDisabled", "bgInterval", "bgEnabledByDefault",
                "connJobInterval", "connJobKeepAlive", "bgKeepAlive")) {
            return; // nothing to update
        }

        // Starts from defaults each time, so any background setting not given in this element
        // takes its default value rather than an earlier one.
        BackgroundReportSettings settings = BackgroundReportSettings.createDefault();
        // Despite the variable name this holds the bgDisabled value, so bgDisabled="true" turns
        // the feature off.
        Boolean enabled = toBoolean(attr.getValue("bgDisabled"));
        if (enabled != null) {
            // the attribute is for bgDisabled, but the setting is for enabled
            settings.setFeatureEnabled(!enabled.booleanValue());
        }

        // Given in minutes and converted to milliseconds, for example bgInterval="15" becomes
        // 900000; 0 is accepted.
        int intervalMinutes = getIntAttributeOrDefault(attr, "bgInterval");
        if (intervalMinutes > -1) {
            settings.setIntervalMillis(TimeUnit.MINUTES.toMillis((long) intervalMinutes));
        }

        Boolean enabledByDefault = toBoolean(attr.getValue("bgEnabledByDefault"));
        if (enabledByDefault != null) {
            settings.setEnabledByDefault(enabledByDefault.booleanValue());
        }

        // The optional reads return null for missing or non-numeric values but keep negative
        // numbers, unlike getIntAttribute.
        Integer jobIntervalMinutes = getOptionalIntegerAttribute(attr, "connJobInterval");
        if (jobIntervalMinutes != null) {
            settings.setNetworkConnectKeepAliveMillis(TimeUnit.MINUTES.toMillis(jobIntervalMinutes.intValue()));
        }

        Integer jobKeepAliveMinutes = getOptionalIntegerAttribute(attr, "connJobKeepAlive");
        if (jobKeepAliveMinutes != null) {
            settings.setNetworkConnectIntervalMillis(jobKeepAliveMinutes.intValue());
        }

        Integer bgKeepAlive = getOptionalIntegerAttribute(attr, "bgKeepAlive");
        if (bgKeepAlive != null) {
            settings.setKeepAliveMillis(bgKeepAlive.intValue());
        }

        // Sent right away instead of in endDocument, once per element that carries any background
        // attribute.
        callback.setBgReports(settings);
    }

    private void readDynamicSettings(
            TestSessionConfig hostConfig,
            Attributes attr
    ) {
        // Each dynamic value overrides the suite config only when given; toBoolean accepts only
        // true or false, ignoring case.
        Boolean dynamicEndStopEnabled = toBoolean(attr.getValue("endStopEnabled"));
        if (dynamicEndStopEnabled != null) {
            hostConfig.getSuiteConfig().setDynamicEndStopEnabled(dynamicEndStopEnabled);
        }

        Boolean dynamicReportEnabled = toBoolean(attr.getValue("endReportEnabled"));
        if (dynamicReportEnabled != null) {
            hostConfig.getSuiteConfig().setDynamicEndReportEnabled(dynamicReportEnabled);
        }

        Boolean dynamicLoggingEnabled = toBoolean(attr.getValue("loggingEnabled"));
        if (dynamicLoggingEnabled != null) {
            hostConfig.getSuiteConfig().setDynamicLoggingEnabled(dynamicLoggingEnabled);
        }

        // The period values must be above 0, while the connection scaling values below accept 0
        // and skip only the -1 marker.
        int dynamicFemaPeriodV3 = getIntAttributeOrDefault(attr, "femaPeriod");
        if (dynamicFemaPeriodV3 > 0) {
            hostConfig.getSuiteConfig().setDynamicFemaPeriod(dynamicFemaPeriodV3);
        }

        int dynamicSemaPeriodV3 = getIntAttributeOrDefault(attr, "semaPeriod");
        if (dynamicSemaPeriodV3 > 0) {
            hostConfig.getSuiteConfig().setDynamicSemaPeriod(dynamicSemaPeriodV3);
        }

        int dynamicStopCountV3 = getIntAttribute(attr, "stopCount");
        if (dynamicStopCountV3 > 0) {
            hostConfig.getSuiteConfig().setDynamicStopCount(dynamicStopCountV3);
        }

        int dynamicStopDeltaV3 = getIntAttribute(attr, "stopDelta");
        if (dynamicStopDeltaV3 > 0) {
            hostConfig.getSuiteConfig().setDynamicStopDelta(dynamicStopDeltaV3);
        }

        Boolean dynamicStopUseAverageBandwidthV3 = toBoolean(attr.getValue("stopUseAverage"));
        if (dynamicStopUseAverageBandwidthV3 != null) {
            hostConfig.getSuiteConfig().setDynamicStopUseAverageBandwidth(dynamicStopUseAverageBandwidthV3);
        }

        // Configuration for scaling upload connection count
        Boolean dynamicUploadConnectionScalingV3 = getBooleanAttribute(attr, "enableUploadConnScaling");
        if (dynamicUploadConnectionScalingV3 != null) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingEnabled(dynamicUploadConnectionScalingV3);
        }

        // The OrDefault readers log a malformed value and return -1, so one bad number skips only
        // its own setting.
        int dynamicUploadConnectionScalingMinLatencyV3 = getIntAttributeOrDefault(attr,
                "uploadConnScalingMinLatency");
        if (dynamicUploadConnectionScalingMinLatencyV3 >= 0) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingMinLatency(
                    dynamicUploadConnectionScalingMinLatencyV3);
        }

        int dynamicUploadConnectionScalingMinBandwidthV3 = getIntAttributeOrDefault(attr,
                "uploadConnScalingMinBandwidth");
        if (dynamicUploadConnectionScalingMinBandwidthV3 >= 0) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingMinBandwidth(
                    dynamicUploadConnectionScalingMinBandwidthV3);
        }

        int dynamicUploadConnectionScalingWindowSizeV3 = getIntAttributeOrDefault(attr,
                "uploadConnScalingWindowSize");
        if (dynamicUploadConnectionScalingWindowSizeV3 >= 0) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingEstimatedWindowSize(
                    dynamicUploadConnectionScalingWindowSizeV3);
        }

        // The double reader keeps negative numbers, so >= 0 here is what rejects both the -1
        // marker and any negative value.
        double dynamicUploadConnectionScalingLatencyMultiplierV3 = getDoubleAttributeOrDefault(attr,
                "uploadConnScalingLatencyMultiplier");
        if (dynamicUploadConnectionScalingLatencyMultiplierV3 >= 0) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingLatencyMultiplier(
                    dynamicUploadConnectionScalingLatencyMultiplierV3);
        }

        double dynamicUploadConnectionScalingLatencyConstantV3 = getDoubleAttributeOrDefault(attr,
                "uploadConnScalingLatencyConstant");
        if (dynamicUploadConnectionScalingLatencyConstantV3 >= 0) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingLatencyConstant(
                    dynamicUploadConnectionScalingLatencyConstantV3);
        }

        int dynamicUploadConnectionScalingMaxPerAttemptV3 = getIntAttributeOrDefault(attr,
                "uploadConnScalingMaxPerAttempt");
        if (dynamicUploadConnectionScalingMaxPerAttemptV3 >= 0) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingMaxScalingPerAttempt(
                    dynamicUploadConnectionScalingMaxPerAttemptV3);
        }

        int dynamicUploadConnectionScalingMaxConnectionV3 = getIntAttributeOrDefault(attr,
                "uploadMaxConnections");
        if (dynamicUploadConnectionScalingMaxConnectionV3 >= 0) {
            hostConfig.getSuiteConfig().setUploadConnectionScalingMaxConnections(
                    dynamicUploadConnectionScalingMaxConnectionV3);
        }

        // Configuration for scaling download connection count
        Boolean dynamicDownloadConnectionScalingV3 = getBooleanAttribute(attr, "enableDownloadConnScaling");
        if (dynamicDownloadConnectionScalingV3 != null) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingEnabled(dynamicDownloadConnectionScalingV3);
        }

        int dynamicDownloadConnectionScalingMinLatencyV3 = getIntAttributeOrDefault(attr,
                "downloadConnScalingMinLatency");
        if (dynamicDownloadConnectionScalingMinLatencyV3 >= 0) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingMinLatency(
                    dynamicDownloadConnectionScalingMinLatencyV3);
        }

        int dynamicDownloadConnectionScalingMinBandwidthV3 = getIntAttributeOrDefault(attr,
                "downloadConnScalingMinBandwidth");
        if (dynamicDownloadConnectionScalingMinBandwidthV3 >= 0) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingMinBandwidth(
                    dynamicDownloadConnectionScalingMinBandwidthV3);
        }

        int dynamicDownloadConnectionScalingWindowSizeV3 = getIntAttributeOrDefault(attr,
                "downloadConnScalingWindowSize");
        if (dynamicDownloadConnectionScalingWindowSizeV3 >= 0) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingEstimatedWindowSize(
                    dynamicDownloadConnectionScalingWindowSizeV3);
        }

        double dynamicDownloadConnectionScalingLatencyMultiplierV3
                = getDoubleAttributeOrDefault(attr, "downloadConnScalingLatencyMultiplier");
        if (dynamicDownloadConnectionScalingLatencyMultiplierV3 >= 0) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingLatencyMultiplier(
                    dynamicDownloadConnectionScalingLatencyMultiplierV3);
        }

        double dynamicDownloadConnectionScalingLatencyConstantV3
                = getDoubleAttributeOrDefault(attr, "downloadConnScalingLatencyConstant");
        if (dynamicDownloadConnectionScalingLatencyConstantV3 >= 0) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingLatencyConstant(
                    dynamicDownloadConnectionScalingLatencyConstantV3);
        }

        int dynamicDownloadConnectionScalingMaxPerAttemptV3 = getIntAttributeOrDefault(attr,
                "downloadConnScalingMaxPerAttempt");
        if (dynamicDownloadConnectionScalingMaxPerAttemptV3 >= 0) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingMaxScalingPerAttempt(
                    dynamicDownloadConnectionScalingMaxPerAttemptV3);
        }

        int dynamicDownloadConnectionScalingMaxConnectionV3 = getIntAttributeOrDefault(attr,
                "downloadMaxConnections");
        if (dynamicDownloadConnectionScalingMaxConnectionV3 >= 0) {
            hostConfig.getSuiteConfig().setDownloadConnectionScalingMaxConnections(
                    dynamicDownloadConnectionScalingMaxConnectionV3);
        }
        //Config for Socket Buffer sizes
        int sndBufferSize = getIntAttributeOrDefault(attr,
                "connectionSndBufferSize");
        if (sndBufferSize >= 0) {
            hostConfig.getSuiteConfig().setConnectionSndBufferSize(
                    sndBufferSize);
        }

        int rcvBufferSize = getIntAttributeOrDefault(attr,
                "connectionRcvBufferSize");
        if (rcvBufferSize >= 0) {
            hostConfig.getSuiteConfig().setConnectionRcvBufferSize(
                    rcvBufferSize);
        }
    }

    private void readCoverageSettings(Attributes attr)
    {
        // mapConfig was created in parseSource, so these setters need no null check during a
        // normal parse.
        int value = getIntAttributeOrDefault(attr,"promptBackgroundScanningInterval");
        if(value >= 0){
            this.mapConfig.setMinZoomLevel(value);
        }

        value = getIntAttributeOrDefault(attr,"promptBackgroundScanningCount");
        if(value >= 0){
            this.mapConfig.setMaxZoomLevel(value);
        }

        Boolean showLabels = toBoolean(attr.getValue("deviceCompatible"));
        if(showLabels != null){
            this.mapConfig.setShowLabels(showLabels.booleanValue());
        }

        value = getIntAttributeOrDefault(attr,"maxCarrierDisplayCount");
        if(value >= 0){
            this.mapConfig.setTileCacheSize(value);
        }

        // String values are applied whenever the attribute exists, even when it is empty.
        String value2 = attr.getValue("mapStyleUrl");
        if(value2 != null){
            this.mapConfig.setStyleUrl(value2);
        }

        value2 = attr.getValue("mapAccessToken");
        if(value2 != null){
            this.mapConfig.setAccessToken(value2);
        }

        value2 = attr.getValue("mapUrlSubdomain");
        if(value2 != null){
            this.mapConfig.setUsername(value2);
        }
    }

    private void readHostEntry( Attributes attr)
    {
        // A host element without a host attribute adds nothing to the list.
        String host = attr.getValue("host");
        if (host != null) {
            speedTestConfig.getBgConfig().getHosts().add(host);
        }
    }

    private void readCarrier(Attributes attr)
    {
        String mnc = attr.getValue("mnc");
        String mcc = attr.getValue("mcc");
        String id = attr.getValue("id");
        String name = attr.getValue("name");
        // A carrier entry is kept only when all four attributes are present; partial entries are
        // dropped without a log.
        if (mnc != null && mcc != null && id != null && name != null) {
            // The constructor takes mcc before mnc, the reverse of the order they are read above.
            ServerEndpoint entry = new ServerEndpoint(mcc, mnc, id, name);
            carrierEntries.add(entry);
        }
    }

    private boolean matchesElementPath(List<String> path)
    {
        // Stack is a Vector, whose equals compares elements in order against any List, so this
        // works directly against the Arrays.asList paths.
        return elementPath.equals(path);
    }

    public boolean hasParseError() {
        // True after a recoverable parser error, a fatal error, or any exception caught by
        // parse(URL).
        return parseError != null;
    }

    public Exception getParseError() {
        return parseError;
    }

    @Override
    public void fatalError(SAXParseException exception) {
        // Overriding keeps the handler from throwing here; the error is recorded and logged like a
        // recoverable one.
        parseError = exception;
        Log.e(LOG_TAG, "fatalError", exception);
    }

    /**
     * Must be called before parse to affect how the client element's IP location is handled.
     */
    public void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
    }

    public void parse(URL url) throws ParserConfigurationException, SAXException, IOException {
        // Kept outside the try so the finally block can close the stream that openConnection
        // opened.
        InputSource src = null;
        try {
            // Load the last known gps location
            if (gpsLocation == null) {
                // Only read when no fix is cached yet, then checked against a time window.
                gpsLocation = SettingsStore.getGeoLocation(context, "myCurrentGpsLocation", null);
                if (gpsLocation != null) {
                    GregorianCalendar expiry = new GregorianCalendar();
                    expiry.setTime(gpsLocation.timestamp);
                    expiry.add(GregorianCalendar.MINUTE,-10);
                    if (gpsLocation.timestamp.before(expiry.getTime())) {
                        gpsLocation = null;
                    }
                }
            }

            // Opens the database only if it is closed, before any handler code runs.
            if (!SpeedTestDatabase.isOpen()) {
                SpeedTestDatabase.open(context);
            }

            // init the path
            elementPath.clear();

            // The stack was cleared just before this, so paths match from the root even when an
            // earlier parse stopped partway.
            src = openConnection(url);
            parseSource(src);
        } catch (Exception e) {
            // Every exception, including the declared checked ones, is caught and recorded, so
            // callers learn of failure only through hasParseError.
            parseError = e;
            Log.e(LOG_TAG, "XmlConfigHandler failed", e);
        } finally {
            // src is null when openConnection failed, and then there is nothing to close.
            if (src != null) {
                try {
                    StreamUtils.closeQuietly(src.getByteStream());
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Error getting stream to close", e);
                }
            }
        }
    }

    protected InputSource openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Connection properties are applied before getInputStream, since that call starts the
        // request.
        ConnectionUtils.applyConnectionProperties(context, connection);
        return new InputSource(connection.getInputStream());
    }

    protected void parseSource(InputSource source) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Needed because startElement matches on localName, which parsers may leave empty when
        // namespace processing is off.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        // Keep external entities out of the parse
        try {
            // External general and parameter entities are turned off. A parser that rejects these
            // features throws SAXException, and parsing then continues with its own behaviour.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // the parser does not support these features
        }
        // Fresh holders are made before the parse starts, so readConfigSettings and
        // readCoverageSettings always have objects to write into.
        analyticsSettings = new AnalyticsFlag();
        mapConfig = new MapStyleConfig();

        reader.setContentHandler(this);
        reader.parse(source);
    }

    private void readAdSettings( Attributes attrs) {

        // A new ClientSettings for each ad element replaces any earlier one, along with its
        // targeting entries.
        clientSettings = new ClientSettings();
        String value = attrs.getValue("native");
        // Boolean.parseBoolean gives true only for true, ignoring case, so native="yes" counts as
        // false and turns the disabled flag on.
        if(!TextUtils.isEmpty(value)){
            boolean booleanValue = Boolean.parseBoolean(value);
            // the setting is the opposite of the native attribute
            clientSettings.setNativeAdsDisabled(Boolean.valueOf(!booleanValue));
        }

        // Split on commas, trimmed and lower-cased, so "Alpha, beta ,GAMMA" becomes [alpha, beta,
        // gamma].
        value = attrs.getValue("networks");
        if(!TextUtils.isEmpty(value)){
            String[] split = TextUtils.split(value, ",");
            ArrayList<String> strings = new ArrayList<String>(split.length);
            for (String networkName: split) {
                strings.add(networkName.trim().toLowerCase());
            }
            clientSettings.setNativeWaterfall(strings);
        }

        // A non-integer perSession is silently ignored and leaves the ads-per-session setting as
        // it was.
        value = attrs.getValue("perSession");
        if(!TextUtils.isEmpty(value)){
            try{
                int maxRetries = Integer.parseInt(value);
                clientSettings.setAdsPerSession(Integer.valueOf(maxRetries));
            }catch(NumberFormatException e){
                 //Value from server does not contain int format!
            }
        }

        value = attrs.getValue("dfpBannerId");
        if(!TextUtils.isEmpty(value)){
            clientSettings.setDfpBannerId(value);
        }

        value = attrs.getValue("dfpNativeId");
        if(!TextUtils.isEmpty(value)){
            clientSettings.setDfpNativeId(value);
        }

        Boolean using = toBoolean(attrs.getValue("appMonet"));
        if(using != null){
            clientSettings.setMonetEnabled(using);
        }

        using = toBoolean(attrs.getValue("disableAdRemoval"));
        // Shares the lazily created connection mode with proId from the config element, so both
        // can write to the same object.
        if(using != null){
            getProConfig().setEnabled(using.booleanValue());
        }
    }

    private boolean hasAnyAttribute(Attributes attr, String ... names) {
        // getIndex returns -1 for an absent attribute, so presence is tested without looking at
        // the value.
        boolean hasOne = false;
        for (String name: names) {
            if (attr.getIndex(name) > -1) {
                hasOne = true;
                break;
            }
        }
        return hasOne;
    }

    private double getDoubleAttributeOrDefault(Attributes attr,
                                               String name) {
        // -1 is the "not given" marker; on a malformed value the exception is logged and -1 is
        // returned.
        double result = -1;
        try {
            result = getDoubleAttribute(attr, name);
        } catch (NumberFormatException exception) {
            Log.w(LOG_TAG, "Error parsing attribute: " + name, exception);
        }
        return result;
    }

    private double getDoubleAttribute(Attributes attr, String name) {
        // Missing or empty gives -1; negative numbers are returned as they are, and malformed text
        // throws NumberFormatException.
        double result = -1;
        String value = attr.getValue(name);
        if (!TextUtils.isEmpty(value)) {
            result = Double.parseDouble(value);
        }
        return result;
    }

    private Integer getOptionalIntegerAttribute(Attributes attr, String name) {
        Integer result = null;
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing attribute also
            // ends up as null.
            result = Integer.parseInt(attr.getValue(name));
        } catch (NumberFormatException ignored) {}
        return result;
    }

    private int getIntAttributeOrDefault(Attributes attr, String name) {
        // Wraps getIntAttribute, turning a malformed value into a logged warning and -1.
        int result = -1;
        try {
            result = getIntAttribute(attr, name);
        } catch (NumberFormatException exception) {
            Log.w(LOG_TAG, "Error parsing attribute: " + name, exception);
        }
        return result;
    }

    private int getIntAttribute(Attributes attr, String name) {
        // Missing, empty and negative values all come back as -1. Text that is not a number throws
        // NumberFormatException to the caller.
        int result = -1;
        String value = attr.getValue(name);
        if (!TextUtils.isEmpty(value)) {
            int v = Integer.parseInt(value);
            if (v >= 0) {
                result = v;
            }
        }
        return result;
    }

    private Boolean getBooleanAttribute(Attributes attr, String name) {
        return toBoolean(attr.getValue(name));
    }

    private Boolean toBoolean(String value) {
        // Three results: TRUE, FALSE, or null for null and any other text such as "1" or "yes".
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }

    private ConnectionMode getProConfig() {
        // Made only when proId or disableAdRemoval is present; otherwise it stays null and
        // endDocument passes null to the callback.
        if(proConfig == null){
            proConfig = new ConnectionMode();
        }
        return proConfig;
    }

    /**
     * Returns the parsed {@link TestSessionConfig} object exactly once.
     * @return the config or null if it has already been returned
     */
    public TestSessionConfig takeSpeedTestConfig() {
        // Holds the object from the last config element, or null if none appeared or the config
        // was already taken.
        final TestSessionConfig speedTestConfig = this.speedTestConfig;
        this.speedTestConfig = null;
        return speedTestConfig;
    }

    /**
     * Takes (ownership) the server list and returns it
     * the server list on the handler instance is then set to null.
     * @return Full parsed server list.
     */
    public ServerList takeServerList() {
        // Carrier entries are not part of this list; they reach the callback separately in
        // endDocument.
        ServerList list = serverList;
        serverList = null;
        return list;
    }

    private void readMessage( Attributes attr) {
        // The element-name constants are used here as attribute names on the client element.
        final String date = attr.getValue(ELEM_MSG_DATE);
        final String text = attr.getValue(ELEM_MSG);
        // A message is sent only when both date and text are non-empty; otherwise nothing is sent.
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(text)) {
            return;
        }

        messageStore.sendServerMessage(date, text);
    }
}
