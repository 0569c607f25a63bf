/*
 * Tests MetaData, which reads a stored type's properties from the jrun_types and jrun_props tables
 * and builds column metadata and an INSERT statement from them. Each test loads the bundled schema
 * into an in-memory H2 database and inserts fixed rows, including a dotted type name, a name
 * containing a quote, and a parent stored as the text 'NULL'. The built SQL is then run against a
 * real table of matching shape.
 */
package solberel.persistence.greylock;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MetaDataTest
{

  Connection con;

  @Before
  public void setUp() throws Exception
  {
    // Without DB_CLOSE_DELAY, H2 drops this in-memory database when the connection closes in
    // tearDown, so each test starts from the script again.
    con=DriverManager.getConnection("jdbc:h2:mem:metadata");
    Statement st=con.createStatement();
    st.execute("RUNSCRIPT FROM 'classpath:/solberel/persistence/greylock/schema.sql'");
    // The quote in O'Brien is doubled for SQL. Its parent column holds the four-letter text
    // 'NULL', not SQL NULL.
    st.executeUpdate("INSERT INTO \"jrun_types\" VALUES (1, 'Person', NULL), (2, 'Book', 'base.Item'), (3, 'O''Brien', 'NULL'), (4, 'shop.Book', 'base.Item')");
    // relation 3 to Person, an arrayed string, a plain indexed string, relation 4 to a type that is not stored
    st.executeUpdate("INSERT INTO \"jrun_props\" VALUES (2, 'owner', 3, 0, 0, 1), (2, 'tags', 1, 1, 0, 12),"
      + " (2, 'title', 1, 0, 1, 12), (2, 'ghost', 4, 0, 0, 99), (3, 'age', 1, 0, 0, 4)");
    st.close();
  }

  @After
  public void tearDown() throws Exception
  {
    con.close();
  }

  @Test
  public void storedTypeGivesParentColumnsAndInsertSql() throws Exception
  {
    MetaData md=new MetaData("Book",con);
    assertEquals("base.Item",md.getName().getParentType());
    // The table name replaces the dots of the parent type with '$': base.Item becomes base$Item.
    assertEquals("base$Item",md.getName().getParentTable());
    // a type in a package: jrun_types holds its name with the dots
    assertEquals("base.Item",new MetaData("shop.Book",con).getName().getParentType());
    // Columns come back sorted by name, not in insertion order.
    assertEquals(Arrays.asList(new String[] { "ghost", "owner", "tags", "title" }),new ArrayList(md.getColumnsMetaData().keySet()));

    CFODBColumnMetaData owner=(CFODBColumnMetaData) md.getColumnsMetaData().get("owner");
    assertTrue(owner.isForeignKey());
    assertEquals("Person",owner.getForeignKeyTable());
    // A foreign-key column reports JDBC type 0, although its row stores 1.
    assertEquals(0,owner.getJdbcDataType());
    CFODBColumnMetaData tags=(CFODBColumnMetaData) md.getColumnsMetaData().get("tags");
    assertTrue(tags.isArrayed());
    assertFalse(tags.isForeignKey());
    assertEquals(Types.VARCHAR,tags.getJdbcDataType());
    assertTrue(((CFODBColumnMetaData) md.getColumnsMetaData().get("title")).isIndexed());
    CFODBColumnMetaData ghost=(CFODBColumnMetaData) md.getColumnsMetaData().get("ghost");
    assertFalse(ghost.isForeignKey());
    // A relation to a type with no jrun_types row is not treated as a foreign key, and its stored
    // type number 99 is kept as is.
    assertEquals(99,ghost.getJdbcDataType());

    md.buildInsertSql();
    String sql=md.getInsertSql().toString();
    // The id column, named after the type plus "$JRunID", comes first, then the sorted columns,
    // with one placeholder for each of the five.
    assertEquals("INSERT INTO \"Book\" ( \"Book$JRunID\" , \"ghost\" , \"owner\" , \"tags\" , \"title\" ) VALUES ( ? , ? , ? , ? , ?)",sql);

    // the statement runs on a table of that shape
    Statement st=con.createStatement();
    st.execute("CREATE TABLE \"Book\" (\"Book$JRunID\" INT, \"ghost\" INT, \"owner\" INT, \"tags\" VARCHAR(99), \"title\" VARCHAR(99))");
    PreparedStatement ps=con.prepareStatement(sql);
    for (int i=1; i <= 5; i++) {
      // Parameters 1 to 3 get Integers 1, 2 and 3. Parameters 4 and 5 get "v4" and "v5", so title
      // must read back as "v5".
      ps.setObject(i,i < 4 ? (Object) new Integer(i) : "v" + i);
    }
    assertEquals(1,ps.executeUpdate());
    ResultSet rs=st.executeQuery("SELECT \"title\" FROM \"Book\"");
    assertTrue(rs.next());
    assertEquals("v5",rs.getString(1));
  }

  @Test
  public void typeNameWithQuote() throws Exception
  {
    MetaData md=new MetaData("O'Brien",con);
    assertEquals(Arrays.asList(new String[] { "age" }),new ArrayList(md.getColumnsMetaData().keySet()));
    // the text "NULL" counts as no parent
    assertNull(md.getName().getParentType());

    // getTypeSQL must keep the quote inside the literal. Its third column is the property name,
    // and O'Brien has exactly one row.
    ResultSet rs=con.createStatement().executeQuery(MetaData.getTypeSQL("O'Brien"));
    assertTrue(rs.next());
    assertEquals("age",rs.getString(3));
    assertFalse(rs.next());
  }

}
