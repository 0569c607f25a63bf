package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.deployment.DeploymentException;

import solberel.xml.XMLMetaData;

/**
 * An EJB module's META-INF/ejb-jar.xml: its enterprise beans and the container-transaction
 * elements of its assembly descriptor.
 */
public class EJBJarMetaData extends XMLMetaData {

    private List clientInvokableMetaData = new ArrayList();
    private List containerTransactionMetaData = new ArrayList();

    public void addSession(SessionMetaData sessionMetaData) {
        sessionMetaData.setParent(this);
    }

    public void addContainerTransaction(ContainerTransactionMetaData containerTransactionMetaData) {
        containerTransactionMetaData.setParent(this);
    }

    /**
     * The elements inside enterprise-beans are bound on a part of their own and move here.
     */
    public void setEnterpriseBeans(EJBJarMetaData part) {
        take(part);
    }

    public void setAssemblyDescriptor(EJBJarMetaData part) {
        take(part);
    }

    private void take(EJBJarMetaData part) {
        List children = new ArrayList(part.clientInvokableMetaData);
        children.addAll(part.containerTransactionMetaData);
        for (int i = 0; i < children.size(); i++)
            ((XMLMetaData) children.get(i)).setParent(this);
    }

    public Iterator getEnterpriseBeans() {
        return clientInvokableMetaData.iterator();
    }

    /**
     * The bean of that ejb-name, or null.
     */
    public EJBMetaData getEnterpriseBean(String ejbName) {
        for (int i = 0; i < clientInvokableMetaData.size(); i++) {
            EJBMetaData bean = (EJBMetaData) clientInvokableMetaData.get(i);
            if (bean.getEJBName().equals(ejbName))
                return bean;
        }
        return null;
    }

    public Iterator getContainerTransactions() {
        return containerTransactionMetaData.iterator();
    }

    /**
     * Resolves every bean, with the module's class loader as the thread's context class loader.
     */
    public void init() throws DeploymentException {
        for (int i = 0; i < clientInvokableMetaData.size(); i++)
            ((EJBMetaData) clientInvokableMetaData.get(i)).init();
    }
}
