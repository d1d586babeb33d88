package app.result;

import androidx.activity.result.ActivityResultCallback;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Pairs a contract with its callback, stored per key while the owner is started.
 */
public final class PendingCallback {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public PendingCallback(ActivityResultContract contract, ActivityResultCallback activityResultCallback) {
        this.callback = activityResultCallback;
        this.contract = contract;
    }
}
