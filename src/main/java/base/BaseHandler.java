package base;

/** Base of the cookie attribute handlers. */
public abstract class BaseHandler {
}
