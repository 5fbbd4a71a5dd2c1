// Stand-in for a push SDK pair (renamed package xi) that app.ext.Converters builds from a RawValue.
package xi;

public final class Value {
    public final Object first;
    public final Object second;

    public Value(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
