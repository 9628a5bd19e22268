/*
 * The pattern limits which characters appear and where + may sit; a separate digit count sets the
 * minimum length.
 */
package runtime;

import java.util.regex.Pattern;

/**
 * Filter of kind 1: a phone number a dialer can take as is, with at least three digits, an
 * optional leading +, and otherwise only spaces, '-', '.', '(' and ')'.
 */
public final class PhoneFilter {
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9 .()-]*");
    public final int kind;

    public PhoneFilter(int kind) {
        this.kind = kind;
    }

    public boolean accepts(String number) {
        // "06+12345" fails the pattern; "12" and "" match it but have fewer than three digits.
        return PHONE.matcher(number).matches() && number.replaceAll("[^0-9]", "").length() >= 3;
    }
}
