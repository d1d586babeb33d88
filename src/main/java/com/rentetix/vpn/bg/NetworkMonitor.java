/*
 * Keeps the libbox listener informed of which interface the default network uses. register
 * subscribes a NetworkChangeCallback on its own handler thread. That callback stores the network
 * in defaultNetwork and calls notifyInterfaceUpdate, which resolves the interface name and index
 * and reports them. unregister reverses this and clears the shared static state. Both methods
 * synchronize on INSTANCE.
 */
package com.rentetix.vpn.bg;

import compat.SystemServices;

import kotlin.ResultKt;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;

/**
 * Прокидывает в libbox имя и индекс текущей сети по умолчанию.
 */
public final class NetworkMonitor {

    /**
     * While this is null, notifyInterfaceUpdate returns without reporting anything.
     */
    public static InterfaceUpdateListener listener;
    public static NetworkChangeCallback callback;
    public static Network defaultNetwork;
    public static HandlerThread thread;
    public static final NetworkMonitor INSTANCE = new NetworkMonitor();

    /**
     * Built in the static block: it matches any network that has internet access and is not
     * restricted.
     */
    public static final NetworkRequest networkRequest;

    public static void notifyInterfaceUpdate() {
        // The listener and network are read into locals once, so a concurrent change to the
        // statics cannot swap them partway through a call.
        InterfaceUpdateListener currentListener = listener;
        if (currentListener == null) {
            return;
        }

        Network network = defaultNetwork;
        if (network == null) {
            // No network is reported as an empty name with index -1.
            currentListener.updateDefaultInterface("", -1, false, false);
            return;
        }

        // Интерфейс может появиться не сразу: до 10 попыток с паузой 100 мс
        for (int attempt = 0; attempt < 10; ++attempt) {
            ConnectivityManager manager = SystemServices.connectivityManager();
            LinkProperties linkProperties = manager.getLinkProperties(network);

            String interfaceName = linkProperties != null
                    ? linkProperties.getInterfaceName()
                    : null;

            // A report needs both a name and a real index. A missing name or an index of -1 falls
            // through to the sleep and retry. After ten failed tries, about one second in total,
            // the method returns without reporting.
            if (interfaceName != null) {
                int interfaceIndex;

                try {

                    // getByName returns null when no interface has that name and can also throw;
                    // both cases give -1.
                    NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
                    interfaceIndex = networkInterface != null ? networkInterface.getIndex() : -1;
                } catch (Exception e) {

                    interfaceIndex = -1;
                }

                if (interfaceIndex != -1) {
                    currentListener.updateDefaultInterface(
                            interfaceName,
                            interfaceIndex,
                            false,
                            false);
                    return;
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e2) {
                // An interrupt ends the retries without a report.
                return;
            }
        }
    }

    /**
     * While a callback exists, a second call returns at once. Synchronizing with unregister on
     * INSTANCE keeps the two from interleaving.
     */
    public final synchronized void register() {
        if (callback != null) {
            return;
        }

        HandlerThread handlerThread = new HandlerThread("rentetix-net");
        handlerThread.start();
        thread = handlerThread;

        Handler handler = new Handler(handlerThread.getLooper());
        callback = new NetworkChangeCallback();

        try {
            // On API 31 (S) and later, registerBestMatchingNetworkCallback follows the best
            // network matching the request. Earlier versions use requestNetwork with the same
            // request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ConnectivityManager manager = SystemServices.connectivityManager();
                manager.registerBestMatchingNetworkCallback(
                        networkRequest,
                        callback,
                        handler);
            } else {
                ConnectivityManager manager = SystemServices.connectivityManager();
                manager.requestNetwork(
                        networkRequest,
                        callback,
                        handler);
            }

        } catch (Exception e) {
            // A failure is only logged. callback and thread stay set, so later register calls
            // return early until unregister clears them.
            Log.e("NetworkMonitor", "не удалось подписаться на сеть", e);
        }
    }

    public final synchronized void unregister() {
        NetworkChangeCallback currentCallback = callback;
        if (currentCallback != null) {
            // Errors from unregistering are caught, so the cleanup below still runs.
            try {
                ConnectivityManager manager = SystemServices.connectivityManager();
                manager.unregisterNetworkCallback(currentCallback);
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
        }
        // State is cleared even if unregistering failed, so a later register can subscribe again.
        callback = null;
        defaultNetwork = null;

        HandlerThread handlerThread = thread;
        if (handlerThread != null) {
            // quitSafely lets messages already due on the handler finish before the looper stops.
            handlerThread.quitSafely();
        }
        thread = null;
    }

    static {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        networkRequest = builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build();
    }
}
