/*
 * Holds one security-constraint: its web-resource-collections in the order added, plus at most one
 * auth-constraint and one user-data-constraint, each null until set.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A security-constraint element of web.xml.
 */
public class SecurityConstraintMetaData {

	/**
	 * Read only through an iterator; calling remove on that iterator takes an entry out of this
	 * list.
	 */
	private List webResourceCollections = new ArrayList();
	private AuthConstraintMetaData authConstraint;
	private UserDataConstraintMetaData userDataConstraint;

	public void addWebResourceCollection(WebResourceCollectionMetaData collection) {
		webResourceCollections.add(collection);
	}

	public Iterator getWebResourceCollections() {
		return webResourceCollections.iterator();
	}

	public AuthConstraintMetaData getAuthConstraint() {
		return authConstraint;
	}

	/**
	 * A second call replaces the first auth-constraint rather than merging the role names of both.
	 */
	public void setAuthConstraint(AuthConstraintMetaData authConstraint) {
		this.authConstraint = authConstraint;
	}

	public UserDataConstraintMetaData getUserDataConstraint() {
		return userDataConstraint;
	}

	public void setUserDataConstraint(UserDataConstraintMetaData userDataConstraint) {
		this.userDataConstraint = userDataConstraint;
	}
}
