package jrun.ejb.metadata;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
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
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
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

    public static abstract class Bean implements EntityBean {
        public void setEntityContext(EntityContext context) {}
        public void unsetEntityContext() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbLoad() {}
        public void ejbStore() {}
        public void ejbRemove() {}
    }
    public static abstract class CustomerBean extends Bean {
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
    public interface Customer extends EJBObject {}
    public interface CustomerLocalHome extends EJBLocalHome {}
    public interface CustomerLocal extends EJBLocalObject {}
    public static abstract class OrderBean extends Bean {
        public abstract int getId();
        public abstract void setId(int id);
        public abstract double getTotal();
        public abstract void setTotal(double total);
        public abstract String getStatus();
        public abstract void setStatus(String status);
    }
    public static class OrderKey implements java.io.Serializable {
        public int id;
    }
    public interface OrderLocalHome extends EJBLocalHome {
        Collection findBig(double total) throws FinderException;
    }
    public interface OrderLocal extends EJBLocalObject {}

    static File root = new File("target/entity-server");
    static String descriptor;
    static int modules;
    static EJBJarMetaData ejbJar;

    @BeforeClass
    public static void start() throws Exception {
        new File(root, "SERVER-INF").mkdirs();
        File[] settings = new File("servers/default/SERVER-INF").listFiles();
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].isFile())
                Files.copy(settings[i].toPath(), new File(root, "SERVER-INF/" + settings[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        InputStream in = EntityMetaDataTest.class.getResourceAsStream("ejb-jar.xml");
        descriptor = new String(in.readAllBytes(), "UTF-8");
        in.close();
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
        File module = new File(root, "module" + modules++);
        new File(module, "META-INF").mkdirs();
        Files.write(new File(module, "META-INF/ejb-jar.xml").toPath(), ejbJarXml.getBytes("UTF-8"));
        return new EJBService().deploy(module);
    }

    static Object property(Object bean, String name, Class type, Object value) throws Exception {
        bean.getClass().getMethod("set" + name, new Class[] { type }).invoke(bean, new Object[] { value });
        return bean.getClass().getMethod("get" + name, new Class[0]).invoke(bean, new Object[0]);
    }

    static void assertFails(String ejbJarXml, String message) throws Exception {
        try {
            deploy(ejbJarXml);
            fail(message);
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf(message) >= 0);
        }
    }

    @Test(timeout = 60000)
    public void deploysRelatedBeansWithGeneratedClassesAndQueries() throws Exception {
        EntityMetaData customer = (EntityMetaData) ejbJar.getEnterpriseBean("CustomerEJB");
        EntityMetaData order = (EntityMetaData) ejbJar.getEnterpriseBean("OrderEJB");
        Class customerClass = customer.getBeanClass();
        assertEquals("jrun.jrun.ejb.metadata.JRunEntityMetaDataTest$CustomerBean", customerClass.getName());
        assertFalse(Modifier.isAbstract(customerClass.getModifiers()));
        Object bean = customerClass.newInstance();
        assertEquals("Ann", property(bean, "Name", String.class, "Ann"));
        assertEquals(Collections.EMPTY_LIST, property(bean, "Orders", Collection.class, Collections.EMPTY_LIST));
        assertEquals(Double.valueOf(2.5), property(order.getBeanClass().newInstance(), "Total", double.class, Double.valueOf(2.5)));
        assertEquals(customerClass.getField("orders"), ((CMRFieldMetaData) customer.getCmrFields().get("orders")).getField());

        // primary keys: a named key field, the public fields of a key class
        assertEquals(String.class, customer.getPrimaryKeyClass());
        assertEquals(customerClass.getField("id"), customer.getPrimaryKeyField("id").getField());
        assertEquals(OrderKey.class, order.getPrimaryKeyClass());
        assertSame(order.getCMPField("id"), order.getPrimaryKeyFields().next());
        assertNull(order.getPrimaryKeyField("total"));

        // finders on the home and on the local home, an ejbSelect on the bean class
        QueryMethodMetaData finder = customer.getQuery("findByName").getQueryMethodMetaData();
        assertEquals("Home", finder.getMethodIntf());
        assertTrue(finder.isRemote());
        finder = order.getQuery("findBig").getQueryMethodMetaData();
        assertEquals("LocalHome", finder.getMethodIntf());
        assertTrue(finder.isLocal());
        QueryMethodMetaData select = customer.getQuery("ejbSelectStatuses").getQueryMethodMetaData();
        assertEquals(Collection.class, select.getReturnType());
        assertEquals(Arrays.asList(new Class[] { OrderLocal.class }), Arrays.asList(select.getParameterTypes()));

        // the customers of an order: the relationship is navigable from the customer only
        assertEquals("Select OBJECT(a) From Customer AS a, IN(a.orders) b WHERE b = ?1", customer.getQuery("jrunorders").getEJBQL());
        assertNull(order.getQuery("jrunorders"));
        assertEquals(3, customer.getParsedEJBQLQueries().size());
        assertNotNull(order.getParsedEJBQLQueries().get("findBig"));
    }

    @Test(timeout = 60000)
    public void generatedKeyForAnUnknownKeyClassAndMappingsForCMP1() throws Exception {
        EJBJarMetaData jar = deploy(descriptor.replace("jrun.ejb.metadata.EntityMetaDataTest$OrderKey", "java.lang.Object")
                .replace("<abstract-schema-name>Order</abstract-schema-name>", "<cmp-version>1.x</cmp-version>"));
        EntityMetaData order = (EntityMetaData) jar.getEnterpriseBean("OrderEJB");
        assertEquals(Object.class, order.getPrimaryKeyClass());
        assertEquals("jrunKey", order.getPrimKeyField());
        assertEquals(order.getBeanClass().getField("jrunKey"), order.getPrimaryKeyField("jrunKey").getField());
        JDBCMappingsMetaData mappings = (JDBCMappingsMetaData) order.getStoreMetaData();
        assertEquals("OrderEJB", mappings.getTable());
        assertEquals("total", mappings.getColumn("total"));
        assertTrue(order.getParsedEJBQLQueries().isEmpty());
    }

    @Test(timeout = 60000)
    public void missingFieldsFailDeployment() throws Exception {
        assertFails(descriptor.replace("<primkey-field>id</primkey-field>", "<primkey-field>code</primkey-field>"),
                "The primary key field code is not a CMP field");
        assertFails(descriptor.replace("<field-name>name</field-name>", "<field-name>nick</field-name>"),
                "has no public field nick");
    }

    @Test(timeout = 60000)
    public void wrongEJBQLFailsWithItsMessage() throws Exception {
        EntityMetaData customer = (EntityMetaData) ejbJar.getEnterpriseBean("CustomerEJB");
        QueryMetaData query = customer.getQuery("findByName");
        String good = query.getEJBQL();
        String[] cases = {
            "SELECT OBJECT(c) FROM Customer c WHERE c.nmae = ?1", "abstract schema Customer has no CMP or CMR field nmae",
            "SELECT OBJECT(c) FROM Client c", "unknown abstract schema Client",
            "SELECT OBJECT(x) FROM Customer c", "unknown identification variable x",
            "SELECT OBJECT(c) FROM Customer c, Customer C", "variable C is declared twice",
            "SELECT OBJECT(c) FROM Customer c WHERE c.name.size = ?1", "c.name.size cannot be navigated past name",
            "SELECT OBJECT(c) FROM Customer c WHERE c.name = ?2", "no parameter ?2",
            "SELECT OBJECT(c) FROM Customer c WHERE c.name = 5", "operands of = do not match",
            "SELECT OBJECT(c) FROM Customer c WHERE c.name IS EMPTY", "c.name cannot stand",
            "SELECT OBJECT(c) FROM Customer c WHERE c.orders = ?1", "c.orders cannot stand",
            "SELECT OBJECT(c) FROM Customer c, IN(c.name) n", "c.name cannot stand",
            "SELECT OBJECT(c) FROM Customer c WHERE c.name ?1", "condition expected at ?1",
            "SELECT OBJECT(c) FROM Customer c WHERE", "identifier expected at end",
        };
        try {
            for (int i = 0; i < cases.length; i += 2) {
                query.setEJBQL(cases[i]);
                try {
                    customer.initEJBQLQueries();
                    fail(cases[i]);
                } catch (DeploymentException e) {
                    assertTrue(e.getMessage(), e.getMessage().indexOf(cases[i + 1]) >= 0);
                }
            }
        } finally {
            query.setEJBQL(good);
            customer.initEJBQLQueries();
        }
    }
}
