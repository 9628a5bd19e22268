// Stand-in for the Flutter embedding's KeyEventChannel.EventResponseHandler.
package E;

public interface D_2 {
    void a(boolean handled);
}
