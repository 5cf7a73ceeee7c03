/*
 * Tracks whether a pooled object has been released. After setInPool(true), assertNotReleased
 * throws IllegalStateException until setInPool(false) is called. The private constructor means
 * only classes nested here can extend it.
 */
package unnamed;

public abstract class Releasable {
    private Releasable() {
    }

    abstract void setInPool(boolean inPool);

    public abstract void assertNotReleased();

    public static final class DefaultReleasable extends Releasable {
        /**
         * Volatile so a flag set by one thread is seen by assertNotReleased running on another.
         */
        private volatile boolean released;

        public DefaultReleasable() {
        }

        @Override
        public final void assertNotReleased() {
            if (this.released) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public final void setInPool(boolean released) {
            this.released = released;
        }
    }
}
