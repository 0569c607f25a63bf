/*
 * Pairs a trans-attribute with the method elements it covers, and turns the attribute text into a
 * transaction-type byte by its position in a fixed name table; callers compare method matches
 * across these elements to pick the most specific one.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.transaction.TransactionTypes;

import solberel.xml.XMLMetaData;

/**
 * A container-transaction element: the trans-attribute of the methods it names.
 */
public class ContainerTransactionMetaData extends XMLMetaData {

    // in the order of the TransactionTypes values
    private static final String[] ATTRIBUTES = { "NotSupported", "Required", "Supports", "RequiresNew",
            "Mandatory", "Never" };

    private List methodMetaData = new ArrayList();
    private String transAttribute;

    public void addMethod(MethodMetaData method) {
        methodMetaData.add(method);
    }

    public Iterator getMethods() {
        return methodMetaData.iterator();
    }

    public void setTransAttribute(String transAttribute) {
        this.transAttribute = transAttribute;
    }

    public byte getTransactionType() {
        // Matching ignores case, so "requiresnew" gives 3; a missing or unknown attribute matches
        // no name and falls through to UNSPECIFIED.
        for (byte type = 0; type < ATTRIBUTES.length; type++) {
            if (ATTRIBUTES[type].equalsIgnoreCase(transAttribute))
                return type;
        }
        return TransactionTypes.UNSPECIFIED;
    }
}
