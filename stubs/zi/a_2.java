// Stand-in for the RuStore push client's error (renamed zi.a_2; the SDK is not served).
package zi;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
