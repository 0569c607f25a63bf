/*
 * Wraps a name as a Principal; equality and hash use the name alone.
 */
package jrun.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal known by its name only.
 */
public class SimplePrincipal implements Principal, Serializable {

    private String name;

    public SimplePrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        // Equal to any Principal with the same name, of whatever class; a null name throws here.
        return o instanceof Principal && name.equals(((Principal) o).getName());
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
