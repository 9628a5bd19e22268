package app.insets;

/**
 * The builder for API 30 and later, where WindowInsets.Builder is unchanged.
 */
public class WindowInsetsBuilderApi30 extends WindowInsetsBuilderApi29 {
}
