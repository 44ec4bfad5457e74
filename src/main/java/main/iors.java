/*
 * Abstract base for a database cursor that also builds INSERT and UPDATE statement text.
 * Subclasses supply query execution, field reads and cursor movement, and fill in the shared state
 * held here: eof, reccount, colcount, lastError and lastid. To build a statement, call BeginInsert
 * or BeginUpdate first, add columns with fc, fn, fnop2 or gonull, then call EndInsert or
 * EndUpdate. Those read the buffered insTable, insField and insValor through makeInsertString or
 * makeUpdateString. The isins flag set by the Begin call decides the layout: a column list plus a
 * separate value list, or name=value pairs.
 */
package main;

abstract public class iors
{
  /**
   * eof starts true, so before any query has run the cursor already counts as past its end.
   */
  public boolean eof=true;
  public String queryDone;
  public int lastid;
  public int reccount;
  public int colcount;
  public String lastError="";
  protected String insField;
  protected String insValor;
  protected String insTable;
  /**
   * BeginInsert sets this to true and BeginUpdate sets it to false, and every column method
   * branches on it.
   */
  boolean isins;
  protected int updatecount=0;
  protected entorno env=null;

  public iors(entorno env0)
  {
    env=env0;
  }

  public int GetUpdateCount()
  {
    return updatecount;
  }
  abstract public void close();
  abstract public boolean sqlselect(String query,boolean quiet);
  public boolean sqlselect(String query){return sqlselect(query,false);}
  //los valores van como parametros (?) de la consulta
  abstract public boolean sqlselect(String query,Object... params);
  abstract public String getfieldname(int i);
  abstract public String getfieldtype(int i);
  abstract public int findfield(String fieldname);
  abstract public String get(String fieldname);
  abstract public String getdate(String fieldname);
  abstract public String getdatetime(String fieldname);
  abstract public int getint(String fieldname);
  abstract public double getdouble(String fieldname);
  abstract public void top();
  abstract public void movenext();

  public final void BeginInsert(String table1)
  {
    insField="";
    insValor="";
    insTable=table1;
    isins=true;
  }

  public final void BeginUpdate(String table1)
  {
    // BeginInsert clears the buffers and sets isins to true, so it must run before isins is
    // switched to false.
    BeginInsert(table1);
    isins=false;
  }

  /**
   * Puts a backslash before each single quote and backslash; for example O'Neil becomes O\'Neil. A
   * null input gives an empty string.
   */
  public String addSlashes(String x)
  {
    if(x==null) return "";

    StringBuffer sb=new StringBuffer(x);
    for(int i=0;i<sb.length();i++)
    {
      char c=sb.charAt(i);
      if(c=='\'' || c=='\\')
        sb.insert(i++,'\\');
    }
    return sb.toString();
  }

  /**
   * The value is always quoted and escaped. In update mode a null value becomes field=''. In
   * insert mode a null or empty value drops the column entirely: fc("a","x"), fc("b",""),
   * fc("c","y") on table t give Insert Into t (a,c) values ('x','y').
   */
  public final void fc(String field,String valor)
  {
    if(isins==false)
    {
      if(insField.isEmpty()==false) insField+=",";
      insField+=field+"='"+addSlashes(valor)+"'";
      return;
    }
    if(valor==null) return;
    if(valor.isEmpty()==true) return;
    if(insField.isEmpty()==false)
    {
      insField+=",";
      insValor+=",";
    }
    insField+=field;
    insValor+="'"+addSlashes(valor)+"'";
  }

  public final void fcs(String field, String sql)
  {
    fc(field,sql);
  }

  /**
   * Writes the unquoted NULL keyword in both modes.
   */
  public void gonull(String field)
  {
    if(isins==false)
    {
      if(insField.isEmpty()==false) insField+=",";
      insField+=field+"=NULL";
      return;
    }
    if(insField.isEmpty()==false)
    {
      insField+=",";
      insValor+=",";
    }
    insField+=field;
    insValor+="NULL";
  }

  /**
   * Appends the value unquoted and unescaped, and skips an empty value in both modes. A null valor
   * makes isEmpty throw NullPointerException.
   */
  public final void fn(String field,String valor)
  {
    if(valor.isEmpty()==true) return;
    if(isins==false)
    {
      if(insField.isEmpty()==false) insField+=",";
      insField+=field+"="+valor;
      return;
    }
    if(insField.isEmpty()==false)
    {
      insField+=",";
      insValor+=",";
    }
    insField+=field;
    insValor+=valor;
  }

  public final void fn(String f,double valor)
  {
    fn(f,iocomun.tostr(valor));
  }

  public final void fn(String f,int valor)
  {
    fn(f,iocomun.tostr(valor));
  }

  /**
   * Same as fn, but without the empty check, so an empty value is still appended as blank raw
   * text.
   */
  public final void fnop2(String field,String valor)
  {
    if(isins==false)
    {
      if(insField.isEmpty()==false) insField+=",";
      insField+=field+"="+valor;
      return;
    }
    if(insField.isEmpty()==false)
    {
      insField+=",";
      insValor+=",";
    }
    insField+=field;
    insValor+=valor;
  }

  public String makeInsertString()
  {
    return "Insert Into "+insTable+" ("+insField+") values ("+insValor+")";
  }

  /**
   * The where text is appended verbatim after a space, so the caller supplies the keyword:
   * fc("a","x") after BeginUpdate("t") with "where id=1" gives Update t set a='x' where id=1.
   */
  public String makeUpdateString(String where)
  {
    return "Update "+insTable+" set "+insField+" "+where;
  }

  abstract public boolean EndInsert();

  abstract public boolean EndUpdate(String where);

  abstract public boolean delete(String table, String where);

  abstract public boolean commandQuery(String s);

  abstract public String name();

  abstract public void bCmd(String s,boolean doInsert);
  //b=beginCommandInsert
  abstract public void setString(int field, String valor);
  abstract public void setInt(int field,int valor);
  abstract public void setDouble(int field, double valor);
  abstract public void setBinaryFile(int field, String f);
  abstract public boolean eCmd();
  //e=endCommandInsert
  abstract public int getFieldPos(String field);

  /**
   * The methods from here down are defaults that return false or pass text through until a
   * subclass overrides them.
   */
  public boolean hola(){return false;}

  public boolean command(String tabla, String q)
  {
     return false;
  }

  public boolean makeParamFile(String base,String archivoconParams,String direcesImagenesUtf8)
  {
    return false;
  }

  /**
   * Escapes only double quotes, by putting a backslash before each one.
   */
  public String escape(String s)
  {
    String s2=s.replace("\"","\\\"");
    return s2;
  }

  public boolean web_insert(String s)
  {
      return false;
  }


}
