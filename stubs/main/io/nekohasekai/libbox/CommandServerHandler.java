/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled);

    void writeDebugMessage(String message);
}
