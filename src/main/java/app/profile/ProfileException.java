/*
 * Checked exception that carries only a message.
 */
package app.profile;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileException extends Exception {
    public ProfileException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }

    /**
     * The flags value is not used, and message is not null-checked on this path.
     */
    public ProfileException(String message, int flags) {
        super(message);
    }
}
