package jrun.ejb.metadata;

import java.util.Iterator;

import jrun.deployment.DeploymentException;
import jrun.transaction.TransactionTypes;

import solberel.util.RB;
import solberel.xml.XMLMetaData;

/**
 * Deployment metadata for one enterprise bean of an ejb-jar.xml.
 */
public abstract class EJBMetaData extends XMLMetaData implements TransactionTypes {

    private String ejbName;
    private String ejbClass;
    private transient Class beanClass;

    public EJBMetaData() {
        addAcronym("EJB");
    }

    public String getEJBName() {
        return ejbName;
    }

    public void setEJBName(String ejbName) {
        this.ejbName = ejbName;
    }

    public String getEJBClass() {
        return ejbClass;
    }

    public void setEJBClass(String ejbClass) {
        this.ejbClass = ejbClass;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    public void setBeanClass(Class beanClass) {
        this.beanClass = beanClass;
    }

    public EJBJarMetaData getEJBJarMetaData() {
        return (EJBJarMetaData) getParent();
    }

    public abstract boolean isSession();

    public abstract boolean isEntity();

    /**
     * Resolves the bean against the module's classes, which the thread's context class loader
     * loads. The kinds of bean add their own steps.
     */
    public void init() throws DeploymentException {
    }

    /**
     * Loads the ejb-class with the thread's context class loader.
     */
    public void initBeanClass() throws DeploymentException {
        try {
            setBeanClass(Thread.currentThread().getContextClassLoader().loadClass(ejbClass));
        } catch (ClassNotFoundException e) {
            throw new DeploymentException(RB.getString(this, "EJBMetaData.classNotFound", ejbClass, ejbName), e);
        }
    }

    /**
     * The transaction attribute that the descriptor's container-transaction elements give this
     * bean's method: the most specific method element wins (name and parameters, then name, then
     * "*"); UNSPECIFIED when none names the method.
     */
    public byte getMethodTransactionType(String methodName, Class[] parameterTypes, boolean remote) {
        byte type = UNSPECIFIED;
        int best = 0;
        for (Iterator i = getEJBJarMetaData().getContainerTransactions(); i.hasNext();) {
            ContainerTransactionMetaData transaction = (ContainerTransactionMetaData) i.next();
            for (Iterator m = transaction.getMethods(); m.hasNext();) {
                int match = ((MethodMetaData) m.next()).match(ejbName, methodName, parameterTypes, remote);
                if (match > best) {
                    best = match;
                    type = transaction.getTransactionType();
                }
            }
        }
        return type;
    }
}
