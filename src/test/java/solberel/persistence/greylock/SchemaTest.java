/*
 * Tests the SQL that the database schema classes produce, and how PointbaseDBSchema removes its
 * default tables. Three schemas are checked to give the same rename statements. The drop is done
 * in two steps: dropDefaultObjects only queues statements on the invoker, and the invoker's
 * execute runs them.
 */
package solberel.persistence.greylock;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

public class SchemaTest
{

  @Test
  public void renameSQL() throws Exception
  {
    AbstractDBSchema[] schemas={ new OracleDBSchema("oracle"), new PointbaseDBSchema("pointbase"), new SQLServerDBSchema("sqlserver") };
    for (int i=0; i < schemas.length; i++) {
      // All three schemas, Oracle and Pointbase included, return the same sp_rename text.
      assertEquals("EXEC sp_rename 'a','b'\n",schemas[i].getRenameTableSQL("a","b"));
      assertEquals("EXEC sp_rename 'a_view','b_view'\n",schemas[i].getRenameViewSQL("a_view","b_view"));
      // The arguments are new name, old name and table, so the old column appears as t.[a] and the
      // new name as 'b'.
      assertEquals(" EXEC sp_rename 't.[a]','b', 'COLUMN' ",schemas[i].getRenameColumnSQL("b","a","t"));
      assertNull(schemas[i].getCreateSequencerProcedure());
    }
  }

  @Test
  public void pointbaseDropsItsDefaultTables() throws Exception
  {
    Connection con=DriverManager.getConnection("jdbc:h2:mem:schema");
    try {
      Statement st=con.createStatement();
      st.execute("RUNSCRIPT FROM 'classpath:/solberel/persistence/greylock/schema.sql'");
      st.execute("CREATE TABLE \"other\" (\"x\" INT)");
      // With jrun_props dropped, only two default tables remain, reported in the order jrun_types,
      // jrun_sequencer.
      st.execute("DROP TABLE \"jrun_props\"");
      PointbaseDBSchema schema=new PointbaseDBSchema("pointbase");
      assertEquals(Arrays.asList(new String[] { "jrun_types", "jrun_sequencer" }),schema.getDefaultTables(con));

      PointbaseDBInvoker inv=new PointbaseDBInvoker();
      schema.dropDefaultObjects(con,inv);
      // only collected so far
      assertEquals(2,schema.getDefaultTables(con).size());
      inv.execute(con);
      assertTrue(schema.getDefaultTables(con).isEmpty());
      // The other table must survive the drop of the default tables.
      st.executeQuery("SELECT * FROM \"other\"").close();
    }
    finally {
      con.close();
    }
  }

}
