package jrun.ejb;

import javax.ejb.EJBException;

/**
 * A failure that lies outside the scope of the call's transaction: the container passes it to the
 * caller as it is and leaves the transaction unmarked.
 */
public class OutsideTransactionScopeException extends EJBException {

    public OutsideTransactionScopeException(String message) {
        super(message);
    }
}
