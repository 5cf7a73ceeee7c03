// Stand-in for Google Analytics' HitBuilders; see the class comment.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders: builds an event hit as the parameter map the real
 * builder produces (&t, &ec, &ea, &el, &ni).
 */
public final class HitBuilders {

    /** The built hit; callers pass it on as a Map or through toMap(). */
    public static final class Hit extends HashMap<String, String> {
        public Map<String, String> toMap() {
            return this;
        }
    }

    public static final class EventBuilder {
        private final Hit hit = new Hit();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        /**
         * The real builder takes a boolean; this one takes none and always sets "&ni" to "1".
         */
        public EventBuilder setNonInteraction() {
            hit.put("&ni", "1");
            return this;
        }

        public Hit build() {
            return hit;
        }
    }
}
