/*
 * Derives database object names from a dotted type name by turning each dot into a dollar sign:
 * type a.b gives table a$b, view a$b_view and key column a$b$JRunID. The parent type and its table
 * name stay null until setParentType is called.
 */
package solberel.persistence.greylock;

public class Name
{

  private String _tableName;

  private String _typeName;

  private String _parentType;

  private String _parentTable;

  protected Name(String typeName)
  {
    _typeName=typeName;
    _tableName=swapSeparator(typeName);
  }

  protected Name(DBTypeDef tDef)
  {
    this(tDef.getName());
  }

  protected String getTableName()
  {
    return _tableName;
  }

  protected String getQuotedPK()
  {
    return "\"" + this.getPK() + "\"";
  }

  protected String getQuotedTableName()
  {
    return "\"" + this.getTableName() + "\"";
  }

  protected String getTypeName()
  {
    return _typeName;
  }

  protected String getViewName()
  {
    return _tableName + "_view";
  }

  protected String getQuotedViewName()
  {
    return "\"" + this.getViewName() + "\"";
  }

  protected String getPK()
  {
    return _tableName + "$JRunID";
  }

  /**
   * A null parent throws NullPointerException in swapSeparator, so callers must check for null
   * first.
   */
  protected void setParentType(String parent)
  {
    _parentType = parent;
    _parentTable = swapSeparator(parent);
  }

  protected String getParentType()
  {
    return _parentType;
  }

  protected String getParentTable()
  {
    return _parentTable;
  }

  protected static String swapSeparator(String name)
  {
    return name.replace('.','$');
  }

}
