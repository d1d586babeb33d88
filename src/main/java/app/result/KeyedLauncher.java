package app.result;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Keeps only a registry and a key, so unregister can release the key; it holds no callback itself.
 */
public final class KeyedLauncher {
    public final String key;
    public final ActivityResultRegistry registry;

    public KeyedLauncher(ActivityResultRegistry activityResultRegistry, String str, ActivityResultContract contract) {
        this.registry = activityResultRegistry;
        this.key = str;
    }

    // Drops this launcher's key from the registry.
    public final void unregister() {
        this.registry.unregister(this.key);
    }
}
