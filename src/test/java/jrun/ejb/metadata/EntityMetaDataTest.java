/*
 * Starts the server on a root under target/ and deploys EJB modules from a descriptor read from
 * the test resources, whose beans are the abstract classes and interfaces declared here. Each test
 * calls deploy directly, which writes a fresh module directory with a given descriptor and returns
 * the metadata. The metadata is then checked for generated concrete bean classes, primary keys,
 * finder and select methods, relationship fields and parsed EJB QL. Most tests deploy an edited
 * copy of the descriptor, changed by string replacement; the last one expects each broken copy to
 * fail with a given message.
 */
package jrun.ejb.metadata;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

import jrun.deployment.DeploymentException;
import jrun.ejb.EJBService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;
import solberel.persistence.JDBCMappingsMetaData;

/**
 * Starts the server on a root under target/ and deploys EJB modules with two related CMP 2.x
 * beans (the descriptor from the test resources, the classes below): a customer holds its orders,
 * an order does not know its customer.
 */
public class EntityMetaDataTest {

    /**
     * Abstract CMP and CMR accessors; the assertions expect deployment to produce a concrete
     * subclass with a public field for each one.
     */
    public static abstract class CustomerBean implements EntityBean {
        public abstract String getId();
        public abstract void setId(String id);
        public abstract String getName();
        public abstract void setName(String name);
        public abstract Collection getOrders();
        public abstract void setOrders(Collection orders);
        public abstract Collection ejbSelectStatuses(OrderLocal order) throws FinderException;
    }
    public interface CustomerHome extends EJBHome {
        Collection findByName(String name) throws FinderException, RemoteException;
    }
    /**
     * The next and previous accessors are used only by the self-relationship test, which adds that
     * relation to the descriptor.
     */
    public static abstract class OrderBean implements EntityBean {
        public abstract int getId();
        public abstract void setId(int id);
        public abstract double getTotal();
        public abstract void setTotal(double total);
        public abstract String getStatus();
        public abstract void setStatus(String status);
        public abstract OrderLocal getNext();
        public abstract void setNext(OrderLocal next);
        public abstract OrderLocal getPrevious();
        public abstract void setPrevious(OrderLocal previous);
    }
    /**
     * Its public id field is expected to become the primary key field, and it matches the CMP
     * field id.
     */
    public static class OrderKey implements java.io.Serializable {
        public int id;
    }
    public interface OrderLocalHome extends EJBLocalHome {
        Collection findBig(double total) throws FinderException;
    }
    public interface OrderLocal extends EJBLocalObject {}

    static File root = new File("target/entity-server");
    static String descriptor;
    /**
     * Counts the modules deployed so far, giving each one its own directory: module0, module1 and
     * so on.
     */
    static int modules;
    static EJBJarMetaData ejbJar;

