/* The host's part that Robolectric leaves out, for runs and tests: the device's key store. */
package stubs;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Installs the AndroidKeyStore stand-in before Robolectric creates the Application. */
public final class RobolectricHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
