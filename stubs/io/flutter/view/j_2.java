// Stand-in for the Flutter embedding's LocaleStringAttribute: d is the language tag.
package io.flutter.view;

public class j_2 extends l_2 {
    public String d;
}
