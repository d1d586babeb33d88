/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    static SetupOptions options;

    /** Takes the core's folders; each must exist, as the app makes them before this call. */
    public static void setup(SetupOptions setup) throws Exception {
        for (String path : new String[] {setup.basePath, setup.workingPath, setup.tempPath}) {
            if (path == null || !new File(path).isDirectory()) {
                throw new Exception("setup: not a folder: " + path);
            }
        }
        options = setup;
    }
}
