package jrun.transaction;

/**
 * The container-managed transaction attributes, as a bean's metadata gives them for a method.
 */
public interface TransactionTypes {

    byte NOT_SUPPORTED = 0;
    byte REQUIRED = 1;
    byte SUPPORTS = 2;
    byte REQUIRES_NEW = 3;
    byte MANDATORY = 4;
    byte NEVER = 5;
    /** No attribute given for the method: the container treats it as REQUIRED. */
    byte UNSPECIFIED = 6;
}
