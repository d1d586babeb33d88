/*
 * Runs the VPN as an Android foreground service that hosts a libbox CommandServer and also serves
 * as that library's platform interface. onStartCommand shows the notification, arms a main-thread
 * watchdog and launches connect() on an IO coroutine. connect() resolves the current profile,
 * builds the config and starts the server, whose library then calls back into openTun,
 * getInterfaces and the default-interface monitor hooks. Teardown comes from stopVpn, the watchdog
 * or a failed connect, and each path ends with stopForeground and stopSelf. The stopping flag and
 * the commandServer and fileDescriptor fields are shared by the main thread, the IO coroutine and
 * the watchdog, and status is published through VpnStateHolder.
 */
package com.rentetix.vpn.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.rentetix.vpn.RentetixApp
import com.rentetix.vpn.MainActivity
import com.rentetix.vpn.R
import core.ConfigBuilder
import core.KeyParser
import store.ProfileStore
import core.SubscriptionFetcher
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import app.profile.VlessKey
import app.profile.VpnState
import app.profile.VpnStateHolder
import model.VpnStatus
import compat.SystemServices

class RentetixVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Non-null once connect() has started a server; onStartCommand reads it to skip a second
     * connect, and cleanup and the watchdog clear it. Volatile because it is written on the IO
     * coroutine and read on the main thread.
     */
    @Volatile private var commandServer: CommandServer? = null
    /**
     * Holds the TUN descriptor that openTun establishes so teardown can close it; nulled after
     * closing so a later teardown finds nothing to close.
     */
    @Volatile private var fileDescriptor: ParcelFileDescriptor? = null

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; the whole scope is
     * cancelled in onDestroy.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set once per instance by stopVpn or the watchdog and never reset, so repeated stop requests
     * become no-ops and connect() can tell that a stop happened while it was blocked.
     */
    private val stopping = AtomicBoolean(false)

    /**
     * Posts to the main looper, so timeouts run on the main thread whichever thread armed them.
     */
    private val watchdog = Handler(Looper.getMainLooper())
    /**
     * At most one timeout is pending, because armWatchdog cancels the previous one before posting.
     */
    private var watchdogTask: Runnable? = null

    override fun onCreate() {
        super.onCreate()
        // Registers this instance in VpnStateHolder; onDestroy clears the registration only if it
        // still points here.
        VpnStateHolder.service = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_DISCONNECT comes from the notification's stop action. Any other action, including
        // a null intent on a sticky restart, falls through to connect.
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stopVpn()
                return START_NOT_STICKY
            }
        }
        if (commandServer != null) {
            // уже работаем
            return START_STICKY
        }
        // The notification is shown before the slow work begins. The watchdog gives connect() 20
        // seconds, and connect() runs on IO because it fetches a subscription and blocks while the
        // server starts.
        startForegroundInternal(getString(R.string.notif_connecting))
        armWatchdog(CONNECT_TIMEOUT_MS)
        scope.launch { connect() }
        return START_STICKY
    }

    /**
     * Called when the system revokes VPN permission; it takes the same stop path as a user
     * disconnect.
     */
    override fun onRevoke() {
        stopVpn()
    }

    // Watchdog: при зависании перехода напрямую в ERROR и гасим сервис.
    private fun armWatchdog(timeoutMs: Long) {
        cancelWatchdog()
        watchdogTask = Runnable { onWatchdogTimeout() }
        watchdog.postDelayed(watchdogTask!!, timeoutMs)
    }

    private fun cancelWatchdog() {
        watchdogTask?.let { watchdog.removeCallbacks(it) }
        watchdogTask = null
    }

    /**
     * Forced teardown that does not wait for the server to close. It sets stopping first, so a
     * connect() still blocked in startOrReloadService will see the flag afterwards and clean up
     * instead of reporting CONNECTED.
     */
    private fun onWatchdogTimeout() {
        Log.w(TAG, "сторожок: переход завис — принудительная остановка")
        stopping.set(true)
        // ERROR is published here, and onDestroy keeps it rather than resetting the status.
        VpnStateHolder.set(VpnState.ERROR, getString(R.string.error_watchdog))
        runCatching { fileDescriptor?.close() }
        fileDescriptor = null
        val cs = commandServer
        // The field is cleared before the background close starts, so any later cleanup() finds no
        // server to close a second time.
        commandServer = null
        if (cs != null) {
            // Сервер закрываем в фоновом потоке, не задерживая main-поток.
            val thread = Thread {
                runCatching { cs.closeService() }
                runCatching { cs.close() }
            }
            thread.isDaemon = true
            thread.start()
        }
        // runCatching absorbs a failure if the monitor was never registered.
        runCatching { NetworkMonitor.INSTANCE.unregister() }
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private suspend fun connect() {
        try {
            VpnStateHolder.set(VpnState.CONNECTING)
            val profile = ProfileStore.current()
            // The stored key is the fallback; a successful subscription fetch replaces it.
            var raw = profile?.raw
            val subUrl = profile?.subUrl
            // Only profiles with a subscription URL are refreshed. A fetched key is persisted
            // before use, and a failed fetch only logs and keeps the stored key.
            if (profile != null && subUrl != null) {
                try {
                    val fetched = SubscriptionFetcher.fetch(subUrl)
                    ProfileStore.updateSubscriptionRaw(profile.id, fetched)
                    raw = fetched
                } catch (e: Exception) {
                    Log.w(TAG, "не удалось обновить подписку, использую сохранённый ключ", e)
                }
            }
            // A missing profile also ends here, because raw stays null; the exception reaches the
            // catch below and becomes the ERROR message.
            if (raw.isNullOrBlank()) {
                throw Exception(getString(R.string.error_no_key))
            }
            val key: VlessKey = KeyParser.parse(raw)
            val configJson = ConfigBuilder.build(key)
            // Безопасный лог: не печатаем полный конфиг и полный UUID.
            val maskedUuid = if (key.uuid.length > 12) key.uuid.take(8) + "..." + key.uuid.takeLast(4) else "***"
            Log.i(TAG, "подключение к ${key.address}:${key.port}, uuid=$maskedUuid")

            // Registered before the server starts; every teardown path unregisters it.
            NetworkMonitor.INSTANCE.register()

            // The service is passed twice, once for each of the two libbox interfaces it
            // implements.
            val cs = CommandServer(this, this)
            cs.start()
            // Published before the blocking startOrReloadService call, so a stop or watchdog
            // firing during that call can find the server and close it.
            commandServer = cs
            // Blocks while the service starts, and during this call the library calls openTun,
            // which sets fileDescriptor.
            cs.startOrReloadService(configJson, OverrideOptions())

            // Пока шёл блокирующий startOrReloadService, сервис могли уже
            // остановить (сторожок или stopVpn) — тогда CONNECTED не выставляем.
            // What this call opened after the stop's cleanup had run is closed here.
            if (stopping.get()) { cleanup(); return }

            // The watchdog is cancelled only after a successful start; until then it can still
            // force ERROR.
            cancelWatchdog()
            VpnStateHolder.set(VpnState.CONNECTED)
            updateNotification(getString(R.string.notif_text))
        } catch (e: Exception) {
            Log.e(TAG, "ошибка подключения", e)
            cancelWatchdog()
            VpnStateHolder.set(VpnState.ERROR, e.message ?: getString(R.string.error_generic))
            cleanup()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * compareAndSet lets only the first caller proceed, whether that is the notification action,
     * onRevoke or the library's serviceStop. It also returns at once if the watchdog has already
     * set the flag.
     */
    private fun stopVpn() {
        if (!stopping.compareAndSet(false, true)) return
        VpnStateHolder.set(VpnState.DISCONNECTING)
        // Сторожок добьёт остановку, если cleanup() зависнет.
        armWatchdog(STOP_TIMEOUT_MS)
        // Teardown runs on IO because closing the server can block.
        scope.launch {
            cleanup()
            ServiceCompat.stopForeground(this@RentetixVpnService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Each step is wrapped separately, so a failure closing the server still lets the descriptor
     * and the monitor be released. Because the fields are nulled, repeated calls close nothing
     * twice.
     */
    private fun cleanup() {
        val cs = commandServer
        if (cs != null) {
            runCatching { cs.closeService() }
            runCatching { cs.close() }
        }
        commandServer = null
        runCatching { fileDescriptor?.close() }
        fileDescriptor = null
        runCatching { NetworkMonitor.INSTANCE.unregister() }
    }

    override fun onDestroy() {
        cancelWatchdog()
        if (VpnStateHolder.service === this) {
            VpnStateHolder.service = null
            // Состояние ERROR не затираем.
            if (VpnStateHolder.state.value.state != VpnState.ERROR) {
                VpnStateHolder.state.value = VpnStatus()
            }
        }
        // Cancels any connect or stop coroutine still running in this instance.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * On API 34 and above the service starts as type systemExempted. On API 29 to 33 the
     * three-argument form receives type 0, and below API 29 the two-argument form is used.
     */
    private fun startForegroundInternal(text: String) {
        // На Android 14+ сервис запускается с типом systemExempted.
        val fgsType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
            } else 0
        val notif = buildNotification(text)
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                startForeground(NOTIF_ID, notif, fgsType)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                startForeground(NOTIF_ID, notif, fgsType)
            else -> startForeground(NOTIF_ID, notif)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Creating a channel whose id already exists is allowed, so the channel is registered
        // again on every build.
        RentetixApp.instance.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(NOTIF_CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        )
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity forward.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Delivered back to onStartCommand with ACTION_DISCONNECT, which leads to stopVpn.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, RentetixVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, NOTIF_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.notif_disconnect), stopIntent)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(text: String) {
        // Reusing NOTIF_ID replaces the foreground notification instead of adding a second one.
        RentetixApp.instance.getSystemService(NotificationManager::class.java)
            .notify(NOTIF_ID, buildNotification(text))
    }

    /**
     * A stop requested by the library takes the same one-shot path as a user disconnect.
     */
    override fun serviceStop() { stopVpn() }
    override fun serviceReload() {}
    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().apply { available = false; enabled = false }
    override fun setSystemProxyEnabled(isEnabled: Boolean) {}
    override fun writeDebugMessage(message: String?) { message?.let { Log.d("sing-box", it) } }

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun autoDetectInterfaceControl(fd: Int) {
        // protect() excludes the socket from the VPN, so its traffic goes out over the underlying
        // network instead of looping back into the tunnel.
        protect(fd)
    }

    override fun openTun(options: TunOptions): Int {
        // A non-null result from prepare means the user has not granted VPN consent, so no TUN can
        // be built.
        if (prepare(this) != null) {
            throw IllegalStateException("нет разрешения на VPN")
        }
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(options.getMTU())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Marks the VPN network as unmetered.
            builder.setMetered(false)
        }

        val inet4 = options.getInet4Address()
        while (inet4.hasNext()) {
            val p = inet4.next()
            builder.addAddress(p.address(), p.prefix())
        }
        val inet6 = options.getInet6Address()
        while (inet6.hasNext()) {
            val p = inet6.next()
            builder.addAddress(p.address(), p.prefix())
        }
        // DNS and routes are added only with autoRoute; without it the TUN gets addresses but no
        // routes from this builder.
        if (options.getAutoRoute()) {
            builder.addDnsServer(options.getDNSServerAddress().getValue())

            val r4 = options.getInet4RouteRange()
            while (r4.hasNext()) {
                val p = r4.next()
                builder.addRoute(p.address(), p.prefix())
            }
            val r6 = options.getInet6RouteRange()
            while (r6.hasNext()) {
                val p = r6.next()
                builder.addRoute(p.address(), p.prefix())
            }
        }

        // establish returns null when the app is not prepared or the permission was revoked.
        val pfd = builder.establish()
            ?: throw IllegalStateException("не удалось создать TUN (нет разрешения?)")
        // The service keeps ownership of the descriptor, so the returned fd number stays valid
        // until cleanup closes it.
        fileDescriptor = pfd
        return pfd.fd
    }

    /**
     * Joins each ConnectivityManager network with the Java interface of the same name. A network
     * missing link properties, capabilities, an interface name or a matching enumerated interface
     * is skipped, and if enumeration fails the result is empty.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val list = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        val enumerated = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
        }.getOrDefault(emptyList())
        // В список попадают только интерфейсы сетей, известных ConnectivityManager.
        for (network in SystemServices.connectivityManager().allNetworks) {
            val linkProperties = SystemServices.connectivityManager().getLinkProperties(network) ?: continue
            val networkCapabilities = SystemServices.connectivityManager().getNetworkCapabilities(network) ?: continue
            val ifaceName = linkProperties.interfaceName ?: continue
            val enumIface = enumerated.firstOrNull { it.name == ifaceName } ?: continue
            list.add(io.nekohasekai.libbox.NetworkInterface().apply {
                name = ifaceName
                index = enumIface.index
                // Reading the MTU can throw, in which case the field keeps its default.
                runCatching { mtu = enumIface.mtu }
                // The first matching transport wins: Wi-Fi is 0, cellular 1, Ethernet 2 and
                // anything else 3.
                type = when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                dnsServer = StringArray(linkProperties.dnsServers.mapNotNull { it.hostAddress }.iterator())
                addresses = StringArray(enumIface.interfaceAddresses.map { toPrefix(it) }.iterator())
                // UP and RUNNING are set only for networks with INTERNET capability. For example,
                // an internet Wi-Fi interface that supports multicast gets IFF_UP, IFF_RUNNING and
                // IFF_MULTICAST.
                var flags = 0
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }
                if (enumIface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (enumIface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (enumIface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                this.flags = flags
                // Metered is the inverse of NOT_METERED.
                metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            })
        }
        return InterfaceArray(list.iterator())
    }

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState? = null
    override fun systemCertificates(): StringIterator = StringArray(listOf<String>().iterator())
    override fun clearDNSCache() {}
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
    }

    /**
     * The proc filesystem is used only below API 29.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Start and close both lock NetworkMonitor.INSTANCE, so changing the listener and pushing
        // an update happen as one step.
        synchronized(NetworkMonitor.INSTANCE) {
            NetworkMonitor.listener = listener
            NetworkMonitor.notifyInterfaceUpdate()
        }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        synchronized(NetworkMonitor.INSTANCE) {
            NetworkMonitor.listener = null
            NetworkMonitor.notifyInterfaceUpdate()
        }
    }

    private fun toPrefix(address: InterfaceAddress): String {
        if (address.address is Inet6Address) {
            return "${InetAddress.getByAddress(address.address.address).hostAddress}/${address.networkPrefixLength}"
        }
        return "${address.address.hostAddress}/${address.networkPrefixLength}"
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // Connection ownership lookup is not provided, so every call throws.
        throw IllegalStateException("определение владельца соединения не поддерживается")
    }

    /**
     * Wraps a Kotlin iterator for libbox. It makes a single pass and cannot be restarted once
     * hasNext returns false.
     */
    class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun len(): Int = 0
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    /**
     * Single-pass adapter for the interface list built in getInterfaces.
     */
    class InterfaceArray(private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>) :
        NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    companion object {
        private const val TAG = "RentetixVpn"
        const val ACTION_CONNECT = "com.rentetix.vpn.CONNECT"
        /**
         * Sent by the notification's stop action and handled first in onStartCommand.
         */
        const val ACTION_DISCONNECT = "com.rentetix.vpn.DISCONNECT"

        private const val NOTIF_CHANNEL = "rentetix_vpn"
        /**
         * Shared by startForeground and updateNotification, so both refer to one notification.
         */
        private const val NOTIF_ID = 1

        // Дедлайны сторожка на подключение и остановку.
        private const val CONNECT_TIMEOUT_MS = 20_000L
        private const val STOP_TIMEOUT_MS = 6_000L
    }
}
