/*
 * Tests RB.getString, which looks up and formats a message for a class or object, and
 * MultiKeyContainer, which keeps several values per key.
 */
package solberel.util;

import org.junit.Test;

import solberel.kernel.JRun;

import static org.junit.Assert.*;

public class RBTest {

    @Test
    public void formatsMessagesOfTheClassPackage() {
        assertEquals("Service Naming started", RB.getString(JRun.class, "JRun.serviceStarted", "Naming"));
        assertEquals("Server a is running on b", RB.getString(new JRun(), "JRun.started", "a", "b"));
        // An unknown key comes back as the key text itself, and its argument is unused.
        assertEquals("JRun.noSuchKey", RB.getString(JRun.class, "JRun.noSuchKey", "a"));
    }

    @Test
    public void multiKeyContainerKeepsSeveralValuesUnderOneKey() {
        MultiKeyContainer c = new MultiKeyContainer();
        c.add("Set-Cookie", "a=1");
        c.add("Host", "localhost");
        c.add("Set-Cookie", "b=2");
        assertEquals("a=1", c.get("Set-Cookie"));
        assertArrayEquals(new String[] { "a=1", "b=2" }, c.getAll("Set-Cookie"));
        // size counts distinct keys, so it is two although three values were added.
        assertEquals(2, c.size());
        assertNull(c.getAll("Expires"));

        // put replaces every value held under the key, where add appends.
        c.put("Set-Cookie", "c=3");
        assertArrayEquals(new String[] { "c=3" }, c.getAll("Set-Cookie"));
        assertEquals("Set-Cookie", c.keys().nextElement());
    }
}
