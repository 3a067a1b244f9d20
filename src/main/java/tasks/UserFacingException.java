package tasks;

/** A failure whose message is meant for the user. */
public final class UserFacingException extends RuntimeException {
    public UserFacingException(String message) {
        super(message);
    }
}
