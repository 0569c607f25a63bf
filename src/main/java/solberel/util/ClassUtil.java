package solberel.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ClassUtil {

    private static final Class[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class,
            int.class, long.class, float.class, double.class, void.class };

    /**
     * The field of that name declared by the class or one of its superclasses, or null.
     */
    public static Field getField(Class clazz, String name) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        return null;
    }

    /**
     * The public method of that name whose parameters are the named types (class names, or
     * Class objects).
     */
    public static Method findMethod(Class clazz, String name, Object[] types, ClassLoader loader)
            throws ClassNotFoundException, NoSuchMethodException {
        Class[] parameterTypes = new Class[types == null ? 0 : types.length];
        for (int i = 0; i < parameterTypes.length; i++)
            parameterTypes[i] = types[i] instanceof Class ? (Class) types[i] : loadClass((String) types[i], loader);
        return clazz.getMethod(name, parameterTypes);
    }

    private static Class loadClass(String name, ClassLoader loader) throws ClassNotFoundException {
        String type = name.trim();
        if (type.endsWith("[]"))
            return java.lang.reflect.Array.newInstance(loadClass(type.substring(0, type.length() - 2), loader), 0).getClass();
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i].getName().equals(type))
                return PRIMITIVES[i];
        }
        return Class.forName(type, false, loader);
    }
}
