package com.rentetix.vpn

import android.view.View
import android.widget.TextView
import app.profile.Profile
import app.profile.VpnState
import app.profile.VpnStateHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import store.ProfileStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun noProfileShowsOnlyTheAddKeyButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.statusPill.visibility)
        assertEquals(View.GONE, activity.serverCard.visibility)
        assertEquals(View.VISIBLE, activity.addKeyBtn.visibility)
        assertEquals("Версия 1.2.2", activity.findViewById<TextView>(R.id.version_text).text.toString())
    }
}
