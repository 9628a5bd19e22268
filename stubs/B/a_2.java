// Stand-in for the Flutter embedding's MethodCall: a call from the Dart screen.
package B;

import java.util.Map;

import org.json.JSONObject;

public final class a_2 {
    /** The method's name. */
    public final String c;
    public final Object arguments;

    public a_2(String method, Object arguments) {
        this.c = method;
        this.arguments = arguments;
    }

    /** The argument under key, from a map or a JSON object; null when absent. */
    public Object v(String key) {
        if (arguments instanceof Map) return ((Map<?, ?>) arguments).get(key);
        if (arguments instanceof JSONObject) return ((JSONObject) arguments).opt(key);
        // Any other argument type gives null in this stub, unlike Flutter's MethodCall.argument,
        // which throws ClassCastException.
        return null;
    }
}
