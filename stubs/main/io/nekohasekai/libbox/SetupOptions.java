/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

/** Where the core keeps its files, and how much it logs. */
public class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    long logMaxLines;
    boolean debug;

    public void setBasePath(String value) { basePath = value; }

    public void setWorkingPath(String value) { workingPath = value; }

    public void setTempPath(String value) { tempPath = value; }

    public void setLogMaxLines(long value) { logMaxLines = value; }

    public void setDebug(boolean value) { debug = value; }
}
