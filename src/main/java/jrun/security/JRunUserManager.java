/*
 * Reads the users file under the server root, at the path in property users.file, once in init
 * into a name-to-password table and a name-to-roles map, which the getters then only read.
 */
package jrun.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;

/**
 * The users, passwords and roles of the server root's users file, SERVER-INF/users.properties:
 * user.NAME=PASSWORD and role.ROLE=NAME,NAME.
 */
public class JRunUserManager extends ServiceAdapter {

    private Properties passwords = new Properties();
    private Map roles = new HashMap();

    public void init() throws Exception {
        super.init();
        Properties users = new Properties();
        // A missing file makes init throw before anything is loaded.
        InputStream in = new FileInputStream(new File(JRun.getServerRoot(),
                JRun.getProperty("users.file", "SERVER-INF/users.properties")));
        try {
            users.load(in);
        } finally {
            in.close();
        }
        for (Iterator i = users.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.startsWith("user.")) {
                // For user.admin=pw, substring(5) strips the prefix user. and stores admin -> pw.
                passwords.put(key.substring(5), users.getProperty(key));
            } else if (key.startsWith("role.")) {
                // For role.ops=a, b the delimiters comma and space give tokens a and b, and each
                // gets role ops; empty tokens never arise.
                StringTokenizer names = new StringTokenizer(users.getProperty(key), ", ");
                while (names.hasMoreTokens()) {
                    String name = names.nextToken();
                    // A name in several role lines collects every such role in one set.
                    Set userRoles = (Set) roles.get(name);
                    if (userRoles == null)
                        roles.put(name, userRoles = new HashSet());
                    userRoles.add(key.substring(5));
                }
            }
        }
    }

    public boolean isUser(String name) {
        return passwords.containsKey(name);
    }

    public String getPassword(String name) {
        return passwords.getProperty(name);
    }

    public Set getRoles(String name) {
        Set userRoles = (Set) roles.get(name);
        // Unknown names get the shared empty set; others a read-only view.
        return userRoles == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(userRoles);
    }
}
