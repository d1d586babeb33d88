/*
 * Keeps NetworkMonitor.defaultNetwork matched to the network the system reports. After each change
 * it asks NetworkMonitor to push the current interface to libbox.
 */
package com.rentetix.vpn.bg;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Objects;

/**
 * Следит за сетью по умолчанию и при каждом изменении
 * сообщает NetworkMonitor новый интерфейс.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public final void onAvailable(Network network) {
        NetworkMonitor.defaultNetwork = network;

        NetworkMonitor.notifyInterfaceUpdate();
    }

    @Override
    public final void onLost(Network network) {
        // Losing some other network is ignored; only losing the tracked one clears it and reports
        // no interface.
        if (Objects.equals(NetworkMonitor.defaultNetwork, network)) {

            NetworkMonitor.defaultNetwork = null;

            NetworkMonitor.notifyInterfaceUpdate();
        }
    }
}
