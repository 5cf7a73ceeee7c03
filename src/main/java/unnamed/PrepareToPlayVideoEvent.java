package unnamed;

/**
 * Payload-free event; the engine made a media player to play a video of the page.
 */
public final class PrepareToPlayVideoEvent {
}
