/*
 * Runs once per process start. It publishes the Application as a static instance, opens the secure
 * preferences if ProfileStore has none yet, and converts a stored single key into a one-entry
 * profile list. It then creates the base, working and temp directories and passes their paths to
 * Libbox.setup. The preferences must be stored in ProfileStore before the migration, because the
 * migration calls ProfileStore.save.
 */
package com.rentetix.vpn;

import store.ProfileStore;

import app.profile.Profile;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import android.content.SharedPreferences;
import kotlin.ResultKt;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.util.UUID;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

public final class RentetixApp extends Application {
    /**
     * Assigned first thing in onCreate, so it stays null until the Application has been created.
     */
    public static RentetixApp instance;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // Skipped entirely when ProfileStore.prefs is already set.
        if (ProfileStore.prefs == null) {
            Context appContext = getApplicationContext();
            SharedPreferences securePrefs;
            // If opening fails, a warning is logged, the "rentetix_secure" preferences file is
            // deleted, and opening is tried once more. A failure on that second try is not caught
            // and leaves onCreate.
            try {
                Intrinsics.checkNotNull(appContext);
                securePrefs = ProfileStore.open(appContext);
            } catch (Exception e) {
                Log.w("KeyStorage", "\u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0435\u043d\u043e, \u043f\u0435\u0440\u0435\u0441\u043e\u0437\u0434\u0430\u044e", e);
                appContext.deleteSharedPreferences("rentetix_secure");
                securePrefs = ProfileStore.open(appContext);
            }
            ProfileStore.prefs = securePrefs;
            // Moves a legacy single key into the profile list.
            if (!securePrefs.contains("profiles")) {
                String key = securePrefs.getString("vless_key", null);
                if (key != null) {
                    // Migration needs no "profiles" entry and a non-blank "vless_key". For
                    // example, "  abc \n" becomes one profile with key "abc" and a fresh random
                    // UUID as its id.
                    if (StringsKt.isBlank(key)) {
                        key = null;
                    }
                    if (key != null) {
                        String id = UUID.randomUUID().toString();
                        String normalizedKey = StringsKt.trim((CharSequence) key).toString();
                        ProfileStore.save(CollectionsKt.listOf(new Profile(id, normalizedKey, 12, null)));
                        SharedPreferences.Editor edit = securePrefs.edit();
                        // The new profile's id becomes active_id in the same edit that removes
                        // vless_key, so after this runs the next start finds "profiles" and skips
                        // the migration. apply() updates memory at once and writes to disk in the
                        // background.
                        edit.putString("active_id", id);
                        edit.remove("vless_key");
                        edit.apply();
                        Log.i("KeyStorage", "\u043c\u0438\u0433\u0440\u0438\u0440\u043e\u0432\u0430\u043b \u043e\u0434\u0438\u043d\u043e\u0447\u043d\u044b\u0439 \u043a\u043b\u044e\u0447 \u0432 \u0441\u043f\u0438\u0441\u043e\u043a \u043f\u0440\u043e\u0444\u0438\u043b\u0435\u0439");
                    }
                }
            }
        }
        File filesDir = getFilesDir();
        filesDir.mkdirs();
        File workDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the working
        // directory falls back to files/work.
        if (workDir == null) {
            workDir = new File(getFilesDir(), "work");
        }
        workDir.mkdirs();
        File cacheDir = getCacheDir();
        cacheDir.mkdirs();
        // Any Throwable from setup is caught here, so the app keeps starting even if Libbox could
        // not be configured.
        try {
            SetupOptions options = new SetupOptions();
            options.setBasePath(filesDir.getPath());
            options.setWorkingPath(workDir.getPath());
            options.setTempPath(cacheDir.getPath());
            options.setLogMaxLines(3000L);
            options.setDebug(false);
            Libbox.setup(options);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }
}
