/*
 * Looks up the ConnectivityManager on every call, so callers need no Context, but the application
 * instance must already be set.
 */
package compat;

import android.content.Context;
import android.net.ConnectivityManager;

import com.rentetix.vpn.RentetixApp;

/**
 * The one holder of the ConnectivityManager that the VPN service and NetworkMonitor ask for.
 */
public final class SystemServices {
    public static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) RentetixApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
