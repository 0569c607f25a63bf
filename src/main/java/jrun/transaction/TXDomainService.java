package jrun.transaction;

import javax.transaction.TransactionManager;

/**
 * A transaction domain of a clustered server, bound as "JRunTransactionService-Domain/<domain>":
 * it holds that domain's transaction manager.
 */
public class TXDomainService {

    private TransactionManager transactionManager;

    public TXDomainService(TransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
}
