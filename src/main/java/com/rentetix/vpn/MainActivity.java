/*
 * Drives the main screen from the shared VPN status in VpnStateHolder and from the profiles in
 * ProfileStore. Lifecycle callbacks and the add-key sheet all end in updateUi, which sets the
 * power button, the status text and color, and the server card. connect and disconnect first set a
 * transitional state and then send a CONNECT or DISCONNECT action intent to RentetixVpnService.
 * onCreate wires the views, click handlers and lifecycle-scoped coroutines and queues every stored
 * profile in ProfileRegistry. The same queueing runs again each time the state changes into
 * CONNECTED.
 */
package com.rentetix.vpn;

import actions.ServiceTask;

import ui.ClickListener;
import app.update.DownloadCompleteReceiver;
import ui.ImportKeyListener;
import ui.KeyInputWatcher;
import app.update.LaunchWhenResumedCoroutine;
import app.update.LaunchWhenStartedCoroutine;
import app.update.LaunchWhenStartedUpdateCoroutine;
import ui.PendingState;
import ui.ResultCallback;
import app.update.ShowUpdateDialogCoroutine;
import ui.SubmitKeyListener;
import app.update.UiState;

import app.profile.CountryCodes;
import app.profile.Profile;
import app.profile.ProfileRegistry;
import model.VpnStatus;
import app.profile.VpnState;
import app.profile.VpnStateHolder;

import androidx.activity.result.contract.ActivityResultContracts;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.button.MaterialButton;
import com.rentetix.vpn.bg.RentetixVpnService;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import core.KeyParser;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.update.ProfilesKt;

import keys.AddKeyHandler;

import kotlinx.coroutines.BuildersKt;

import store.ProfileStore;

import java.util.Iterator;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;

/**
 * Главный экран: кнопка питания, статус подключения и карточка сервера.
 */
