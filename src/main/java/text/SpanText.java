package text;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import n.SpanKind;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.j_2;
import io.flutter.view.l_2;

import java.io.File;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holder of up to four values, used to build attributed text, to locate the
 * Flutter library file, to log through the engine and to read map entries.
 */
public final class SpanText {
    public Object text;
    public Object spans;
    public Object language;
    public Object url;

    public SpanText(e.a_2 map) {
        this.url = map;
    }

    /**
     * Tells whether the other object is a set with the same size that contains
     * every element of the given set.
     */
    public static boolean setsEqual(Set set, Object other) {
        // The same reference counts as equal without looking at contents; any other object that is
        // not a Set is never equal.
        if (set != other) {
            if (other instanceof Set) {
                Set otherSet = (Set) other;
                try {
                    // Equal sizes plus containsAll mean equal contents. A set that throws
                    // NullPointerException or ClassCastException while comparing is treated as
                    // unequal.
                    if (set.size() == otherSet.size() && set.containsAll(otherSet)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException ignored) {}
            }
            return false;
        }
        return true;
    }

    /**
     * Build spannable string.
     */
    public SpannableString buildSpannable() {
        // With no text there is nothing to attach spans to, so the result is null rather than an
        // empty string.
        if (text == null) {
            return null;
        }
        SpannableString spannableText = new SpannableString((String) text);
        if (spans != null) {
            for (l_2 span : (List<l_2>) spans) {
                // Only the first two kind ordinals add a span; any other kind is skipped.
                switch (SpanKind.ordinal(span.c)) {
                    case 0:
                        TtsSpan verbatimSpan =
                                new TtsSpan.Builder<>("android.type.verbatim")
                                        .build();
                        spannableText.setSpan(verbatimSpan, span.a, span.b, 0);
                        break;
                    case 1:
                        j_2 localeSpan = (j_2) span;
                        Locale locale = Locale.forLanguageTag(localeSpan.d);
                        spannableText.setSpan(new LocaleSpan(locale), span.a, span.b, 0);
                        break;
                }
            }
        }
        // The URL and language spans cover the whole string and are added after the per-range
        // spans. An empty value adds nothing.
        if (url != null && !((String) url).isEmpty()) {
            spannableText.setSpan(new URLSpan((String) url), 0, ((String) text).length(), 0);
        }
        if (language != null && !((String) language).isEmpty()) {
            Locale locale = Locale.forLanguageTag((String) language);
            spannableText.setSpan(new LocaleSpan(locale), 0, ((String) text).length(), 0);
        }
        return spannableText;
    }

    /**
     * Reads the key (column 0) or value (column 1) stored at the given index of the map.
     */
    public Object elementAt(int index, int column) {
        // Keys and values are interleaved in one array, so entry 3, column 1 reads slot (3 << 1) +
        // 1 = 7.
        return ((e.a_2) url).c[(index << 1) + column];
    }

    public void removeAt(int index) {
        ((e.a_2) url).h(index);
    }

    /**
     * Location of the Flutter native library inside the app's private "lib" directory.
     */
    public File libraryFile(Context context) {
        // mapLibraryName adds the platform prefix and suffix, so "flutter" becomes "libflutter.so"
        // on Android.
        String name = System.mapLibraryName("flutter");
        return new File(context.getDir("lib", Context.MODE_PRIVATE), name);
    }

    public void log(String format, Object... args) {
        // Locale.US keeps digits and separators the same on every device. The message is formatted
        // even when it is not sent.
        String message = String.format(Locale.US, format, args);
        if (url != null) {
            FlutterJNI.a(message);
        }
    }

    /**
     * Copies one column of the map into the array, allocating a larger one when needed.
     */
    public Object[] toArray(Object[] array, int column) {
        int size = ((e.a_2) url).d;
        if (array.length < size) {
            // As in Collection.toArray, an array that is too small is replaced by a new one of the
            // same component type, and the caller's array is left untouched.
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = elementAt(index, column);
        }
        // In a longer array, only the slot right after the last copied element is set to null to
        // mark the end; later slots keep their old contents.
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    public SpanText() {}
}
