// Stand-in for a Flutter platform view callback that takes one flag.
package io.flutter.plugin.platform;

public interface k_2 {
    void d(boolean flag);
}
