/*
 * VariableInfo whose reported name can be replaced: once filterVariables sets attributeVarName,
 * getVarName returns it instead of the declared name.
 */
package jrun.jsp.runtime;

import javax.servlet.jsp.tagext.VariableInfo;

public class JSTVariableInfo extends VariableInfo
{
    /**
     * Name of the tag attribute that supplies the variable name, or null when the name is fixed.
     */
    private String  attrName;
    private String  attributeVarName;

    public JSTVariableInfo(String name, String attrName, String cls, 
                           boolean declare, int scope)
    {
        super(name, cls, declare, scope);
        this.attrName = attrName;
    }

    public String getVarName()
    {
        if (attributeVarName == null) {
            return super.getVarName();
        }
        return attributeVarName;
    }

    public String getAttributeName()
    {
        return attrName;
    }
    
    public void setAttributeVarName(String attributeVarName)
    {
        this.attributeVarName = attributeVarName;
    }
}