    @BeforeClass
    public static void start() throws Exception {
        new File(root, "SERVER-INF").mkdirs();
        File[] settings = new File("servers/default/SERVER-INF").listFiles();
        for (int i = 0; i < settings.length; i++) {
            // Only plain files are copied, and any subdirectory of the default settings is
            // skipped.
            if (settings[i].isFile())
                Files.copy(settings[i].toPath(), new File(root, "SERVER-INF/" + settings[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Kept as a string so each test can derive a changed descriptor from it with replace.
        descriptor = new String(Files.readAllBytes(new File("src/test/resources/jrun/ejb/metadata/ejb-jar.xml").toPath()), "UTF-8");
        JRun.shutdown();
        JRun.start(root);
        ejbJar = deploy(descriptor);
    }

    @AfterClass
    public static void stop() {
        JRun.shutdown();
    }

    /**
     * Deploys a module of that descriptor on the started server, as the start deploys each module.
     */
    static EJBJarMetaData deploy(String ejbJarXml) throws Exception {
        // The counter is static and never reset, so the directories of an earlier run under
        // target/entity-modules are reused and overwritten.
        File module = new File("target/entity-modules/module" + modules++);
        new File(module, "META-INF").mkdirs();
        Files.write(new File(module, "META-INF/ejb-jar.xml").toPath(), ejbJarXml.getBytes("UTF-8"));
        // Deploys through a new EJBService instance and returns its metadata; DeploymentException
        // from a bad descriptor reaches the caller.
        return new EJBService().deploy(module);
    }

    /**
     * Calls the setter for that property name and returns what the getter then reads, which checks
     * that the generated accessors share one store.
     */
    static Object property(Object bean, String name, Class type, Object value) throws Exception {
        bean.getClass().getMethod("set" + name, new Class[] { type }).invoke(bean, new Object[] { value });
        return bean.getClass().getMethod("get" + name, new Class[0]).invoke(bean, new Object[0]);
    }

    @Test(timeout = 60000)
    public void deploysRelatedBeansWithGeneratedClassesAndQueries() throws Exception {
        EntityMetaData customer = (EntityMetaData) ejbJar.getEnterpriseBean("CustomerEJB");
        EntityMetaData order = (EntityMetaData) ejbJar.getEnterpriseBean("OrderEJB");
        Class customerClass = customer.getBeanClass();
        // The generated class has a name of its own, different from the declared nested class, and
        // is concrete so it can be instantiated.
        assertEquals("jrun.jrun.ejb.metadata.JRunEntityMetaDataTest$CustomerBean", customerClass.getName());
        assertFalse(Modifier.isAbstract(customerClass.getModifiers()));
        Object bean = customerClass.newInstance();
        assertEquals("Ann", property(bean, "Name", String.class, "Ann"));
        assertEquals(Collections.EMPTY_LIST, property(bean, "Orders", Collection.class, Collections.EMPTY_LIST));
        // The primitive double is passed as a Double, and reflection unboxes it for the setter and
        // boxes the getter's result.
        assertEquals(Double.valueOf(2.5), property(order.getBeanClass().newInstance(), "Total", double.class, Double.valueOf(2.5)));
        // The CMR field's metadata points at the public field of the same name on the generated
        // class.
        assertEquals(customerClass.getField("orders"), ((CMRFieldMetaData) customer.getCmrFields().get("orders")).getField());

        // primary keys: a named key field, the public fields of a key class
        assertEquals(String.class, customer.getPrimaryKeyClass());
        // A String key class with a primary key field named id resolves to the generated public id
        // field.
        assertEquals(customerClass.getField("id"), customer.getPrimaryKeyField("id").getField());
        assertEquals(OrderKey.class, order.getPrimaryKeyClass());
        // With a key class, the key fields are the CMP fields matching its public fields: here
        // only id, so total is not one.
        assertSame(order.getCMPField("id"), order.getPrimaryKeyFields().next());
        assertNull(order.getPrimaryKeyField("total"));

        // finders on the home and on the local home, an ejbSelect on the bean class
        QueryMethodMetaData finder = customer.getQuery("findByName").getQueryMethodMetaData();
        // The method interface tells where the finder is declared: Home for the remote home,
        // LocalHome for the local home.
        assertEquals("Home", finder.getMethodIntf());
        finder = order.getQuery("findBig").getQueryMethodMetaData();
        assertEquals("LocalHome", finder.getMethodIntf());
        QueryMethodMetaData select = customer.getQuery("ejbSelectStatuses").getQueryMethodMetaData();
        // For an ejbSelect method, the return and parameter types come from the abstract method on
        // the bean class.
        assertEquals(Collection.class, select.getReturnType());
        assertEquals(Arrays.asList(new Class[] { OrderLocal.class }), Arrays.asList(select.getParameterTypes()));

        // the customers of an order: the relationship is navigable from the customer only
        assertEquals("Select OBJECT(a) From Customer AS a, IN(a.orders) b WHERE b = ?1", customer.getQuery("jrunorders").getEJBQL());
        // The order has no jrunorders query because it has no field pointing back to its customer.
        assertNull(order.getQuery("jrunorders"));
        assertEquals(3, customer.getParsedEJBQLQueries().size());
        assertNotNull(order.getParsedEJBQLQueries().get("findBig"));
    }

    @Test(timeout = 60000)
    public void generatedKeyForAnUnknownKeyClassAndMappingsForCMP1() throws Exception {
        // A java.lang.Object key class and a CMP version of 1.x, set in place of the abstract
        // schema name, make this module differ from the shared descriptor.
        EJBJarMetaData jar = deploy(descriptor.replace("jrun.ejb.metadata.EntityMetaDataTest$OrderKey", "java.lang.Object")
                .replace("<abstract-schema-name>Order</abstract-schema-name>", "<cmp-version>1.x</cmp-version>"));
        EntityMetaData order = (EntityMetaData) jar.getEnterpriseBean("OrderEJB");
        assertEquals(Object.class, order.getPrimaryKeyClass());
        // With Object as the key class, a key field named jrunKey is generated on the bean class.
        assertEquals("jrunKey", order.getPrimKeyField());
        assertEquals(order.getBeanClass().getField("jrunKey"), order.getPrimaryKeyField("jrunKey").getField());
        JDBCMappingsMetaData mappings = (JDBCMappingsMetaData) order.getStoreMetaData();
        // The store metadata then holds mappings named after the bean (table OrderEJB) and after
        // each field (column total).
        assertEquals("OrderEJB", mappings.getTable());
        assertEquals("total", mappings.getColumn("total"));
        // No EJB QL is parsed for this CMP 1.x bean.
        assertTrue(order.getParsedEJBQLQueries().isEmpty());
    }

    @Test(timeout = 60000)
    public void relationshipOfABeanWithItselfResolvesBothFields() throws Exception {
        // One relationship role with multiplicity One on OrderEJB; X is replaced by a field name
        // to make the two roles.
        String role = "<ejb-relationship-role><multiplicity>One</multiplicity><relationship-role-source><ejb-name>OrderEJB"
                + "</ejb-name></relationship-role-source><cmr-field><cmr-field-name>X</cmr-field-name></cmr-field></ejb-relationship-role>";
        // Both roles name OrderEJB, giving a one-to-one relation of the bean with itself through
        // next and previous.
        EJBJarMetaData jar = deploy(descriptor.replace("</relationships>",
                "<ejb-relation>" + role.replace("X", "next") + role.replace("X", "previous") + "</ejb-relation></relationships>"));
        EntityMetaData order = (EntityMetaData) jar.getEnterpriseBean("OrderEJB");
        // Each of the two fields resolves to its own public field, even though both roles name the
        // same bean.
        assertEquals(order.getBeanClass().getField("next"), ((CMRFieldMetaData) order.getCmrFields().get("next")).getField());
        assertEquals(order.getBeanClass().getField("previous"), ((CMRFieldMetaData) order.getCmrFields().get("previous")).getField());
    }

    @Test(timeout = 60000)
    public void wrongDescriptorsFailDeploymentWithTheirMessage() throws Exception {
        // Triples of text to find, its replacement, and a piece of the expected message; e.g. the
        // first case replaces "<primkey-field>id" by "<primkey-field>code" and expects the message
        // to contain "The primary key field code is not a CMP field".
        String[] cases = {
            "<primkey-field>id", "<primkey-field>code", "The primary key field code is not a CMP field",
            "<field-name>name", "<field-name>nick", "has no public field nick",
            "c.name LIKE", "c.nmae LIKE", "abstract schema Customer has no CMP or CMR field nmae",
            "FROM Customer c", "FROM Client c", "unknown abstract schema Client",
            "OBJECT(c)", "OBJECT(x)", "unknown identification variable x",
            "c.name LIKE", "c.name.size LIKE", "path c.name.size cannot be navigated past name",
            "LIKE ?1", "LIKE ?2", "the method has no parameter ?2",
            "c.name LIKE ?1", "c.name = 5", "the operands of = do not match",
            "c.orders IS EMPTY", "c.name IS EMPTY", "c.name cannot stand",
            "c.name LIKE ?1", "c.name ?1", "condition expected at ?1",
        };
        // Steps by three through the triples, deploying each edited descriptor on its own.
        for (int i = 0; i < cases.length; i += 3) {
            try {
                deploy(descriptor.replace(cases[i], cases[i + 1]));
                // fail throws AssertionError, which the catch below does not catch; its message is
                // the replacement, naming the case that deployed.
                fail(cases[i + 1]);
            } catch (DeploymentException e) {
                // The check is a substring search, so the expected text may be any part of the
                // full message.
                assertTrue(e.getMessage(), e.getMessage().indexOf(cases[i + 2]) >= 0);
            }
        }
    }
}
