// Stand-in for the Flutter embedding's StringAttribute: a text attribute from start a to end b, of kind c.
package io.flutter.view;

import n.SpanKind;

public class l_2 {
    public int a;
    public int b;
    public SpanKind c;
}
