/*
 * Coroutine body that looks up and stores the country for one profile. ProfileRegistry.enqueue
 * records the profile id and launches the job. The job takes the host from the raw link via
 * CountryCodes.parseUri, asks CountryLookup for a code, saves any code through ProfileStore and
 * signals ProfileRegistry.requests. At the end it always clears the id from
 * ProfileRegistry.profiles so the profile can be queued again.
 */
package app.profile;

import android.net.Uri;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import store.ProfileStore;

public final class CountryLookupJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Profile profile;

    public CountryLookupJob(Profile profile, Continuation completion) {
        super(2, completion);
        this.profile = profile;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Builds a fresh job for the same profile bound to the given continuation; the scope value
        // is not used.
        return new CountryLookupJob(this.profile, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CountryLookupJob job = (CountryLookupJob) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Profile profile = this.profile;
        // Rethrows if the coroutine was resumed with a failure, before any lookup starts.
        ResultKt.throwOnFailure(result);
        Unit unit = Unit.INSTANCE;
        try {
            String raw = profile.raw;
            Intrinsics.checkNotNullParameter(raw, "raw");
            Uri uri = CountryCodes.parseUri(raw);
            String host = null;
            if (uri != null) {
                String uriHost = uri.getHost();
                if (uriHost != null && !StringsKt.isBlank(uriHost)) {
                    host = uriHost;
                }
            }
            // A link with no usable host ends the job without a lookup; the finally block still
            // clears the id.
            if (host == null) {
                return unit;
            }
            // Resolve the country for the server host and store it for the profile
            String country = CountryLookup.countryCode(host);
            if (country != null) {
                ProfileStore.setCountry(profile.id, country);
                // tryEmit does not suspend; if the single buffer slot is already taken, this
                // signal is dropped while the earlier one stays pending.
                ProfileRegistry.requests.tryEmit(unit);
            }
            return unit;
        } finally {
            ProfileRegistry.profiles.remove(profile.id);
        }
    }
}
