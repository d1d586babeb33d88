package app.profile;

/**
 * Checked exception that carries only a message.
 */
public final class ProfileException extends Exception {
    public ProfileException(String message) {
        super(message);
        e1.h.e(message, "message");
    }

    public ProfileException(String message, int flags) {
        super(message);
    }
}
