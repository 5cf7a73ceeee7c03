/*
 * Single-method callback, so a lambda or any object can act as the host.
 */
package unnamed;

/** What ShutdownTask shuts down when it runs. */
interface ShutdownHost {
    void shutdown();
}
