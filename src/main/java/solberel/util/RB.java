/*
 * The shorter overloads pack one to three arguments into an array for the last overload, which
 * resolves the class, loads its bundle and formats the pattern.
 */
package solberel.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from the bundle "messages" of a class's package, formatted with MessageFormat.
 */
public class RB {

    public static String getString(Object objectOrClass, String key) {
        return getString(objectOrClass, key, new Object[0]);
    }

    public static String getString(Object objectOrClass, String key, Object arg1) {
        return getString(objectOrClass, key, new Object[] { arg1 });
    }

    public static String getString(Object objectOrClass, String key, Object arg1, Object arg2) {
        return getString(objectOrClass, key, new Object[] { arg1, arg2 });
    }

    public static String getString(Object objectOrClass, String key, Object arg1, Object arg2, Object arg3) {
        return getString(objectOrClass, key, new Object[] { arg1, arg2, arg3 });
    }

    public static String getString(Object objectOrClass, String key, Object[] args) {
        // Callers can pass a Class or any instance, such as this, which stands for its runtime
        // class.
        Class clazz = objectOrClass instanceof Class ? (Class) objectOrClass : objectOrClass.getClass();
        String pattern;
        try {
            // The bundle is loaded through the class's own loader in the default locale, so each
            // package's messages come from where that class was loaded.
            ResourceBundle bundle = ResourceBundle.getBundle(clazz.getPackage().getName() + ".messages",
                    java.util.Locale.getDefault(), clazz.getClassLoader());
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle or key yields the key itself instead of failing.
            return key;
        }
        // With no arguments the pattern is returned as written, so quotes and braces in it are not
        // interpreted by MessageFormat.
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
