/*
 * Has no members of its own, so it inherits everything from AbstractDBInvoker.
 */
package solberel.persistence.greylock;

public class SQLServerDBInvoker
extends AbstractDBInvoker
{

}
