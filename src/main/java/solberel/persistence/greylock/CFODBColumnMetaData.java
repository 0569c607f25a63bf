package solberel.persistence.greylock;

/**
 * One stored property of a type: its column name, flags and JDBC type.
 */
public class CFODBColumnMetaData
{

  private String _columnName;

  private boolean _indexed;

  private int _refType;

  private String _foreignKeyTable;

  private boolean _arrayed;

  private int _jdbcDataType;

  public String getColumnName()
  {
    return _columnName;
  }

  public void setColumnName(String columnName)
  {
    _columnName=columnName;
  }

  public boolean isIndexed()
  {
    return _indexed;
  }

  public void setIsIndexed(boolean indexed)
  {
    _indexed=indexed;
  }

  public void setRefType(int refType)
  {
    _refType=refType;
  }

  public String getForeignKeyTable()
  {
    return _foreignKeyTable;
  }

  public void setForeignKeyTable(String foreignKeyTable)
  {
    _foreignKeyTable=foreignKeyTable;
  }

  public boolean isArrayed()
  {
    return _arrayed;
  }

  public void setArrayed(boolean arrayed)
  {
    _arrayed=arrayed;
  }

  public int getJdbcDataType()
  {
    return _jdbcDataType;
  }

  public void setJdbcDataType(int jdbcDataType)
  {
    _jdbcDataType=jdbcDataType;
  }

  /**
   * Relations 3 and 4 refer to another stored type; the column is a foreign key only when that
   * type was found.
   */
  public boolean isForeignKey()
  {
    return (_refType == 3 || _refType == 4) && _foreignKeyTable != null;
  }

}
