// Stand-in for a push SDK pair (renamed package xi) that app.ext.Converters turns into a Value.
package xi;

public final class RawValue {
    private final Object first;
    private final Object second;

    public RawValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }
}
