package jrun.ejb.metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.deployment.DeploymentException;
import jrun.ejb.ejbql.EjbQLDriver;

import solberel.xml.XMLMetaData;

/**
 * An EJB module's META-INF/ejb-jar.xml: its enterprise beans, their relationships and the
 * container-transaction elements of its assembly descriptor.
 */
public class EJBJarMetaData extends XMLMetaData {

    private List clientInvokableMetaData = new ArrayList();
    private List containerTransactionMetaData = new ArrayList();
    private List relations = new ArrayList();
    private File temporaryDirectory;
    private String defaultDataSource;

    public EJBJarMetaData() {
        addAcronym("EJB");
    }

    public void addSession(SessionMetaData sessionMetaData) {
        sessionMetaData.setParent(this);
    }

    public void addEntity(EntityMetaData entityMetaData) {
        entityMetaData.setParent(this);
    }

    public void addEJBRelation(EJBRelationMetaData ejbRelationMetaData) {
        relations.add(ejbRelationMetaData);
    }

    /**
     * The ejb-relation elements inside relationships.
     */
    public void setRelationships(EJBJarMetaData part) {
        relations.addAll(part.relations);
    }

    /**
     * Where the classes generated for the module are written.
     */
    public File getTemporaryDirectory() {
        return temporaryDirectory;
    }

    public void setTemporaryDirectory(File temporaryDirectory) {
        this.temporaryDirectory = temporaryDirectory;
    }

    public String getDefaultDataSource() {
        return defaultDataSource;
    }

    public void setDefaultDataSource(String defaultDataSource) {
        this.defaultDataSource = defaultDataSource;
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
     * Relationships are joined first; entity beans then get their related queries and parsed EJB-QL.
     */
    public void init() throws DeploymentException {
        for (int i = 0; i < relations.size(); i++)
            ((EJBRelationMetaData) relations.get(i)).init(this);
        for (int i = 0; i < clientInvokableMetaData.size(); i++)
            ((EJBMetaData) clientInvokableMetaData.get(i)).init();
        EjbQLDriver driver = new EjbQLDriver();
        for (int i = 0; i < clientInvokableMetaData.size(); i++) {
            Object bean = clientInvokableMetaData.get(i);
            if (bean instanceof EntityMetaData && ((EntityMetaData) bean).isCMP20()) {
                EntityMetaData entityMetaData = (EntityMetaData) bean;
                entityMetaData.setEJBQLDriver(driver);
                entityMetaData.initRelationships();
                entityMetaData.initEJBQLQueries();
            }
        }
    }
}
