package jrun.transaction;

import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import jrun.naming.NamingService;

import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;

/**
 * A transaction domain: it holds that domain's transaction manager and, while running, binds it in
 * the server's naming context as "TransactionManager" (the default domain) or
 * "<domain>/TransactionManager", and itself as "JRunTransactionService-Domain/<domain>".
 */
public class TXDomainService extends ServiceAdapter {

    private TransactionManager transactionManager;
    private String domain;

    public TXDomainService(TransactionManager transactionManager) {
        this(null, transactionManager);
    }

    /**
     * @param domain the domain's name; null for the default domain
     */
    public TXDomainService(String domain, TransactionManager transactionManager) {
        this.domain = domain;
        this.transactionManager = transactionManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * The running service of the named domain, or null.
     */
    public static TXDomainService getDomain(String domain) {
        try {
            return (TXDomainService) NamingService.serverContext.lookup("JRunTransactionService-Domain/" + domain);
        } catch (NamingException e) {
            return null;
        }
    }

    public void start() throws Exception {
        super.start();
        ContextUtil.rebind(NamingService.serverContext, managerName(), transactionManager);
        ContextUtil.rebind(NamingService.serverContext, serviceName(), this);
    }

    public void stop() throws Exception {
        NamingService.serverContext.unbind(managerName());
        NamingService.serverContext.unbind(serviceName());
        super.stop();
    }

    private String managerName() {
        return domain == null ? "TransactionManager" : domain + "/TransactionManager";
    }

    private String serviceName() {
        return "JRunTransactionService-Domain/" + (domain == null ? "DefaultDomain" : domain);
    }
}
