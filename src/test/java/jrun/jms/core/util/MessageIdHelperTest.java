/*
 * Checks that message ids are "ID:" followed by a long, and that convert reverses generate for
 * negative numbers too. It also checks that the null id converts to 0 and that malformed ids raise
 * the parsing exceptions unchanged.
 */
package jrun.jms.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MessageIdHelperTest {

    @Test
    public void idRoundTrip() {
        assertEquals("ID:42", MessageIdHelper.generate(42));
        assertEquals(-42, MessageIdHelper.convert(MessageIdHelper.generate(-42)));
        assertEquals(0, MessageIdHelper.convert(MessageIdHelper.getNull()));
    }

    @Test
    public void malformedIdsThrow() {
        try {
            MessageIdHelper.convert("ID:abc");
            fail("not a long");
        } catch (NumberFormatException expected) {
        }
        try {
            // "ID" is shorter than the "ID:" prefix, so extracting the number runs past the end of
            // the string.
            MessageIdHelper.convert("ID");
            fail("too short");
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }
}
