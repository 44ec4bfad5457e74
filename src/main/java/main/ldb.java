/*
 * JDBC implementation of iors that runs its statements on the connection returned by
 * env.getConection(). A select keeps one scrollable, read-only ResultSet and its Statement in
 * fields and replaces them on the next query. After the query, leeResultado fills colcount and
 * reccount and moves to the first row; the get methods then read the current row and movenext
 * advances until eof. Write operations each open and close their own Statement and leave the
 * select fields untouched. The bCmd, set methods and eCmd sequence shares the pps field. Most
 * failures are stored in lastError or printed by xlog instead of being thrown.
 */
package main;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.Deflater;

/**
 * Esta clase tile un repertorio de funciones que facilitan la comunicacion
 * con las bases de datos
 */
public class ldb extends iors
{
  private ResultSetMetaData rsmd = null;
  private ResultSet rs = null;
  protected Statement stmt = null;
  private PreparedStatement pps=null;
  
  //################################
  //Constructor
  //################################
  public ldb(entorno ent)
  {
    super(ent);
  }

  //################################
  //Mas metodos
  //################################

  @Override
  public void close()
  {
    // Releases the cursor, then calls env.discountUso(), so this object should not be used for
    // another select afterwards.
    close_rs_and_stmt(true);
    env.discountUso();
  }
  
  /**
   * Despite its name, quiet=true is the case that passes close errors to env.sl. The result set
   * metadata is cleared together with the result set.
   */
  private void close_rs_and_stmt(boolean quiet)
  {
    if(rs!=null)
    {
      try
      {
        rs.close();
      } catch (SQLException ex)
      {
        if(quiet) env.sl(ex.getMessage());
      }
      rs=null;
      rsmd=null;
    }
    if(stmt!=null)
    {
      try
      {
        stmt.close();
      } catch (SQLException ex)
      {
        if(quiet) env.sl(ex.getMessage());
      }
      stmt=null;
    }
  }

  private void xlog(String x1)
  {
    // Prints a timestamped separator, the last query text and the message to standard output.
    System.out.println("------------------------"+iocomun.getFecha("yyyy-MM-dd HH:mm:ss"));
    System.out.println(queryDone);
    System.out.println(x1);
  }
  
