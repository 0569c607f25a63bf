package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the collected statements one after the other on one Statement; the first failure stops
 * the run. The list is emptied after a full run.
 */
public abstract class AbstractDBInvoker
  implements DBInvoker
{

  private List _sql=new ArrayList();

  public void append(String sql)
  {
    _sql.add(sql);
  }

  public void execute(Connection con)
    throws SQLException
  {
    Statement stmt=null;
    try {
      stmt=con.createStatement();
      Iterator iterator=_sql.iterator();
      while(iterator.hasNext()) {
        stmt.execute((String) iterator.next());
      }
      _sql.clear();
    }
    finally {
      DBUtils.close(stmt);
    }
  }

}
