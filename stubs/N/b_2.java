// Stand-in for the Flutter embedding's BasicMessageChannel.Reply: the reply to a message sent to Dart.
package N;

public interface b_2 {
    void o(Object message);
}
