/*
 * Holds an auth-constraint's role names in the order they are added; duplicates and nulls are
 * stored as given.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The auth-constraint element of a security-constraint.
 */
public class AuthConstraintMetaData {

	private List roleNames = new ArrayList();

	public void addRoleName(String roleName) {
		roleNames.add(roleName);
	}

	public Iterator getRoleNames() {
		return roleNames.iterator();
	}
}
