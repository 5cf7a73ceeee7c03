// Stand-in for the engine's network re-check (libpuffin); see the class comment.
package standin;

import com.fenvoro.lemonade.Reachability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's network re-check (libpuffin): the stand-in has no connection that a
 * network change could break, so there is nothing to check.
 */
@Implements(Reachability.class)
public class ShadowReachability {
    @Implementation
    protected static void rc() {
    }
}