  @Override
  public boolean sqlselect(String query, boolean quiet)
  {
    eof=true;
    lastError="";
    queryDone=query;
    // Any previous cursor is closed first, so only one select result is open per object, and
    // reading a field refers to the newest query.
    close_rs_and_stmt(quiet);
    try
    {
      // A scroll-insensitive type is required because leeResultado calls rs.last() and top() calls
      // rs.first(); a forward-only set would reject both.
      stmt=env.getConection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    catch(SQLException ex)
    {
      if(quiet==false) xlog(ex.toString());
    }
    // If statement creation failed, stmt is still null from the close above, so the call returns
    // false with lastError left empty.
    if(stmt==null)
      return false;
    try
    {
      rs=stmt.executeQuery(query);
    }
    catch(SQLException ex)
    {
      // With quiet set, a failing query records neither lastError nor a log line. rs stays null,
      // so leeResultado returns false.
      if(quiet==false)
      {
        lastError=ex.toString();
        xlog(ex.toString());
      }
    }
    return leeResultado();
  }

  //metadatos, cuenta y primer registro del rs recien ejecutado
  private boolean leeResultado()
  {
    // The row count comes from jumping to the last row: with 3 rows, getRow() returns 3. With no
    // rows it returns 0, and top() then sets eof to true. The method returns true even for an
    // empty result, so callers must test eof or reccount.
    if(rs==null) return false;
    try
    {
      rsmd=rs.getMetaData();
      colcount=rsmd.getColumnCount();
      rs.last();
      reccount=rs.getRow();
      top();
      return true;
    }
    catch(SQLException ex)
    {
      lastError=ex.toString();
      xlog(ex.toString());
      return false;
    }
  }

  @Override
  public boolean sqlselect(String query)
  {
    return sqlselect(query,false);
  }

  @Override
  public boolean sqlselect(String query,Object... params)
  {
    eof=true;
    lastError="";
    queryDone=query;
    close_rs_and_stmt(false);
    try
    {
      // Parameters are bound by position, starting at 1, and setObject picks the SQL type from
      // each Java object.
      PreparedStatement ps=env.getConection().prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      // The prepared statement is kept in stmt so that the next select or close releases it.
      stmt=ps;
      for(int x=0;x<params.length;x++)
        ps.setObject(x+1, params[x]);
      rs=ps.executeQuery();
    }
    catch(SQLException ex)
    {
      lastError=ex.toString();
      xlog(ex.toString());
      return false;
    }
    return leeResultado();
  }

  @Override
  public String getfieldname(int x)
  {
    // Converts the 0-based index used here to JDBC's 1-based index and returns the column label
    // (its alias), or "" on SQLException. If no select has succeeded, rsmd is null and the call
    // throws.
    int i=x+1;
    String r="";
    try{r=rsmd.getColumnLabel(i);}catch(SQLException e){}
    return r;
  }

  @Override
  public String getfieldtype(int x)
  {
    int i=x+1;
    String r="";
    try{r=rsmd.getColumnTypeName(i);}catch(SQLException e){}
    return r;
  }

  @Override
  public int findfield(String fieldname)
  {
    // Matches getColumnName exactly, not the label, and returns a 0-based position or -1.
    // getFieldPos matches labels instead.
    int res=-1;
    try
    {
      int fin=rsmd.getColumnCount();
      for(int x=1;x<=fin;x++)
      {
        if(rsmd.getColumnName(x).equals(fieldname))
        {
          res=x-1;
          break;
        }
      }
    }
    catch(Exception e)
    {
      System.out.println(e.toString());
    }
    return res;
  }

  @Override
  public String get(String fieldname)
  {
    String res="";
    // A missing result set, a position past the end, SQL NULL and an unknown column all come back
    // as "", so callers cannot tell these cases apart.
    if(rs!=null && eof==false)
    {
      try
      {
        res=rs.getString(fieldname);
        if(res==null) res="";
      }
      catch(SQLException e)
      {
      }
    }
    return res;
  }

  @Override
  public String getdate(String fieldname)
  {
    return get(fieldname);
  }

  @Override
  public String getdatetime(String fieldname)
  {
    String res="";
    if(rs!=null && eof==false && fieldname!=null)
    {
      try
      {
        res=rs.getString(fieldname);
        if(res==null) res="";
        // 19 characters is the length of yyyy-MM-dd HH:mm:ss, so any fractional seconds the driver
        // appends are cut off.
        if(res.length()>19) res=res.substring(0,19);
      }
      catch(SQLException e)
      {
      }
    }
    return res;
  }

  @Override
  public int getint(String fieldname)
  {
    // An empty value gives 0, and text that is not an integer, such as "12.5", gives -1.
    String res=get(fieldname);
    if(res.isEmpty()==true) return 0;
    int r=-1;
    try{r=Integer.parseInt(res);}
    catch(Exception e){}
    return r;
  }

  @Override
  public double getdouble(String fieldname)
  {
    double r=0;
    if(rs!=null && eof==false)
    {
      try
      {
  			// JDBC's getDouble returns 0 for SQL NULL, and errors also give 0.
  			r=rs.getDouble(fieldname);
      }
      catch(Exception e)
			{
        r=0;
      }
    }
    return r;
  }

  public BigDecimal getBigDecimal(String fieldname)
  {
    // A SQL NULL (null from getBigDecimal), a missing cursor or an error all give zero instead of
    // null.
    BigDecimal r=new BigDecimal(0);
    BigDecimal t=new BigDecimal(0);
    if(rs!=null && eof==false)
    {
      try
      {
  			t=rs.getBigDecimal(fieldname);
      }
      catch(Exception e)
			{
      }
    }
    if(t!=null)
      r=t;
    return r;

  }
  @Override
  public void top()
  {
    if(rs!=null) 
    { 
        // first() returns false on an empty result, which sets eof to true.
        try{eof=!rs.first();} 
        catch(SQLException e){eof=true;} 
    }
  }

  @Override
  public void movenext()
  {
    if(rs!=null) 
    {
      try 
      { 
          // next() returns false after the last row, which ends the usual loop: while eof is
          // false, read the row, then call movenext.
          eof=!rs.next(); 
      }
      catch(SQLException e)
      { 
          eof=true; 
      }
    }
  }

  /**
   * Realiza la insercion de los campos en la base de datos
   * Obtiene el ultimo id si no hay error
   */
  @Override
  public boolean EndInsert()
  {
    // Uses the buffers from BeginInsert. The first generated key is read as an int into lastid; if
    // the driver returns no key, lastid keeps its previous value and the call still returns true.
    queryDone=makeInsertString();
    boolean doinsert=false;
    Statement mystmt=null;
    ResultSet xrs=null;
    try
    {
      mystmt=env.getConection().createStatement();
      if(mystmt==null) return false;
      mystmt.execute(queryDone, Statement.RETURN_GENERATED_KEYS);
      xrs=mystmt.getGeneratedKeys();
      if(xrs.next())
      {
        lastid=xrs.getInt(1);
      }
      doinsert=true;
    }
    catch(SQLException ex)
    {
      lastError=ex.toString();
      doinsert=false;
      xlog(ex.toString());
    }
    finally
    {
      if(xrs!=null)
      {
        try{xrs.close();}catch(SQLException e1){env.sl("iors endinsert error al cerrar");}
      }
      try
      {
        if(mystmt!=null) mystmt.close();
      }
      catch(SQLException ex)
      {
        env.sl(ex.getMessage());
      }
    }
    return doinsert;
  }

  /**
   * Realiza la insercion con query en cadena de texto plano y tambien devuelve el
   * lastid de la insercion.
   * La idea es que el string deberia contener de preferencia un formato insert into, pero tambien puede servir
   * en caso de ejecutar funciones mysql en caso de ejecutar otro tipo de consulta el lastid no es relevante, pero de
   * todas formas puede ser obtenido desde la variable del iors lastid
   * @return regresa true si la insercion fue exitosa
   */
  public boolean commandQueryInsert(String s)
  {
    queryDone=s;
    boolean res=false;
    ResultSet xrs=null;
    Statement mystmt=null;
    try
    {
        mystmt=env.getConection().createStatement();
        // execute returns false for statements without a result set, such as INSERT, so res is set
        // to true once no exception has been thrown.
        res=mystmt.execute(queryDone, Statement.RETURN_GENERATED_KEYS);
        xrs=mystmt.getGeneratedKeys();
        if(xrs.next())
        {
            lastid=xrs.getInt(1);
        }
        res=true;
    }
    catch(SQLException ex)
    {
        lastError=ex.toString();
        xlog(ex.toString());
    }
    finally
    {
        try{if(xrs!=null) xrs.close(); if(mystmt!=null) mystmt.close();} catch(SQLException e1){}
    }
    return res;
  }

  public boolean EndUpdate(String where)
  {
    boolean res=false;
    queryDone=makeUpdateString(where);
    res=doquery();
    return res;
  }

  public boolean delete(String table, String where)
  {
    boolean res=false;
    // The where text is appended verbatim and must include its keyword. An empty where produces a
    // DELETE with no condition.
    queryDone="Delete from "+table+" "+where;
    res=doquery();
    return res;
  }

  public boolean commandQuery(String s)
  {
    queryDone=s;
    return doquery();
  }

  @Override
  public boolean web_insert(String s)
  {
    boolean res=false;
    ResultSet xrs=null;
    Statement mystmt=null;
    // A failure to create the statement is swallowed, and the method returns false with lastError
    // unchanged.
    try{mystmt=env.getConection().createStatement();}
    catch(SQLException e){}
    if(mystmt==null) return false;
    try
    {
      res=mystmt.execute(s, Statement.RETURN_GENERATED_KEYS);
      xrs=mystmt.getGeneratedKeys();
      if(xrs.next())
      {
        lastid=xrs.getInt(1);
      }
      res=true;
    }
    catch(Exception ex)
    {
      lastError=ex.toString();
      xlog(ex.toString());
    }
    finally
    {
      try{mystmt.close();}catch(SQLException e1){}
    }
    return res;
  }

  /**
   * Shared by EndUpdate, delete and commandQuery. updatecount takes JDBC's getUpdateCount, which
   * is -1 when the statement produced a result set.
   */
  private boolean doquery()
  {
    boolean res=false;
    Statement mystmt=null;
    try{mystmt=env.getConection().createStatement();}
    catch(SQLException ex){env.sl(ex.getMessage());return false;}
    try
    {
      mystmt.execute(queryDone);
      updatecount=mystmt.getUpdateCount();
      res=true;
    }
    catch(SQLException ex)
    {
      lastError=ex.toString();
      xlog(ex.toString());
    }
    finally
    {
      try{mystmt.close();} catch(SQLException e1){}
    }
    return res;
  }
  
  public Statement insertImage(String table, String field,String values)
  {
      StringBuilder cad=new StringBuilder();
      cad.append("INSERT INTO ").append(table).append("(").append(field).append(") VALUES(").append(values).append(")");
      Statement ps=null;
      try
      {
          ps=env.getConection().createStatement();
      } 
      catch (SQLException ex)
      {
          env.sl(ex.getMessage());        
      }
      return ps;
  }
  
  //Para grabar arhivos binarios
  @Override
  public void bCmd(String sql,boolean doLog)
  {
    pps=null;
    try
    {
      pps=env.getConection().prepareStatement(sql);
    }
    catch(SQLException ex)
    {
      lastError=ex.toString();
      xlog(ex.toString());
    }
  }

  @Override
  public void setString(int pos,String s)
  {
    // Positions are 1-based, and binding errors are silently ignored.
    try{pps.setString(pos, s);} catch (SQLException e){}
  }

  @Override
  public void setInt(int pos,int s)
  {
    try{pps.setInt(pos, s);} catch (SQLException e){}
  }

  @Override
  public void setDouble(int pos,double s)
  {
    try{pps.setDouble(pos, s);} catch (SQLException e){}
  }

  @Override
  public void setBinaryFile(int pos,String filename)
  {
      try
      {
          // Reads the whole file into memory and binds it as bytes. A missing or unreadable file
          // goes to lastError.
          File file = new File(filename);
          pps.setBytes(pos, java.nio.file.Files.readAllBytes(file.toPath()));
      }
      catch(Exception ex)
      {
          lastError=ex.toString();
          xlog(lastError);
      }
  }

  @Override
  public boolean eCmd()
  {
    // pps is closed and cleared in finally whatever the outcome, so each bCmd supports exactly one
    // execution.
    try
    {
      pps.executeUpdate();
      return true;
    }catch(SQLException ex)
    {
      lastError=ex.toString();
      xlog(lastError);
      return false;
    }
    finally
    {
      try{pps.close();} catch(SQLException e){}
      pps=null;
    }

  }

  public String compress(String content)
  {
      String res="";
      try
      {
          //Compress the bytes 
          byte[] input = content.getBytes("UTF-8"); 

          Deflater compresser = new Deflater(); 
          compresser.setInput(input); 
          compresser.finish(); 
          // Deflate output can be slightly larger than its input, so the margin lets a single
          // deflate call hold everything: 10000 input bytes get a 10074-byte buffer.
          byte[] output = new byte[input.length + input.length/1000 + 64]; //cabe aunque no comprima
          int compressedDataLength = compresser.deflate(output); 

          byte[] out2=new byte[compressedDataLength];
          for(int x=0;x<out2.length;x++)
              out2[x]=output[x];
          
          // ISO-8859-1 maps each byte to one char, so getBytes("ISO-8859-1") restores the same
          // compressed bytes. On failure the method returns "" after env.sl.
          res=new String(out2,"ISO-8859-1");//un char por byte
      }
      catch(Exception ex)
      {
          env.sl(ex.getMessage());
      }
      return res;
  }
  
  public void updateCompress(String table,String where, String field,String content)
  {
      StringBuilder sb=new StringBuilder();
      // Here the word where is added by the method, so the where argument must not repeat it,
      // unlike EndUpdate and delete. The content is bound as a parameter rather than quoted into
      // the text.
      sb.append("Update ").append(table).append(" set ").append(field).append(" = ? where ").append(where);
      String q=sb.toString();
      bCmd(q,true);
      setString(1, content);
      eCmd();
  }
  
  @Override
  public String name()
  {
    return "ldb";
  }

  @Override
  public int getFieldPos(String fieldname1)
  {
    // Scans only the colcount columns of the last select and compares labels through getfieldname.
    for(int x=0;x<colcount;x++)
    {
      String tmp=getfieldname(x);
      if(tmp.equals(fieldname1)==true)
        return x;
    }
    return -1;
  }

}
