/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a config as the core would, as far as the app can see it: it checks the config for a
 * usable outbound, opens the tun that the tun inbound asks for through the platform, and follows
 * the default network interface that the platform reports.
 */
public final class CommandServer {
    /** The config of the service that runs, or null; for a caller that wants to see it. */
    public static volatile JSONObject runningConfig;
    /** The default interface the platform last reported, "" for none. */
    public static volatile String defaultInterface = "";

    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private JSONObject running;

    private final InterfaceUpdateListener monitor = new InterfaceUpdateListener() {
        @Override
        public void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained) {
            defaultInterface = index < 0 ? "" : name;
            handler.writeDebugMessage(index < 0 ? "no default interface" : "default interface " + name + " (" + index + ")");
        }
    };

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
        started = true;
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        // Only outbounds and inbounds are read, while the real core parses and checks the whole
        // config.
        JSONObject root = new JSONObject(config);
        JSONObject outbound = usableOutbound(root.optJSONArray("outbounds"));
        if (outbound == null) throw new Exception("config: no usable outbound");
        if (running != null) closeService();
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                // The descriptor is checked and then dropped, so no packets are read from or
                // written to it, where the real core routes traffic through the tun.
                int fd = platform.openTun(new TunOptions(inbound));
                if (fd < 0) throw new Exception("openTun: bad descriptor " + fd);
            }
        }
        platform.startDefaultInterfaceMonitor(monitor);
        running = root;
        runningConfig = root;
        handler.writeDebugMessage("started, outbound " + outbound.optString("type") + " to " + outbound.optString("server"));
    }

    /** An outbound that reaches a server: a server, a port in range and, for VLESS, a user id. */
    private static JSONObject usableOutbound(JSONArray outbounds) {
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (o == null || o.optString("server").isEmpty()) continue;
            int port = o.optInt("server_port", 0);
            if (port < 1 || port > 65535) continue;
            if ("vless".equals(o.optString("type")) && o.optString("uuid").isEmpty()) continue;
            return o;
        }
        return null;
    }

    public synchronized void closeService() throws Exception {
        if (running == null) return;
        running = null;
        runningConfig = null;
        platform.closeDefaultInterfaceMonitor(monitor);
    }

    public void close() {
        started = false;
    }
}
