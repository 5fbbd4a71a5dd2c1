// Stand-in for the RuStore push client's availability result (renamed bi.a_2; the SDK is not
// served): a_3 = available, b_2 = not available, with its cause.
package bi;

public abstract class a_2 {
    public static final class a_3 extends a_2 {
    }

    public static final class b_2 extends a_2 {
        private final Throwable cause;

        public b_2(Throwable cause) {
            this.cause = cause;
        }

        public Throwable a() {
            return cause;
        }
    }
}
