/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int type;
    public StringIterator dnsServer;
    public StringIterator addresses;
    public int flags;
    public boolean metered;
}
