/*
 * A ConnectionEvent subtype with no data; its type alone is the message.
 */
package unnamed;

public final class ClientDidConnectEvent extends ConnectionEvent {
    public ClientDidConnectEvent()
    {}
}
