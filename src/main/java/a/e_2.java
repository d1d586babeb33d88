package a;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The keyed result registry: e holds the live callback of each key (a PendingCallback), f the
 * results parsed while no callback listened, g the raw ActivityResults kept by key.
 */
public class e_2 {
    public final HashMap e = new HashMap();
    public final HashMap f = new HashMap();
    public final Bundle g = new Bundle();

    /** Unregisters key: its callback and any result kept for it are dropped. */
    public final void e(String key) {
        e.remove(key);
        f.remove(key);
        g.remove(key);
    }
}
