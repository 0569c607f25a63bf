/*
 * Chains two enumerations, draining the first before the second.
 */
package jrun.servlet;

import java.util.Enumeration;

/**
 * The elements of one enumeration, then those of another.
 */
public class SequenceEnumeration implements Enumeration {

	private Enumeration first;
	private Enumeration second;

	public SequenceEnumeration(Enumeration first, Enumeration second) {
		this.first = first;
		this.second = second;
	}

	public boolean hasMoreElements() {
		return first.hasMoreElements() || second.hasMoreElements();
	}

	public Object nextElement() {
		// The first is asked again on each call, so elements come strictly first-then-second with
		// no state of its own.
		return first.hasMoreElements() ? first.nextElement() : second.nextElement();
	}
}
