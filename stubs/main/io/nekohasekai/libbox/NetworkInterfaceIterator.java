/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
