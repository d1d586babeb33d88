/*
 * Shared state for background country lookups. enqueue launches at most one CountryLookupJob per
 * profile id at a time on an IO-backed scope. The profiles set records which ids are in flight,
 * and each job removes its own id. requests and its read-only view store carry a Unit signal each
 * time a lookup saves a country.
 */
package app.profile;

import java.util.concurrent.CopyOnWriteArraySet;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;

public final class ProfileRegistry {
    public static final CoroutineScope scope;
    public static final CopyOnWriteArraySet<String> profiles;
    public static final MutableSharedFlow<Unit> requests;
    public static final SharedFlow<Unit> store;

    static {
        // SupervisorJob means a failing lookup does not cancel its siblings or the scope.
        scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
        profiles = new CopyOnWriteArraySet<>();
        // No replay and one extra buffer slot: new collectors see no old signals, and tryEmit
        // succeeds while that slot is free.
        requests = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.SUSPEND);
        store = FlowKt.asSharedFlow(requests);
    }

    public static void enqueue(Profile profile) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        String country = profile.country;
        // A profile whose country is already set gets no lookup.
        if (country != null && !StringsKt.isBlank(country)) {
            return;
        }
        // add returns false when the id is already queued, so a duplicate request is ignored until
        // the running job removes the id.
        if (profiles.add(profile.id)) {
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CountryLookupJob(profile, null));
        }
    }
}
