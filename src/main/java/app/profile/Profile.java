/*
 * Immutable record of one stored profile: an id, the raw link, an optional country code and an
 * optional subUrl. Equality and hashing cover all four fields. copy builds a changed instance that
 * keeps the id, and its int mask chooses which values come from the arguments and which are kept.
 */
package app.profile;

import kotlin.jvm.internal.Intrinsics;

public final class Profile {
    public final String id;
    public final String raw;
    public final String country;
    public final String subUrl;

    public Profile(String id, String raw, int mask, String subUrl) {
        // Always starts with no country. Mask bit 8 drops the given subUrl, so Profile("a", "x",
        // 8, "s") has a null subUrl.
        this(id, raw, (String) null, (mask & 8) != 0 ? null : subUrl);
    }

    /**
     * Bit 2 keeps the old raw and bit 8 keeps the old subUrl, while country always comes from the
     * argument. So copy(p, null, "NL", null, 10) changes only the country.
     */
    public static Profile copy(Profile profile, String raw, String country, String subUrl, int mask) {
        if ((mask & 2) != 0) {
            raw = profile.raw;
        }
        String newSubUrl = (mask & 8) != 0 ? profile.subUrl : subUrl;
        String id = profile.id;
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(raw, "raw");
        return new Profile(id, raw, country, newSubUrl);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Profile)) {
            return false;
        }
        Profile profile = (Profile) obj;
        return Intrinsics.areEqual(this.id, profile.id) && Intrinsics.areEqual(this.raw, profile.raw) && Intrinsics.areEqual(this.country, profile.country) && Intrinsics.areEqual(this.subUrl, profile.subUrl);
    }

    @Override
    public final int hashCode() {
        // Folds the fields with a multiplier of 31; a null country or subUrl contributes 0.
        int hash = (this.raw.hashCode() + this.id.hashCode() * 31) * 31;
        String country = this.country;
        int result = (hash + (country == null ? 0 : country.hashCode())) * 31;
        String subUrl = this.subUrl;
        return result + (subUrl != null ? subUrl.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Profile(id=" + this.id + ", raw=" + this.raw + ", country=" + this.country + ", subUrl=" + this.subUrl + ")";
    }

    public Profile(String id, String raw, String country, String subUrl) {
        // Only raw is checked for null here.
        Intrinsics.checkNotNullParameter(raw, "raw");
        this.id = id;
        this.raw = raw;
        this.country = country;
        this.subUrl = subUrl;
    }
}
