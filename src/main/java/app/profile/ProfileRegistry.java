package app.profile;

import java.util.concurrent.CopyOnWriteArraySet;

import l1.B_2;
import l1.V_2;
import l1.h0_2;
import l1.r_2;
import l1.v_2;

public final class ProfileRegistry {
    public static final q1.d scope;
    /**
     * Ids of profiles with a lookup in progress. enqueue adds to it and finishing jobs remove from
     * it, so it must allow concurrent access.
     */
    public static final CopyOnWriteArraySet<String> profiles;
    public static final o1.d requests;
    public static final B0.d store;

    static {
        V0.i context = S.e_2.S(new h0_2(null), B_2.b);
        // Add a job to the scope's context if it has none
        scope = new q1.d(context.b(r_2.b) == null ? context.d(new V_2(null)) : context);
        profiles = new CopyOnWriteArraySet<>();
        requests = new o1.d(0, 1, n1.a_2.SUSPEND);
        store = new B0.d(requests, 28);
    }

    public static void enqueue(Profile profile) {
        e1.h.e(profile, "profile");
        String country = profile.country;
        if (country != null && !k1.d.B(country)) {
            return;
        }
        // add returns false for an id already present, so at most one job runs per id until that
        // job removes it.
        if (profiles.add(profile.id)) {
            v_2.i(scope, null, new CountryLookupJob(profile, null), 3);
        }
    }
}
