/*
 * Reads an XML document into a DOM and walks it, calling public one-argument set or add methods
 * found by reflection, on this object at the root and on beans created for nested elements.
 * Attributes and text-only children are converted to the setter's simple type. Any other child is
 * bound by instantiating the setter's parameter type, filling it recursively and passing it to its
 * parent. Candidate method names are tried with the acronym spelling first and the plain
 * capitalized spelling second. setParent and remove separately keep a bean in a List field of its
 * parent chosen by class name.
 */
package solberel.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import solberel.util.MetaDataException;
import solberel.util.RB;

/**
 * Binds a deployment descriptor onto metadata beans: the element a-b-c calls setABC or addABC,
 * where a word that matches an acronym is written as that acronym.
 */
public class XMLMetaData {

    /**
     * Consulted only when the target being bound is itself an XMLMetaData.
     */
    private List acronyms = new ArrayList();
    private XMLMetaData parent;

    public XMLMetaData() {
        addAcronym("JNDI");
        addAcronym("JMS");
        addAcronym("SQL");
    }

    public void addAcronym(String acronym) {
        acronyms.add(acronym);
    }

    public XMLMetaData getParent() {
        return parent;
    }

    /**
     * Puts this object into the parent's list named after this object's class.
     */
    public void setParent(XMLMetaData parent) {
        // The parent is stored first because parentList reads it; the contains check keeps
        // repeated calls from adding the bean twice.
        this.parent = parent;
        List list = parentList();
        if (list != null && !list.contains(this))
            list.add(this);
    }

    /**
     * Takes this object out of its parent's list again.
     */
    public void remove() {
        List list = parentList();
        if (list != null)
            list.remove(this);
        // Cleared only after the removal, since parentList needs the old parent to find the list.
        parent = null;
    }

    private List parentList() {
        if (parent == null)
            return null;
        // Walks from the concrete class up to but not including XMLMetaData, so a subclass of a
        // bean class still lands in the list named after its superclass.
        for (Class c = getClass(); c != XMLMetaData.class; c = c.getSuperclass()) {
            // The simple name follows the last dot or $, so a.b.Outer$EjbRef looks for a field
            // named ejbRef.
            String simple = c.getName().substring(Math.max(c.getName().lastIndexOf('.'), c.getName().lastIndexOf('$')) + 1);
            String fieldName = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
            // The field may be declared anywhere in the parent's hierarchy; a same-named field
            // that is not a List is passed over.
            for (Class p = parent.getClass(); p != null; p = p.getSuperclass()) {
                try {
                    Field field = p.getDeclaredField(fieldName);
                    if (List.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        return (List) field.get(parent);
                    }
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }
        }
        return null;
    }

    public void parse(File file) throws MetaDataException {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // Only errors from opening or closing are wrapped here; a MetaDataException from
                // parsing passes through unchanged.
                parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MetaDataException(RB.getString(XMLMetaData.class, "XMLMetaData.readError", file, e.toString()), e);
        }
    }

