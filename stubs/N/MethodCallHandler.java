// Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler.
package N;

public interface MethodCallHandler {
    void onMethodCall(B.a_2 call, M.k_2 result);
}
