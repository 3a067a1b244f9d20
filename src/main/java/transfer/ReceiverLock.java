package transfer;

/** Held while a receiver replaces the work of one action. */
public final class ReceiverLock {
}
