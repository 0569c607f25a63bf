package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import solberel.util.StringUtils;

/**
 * Hands out the values of one named row of the sequencer table: each call adds the increment to
 * the stored value and returns the new value. Without the bigint flag the values are read as int,
 * so one beyond the int range fails and the stored value stays.
 */
public class TableSequencer
  implements Sequencer
{

  static final String TABLE=StringUtils.surroundWithQuotes("jrun_sequencer");

  static final String NAME=StringUtils.surroundWithQuotes("name");

  static final String VALUE=StringUtils.surroundWithQuotes("lastValue");

  private String _name;

  private DataSource _ds;

  private int _increment;

  private boolean _bigint;

  public TableSequencer(String name, DataSource ds, int increment)
    throws SQLException
  {
    this(name,ds,increment,false);
  }

  /**
   * Adds the row, starting at 0, when the table has none for this name.
   */
  public TableSequencer(String name, DataSource ds, int increment, boolean bigint)
    throws SQLException
  {
    _name=name;
    _ds=ds;
    _increment=increment;
    _bigint=bigint;
    Connection con=null;
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      con=ds.getConnection();
      stmt=con.prepareStatement("SELECT " + VALUE + " FROM " + TABLE + " WHERE " + NAME + " = ?");
      stmt.setString(1,name);
      rs=stmt.executeQuery();
      if (!DBUtils.next(rs)) {
        DBUtils.close(stmt);
        stmt=con.prepareStatement("INSERT INTO " + TABLE + " ( " + NAME + " , " + VALUE + " ) VALUES ( ? , ? )");
        stmt.setString(1,name);
        stmt.setLong(2,0);
        stmt.executeUpdate();
      }
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
      DBUtils.close(con);
    }
  }

  public synchronized long getNext()
    throws Exception
  {
    Connection con=_ds.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    boolean autoCommit=con.getAutoCommit();
    try {
      con.setAutoCommit(false);
      stmt=con.prepareStatement("UPDATE " + TABLE + " SET " + VALUE + " = " + VALUE + " + ? WHERE " + NAME + " = ?");
      stmt.setInt(1,_increment);
      stmt.setString(2,_name);
      stmt.executeUpdate();
      DBUtils.close(stmt);
      stmt=con.prepareStatement("SELECT " + VALUE + " FROM " + TABLE + " WHERE " + NAME + " = ?");
      stmt.setString(1,_name);
      rs=stmt.executeQuery();
      if (!DBUtils.next(rs)) {
        throw new SQLException("No sequencer row: " + _name);
      }
      long next=_bigint ? rs.getLong(1) : rs.getInt(1);
      con.commit();
      return next;
    }
    catch(Exception e) {
      con.rollback();
      throw e;
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
      con.setAutoCommit(autoCommit);
      DBUtils.close(con);
    }
  }

}
