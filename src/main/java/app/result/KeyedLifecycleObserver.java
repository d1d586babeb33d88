/*
 * Ties one keyed result callback to a lifecycle, working on maps that live in a shared
 * ActivityResultRegistry. On ON_START it stores the contract and callback under the key, then
 * delivers any results that arrived while nothing listened. On ON_STOP it removes only that
 * callback entry. On ON_DESTROY it unregisters the key entirely.
 */
package app.result;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

public final class KeyedLifecycleObserver implements LifecycleEventObserver {
    public final ActivityResultCallback callback;
    public final String key;
    public final ActivityResultContract contract;
    public final ActivityResultRegistry registry;

    public KeyedLifecycleObserver(ActivityResultRegistry activityResultRegistry, String str, ActivityResultCallback activityResultCallback, ActivityResultContract contract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.callback = activityResultCallback;
        this.contract = contract;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        boolean equals = Lifecycle.Event.ON_START.equals(event);
        String str = this.key;
        ActivityResultRegistry activityResultRegistry = this.registry;
        if (!equals) {
            // Stop keeps the key registered, so the next ON_START puts the pair back and drains
            // results; only destroy calls unregister. Events other than start, stop and destroy
            // are ignored.
            if (Lifecycle.Event.ON_STOP.equals(event)) {
                activityResultRegistry.keyToCallback.remove(str);
                return;
            } else {
                if (Lifecycle.Event.ON_DESTROY.equals(event)) {
                    activityResultRegistry.unregister(str);
                    return;
                }
                return;
            }
        }
        HashMap hashMap = activityResultRegistry.keyToCallback;
        ActivityResultCallback activityResultCallback = this.callback;
        ActivityResultContract contract = this.contract;
        // Replaces any pair already stored under this key, so a restart always uses this
        // observer's callback and contract.
        hashMap.put(str, new PendingCallback(contract, activityResultCallback));
        HashMap hashMap2 = activityResultRegistry.parsedPendingResults;
        // A parsed value left while nobody listened is removed before delivery, so it reaches the
        // callback once.
        if (hashMap2.containsKey(str)) {
            Object obj = hashMap2.get(str);
            hashMap2.remove(str);
            activityResultCallback.onActivityResult(obj);
        }
        // A raw pending result is parsed by the contract from its code and intent,
        // then delivered once and removed.
        ActivityResult activityResult = (ActivityResult) activityResultRegistry.pendingResults.getParcelable(str);
        // Parsed values are delivered before raw ones. If both kinds are pending, the callback
        // fires twice: first the stored value, then the contract's parse of the raw code and
        // intent.
        if (activityResult != null) {
            activityResultRegistry.pendingResults.remove(str);
            activityResultCallback.onActivityResult(contract.parseResult(activityResult.resultCode, activityResult.data));
        }
    }
}
