// Stand-in for the store's billing SDK processing state: a payment is under way, or none is.
package processing;

public abstract class ProcessingState {
    public static final class Processing extends ProcessingState {
    }

    public static final class Idle extends ProcessingState {
        private final Object value;

        public Idle(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }
}
