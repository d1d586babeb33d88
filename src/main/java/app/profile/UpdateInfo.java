/*
 * Immutable value holding an update's version code, version name and url, with equality, hashing
 * and text form over all three.
 */
package app.profile;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String url;

    /**
     * The parameters come in a different order from the fields: name, then url, then code.
     */
    public UpdateInfo(String versionName, String url, int versionCode) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo updateInfo = (UpdateInfo) obj;
        return this.versionCode == updateInfo.versionCode && Intrinsics.areEqual(this.versionName, updateInfo.versionName) && Intrinsics.areEqual(this.url, updateInfo.url);
    }

    @Override
    public final int hashCode() {
        // Same as (versionCode hash * 31 + versionName hash) * 31 + url hash, the fold used by the
        // other value classes.
        return this.url.hashCode() + (this.versionName.hashCode() + Integer.hashCode(this.versionCode) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "UpdateInfo(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", url=" + this.url + ")";
    }
}
