/*
 * A ConnectionEvent carrying one int state value set at construction.
 */
package unnamed;

public final class ConnectionStateEvent extends ConnectionEvent {
    private int state;

    public ConnectionStateEvent( int state ) {
        this.state = state;
    }
}
