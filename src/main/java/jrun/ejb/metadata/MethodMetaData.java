package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * A method element: ejb-name, method-intf (Home, Remote, LocalHome or Local), method-name ("*" for
 * all) and method-params.
 */
public class MethodMetaData extends XMLMetaData {

    private String ejbName;
    private String methodIntf;
    private String methodName;
    private MethodParamsMetaData methodParamsMetaData;

    public MethodMetaData() {
        addAcronym("EJB");
    }

    public void setEJBName(String ejbName) {
        this.ejbName = ejbName;
    }

    public String getMethodIntf() {
        return methodIntf;
    }

    public void setMethodIntf(String methodIntf) {
        this.methodIntf = methodIntf;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public MethodParamsMetaData getMethodParamsMetaData() {
        return methodParamsMetaData;
    }

    public void setMethodParams(MethodParamsMetaData methodParamsMetaData) {
        this.methodParamsMetaData = methodParamsMetaData;
    }

    /**
     * An empty method-params element: a method without parameters.
     */
    public void setMethodParams(String empty) {
        methodParamsMetaData = new MethodParamsMetaData();
    }

    /**
     * How closely this element names the bean's method: 0 not at all, 1 by "*", 2 by name, 3 by
     * name and parameter types.
     */
    int match(String ejbName, String name, Class[] parameterTypes, boolean remote) {
        if (!ejbName.equals(this.ejbName) || (methodIntf != null && methodIntf.startsWith("Local") == remote))
            return 0;
        if ("*".equals(methodName))
            return 1;
        if (!name.equals(methodName))
            return 0;
        if (methodParamsMetaData == null)
            return 2;
        Object[] params = methodParamsMetaData.getMethodParamArray();
        if (params.length != parameterTypes.length)
            return 0;
        for (int i = 0; i < params.length; i++) {
            if (!((String) params[i]).trim().equals(parameterTypes[i].getTypeName()))
                return 0;
        }
        return 3;
    }
}
