package app.result;

/**
 * Keeps only a registry and a key, so g0 can release the key; it holds no callback itself.
 */
public final class KeyedLauncher extends S.e_2 {
    public final String key;
    public final a.e_2 registry;

    public KeyedLauncher(a.e_2 activityResultRegistry, String str, S.e_2 activityResultLauncher) {
        this.registry = activityResultRegistry;
        this.key = str;
    }

    // Drops this launcher's key from the registry.
    public final void g0() {
        this.registry.e(this.key);
    }
}
