/*
 * Runs RentetixVpnService under Robolectric and checks the config it hands to CommandServer, the
 * tun it establishes and the state it reports through VpnStateHolder. It also checks what the
 * service leaves behind after a stop, a failure or a timeout. start builds the service with an
 * ACTION_CONNECT intent and delivers one start command, while await idles the main looper until a
 * condition holds. A non-null CommandServer.runningConfig means a core is running, and a non-null
 * NetworkMonitor.callback means network tracking is registered.
 */
package com.rentetix.vpn.bg

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import app.profile.Profile
import app.profile.VpnState
import app.profile.VpnStateHolder
import com.rentetix.vpn.freshApp
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.libbox.CommandServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import model.VpnStatus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import store.ProfileStore
import stubs.ShadowVpnServiceBuilder

/**
 * A valid key on port 8443 with TLS and a ws transport, shared with PowerButtonTest.
 */
const val KEY = "vless://0f1e2d3c-aaaa-bbbb-cccc-123456789abc@de.example.net:8443?security=tls&type=ws#DE"

@RunWith(RobolectricTestRunner::class)
class RentetixVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val state get() = VpnStateHolder.state.value

    @Before fun reset() {
        freshApp()
        // A null prepare result means consent is already granted.
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun clear() {
        // Cleared so the next test starts with no tracking and no core config.
        NetworkMonitor.INSTANCE.unregister()
        CommandServer.runningConfig = null
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            // check throws IllegalStateException naming the condition once 5 seconds have passed.
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
    }

    private fun start() = Robolectric.buildService(RentetixVpnService::class.java,
        Intent().setAction(RentetixVpnService.ACTION_CONNECT)).create().startCommand(0, 1)

    private fun connect() = start().also { await("CONNECTED") { state.state == VpnState.CONNECTED } }

    @Test fun connectRunsTheKeysServerOnAnEstablishedTun() {
        ProfileStore.add(Profile("p", KEY, 12, null))
        connect()
        val proxy = CommandServer.runningConfig!!.getJSONArray("outbounds").getJSONObject(0)
        // The first outbound carries the key's host, port and UUID.
        assertEquals("de.example.net 8443 0f1e2d3c-aaaa-bbbb-cccc-123456789abc",
            "${proxy["server"]} ${proxy["server_port"]} ${proxy["uuid"]}")
        // The tun gets a /30 IPv4 address and a /126 IPv6 address.
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnServiceBuilder.established.addresses)
    }

    @Test fun disconnectClosesTheCoreAndEndsDisconnected() {
        ProfileStore.add(Profile("p", KEY, 12, null))
        val c = connect()
        c.withIntent(Intent().setAction(RentetixVpnService.ACTION_DISCONNECT)).startCommand(0, 2)
        // DISCONNECTING is reported at once, before the service stops itself.
        assertEquals(VpnState.DISCONNECTING, state.state)
        await("stopSelf") { shadowOf(c.get()).isStoppedBySelf }
        assertNull(CommandServer.runningConfig)
        c.destroy()
        ShadowLooper.idleMainLooper(10, SECONDS) // the stop watchdog must be gone with the service
        assertEquals(VpnStatus(), state)
    }

    @Test fun noKeyBadKeyAndNoConsentEndInError() {
        // Starts from a fresh state, waits for the service to stop itself, and checks that it left
        // an ERROR with the message, no core and no network callback.
        fun fails(message: String) {
            VpnStateHolder.state.value = VpnStatus()
            val c = start()
            await("stopSelf") { shadowOf(c.get()).isStoppedBySelf }
            ShadowLooper.idleMainLooper(30, SECONDS) // the connect watchdog must not overwrite it
            c.destroy()
            assertEquals(VpnStatus(VpnState.ERROR, message), state)
            assertNull(CommandServer.runningConfig)
            assertNull(NetworkMonitor.callback)
        }
        fails("Ключ не добавлен")
        // Port 0 is rejected with the port quoted in the message.
        ProfileStore.add(Profile("bad", "vless://0f1e@de.example.net:0", 12, null))
        fails("В ключе неверный порт: «0»")
        ProfileStore.add(Profile("p", KEY, 12, null))
        // The key is valid now, but a non-null prepare result means consent is missing.
        ShadowVpnService.setPrepareResult(Intent())
        fails("нет разрешения на VPN")
    }

    @Test fun stopWhileTheSubscriptionLoadsLeavesNoCoreRunning() {
        fun stopDuringFetch(stop: (ServiceController<RentetixVpnService>) -> Unit) {
            // asked opens once the server has the request, and gate holds the response until after
            // the stop, so connect() is still waiting on the fetch when the service stops.
            val asked = CountDownLatch(1)
            val gate = CountDownLatch(1)
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex ->
                asked.countDown(); gate.await()
                ex.sendResponseHeaders(200, KEY.length.toLong()); ex.responseBody.use { it.write(KEY.toByteArray()) }
            }
            server.start()
            val url = "http://127.0.0.1:${server.address.port}/"
            // A profile with a subscription URL, so connecting has to fetch from the server.
            ProfileStore.add(Profile(url, KEY, 0, url))
            val c = start()
            assertTrue(asked.await(5, SECONDS))
            stop(c)
            await("stopSelf") { shadowOf(c.get()).isStoppedBySelf }
            c.destroy()
            gate.countDown()
            Thread.sleep(1000) // let the released connect() run to its end
            server.stop(0)
            assertNull("core left running after the stop", CommandServer.runningConfig)
            assertNotEquals(VpnState.CONNECTED, state.state)
        }
        // First stop: an explicit ACTION_DISCONNECT.
        stopDuringFetch { it.withIntent(Intent().setAction(RentetixVpnService.ACTION_DISCONNECT)).startCommand(0, 2) }
        stopDuringFetch {
            // Second stop: nothing is sent, and 20 seconds of looper time let the connect timeout
            // end it in ERROR.
            ShadowLooper.idleMainLooper(20, SECONDS)
            assertEquals(VpnStatus(VpnState.ERROR, "Сервер не ответил вовремя"), state)
        }
    }

    @Test fun defaultNetworkReachesTheCoreAndItsLossClearsIt() {
        ProfileStore.add(Profile("p", KEY, 12, null))
        connect()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(100)
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { interfaceName = "lo" })
        NetworkMonitor.callback.onAvailable(wifi)
        assertEquals("lo", CommandServer.defaultInterface)
        // Losing some other network leaves the interface as it is; losing the tracked one clears
        // it to an empty string.
        NetworkMonitor.callback.onLost(ShadowNetwork.newInstance(99))
        assertEquals("lo", CommandServer.defaultInterface)
        NetworkMonitor.callback.onLost(wifi)
        assertEquals("", CommandServer.defaultInterface)
    }
}
