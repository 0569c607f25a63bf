package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Collects SQL statements and runs them, in order, on a connection.
 */
public interface DBInvoker
{

  void append(String sql);

  void execute(Connection con)
    throws SQLException;

}
