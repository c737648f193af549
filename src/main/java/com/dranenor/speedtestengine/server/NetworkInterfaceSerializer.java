/*
 * Serializes Java network interfaces into JSON. It starts from the top-level interfaces of an
 * enumeration and recurses into sub-interfaces. Each object holds the formatted hardware address,
 * the inet addresses (through InetAddressSerializer), flags, MTU, name and a nested subInterfaces
 * array. The depth field counts the active toJson calls on this instance. subInterfacesToJson
 * stops recursing once depth reaches MAX_NETWORK_INTERFACE_TREE_DEPTH and logs through DevMetrics.
 * Because depth is unsynchronized instance state, one instance should not serialize on several
 * threads at once. Protected @Unguarded hooks wrap the raw NetworkInterface calls so subclasses
 * can replace them.
 */
package com.dranenor.speedtestengine.server;

import com.dranenor.framework.Unguarded;
import com.dranenor.func.Func1;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkInterfaceSerializer
{
    private final JsonWriter jsonHelper;
    /**
     * Number of toJson calls currently running on this instance; it is 0 between top-level calls.
     */
    private int depth = 0;

    @Unguarded
    protected NetworkInterfaceSerializer(JsonWriter jsonWriter)
    {
        this.jsonHelper = jsonWriter;
    }

    public NetworkInterfaceSerializer()
    {
        this(new JsonWriter("NetworkInterfaceToJson"));
    }

    /**
     * nics must be non-null; it is read to the end, so the enumeration is consumed.
     */
    public JSONArray toJsonArray(Enumeration<NetworkInterface> nics)
    {
        List<NetworkInterface> interfaceList = flattenRoots(nics);

        return jsonHelper.toJsonArrayMapped(interfaceList, new Func1<JSONObject, NetworkInterface>() {
            @Override
            public JSONObject call(NetworkInterface nic) {
                return toJson(nic);
            }
        });
    }

    private List<NetworkInterface> flattenRoots(Enumeration<NetworkInterface> nics)
    {
        // Keep only top-level interfaces; sub-interfaces have a non-null parent
        List<NetworkInterface> ret = new ArrayList<>();

        // Sub-interfaces are dropped here because they appear again nested under their parent's
        // subInterfaces key, so they are not listed twice.
        for (NetworkInterface nic : Collections.list(nics)) {
            if (nic.getParent() == null) {
                ret.add(nic);
            }
        }

        return ret;
    }

    public JSONObject toJson(NetworkInterface nic)
    {
        if (nic == null) {
            return null;
        }

        // depth is raised before filling and lowered in finally, so the count is restored even if
        // fillJson throws. Trace: a root interface is filled at depth 1 and its sub-interfaces at
        // depth 2. At depth 2, a non-null sub-interface list makes subInterfacesToJson log and
        // return null instead of recursing.
        ++depth;
        try {
            JSONObject obj = jsonHelper.newTypedObject(nic);
            fillJson(nic, obj);
            return obj;
        } finally {
            --depth;
        }
    }

    private void fillJson(NetworkInterface nic, JSONObject obj)
    {
        // A SocketException from any getter stops the filling. Keys written before the failure
        // stay in obj, later keys are missing, and the error is logged, not rethrown.
        try {
            jsonHelper.putIfNotNull(obj, "hardwareAddress", formatHardwareAddress(getHardwareAddressBytes(nic)));
            jsonHelper.putIfNotNull(obj, "inetAddresses", inetAddressesToJson(getInetAddressEnumeration(nic)));
            jsonHelper.putIfNotNull(obj, "loopback", nic.isLoopback());
            jsonHelper.putIfNotNull(obj, "mtu", nic.getMTU());
            jsonHelper.putIfNotNull(obj, "name", nic.getName());
            jsonHelper.putIfNotNull(obj, "pointToPoint", nic.isPointToPoint());
            jsonHelper.putIfNotNull(obj, "subInterfaces", subInterfacesToJson(nic));
            jsonHelper.putIfNotNull(obj, "supportsMulticast", nic.supportsMulticast());
            jsonHelper.putIfNotNull(obj, "up", nic.isUp());
            jsonHelper.putIfNotNull(obj, "virtual", nic.isVirtual());
        } catch (SocketException e) {
            String message = "Error serializing NetworkInterface";
            String errorDetail =  LogFormat.describeException(e, "No exception given");
            DevMetrics.logError("Reporting", message, errorDetail);
        }
    }

    private JSONArray subInterfacesToJson(NetworkInterface nic)
    {
        // A null list returns null before depth is checked, so the depth error is logged only when
        // there is a non-null list to expand.
        List<NetworkInterface> subInterfaces = getSubInterfaceList(nic);
        if (subInterfaces == null) {
            return null;
        } else if (depth >= MAX_NETWORK_INTERFACE_TREE_DEPTH) {
            String message = "Max allowed interface tree depth exceeded";
            String value = String.valueOf(MAX_NETWORK_INTERFACE_TREE_DEPTH);
            DevMetrics.logError("Reporting", message, value);
            return null;
        }

        return jsonHelper.toJsonArrayMapped(subInterfaces, new Func1<JSONObject, NetworkInterface>() {
            @Override
            public JSONObject call(NetworkInterface nic) {
                return toJson(nic);
            }
        });
    }

    @Unguarded
    protected List<NetworkInterface> getSubInterfaceList(NetworkInterface nic)
    {
        // Returns null only when the enumeration itself is null. Otherwise the enumeration is
        // copied into a list, which may be empty.
        if (nic.getSubInterfaces() == null) {
            return null;
        }

        return Collections.list(nic.getSubInterfaces());
    }

    @Unguarded
    protected String formatHardwareAddress(byte[] rawAddress)
    {
        if (rawAddress == null) {
            return null;
        }

        // Each byte becomes two lowercase hex digits, and bytes are joined by colons. Example:
        // bytes 0x0A and 0xFF give "0a:ff".
        final StringBuilder buf = new StringBuilder(rawAddress.length * 5);
        for (int i = 0; i < rawAddress.length; i++) {
            if (i > 0) {
                buf.append(':');
            }
            // Masking with 0xff turns the signed byte into 0 to 255, so -1 formats as "ff". A
            // fixed locale keeps the formatting independent of the device locale.
            buf.append(String.format(Locale.CANADA, "%02x", rawAddress[i] & 0xff));
        }

        return buf.toString();
    }

    @Unguarded
    protected byte[] getHardwareAddressBytes(NetworkInterface nic) throws SocketException
    {
        return nic.getHardwareAddress();
    }

    @Unguarded
    protected Enumeration<InetAddress> getInetAddressEnumeration(NetworkInterface nic)
    {
        return nic.getInetAddresses();
    }

    private JSONArray inetAddressesToJson(Enumeration<InetAddress> addresses)
    {
        // A null enumeration yields null. Otherwise one InetAddressSerializer is created per call
        // and shared by every address in the list.
        if (addresses == null) {
            return null;
        }

        final InetAddressSerializer addressSerializer = new InetAddressSerializer();

        return jsonHelper.toJsonArrayMapped(Collections.list(addresses), new Func1<JSONObject, InetAddress>() {
            @Override
            public JSONObject call(InetAddress arg) {
                return addressSerializer.toJson(arg);
            }
        });
    }

    /**
     * Allows two levels: root interfaces and their direct sub-interfaces; deeper levels are
     * omitted.
     */
    protected static final int MAX_NETWORK_INTERFACE_TREE_DEPTH = 2;
}
