// Stand-in for the Flutter embedding's MethodChannel.Result: the reply to a method call.
package M;

public interface k_2 {
    /** Success, with its value. */
    void d(Object value);

    /** The method is not implemented. */
    void b();
}
