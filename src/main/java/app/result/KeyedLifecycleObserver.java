package app.result;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;

import app.result.b_2;

public final class KeyedLifecycleObserver implements LifecycleEventObserver {
    public final b_2 callback;
    public final String key;
    public final S.e_2 launcher;
    public final a.e_2 registry;

    public KeyedLifecycleObserver(a.e_2 activityResultRegistry, String str, b_2 activityResultCallback, S.e_2 activityResultLauncher) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.callback = activityResultCallback;
        this.launcher = activityResultLauncher;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        boolean equals = Lifecycle.Event.ON_START.equals(event);
        String str = this.key;
        a.e_2 activityResultRegistry = this.registry;
        if (!equals) {
            if (Lifecycle.Event.ON_STOP.equals(event)) {
                activityResultRegistry.e.remove(str);
                return;
            } else {
                if (Lifecycle.Event.ON_DESTROY.equals(event)) {
                    activityResultRegistry.e(str);
                    return;
                }
                return;
            }
        }
        HashMap hashMap = activityResultRegistry.e;
        b_2 activityResultCallback = this.callback;
        S.e_2 activityResultLauncher = this.launcher;
        // The callback is registered before the stored results below are delivered, so it is live
        // when they arrive.
        hashMap.put(str, new PendingCallback(activityResultLauncher, activityResultCallback));
        HashMap hashMap2 = activityResultRegistry.f;
        // A value left in f while nobody listened is removed before delivery, so it reaches the
        // callback once.
        if (hashMap2.containsKey(str)) {
            Object obj = hashMap2.get(str);
            hashMap2.remove(str);
            activityResultCallback.a(obj);
        }
        // A raw result kept in g is converted through the launcher's Q from its code and intent,
        // then delivered once and removed.
        ActivityResult activityResult = (ActivityResult) activityResultRegistry.g.getParcelable(str);
        if (activityResult != null) {
            activityResultRegistry.g.remove(str);
            activityResultCallback.a(activityResultLauncher.Q(activityResult.resultCode, activityResult.data));
        }
    }
}
