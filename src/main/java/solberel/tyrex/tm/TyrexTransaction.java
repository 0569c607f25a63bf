package solberel.tyrex.tm;

import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

/**
 * A transaction of the server's transaction manager, known by its global Xid.
 */
public abstract class TyrexTransaction implements Transaction {

    public abstract Xid getXid();
}
