package app.profile;

import android.net.Uri;

import d1.p_2;

import l1.s_2;

/**
 * Single-use lookup job for one profile. create builds a fresh job for the same profile, so each
 * run starts from its own state.
 */
public final class CountryLookupJob extends X0.g_2 implements p_2 {
    public final Profile profile;

    public CountryLookupJob(Profile profile, V0.d dVar) {
        super(dVar);
        this.profile = profile;
    }

    @Override
    public final V0.d create(Object value, V0.d dVar) {
        return new CountryLookupJob(this.profile, dVar);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CountryLookupJob job = (CountryLookupJob) create((s_2) scope, (V0.d) continuation);
        T0.h unit = T0.h.a;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Profile profile = this.profile;
        S.e_2.b0(result);
        T0.h unit = T0.h.a;
        try {
            String raw = profile.raw;
            e1.h.e(raw, "raw");
            Uri uri = CountryCodes.parseUri(raw);
            String host = null;
            if (uri != null) {
                String uriHost = uri.getHost();
                if (uriHost != null && !k1.d.B(uriHost)) {
                    host = uriHost;
                }
            }
            // Profiles whose raw value gives no usable host end here, and the finally block still
            // releases their id.
            if (host == null) {
                return unit;
            }
            // Resolve the country for the server host and store it for the profile
            String country = S.e_2.E(host);
            if (country != null) {
                S.e_2.Z(profile.id, country);
                // This is only reached when a country was returned, so failed lookups emit nothing
                // on requests.
                ProfileRegistry.requests.n(unit);
            }
            return unit;
        } finally {
            ProfileRegistry.profiles.remove(profile.id);
        }
    }
}