    public void parse(InputStream in) throws MetaDataException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Descriptors name their DTDs by URL: none is fetched.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
            root = builder.parse(in).getDocumentElement();
        } catch (Exception e) {
            // Parser setup failures and malformed XML alike become a MetaDataException keeping the
            // original as cause.
            throw new MetaDataException(RB.getString(XMLMetaData.class, "XMLMetaData.parseError", e.toString()), e);
        }
        // The root element's own name selects no method; its attributes and children bind straight
        // onto this object.
        bind(this, root);
    }

    private static void bind(Object target, Element element) throws MetaDataException {
        NamedNodeMap attributes = element.getAttributes();
        // An attribute binds like a text-only child, so name="a" on an element and a child element
        // name holding a both reach setName on the same bean.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            bindValue(target, attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element))
                continue;
            Element child = (Element) children.item(i);
            // A child with no attributes and no element children is a simple value; its text is
            // trimmed before conversion.
            if (child.getAttributes().getLength() == 0 && !hasElements(child)) {
                bindValue(target, child.getNodeName(), child.getTextContent().trim());
                continue;
            }
            // Element names with no matching bean-typed setter are ignored rather than rejected.
            Method method = findMethod(target, child.getNodeName(), false);
            if (method == null)
                continue;
            try {
                // The parameter type needs a public no-argument constructor, and the bean is fully
                // bound before the parent's method receives it.
                Object value = method.getParameterTypes()[0].newInstance();
                bind(value, child);
                method.invoke(target, new Object[] { value });
            } catch (MetaDataException e) {
                // Rethrown as is so the message names the innermost element that failed.
                throw e;
            } catch (Exception e) {
                throw bindError(child.getNodeName(), e);
            }
        }
    }

    private static boolean hasElements(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element)
                return true;
        }
        return false;
    }

    private static void bindValue(Object target, String name, String text) throws MetaDataException {
        Method method = findMethod(target, name, true);
        if (method == null)
            return;
        Class type = method.getParameterTypes()[0];
        Object value;
        try {
            // A bad number such as 12a fails in valueOf and is reported as a bind error; for
            // booleans empty text means true, so an empty enabled element sets the flag, and any
            // text other than true in any letter case means false.
            if (type == int.class || type == Integer.class)
                value = Integer.valueOf(text);
            else if (type == long.class || type == Long.class)
                value = Long.valueOf(text);
            else if (type == boolean.class || type == Boolean.class)
                value = Boolean.valueOf(text.length() == 0 || Boolean.valueOf(text).booleanValue());
            else
                value = text;
            method.invoke(target, new Object[] { value });
        } catch (Exception e) {
            throw bindError(name, e);
        }
    }

    private static MetaDataException bindError(String name, Exception e) {
        // Reports the exception thrown inside the setter rather than the reflection wrapper around
        // it.
        Throwable cause = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
        return new MetaDataException(RB.getString(XMLMetaData.class, "XMLMetaData.bindError", name, cause.toString()), cause);
    }

    /**
     * The one-argument setter or adder for an element name; simple means a String, number or
     * boolean argument.
     */
    private static Method findMethod(Object target, String elementName, boolean simple) {
        List acronyms = target instanceof XMLMetaData ? ((XMLMetaData) target).acronyms : new ArrayList();
        // With JNDI registered, jndi-name yields JNDIName first and JndiName second.
        String[] names = { toMethodName(elementName, acronyms), toMethodName(elementName, new ArrayList()) };
        Method[] methods = target.getClass().getMethods();
        for (int n = 0; n < names.length; n++) {
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                String methodName = m.getName();
                // Only one-argument methods whose name is set or add followed by exactly the
                // candidate qualify; getMethods includes inherited public methods.
                if (m.getParameterTypes().length != 1 || methodName.length() < 4
                        || !(methodName.startsWith("set") || methodName.startsWith("add"))
                        || !methodName.substring(3).equals(names[n]))
                    continue;
                Class type = m.getParameterTypes()[0];
                // String, every primitive and the Integer, Long and Boolean wrappers count as
                // simple; any other type is treated as a nested bean.
                boolean isSimple = type == String.class || type.isPrimitive() || type == Integer.class
                        || type == Long.class || type == Boolean.class;
                // If several methods match, which one wins depends on the unspecified order
                // getMethods returns.
                if (isSimple == simple)
                    return m;
            }
        }
        return null;
    }

    private static String toMethodName(String elementName, List acronyms) {
        StringBuffer sb = new StringBuffer();
        // Empty pieces from doubled separators are skipped, so ejb--ref and ejb-ref both give
        // EjbRef.
        String[] words = elementName.split("[-_.]");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.length() == 0)
                continue;
            String acronym = null;
            // The last matching acronym wins, and its registered spelling replaces the word, so
            // sql becomes SQL.
            for (int a = 0; a < acronyms.size(); a++) {
                if (((String) acronyms.get(a)).equalsIgnoreCase(word))
                    acronym = (String) acronyms.get(a);
            }
            // Other words only have their first letter upper-cased, the rest kept as written:
            // resource-ref becomes ResourceRef.
            sb.append(acronym != null ? acronym : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return sb.toString();
    }
}
