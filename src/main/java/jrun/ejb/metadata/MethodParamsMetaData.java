package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A method-params element: the parameter type names, arrays written as "int[]".
 */
public class MethodParamsMetaData extends XMLMetaData {

    private List methodParams = new ArrayList();

    public void addMethodParam(String methodParam) {
        methodParams.add(methodParam);
    }

    public Object[] getMethodParamArray() {
        return methodParams.toArray();
    }
}
