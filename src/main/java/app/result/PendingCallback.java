package app.result;

import S.e_2;

import app.result.b_2;

/**
 * Pairs a launcher with its callback, stored per key while the owner is started.
 */
public final class PendingCallback {
    public final b_2 callback;
    public final e_2 launcher;

    public PendingCallback(e_2 activityResultLauncher, b_2 activityResultCallback) {
        this.callback = activityResultCallback;
        this.launcher = activityResultLauncher;
    }
}
