/*
 * Parses one jrun-resources descriptor held in a string and checks how each kind of resource is
 * looked up and removed. Data sources, JMS destinations and mail sessions match their keys only in
 * the exact case. JMS connection factories match their JNDI names in any case, and a URL resource
 * is removed by its object and not by a name.
 */
package jrun.deployment.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class JRunResourcesMetaDataTest {

    /**
     * The first data source sets every checked field, and an empty maximum-soft element reads as
     * true. The second sets only a name and a JNDI name.
     */
    private static final String DESCRIPTOR = "<jrun-resources>"
        + "<data-source><name>db1</name><jndi-name>jdbc/one</jndi-name><url>jdbc:h2:mem:one</url>"
        + "<maximum-size>4</maximum-size><maximum-soft/></data-source>"
        + "<data-source><name>db2</name><jndi-name>jdbc/two</jndi-name></data-source>"
        + "<jms-connection-factory><jndi-name>jms/Factory</jndi-name></jms-connection-factory>"
        + "<jms-destination><destination-name>orders</destination-name></jms-destination>"
        + "<mail-session><jndi-name>mail/Session</jndi-name></mail-session>"
        + "<url-resource><jndi-name>url/Home</jndi-name></url-resource>"
        + "</jrun-resources>";

    @Test
    public void lookupsAndRemovalsByName() throws Exception {
        JRunResourcesMetaData md = new JRunResourcesMetaData();
        md.parse(new ByteArrayInputStream(DESCRIPTOR.getBytes("UTF-8")));

        // Data sources are looked up by their JNDI name, not by the name element: "jdbc/one"
        // returns the source named db1.
        DataSourceMetaData one = md.getDataSourceByName("jdbc/one");
        assertEquals("db1", one.getName());
        assertEquals("jdbc:h2:mem:one", one.getURL());
        assertEquals(4, one.getMaximumSize());
        assertEquals(true, one.isMaximumSoft());
        // The same name in upper case finds nothing, so the match is case-sensitive.
        assertNull(md.getDataSourceByName("JDBC/ONE"));
        md.removeDataSource("jdbc/one");
        assertNull(md.getDataSourceByName("jdbc/one"));
        // Removing jdbc/one leaves the second source in place.
        assertEquals("db2", md.getDataSourceByName("jdbc/two").getName());

        // JMS connection factories alone match their JNDI names whatever the case.
        assertEquals("jms/Factory", md.getJMSConnectionFactoryByJNDIName("JMS/FACTORY").getJNDIName());
        // Removal with a different case still matches, so the lookup that follows finds nothing.
        md.removeJMSConnectionFactory("jms/factory");
        assertNull(md.getJMSConnectionFactoryByJNDIName("jms/Factory"));

        assertEquals("orders", md.getJMSDestinationByName("orders").getDestinationName());
        // "Orders" does not match "orders", so only the second call removes the destination.
        md.removeJMSDestination("Orders");
        md.removeJMSDestination("orders");
        assertNull(md.getJMSDestinationByName("orders"));

        assertEquals("mail/Session", md.getMailSessionByName("mail/Session").getJNDIName());
        md.removeMailSession("mail/Session");
        assertNull(md.getMailSessionByName("mail/Session"));

        UrlResourceMetaData url = md.getUrlResourceByName("url/Home");
        // The parsed URL resource keeps the metadata object it was parsed into as its parent.
        assertSame(md, url.getParent());
        md.removeUrlResource(url);
        assertNull(md.getUrlResourceByName("url/Home"));
    }
}
