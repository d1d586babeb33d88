/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What the core asks of the tun device, read from the config's tun inbound. */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<Prefix> inet4 = new ArrayList<>();
    private final List<Prefix> inet6 = new ArrayList<>();
    private final List<Prefix> routes4 = new ArrayList<>();
    private final List<Prefix> routes6 = new ArrayList<>();

    TunOptions(JSONObject tun) {
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route", false);
        split(tun.optJSONArray("address"), inet4, inet6);
        if (autoRoute) {
            split(tun.optJSONArray("route_address"), routes4, routes6);
            if (routes4.isEmpty() && !inet4.isEmpty()) routes4.add(new Prefix("0.0.0.0/0"));
            if (routes6.isEmpty() && !inet6.isEmpty()) routes6.add(new Prefix("::/0"));
        }
        if (inet4.isEmpty() && inet6.isEmpty()) {
            throw new IllegalArgumentException("tun inbound without an address");
        }
    }

    private static void split(JSONArray cidrs, List<Prefix> v4, List<Prefix> v6) {
        for (int i = 0; cidrs != null && i < cidrs.length(); i++) {
            Prefix prefix = new Prefix(cidrs.optString(i));
            (prefix.address().contains(":") ? v6 : v4).add(prefix);
        }
    }

    public int getMTU() { return mtu; }

    public boolean getAutoRoute() { return autoRoute; }

    public PrefixIterator getInet4Address() { return new PrefixIterator(inet4); }

    public PrefixIterator getInet6Address() { return new PrefixIterator(inet6); }

    public PrefixIterator getInet4RouteRange() { return new PrefixIterator(routes4); }

    public PrefixIterator getInet6RouteRange() { return new PrefixIterator(routes6); }

    /** The DNS server inside the tun: the address after the tun's own first IPv4 address. */
    public StringValue getDNSServerAddress() {
        if (inet4.isEmpty()) return new StringValue(inet6.get(0).address());
        String address = inet4.get(0).address();
        int dot = address.lastIndexOf('.');
        int last = Integer.parseInt(address.substring(dot + 1)) + 1;
        return new StringValue(address.substring(0, dot + 1) + last);
    }
}
