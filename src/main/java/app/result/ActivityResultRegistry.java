/*
 * Three stores share one string key, so unregister can find and drop a key's callback and its
 * waiting results together.
 */
package app.result;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The keyed result registry: keyToCallback holds the live callback of each key (a PendingCallback),
 * parsedPendingResults the results parsed while no callback listened, pendingResults the raw
 * ActivityResults kept by key.
 */
public class ActivityResultRegistry {
    public final HashMap keyToCallback = new HashMap();
    public final HashMap parsedPendingResults = new HashMap();
    public final Bundle pendingResults = new Bundle();

    /** Unregisters key: its callback and any result kept for it are dropped. */
    public final void unregister(String key) {
        // Clearing all three keeps a later registration under the same key from getting old
        // results; removing an absent key does nothing.
        keyToCallback.remove(key);
        parsedPendingResults.remove(key);
        pendingResults.remove(key);
    }
}
