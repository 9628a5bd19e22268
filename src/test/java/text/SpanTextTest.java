/*
 * Unit checks on SpanText: building a SpannableString from text, attributes, url and language;
 * comparing sets; reading, copying and removing key and value pairs held in an e.a_2's c array;
 * and finding the Flutter library file and logging.
 */
package text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import io.flutter.view.j_2;
import io.flutter.view.l_2;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import n.SpanKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpanTextTest {
    /**
     * Sets start, end and kind on the object and returns it, so attributes can be built inline.
     */
    private static l_2 attribute(l_2 attribute, int start, int end, SpanKind kind) {
        attribute.a = start;
        attribute.b = end;
        attribute.c = kind;
        return attribute;
    }

    @Test
    public void buildSpannable() {
        SpanText span = new SpanText();
        assertNull(span.buildSpannable());
        j_2 english = (j_2) attribute(new j_2(), 4, 8, SpanKind.LOCALE);
        english.d = "en";
        span.text = "Salut tout";
        // SPELLOUT over 0 to 3 gives the one TtsSpan, ending at 3; LOCALE over 4 to 8 with en
        // gives a LocaleSpan; the attribute with no kind adds nothing.
        span.spans = List.of(attribute(new l_2(), 0, 3, SpanKind.SPELLOUT), english, attribute(new l_2(), 0, 2, null));
        // Empty url and language add no whole-text URLSpan or LocaleSpan.
        span.url = "";
        span.language = "";
        SpannableString built = span.buildSpannable();
        assertEquals(1, built.getSpans(0, 10, TtsSpan.class).length);
        assertEquals(3, built.getSpanEnd(built.getSpans(0, 10, TtsSpan.class)[0]));
        LocaleSpan[] locales = built.getSpans(0, 10, LocaleSpan.class);
        assertEquals(1, locales.length);
        assertEquals("en", locales[0].getLocale().getLanguage());
        assertEquals(0, built.getSpans(0, 10, URLSpan.class).length);

        span.url = "https://example.org";
        span.language = "fr";
        built = span.buildSpannable();
        URLSpan url = built.getSpans(0, 10, URLSpan.class)[0];
        // The URL covers the whole text, 10 characters, and language fr adds a second LocaleSpan.
        assertEquals(10, built.getSpanEnd(url));
        assertEquals(2, built.getSpans(0, 10, LocaleSpan.class).length);
    }

    @Test
    public void setsEqual() {
        Set<String> set = new TreeSet<>(Set.of("a", "b"));
        assertTrue(SpanText.setsEqual(set, set));
        assertTrue(SpanText.setsEqual(set, Set.of("b", "a")));
        assertFalse(SpanText.setsEqual(set, Set.of("a")));
        assertFalse(SpanText.setsEqual(set, List.of("a", "b")));
        // Neither a List nor a set holding null is equal; a TreeSet cannot look up null, so false
        // must come without an exception.
        assertFalse(SpanText.setsEqual(set, new HashSet<>(Arrays.asList("a", null))));
    }

    @Test
    public void readsAndRemovesArrayMapEntries() {
        e.a_2 map = new e.a_2();
        map.c = new Object[]{"k1", "v1", "k2", "v2", "k3", "v3"};
        map.d = 3;
        SpanText span = new SpanText(map);
        // c holds key and value in turn, so entry 1, offset 1 reads c[3], v2.
        assertEquals("v2", span.elementAt(1, 1));
        String[] small = new String[1];
        // An array too small for the 3 keys is left untouched and a new one is returned.
        assertArrayEquals(new String[]{"k1", "k2", "k3"}, span.toArray(small, 0));
        assertNull(small[0]);
        Object[] large = {"x", "x", "x", "x", "x"};
        assertSame(large, span.toArray(large, 1));
        // When large enough, the given array is filled with the values and the slot after the last
        // is set to null; the fifth slot keeps x.
        assertArrayEquals(new Object[]{"v1", "v2", "v3", null, "x"}, large);
        span.removeAt(0);
        // Removing entry 0 lowers the count to 2 and moves the later pairs down.
        assertEquals(2, map.d);
        assertEquals("k2", span.elementAt(0, 0));
        assertEquals("v3", span.elementAt(1, 1));
    }

    @Test
    public void libraryFileAndLog() {
        File library = new SpanText().libraryFile(RuntimeEnvironment.getApplication());
        assertEquals(new File(RuntimeEnvironment.getApplication().getDir("lib", 0), "libflutter.so"), library);

        new SpanText().log("lost %d", 1);
        new SpanText(new e.a_2()).log("%,d in %.1f s", 12345, 1.5);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("flutter");
        // Only the SpanText built over an e.a_2 writes its formatted message under the flutter
        // tag.
        assertEquals(1, logs.size());
        assertEquals("12,345 in 1.5 s", logs.get(0).msg);
    }
}
