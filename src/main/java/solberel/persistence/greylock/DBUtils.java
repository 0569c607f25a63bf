package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC helpers. A null result set has no rows, and closing null does nothing.
 */
public class DBUtils
{

  public static boolean next(ResultSet rs)
    throws SQLException
  {
    return rs != null && rs.next();
  }

  public static String getString(ResultSet rs, int col)
    throws SQLException
  {
    return rs.getString(col);
  }

  public static int getInt(ResultSet rs, int col)
    throws SQLException
  {
    return rs.getInt(col);
  }

  public static boolean getBoolean(ResultSet rs, int col)
    throws SQLException
  {
    return rs.getBoolean(col);
  }

  /**
   * A failure to close is ignored, so that it does not hide the failure that led here.
   */
  public static void close(ResultSet rs)
  {
    try {
      if (rs != null) {
        rs.close();
      }
    }
    catch(SQLException e) {
    }
  }

  public static void close(Statement stmt)
  {
    try {
      if (stmt != null) {
        stmt.close();
      }
    }
    catch(SQLException e) {
    }
  }

  public static void close(Connection con)
  {
    try {
      if (con != null) {
        con.close();
      }
    }
    catch(SQLException e) {
    }
  }

}
