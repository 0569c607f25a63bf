package jrun.ejb.metadata;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

/**
 * The test module's two CMP 2.x beans: a customer (remote and local views, key field id) holds
 * its orders (local view, key class OrderKey); an order does not know its customer.
 */
public class EntityBeans
{
   public static abstract class Bean implements EntityBean
   {
      public void setEntityContext(EntityContext context) {}
      public void unsetEntityContext() {}
      public void ejbActivate() {}
      public void ejbPassivate() {}
      public void ejbLoad() {}
      public void ejbStore() {}
      public void ejbRemove() {}
   }

   public static abstract class CustomerBean extends Bean
   {
      public abstract String getId();
      public abstract void setId(String id);
      public abstract String getName();
      public abstract void setName(String name);
      public abstract Collection getOrders();
      public abstract void setOrders(Collection orders);
      public abstract Collection ejbSelectStatuses(OrderLocal order) throws FinderException;
   }

   public interface CustomerHome extends EJBHome
   {
      Collection findByName(String name) throws FinderException, RemoteException;
   }

   public interface Customer extends EJBObject {}

   public interface CustomerLocalHome extends EJBLocalHome {}

   public interface CustomerLocal extends EJBLocalObject {}

   public static abstract class OrderBean extends Bean
   {
      public abstract int getId();
      public abstract void setId(int id);
      public abstract double getTotal();
      public abstract void setTotal(double total);
      public abstract String getStatus();
      public abstract void setStatus(String status);
   }

   public static class OrderKey implements java.io.Serializable
   {
      public int id;
   }

   public interface OrderLocalHome extends EJBLocalHome
   {
      Collection findBig(double total) throws FinderException;
   }

   public interface OrderLocal extends EJBLocalObject {}
}
