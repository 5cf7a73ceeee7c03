package unnamed;

/**
 * Base of the engine connection events. The bus also delivers an event to subscribers of its
 * supertypes, so one subscriber of this type hears every connection change.
 */
public class ConnectionEvent {
}
