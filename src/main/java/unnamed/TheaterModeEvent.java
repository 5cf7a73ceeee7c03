/*
 * A plain event object carrying one boolean, enabled, set at construction.
 */
package unnamed;

public final class TheaterModeEvent {
    public boolean enabled;

    public TheaterModeEvent( boolean enabled )
    {
        this.enabled = enabled;
    }
}
