/*
 * Tests XMLMetaData binding: parse reads an XML stream into a ResourcesMetaData, filling fields
 * through setters and building an EntryMetaData for each resource-entry element. The tests expect
 * unknown elements to be ignored, bad values and malformed XML to become MetaDataException, and
 * each child to be linked to its parent until remove() detaches it.
 */
package solberel.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import solberel.util.MetaDataException;

import static org.junit.Assert.*;

public class XMLMetaDataTest {

    /**
     * Root type of the test documents; the URL acronym it adds applies only to this object, not to
     * its entries.
     */
    public static class ResourcesMetaData extends XMLMetaData {
        /**
         * Never filled here: the tests expect parsing to place each entry in this list in document
         * order, and remove() to take it out.
         */
        private List entryMetaData = new ArrayList();
        private String owner;

        public ResourcesMetaData() {
            addAcronym("URL");
        }

        /**
         * Reached for each resource-entry element; it only links the entry to this parent.
         */
        public void addResourceEntry(EntryMetaData entry) {
            entry.setParent(this);
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }
    }

    public static class EntryMetaData extends XMLMetaData {
        String jndiName;
        int size;
        boolean shared;
        String url;

        public void setJNDIName(String jndiName) { this.jndiName = jndiName; }
        public void setSize(int size) { this.size = size; }
        /**
         * An empty shared element is enough for the test to expect true here.
         */
        public void setShared(boolean shared) { this.shared = shared; }
        public void setBaseURL(String url) { this.url = url; }
    }

    /**
     * getBytes uses the default charset, which is fine for the ASCII test input.
     */
    private static ResourcesMetaData parse(String xml) throws MetaDataException {
        ResourcesMetaData md = new ResourcesMetaData();
        md.parse(new ByteArrayInputStream(xml.getBytes()));
        return md;
    }

    @Test
    public void bindsElementsOntoSettersAndAdders() throws Exception {
        // Parsing must succeed although the DOCTYPE points to a DTD on local port 1.
        ResourcesMetaData md = parse("<!DOCTYPE r SYSTEM \"http://localhost:1/none.dtd\">"
                + "<r owner=\"me\"><resource-entry><jndi-name>jdbc/a</jndi-name><size>3</size>"
                + "<shared/><unknown>x</unknown></resource-entry>"
                + "<resource-entry><jndi-name>jdbc/b</jndi-name></resource-entry></r>");
        assertEquals("me", md.owner);
        assertEquals(2, md.entryMetaData.size());
        EntryMetaData a = (EntryMetaData) md.entryMetaData.get(0);
        assertEquals("jdbc/a", a.jndiName);
        assertEquals(3, a.size);
        assertTrue(a.shared);
        assertSame(md, a.getParent());

        // Detaching the first entry must leave only jdbc/b in the list and clear a's parent.
        a.remove();
        assertEquals(1, md.entryMetaData.size());
        assertEquals("jdbc/b", ((EntryMetaData) md.entryMetaData.get(0)).jndiName);
        assertNull(a.getParent());
    }

    @Test
    public void acronymsAreTheChildsOwn() throws Exception {
        // The parent's acronym URL does not reach the entry, which binds base-url as setBaseUrl.
        ResourcesMetaData md = parse("<r><resource-entry><base-url>x</base-url></resource-entry></r>");
        assertNull(((EntryMetaData) md.entryMetaData.get(0)).url);
    }

    @Test
    public void badValuesAndBadXmlAreMetaDataErrors() {
        try {
            // A size that is not a number must fail as MetaDataException whose message names the
            // size element.
            parse("<r><resource-entry><size>many</size></resource-entry></r>");
            fail();
        } catch (MetaDataException expected) {
            assertTrue(expected.getMessage().indexOf("size") >= 0);
        }
        try {
            // An unclosed root element must also be reported as MetaDataException.
            parse("<r>");
            fail();
        } catch (MetaDataException expected) {
        }
    }
}
