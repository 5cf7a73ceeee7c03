package unnamed;

/**
 * Payload-free event; the user moved or scrolled a pointer over the page.
 */
public final class UserActivityEvent {
}