public final class MainActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public TextView statusText;
    public View statusDot;
    public LinearLayout serverCard;
    public TextView serverFlag;
    public TextView serverName;
    public MaterialButton addKeyBtn;
    public PendingState pendingState;
    public boolean autoConnect;
    /**
     * State seen by the previous updateUi call, or null before the first call. It lets the spin
     * animation and the profile requeue run only on a change into CONNECTED, not on every redraw.
     */
    public VpnState lastState;
    /**
     * Guards the update-dialog launch in onCreate, so that coroutine starts at most once for this
     * activity instance.
     */
    public boolean initialized;
    /**
     * When true, onDestroy unregisters statusReceiver and then resets this flag.
     */
    public boolean receiverRegistered;
    public RentetixButton powerBtn;
    public View statusPill;
    public long downloadId;

    public final DownloadCompleteReceiver statusReceiver;
    public final ActivityResultLauncher<Intent> vpnLauncher;
    public final ActivityResultLauncher<String> permissionLauncher;

    /**
     * The Activity Result API needs launchers registered before the activity reaches STARTED, so
     * both are registered here in the constructor. The two launchers share one ResultCallback
     * class and are told apart by selector 0 for the activity-result launcher and 1 for the
     * permission launcher.
     */
    public MainActivity() {
        // -1 until an update download is enqueued; then its DownloadManager id.
        downloadId = -1L;
        statusReceiver = new DownloadCompleteReceiver(this, 0);
        vpnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 0));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 1));
    }

    // VPN считается активным, пока он подключён или подключается
    public static boolean isConnected() {
        // The method is static and reads the process-wide holder, so callers need no activity
        // instance.
        VpnState state = VpnStateHolder.state.getValue().state;
        return state == VpnState.CONNECTED || state == VpnState.CONNECTING;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492892);

        powerBtn = (RentetixButton) findViewById(2131296615);
        statusPill = findViewById(2131296698);
        statusText = (TextView) findViewById(2131296699);
        statusDot = findViewById(2131296697);
        serverCard = (LinearLayout) findViewById(2131296659);
        serverFlag = (TextView) findViewById(2131296660);
        serverName = (TextView) findViewById(2131296661);
        addKeyBtn = (MaterialButton) findViewById(2131296327);

        ((TextView) findViewById(2131296759)).setText(getString(2131755040, "1.2.2"));

        // All three views use one ClickListener class: selector 0 is the power button, 1 the
        // add-key button and 2 the server card.
        powerBtn.setOnClickListener(new ClickListener(this, 0));

        addKeyBtn.setOnClickListener(new ClickListener(this, 1));

        serverCard.setOnClickListener(new ClickListener(this, 2));

        // Each coroutine runs in the activity's lifecycleScope, so it is cancelled when the
        // activity is destroyed.
        BuildersKt.launch(
            LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> new LaunchWhenStartedCoroutine(this).run(c));

        BuildersKt.launch(
            LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> new LaunchWhenResumedCoroutine(this).run(c));

        BuildersKt.launch(
            LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> new LaunchWhenStartedUpdateCoroutine(this).run(c));

        // Queues every stored profile at start-up; with an empty store the loop does nothing.
        Iterator it = ProfileStore.profiles().iterator();
        while (it.hasNext()) {
            ProfileRegistry.enqueue((Profile) it.next());
        }

        // initialized starts false on each new instance, so this branch also runs again when a
        // configuration change recreates the activity.
        if (!this.initialized) {
            this.initialized = true;
            BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> new ShowUpdateDialogCoroutine(this).run(c));
        }
    }

    @Override
    public final void onDestroy() {
        // Any exception from unregisterReceiver is ignored, and the flag is cleared either way.
        if (this.receiverRegistered) {
            try {
                unregisterReceiver(this.statusReceiver);
            } catch (Exception unused) {
            }
            this.receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The shared status is refreshed before drawing, so the screen shows the state read now
        // rather than the value held while in the background.
        VpnStateHolder.refresh();
        updateUi(VpnStateHolder.state.getValue());
    }

    public final void connect() {
        // Setting CONNECTING first makes isConnected return true at once, and the next updateUi
        // disables the power button.
        VpnStateHolder.set(
            VpnState.CONNECTING,
            null);
        Intent startIntent = (new Intent(this, RentetixVpnService.class))
            .setAction("com.rentetix.vpn.CONNECT");

        // startForegroundService is required here on API 26 and later for a service started to run
        // in the foreground; that service must then call startForeground shortly after starting.
        ContextCompat.startForegroundService(this, startIntent);
    }

    public final void disconnect() {
        VpnStateHolder.set(
            VpnState.DISCONNECTING,
            null);
        Intent stopIntent = (new Intent(this, RentetixVpnService.class))
            .setAction("com.rentetix.vpn.DISCONNECT");

        startService(stopIntent);
    }

    public final void showAddKeyDialog() {
        // Введённый ключ передаётся в addKey через ссылку на функцию
        AddKeyHandler keyHandler = new AddKeyHandler(this,
            (Function1<String, Unit>) key -> { addKey(key); return Unit.INSTANCE; }, 4);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View root = LayoutInflater.from(this)
            .inflate(2131492972, null);

        dialog.setContentView(root);

        EditText keyInput = root.findViewById(2131296489);
        TextView errorText = root.findViewById(2131296488);

        MaterialButton pasteBtn = root.findViewById(2131296607);
        MaterialButton confirmBtn = root.findViewById(2131296635);

        // The paste and confirm buttons both route through keyHandler, so either path ends in
        // addKey. The watcher and both buttons receive the same errorText view.
        keyInput.addTextChangedListener(new KeyInputWatcher(errorText));

        pasteBtn.setOnClickListener(
            new ImportKeyListener(keyHandler, errorText, keyInput));

        confirmBtn.setOnClickListener(
            new SubmitKeyListener(keyInput, keyHandler, errorText, dialog));

        dialog.show();
    }

    /**
     * Stores a valid key as a new active profile and queues its country; a malformed key throws
     * ProfileException with the message the add-key sheet shows.
     */
    public final void addKey(String raw) {
        // Parsing runs first, so a malformed key throws before parseProfile or enqueue run, and
        // nothing is queued.
        KeyParser.parse(raw);
        ProfileRegistry.enqueue(ProfilesKt.parseProfile(raw, null));
        // Redraws with the current status so the screen reflects the profile list after the
        // addition.
        updateUi(VpnStateHolder.state.getValue());
    }

    /**
     * Rebuilds the whole screen from one VpnStatus plus the profile store. lastState is
     * overwritten first, so the old value kept in last is what the CONNECTED transition check
     * compares against.
     */
    public final void updateUi(VpnStatus data) {
        VpnState last = this.lastState;
        this.lastState = data.state;
        // Пока идёт подключение или отключение, кнопка недоступна
        powerBtn.setEnabled(
            !(this.lastState == VpnState.CONNECTING || this.lastState == VpnState.DISCONNECTING));

        // With no stored profiles, the button is re-enabled even during a transitional state and
        // shown OFF, only the add-key button is visible, and the state switch is skipped. For
        // example, CONNECTING with an empty store leaves the button enabled.
        if (ProfileStore.profiles()
            .isEmpty()) {

            powerBtn.setEnabled(true);

            powerBtn.setUiState(UiState.OFF);

            statusPill.setVisibility(View.GONE);

            serverCard.setVisibility(View.GONE);

            addKeyBtn.setVisibility(View.VISIBLE);
            return;
        } else {
            statusPill.setVisibility(View.VISIBLE);

            addKeyBtn.setVisibility(View.GONE);

            // A non-empty store can still have no current profile; in that case the server card is
            // hidden while the status pill stays visible.
            Profile current = ProfileStore.current();

            if (current != null) {
                serverFlag.setText(
                    CountryCodes.flagFor(current));

                serverName.setText(
                    CountryCodes.displayName(current.raw));

                serverCard.setVisibility(View.VISIBLE);
            } else {

                serverCard.setVisibility(View.GONE);
            }

            // Each state sets one button look and one status text and color. CONNECTING and
            // DISCONNECTING share the CONNECTING look and color and differ only in their text.
            switch (data.state) {
                case CONNECTED:

                    powerBtn.setUiState(UiState.ON);

                    String connectedText = getString(2131755202);

                    showStatus(2131034214, connectedText);

                    // This block runs only on entry into CONNECTED. With last CONNECTING and a new
                    // CONNECTED status, the spin plays and all profiles are requeued; a repeated
                    // CONNECTED status does neither.
                    if (last != VpnState.CONNECTED) {

                        // Один оборот кнопки при переходе в состояние «подключено»
                        powerBtn.animate()
                            .rotationBy(360.0f)
                            .setDuration(400L)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .withEndAction(new ServiceTask(this, 5))
                            .start();

                        Iterator reconnectIt = ProfileStore.profiles().iterator();

                        while (reconnectIt.hasNext()) {
                            ProfileRegistry.enqueue((Profile) reconnectIt.next());
                        }
                    }
                    break;
                case CONNECTING:

                    powerBtn.setUiState(UiState.CONNECTING);

                    String connectingText = getString(2131755198);

                    showStatus(2131034137, connectingText);
                    break;
                case DISCONNECTING:

                    powerBtn.setUiState(UiState.CONNECTING);

                    String disconnectingText = getString(2131755199);

                    showStatus(2131034137, disconnectingText);
                    break;
                case DISCONNECTED:

                    powerBtn.setUiState(UiState.OFF);

                    String disconnectedText = getString(2131755201);

                    showStatus(2131034204, disconnectedText);
                    break;
                case ERROR:

                    powerBtn.setUiState(UiState.ERROR);

                    // The status's own message takes precedence; the generic error string is used
                    // only when that message is null.
                    String message = data.message;
                    if (message == null) {
                        message = getString(2131755200);
                    }

                    showStatus(2131034883, message);
                    break;
            }
        }
    }

    /**
     * One resolved color tints both the text and the dot. colorAttr goes to
     * ContextCompat.getColor, so it must be a color resource id, not a theme attribute.
     */
    public final void showStatus(int colorAttr, String text) {
        int color = ContextCompat.getColor(this, colorAttr);

        statusText.setText(text);

        statusText.setTextColor(color);

        statusDot.setBackgroundTintList(
            ColorStateList.valueOf(color));
    }
}
