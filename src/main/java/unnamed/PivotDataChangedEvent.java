package unnamed;

/**
 * Payload-free event; the engine's pivot data (search engines and the like) changed.
 */
public final class PivotDataChangedEvent {
}
