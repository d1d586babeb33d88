/*
 * Robolectric tests of the keyed result plumbing. They check round trips of ActivityResult and
 * IntentSenderRequest through a Parcel and their CREATORs. They also check how a
 * KeyedLifecycleObserver moves a key's callback and waiting results in and out of the registry
 * across start, stop and destroy.
 */
package app.result

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyedResultTest {
    private val registry = ActivityResultRegistry()
    /**
     * Encodes the result code and intent action into a string so delivered raw results can be
     * recognised; RESULT_OK with action done gives "parsed -1 done".
     */
    private val contract = object : ActivityResultContract<Any?, Any>() {
        override fun createIntent(context: Context, input: Any?) = Intent()
        override fun parseResult(resultCode: Int, intent: Intent?): Any = "parsed $resultCode ${intent?.action}"
    }
    private val results = mutableListOf<Any?>()
    private val callback = ActivityResultCallback<Any?> { results.add(it) }
    /**
     * The lifecycle is driven by hand, one event at a time, so each step's effect on the registry
     * can be checked.
     */
    private val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this) }

    private fun <T> throughParcel(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinding to position 0 is needed before reading, or the creator would start after the
        // written data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun resultsAndSenderRequestsComeBackThroughAParcel() {
        val data = Intent("done").putExtra("k", "v")
        val ok = throughParcel(ActivityResult(RESULT_OK, data), ActivityResult.CREATOR)
        assertEquals(RESULT_OK, ok.resultCode)
        assertEquals("v", ok.data!!.getStringExtra("k"))
        val canceled = throughParcel(ActivityResult(RESULT_CANCELED, null), ActivityResult.CREATOR)
        assertEquals(RESULT_CANCELED, canceled.resultCode)
        assertNull(canceled.data)

        // Robolectric's PendingIntent has no sender binder to write, so the sender wraps a local one.
        val sender = IntentSender(Binder())
        val request = throughParcel(IntentSenderRequest(sender, data, 3, 1), IntentSenderRequest.CREATOR)
        assertEquals(sender, request.intentSender)
        assertEquals("v", request.fillInIntent!!.getStringExtra("k"))
        assertEquals(3, request.flagsMask)
        assertEquals(1, request.flagsValues)
    }

    @Test
    fun startRegistersTheCallbackAndDeliversWaitingResultsOnce() {
        registry.parsedPendingResults["k"] = "kept"
        registry.pendingResults.putParcelable("k", ActivityResult(RESULT_OK, Intent("done")))
        owner.lifecycle.addObserver(KeyedLifecycleObserver(registry, "k", callback, contract))
        owner.lifecycle.handleLifecycleEvent(Event.ON_START)
        val registered = registry.keyToCallback["k"] as PendingCallback
        assertSame(callback, registered.callback)
        assertSame(contract, registered.contract)
        // The parsed result is delivered as it is and comes first. The raw one is run through the
        // contract, with RESULT_OK read as -1.
        assertEquals(listOf("kept", "parsed -1 done"), results)

        owner.lifecycle.handleLifecycleEvent(Event.ON_STOP)
        owner.lifecycle.handleLifecycleEvent(Event.ON_START)
        // A second start delivers nothing new, because the waiting results were used up on the
        // first delivery.
        assertEquals(2, results.size)
    }

    @Test
    fun stopDropsTheCallbackWhileDestroyAndTheLauncherUnregisterTheKey() {
        owner.lifecycle.addObserver(KeyedLifecycleObserver(registry, "k", callback, contract))
        owner.lifecycle.handleLifecycleEvent(Event.ON_START)
        owner.lifecycle.handleLifecycleEvent(Event.ON_STOP)
        // With the callback gone, results put in after stop are never delivered, as the empty
        // results list below shows.
        assertFalse(registry.keyToCallback.containsKey("k"))

        registry.parsedPendingResults["k"] = "late"
        registry.pendingResults.putParcelable("k", ActivityResult(RESULT_OK, null))
        owner.lifecycle.handleLifecycleEvent(Event.ON_DESTROY)
        // Destroy clears both of the key's result stores without delivering what they held.
        assertTrue(registry.parsedPendingResults.isEmpty() && registry.pendingResults.isEmpty && results.isEmpty())

        registry.keyToCallback["j"] = PendingCallback(contract, callback)
        registry.parsedPendingResults["j"] = "late"
        // The launcher's unregister drops both the registered callback and the parsed result kept
        // for its key.
        KeyedLauncher(registry, "j", contract).unregister()
        assertTrue(registry.keyToCallback.isEmpty() && registry.parsedPendingResults.isEmpty())
    }
}
