package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import solberel.util.StringUtils;

/**
 * A stored type's name and columns. The columns are read at construction, by initColumnMap, and
 * kept by property name in name order.
 */
public abstract class CFODBMetaData
{

  private String _typeName;

  private Name _name;

  private Map _columns=new TreeMap();

  private StringBuffer _insertSql=new StringBuffer();

  public CFODBMetaData(String typeName, Connection con)
    throws Exception
  {
    _typeName=typeName;
    _name=new Name(typeName);
    this.initColumnMap(con);
  }

  abstract void initColumnMap(Connection con)
    throws Exception;

  public String getTypeName()
  {
    return _typeName;
  }

  public Name getName()
  {
    return _name;
  }

  public String getTableName()
  {
    return _name.getTableName();
  }

  public Map getColumnsMetaData()
  {
    return _columns;
  }

  public StringBuffer getInsertSql()
  {
    return _insertSql;
  }

  /**
   * Appends each column's quoted name after the key column, then the values list up to its closing
   * parenthesis: one parameter for the key and one for each column.
   */
  void addInsertList(StringBuffer sb)
  {
    Iterator iterator=_columns.values().iterator();
    while(iterator.hasNext()) {
      sb.append(" , ");
      sb.append(StringUtils.surroundWithQuotes(((CFODBColumnMetaData) iterator.next()).getColumnName()));
    }
    sb.append(" ) VALUES ( ?");
    for (int i=0; i < _columns.size(); i++) {
      sb.append(" , ?");
    }
  }

}
