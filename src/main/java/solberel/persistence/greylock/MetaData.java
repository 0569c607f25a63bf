/*
 * Loads a type's schema description from the jrun_types and jrun_props tables into per-property
 * column metadata and insert SQL. The constructor runs super and then setParentName, which stores
 * any parent type on the Name returned by getName. initColumnMap and getTypeSQL share one static
 * query prefix, built once at class load, that ends in an open equality test on the type name.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import solberel.util.StringUtils;

public class MetaData
 extends CFODBMetaData
{

  String _primKey;

  String _parent;

  int _refType;

  String _tableName;

  static StringBuffer _sql;

  /**
   * setParentName runs after super, so the superclass constructor must already have set up getName
   * and getTypeName.
   */
  public MetaData(String typeName, Connection con)
    throws Exception
  {
    super(typeName,con);
    this.setParentName(con);
  }

  /**
   * Appends to the buffer from getInsertSql in this order: the quoted table name from getName, the
   * key column, whatever addInsertList adds, then the closing parenthesis.
   */
  void buildInsertSql()
    throws Exception
  {
    StringBuffer sb=this.getInsertSql();
    sb.append("INSERT INTO ");
    sb.append(StringUtils.surroundWithQuotes(this.getName().getTableName()));
    sb.append(" ( ");
    sb.append(StringUtils.surroundWithQuotes(this.getPrimKey()));
    this.addInsertList(sb);
    sb.append(")");
  }

  void setPrimKey(String name)
  {
  }

  /**
   * Table a$b gives key column a$b$JRunID, the same rule as Name.getPK.
   */
  String getPrimKey()
  {
    return this.getTableName() + "$JRunID";
  }

  /**
   * Finishes the prefix with a literal instead of a bind marker. For type a'b the clause ends with
   * the escaped text a''b, wrapped by surroundWithSingleQuotes.
   */
  static String getTypeSQL(String type)
  {
    return _sql.toString() + StringUtils.surroundWithSingleQuotes(escapeLiteral(type));
  }

  private static String escapeLiteral(String value)
  {
    if (value == null) {
      return null;
    }
    StringBuffer sb=new StringBuffer();
    for (int i=0; i < value.length(); i++) {
      char c=value.charAt(i);
      sb.append(c);
      if (c == '\'') {
        sb.append('\'');
      }
    }
    return sb.toString();
  }

  /**
   * Every row is visited, so the last usable parent wins. Rows holding SQL null or the text null,
   * in any letter case, are skipped. Closing happens in finally, so it also runs when the query
   * fails.
   */
  void setParentName(Connection con)
    throws Exception
  {
    // Compared against the type name, as jrun_types stores it (dots kept).
    String sql="SELECT " + StringUtils.surroundWithQuotes("parent") + " FROM " + StringUtils.surroundWithQuotes("jrun_types") + " WHERE " + StringUtils.surroundWithQuotes("name") + " = ?";
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      stmt=con.prepareStatement(sql);
      stmt.setString(1,this.getTypeName());
      rs=stmt.executeQuery();
      while(DBUtils.next(rs)) {
        String parent=DBUtils.getString(rs,1);
        if (parent != null && !parent.equalsIgnoreCase("null")) {
          this.getName().setParentType(parent);
        }
      }
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }
  }

  /**
   * Binds the type name to the prefix's open test and stores one column metadata object per row
   * under its property name. Columns are read by position, and column 7, the parent, is not read.
   */
  void initColumnMap(Connection con)
    throws Exception
  {
    ResultSet rs=null;
    PreparedStatement stmt=null;
    try {
      String sql=_sql.toString() + "?";
      stmt=con.prepareStatement(sql);
      stmt.setString(1,this.getTypeName());
      rs=stmt.executeQuery();
      while(DBUtils.next(rs)) {
        int refType = DBUtils.getInt(rs,2);
        String propName = DBUtils.getString(rs,3);
        boolean arrayed = DBUtils.getBoolean(rs,4);
        boolean searchable = DBUtils.getBoolean(rs,5);
        int dataType = DBUtils.getInt(rs,6);
        // The subquery can give the property type's name only when relationID is 3 or 4. When no
        // row matches, the value is SQL null.
        String forKeyTab=DBUtils.getString(rs,8);
        CFODBColumnMetaData metaData = new CFODBColumnMetaData();
        metaData.setColumnName(propName);
        metaData.setIsIndexed(searchable);
        metaData.setRefType(refType);
        metaData.setForeignKeyTable(forKeyTab);
        metaData.setArrayed(arrayed);
        if (!metaData.isForeignKey()) {
          metaData.setJdbcDataType(dataType);
        }
        this.getColumnsMetaData().put(propName,metaData);
      }
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }
  }

  static {
    // Nothing may append to this shared buffer after this block, since both users depend on the
    // text ending right after the equals sign.
    _sql=new StringBuffer();
    _sql.append(" SELECT \"a\".");
    _sql.append(StringUtils.surroundWithQuotes("typeID"));
    _sql.append(" , ");
    _sql.append(StringUtils.surroundWithQuotes("relationID"));
    _sql.append(" , \"b\".");
    _sql.append(StringUtils.surroundWithQuotes("name"));
    _sql.append(" AS \"propertyName\" , ");
    _sql.append("\"b\".");
    _sql.append(StringUtils.surroundWithQuotes("arrayed"));
    _sql.append(" , \"b\".");
    _sql.append(StringUtils.surroundWithQuotes("searchable"));
    _sql.append(" , \"b\".");
    _sql.append(StringUtils.surroundWithQuotes("propertyTypeID"));
    _sql.append(" , \"a\".");
    _sql.append(StringUtils.surroundWithQuotes("parent"));
    _sql.append(" , (SELECT DISTINCT \"y\".\"name\" FROM ");
    _sql.append(StringUtils.surroundWithQuotes("jrun_types"));
    _sql.append(" \"y\" , ");
    _sql.append(StringUtils.surroundWithQuotes("jrun_props"));
    _sql.append(" \"z\" ");
    _sql.append(" WHERE \"y\".");
    _sql.append(StringUtils.surroundWithQuotes("typeID"));
    _sql.append(" = \"b\".");
    _sql.append(StringUtils.surroundWithQuotes("propertyTypeID"));
    _sql.append(" AND \"b\".");
    _sql.append(StringUtils.surroundWithQuotes("relationID"));
    _sql.append(" IN (");
    _sql.append(3);
    _sql.append(" , ");
    _sql.append(4);
    _sql.append(") ) as foreignKey ");
    _sql.append(" FROM ");
    _sql.append(StringUtils.surroundWithQuotes("jrun_props"));
    _sql.append(" \"b\" , ");
    _sql.append(StringUtils.surroundWithQuotes("jrun_types"));
    _sql.append(" \"a\" WHERE \"a\".");
    _sql.append(StringUtils.surroundWithQuotes("typeID"));
    _sql.append(" = \"b\".");
    _sql.append(StringUtils.surroundWithQuotes("typeID"));
    _sql.append(" AND \"a\".");
    _sql.append(StringUtils.surroundWithQuotes("name"));
    _sql.append(" = ");
  }
}
