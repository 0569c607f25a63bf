package jrun.sql.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Query results of a pool by SQL text: at most size queries are kept, the least recently used
 * one going first, and a result older than the refresh interval (seconds) is read again.
 */
public class SQLCache {

    private JDBCPool pool;
    private int size;
    private long refreshMillis;
    // SQL text to Object[] {Long time read, List rows}, in access order
    private LinkedHashMap entries = new LinkedHashMap(16, 0.75f, true);

    public SQLCache(JDBCPool pool, int size, int refreshInterval) {
        this.pool = pool;
        this.size = size;
        this.refreshMillis = refreshInterval * 1000L;
    }

    /**
     * The rows of a query, each an Object[] of its column values.
     */
    public synchronized List query(String sql) throws SQLException {
        Object[] entry = (Object[]) entries.get(sql);
        if (entry == null || System.currentTimeMillis() - ((Long) entry[0]).longValue() >= refreshMillis) {
            entry = new Object[] { new Long(System.currentTimeMillis()), read(sql) };
            entries.put(sql, entry);
            Iterator i = entries.keySet().iterator();
            while (entries.size() > size && i.hasNext()) {
                i.next();
                i.remove();
            }
        }
        return (List) entry[1];
    }

    private List read(String sql) throws SQLException {
        List rows = new ArrayList();
        Connection con = pool.requestConnection();
        Statement s = null;
        ResultSet rs = null;
        try {
            s = con.createStatement();
            rs = s.executeQuery(sql);
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } finally {
            JDBCPool.closeResources(con, s, rs);
        }
        return rows;
    }

    /**
     * Every cached result is read again on its next query.
     */
    public synchronized void forceRefresh() {
        entries.clear();
    }
}
