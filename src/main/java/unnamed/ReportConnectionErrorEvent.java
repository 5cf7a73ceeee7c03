/*
 * A ConnectionEvent carrying one int error type set at construction.
 */
package unnamed;

public final class ReportConnectionErrorEvent extends ConnectionEvent {
    private int error;

    public ReportConnectionErrorEvent( int errorType ) {
        error = errorType;
    }
}
