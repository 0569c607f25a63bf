package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * A bean that clients call through its home and component interfaces (remote, local or both).
 * The remote home is bound in JNDI under jndi-name (the ejb-name when none is given), the local
 * home under local-jndi-name (when none is given: jndi-name for a bean without remote home, else
 * "local/" and jndi-name).
 */
public abstract class ClientInvokableMetaData extends EJBMetaData {

    private String home;
    private String remote;
    private String localHome;
    private String local;
    private String jndiName;
    private String localJNDIName;
    private XMLMetaData jrunMetaData;

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getLocalHome() {
        return localHome;
    }

    public void setLocalHome(String localHome) {
        this.localHome = localHome;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public boolean isLocalInterfacesSupported() {
        return local != null;
    }

    public String getJNDIName() {
        return jndiName != null ? jndiName : getEJBName();
    }

    public void setJNDIName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getLocalJNDIName() {
        if (localJNDIName != null)
            return localJNDIName;
        return home == null ? getJNDIName() : "local/" + getJNDIName();
    }

    public void setLocalJNDIName(String localJNDIName) {
        this.localJNDIName = localJNDIName;
    }

    /**
     * The server's own settings of the bean; an entity bean's are made on first use.
     */
    public XMLMetaData getJRunMetaData() {
        if (jrunMetaData == null && isEntity())
            jrunMetaData = new jrun.ejb.metadata.jrun.EntityMetaData((EntityMetaData) this);
        return jrunMetaData;
    }
}
