/*
 * Checks SpHandler's chained typed writes, reads from a second instance, defaults on a type
 * mismatch, and removal.
 */
package cn.jallavio.lib.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpHandlerTest {

    @Test
    public void typedValues() {
        SpHandler sp = new SpHandler(RuntimeEnvironment.getApplication());
        // put returns the handler, which allows the chain; 1L << 40 is past int range, so it only
        // survives as a long.
        sp.put("b", true).put("i", 7).put("l", 1L << 40).put("f", 1.5f).put("s", "text").put("set", Set.of("a", "b"));

        // A second handler reads the same preferences
        SpHandler other = new SpHandler(RuntimeEnvironment.getApplication());
        assertTrue(other.getBoolean("b", false));
        assertEquals(7, other.getInt("i", 0));
        assertEquals(1L << 40, other.getLong("l", 0L));
        assertEquals(1.5f, other.getFloat("f", 0f), 0f);
        assertEquals("text", other.getString("s", null));
        // Sets compare by content, so order does not matter.
        assertEquals(Set.of("a", "b"), other.getStringSet("set", null));

        // A key of another type gives the default
        assertEquals(3, other.getInt("s", 3));
        assertEquals("none", other.getString("i", "none"));
        assertFalse(other.getBoolean("i", null));

        // Putting null removes the key, so contains turns false and reads give the default.
        sp.put("s", null);
        assertFalse(other.contains("s"));
        assertNull(other.getString("s", null));
        // remove drops one key only; clear then drops the rest.
        sp.remove("i");
        assertFalse(other.contains("i"));
        assertTrue(other.contains("b"));
        sp.clear();
        assertFalse(other.contains("b"));
    }
}
