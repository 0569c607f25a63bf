package jrun.jms.core.messagemgr.storage;

import java.util.SortedSet;

/**
 * A sorted set that offers only single-element operations, first() and iteration.
 */
public interface RestrictedSortedSet extends SortedSet {
}
