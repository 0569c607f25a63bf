/*
 * Tests SequencerFactory, which picks a sequencer by database kind and name over a DataSource and
 * keeps the last value in the jrun_sequencer table. Values step by the given increment. A second
 * sequencer with the same name continues from the stored value. Failures are reported as
 * DBSequencerException or DBException, with the cause kept.
 */
package solberel.persistence.greylock;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class SequencerFactoryTest
{

  static JdbcDataSource dataSource(String db, boolean withSchema) throws Exception
  {
    JdbcDataSource ds=new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. Each test uses its
    // own database name so that none sees another's values.
    ds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    if (withSchema) {
      Connection con=ds.getConnection();
      con.createStatement().execute("RUNSCRIPT FROM 'classpath:/solberel/persistence/greylock/schema.sql'");
      con.close();
    }
    return ds;
  }

  @Test
  public void valuesIncreaseByTheIncrement() throws Exception
  {
    JdbcDataSource ds=dataSource("seq",true);
    Sequencer orders=SequencerFactory.getSequencer("pointbase","orders",ds,5);
    assertTrue(orders instanceof TableSequencer);
    // With increment 5 the first value is 5 and the next is 10.
    assertEquals(5,orders.getNext());
    assertEquals(10,orders.getNext());
    // a second sequencer of the same name goes on from the table
    assertEquals(13,SequencerFactory.getSequencer("oracle","orders",ds,3,true).getNext());
    // The first sequencer rereads the table: after the other's 13 it gives 13 + 5 = 18, not 10 + 5
    // = 15.
    assertEquals(18,orders.getNext());
    // A new name starts at its increment: 1.
    assertEquals(1,SequencerFactory.getSequencer("sqlserver","items",ds,1).getNext());
  }

  @Test
  public void intSequencerFailsBeyondIntRangeAndKeepsItsValue() throws Exception
  {
    JdbcDataSource ds=dataSource("seqint",true);
    Sequencer small=SequencerFactory.getSequencer("oracle","big",ds,1);
    Connection con=ds.getConnection();
    con.createStatement().executeUpdate("UPDATE \"jrun_sequencer\" SET \"lastValue\" = 2147483646");
    con.close();
    // From 2147483646 the next value is Integer.MAX_VALUE. One more step would pass the int range,
    // so getNext throws SQLException and the stored value stays put.
    assertEquals(Integer.MAX_VALUE,small.getNext());
    try {
      small.getNext();
      fail();
    }
    catch(SQLException e) {
    }
    // The factory call with the extra true argument continues from the kept value and returns
    // 2147483648, one past the int range.
    assertEquals(2147483648L,SequencerFactory.getSequencer("oracle","big",ds,1,true).getNext());
  }

  @Test
  public void missingMappingIsWrapped() throws Exception
  {
    try {
      // "db2" has no mapping. The resulting NullPointerException comes back as the cause of a
      // DBSequencerException.
      SequencerFactory.getSequencer("db2","orders",dataSource("seqmissing",true),1);
      fail();
    }
    catch(DBSequencerException e) {
      assertTrue(e.getCause() instanceof NullPointerException);
    }
  }

  @Test
  public void failingConstructorSurfacesAsDBException() throws Exception
  {
    try {
      // Without the schema script there is no sequencer table. The SQLException from construction
      // comes back wrapped in a plain DBException, not a subclass.
      SequencerFactory.getSequencer("oracle","orders",dataSource("seqnotable",false),1,true);
      fail();
    }
    catch(DBException e) {
      assertEquals(DBException.class,e.getClass());
      assertTrue(e.getCause() instanceof SQLException);
    }
  }

}
