/*
 * Hands out successive long values through getNext, which may throw.
 */
package solberel.persistence.greylock;

public interface Sequencer
{
  public long getNext()
  throws Exception;
}
