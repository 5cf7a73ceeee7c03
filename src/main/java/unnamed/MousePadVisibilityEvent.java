/*
 * A plain event object carrying one boolean, active, set at construction.
 */
package unnamed;

public final class MousePadVisibilityEvent {
    public boolean active;

    public MousePadVisibilityEvent( boolean active )
    {
        this.active = active;
    }
}
