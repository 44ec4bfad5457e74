/*
 * Builds JSON field and index definitions, turns them into MySQL column DDL, brings a live table
 * in line with them, and routes client requests to module objects. structure_check reads SHOW
 * COLUMNS for a table. It drops columns missing from the definitions, changes columns whose
 * generated DDL differs, adds new ones, and rebuilds secondary indexes when a drop happened or the
 * index list differs. check_basic_files uses these helpers to create the ioadmin metadata tables
 * and to record their layout through structure_insert. process puts the owner on the environment,
 * selects that owner's database, hands the request to the module named by module_name and then
 * closes the environment.
 */
package m;

import main.entorno;
import main.iocomun;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;

public class s_server0 {

	/**
	 * Shared environment that supplies database handles through getIODB plus the owner and
	 * customer state; the methods here that open their own handle close it before returning.
	 */
	private entorno env = null;
	/**
	 * Error text from the last failed database command, copied from the handle's lastError; it is
	 * not cleared on success, so read it only after a false result.
	 */
	String lastError = "";
	
	public s_server0(entorno e) {
		env=e;
	}

	/**
	 * Base for every field definition: size and dec start at 0, and the field is nullable, visible
	 * and not virtual, with a textfield control. The control is stored as a JSON string, not a
	 * nested object, so readers such as structure_build and getControlEnum parse it again with new
	 * JSONObject.
	 */
	protected JSONObject def_create_field(String fn,String title,String type,String def) {
		JSONObject o=new JSONObject();
		o.put("name",fn);
		o.put("title",title);
		o.put("type",type);
		o.put("size",0);
		o.put("dec",0);
		o.put("def",def);
		o.put("virtual",false);
		o.put("visible",true);
		o.put("nulo",true);
		JSONObject control=new JSONObject();
		control.put("control","textfield");
		o.put("control",control.toString());
		return o;
	}
	
	
	/**
	 * Index definition read by structure_createIndexes and compared as JSON text in
	 * structure_check; campos is a comma-separated column list placed as is inside the CREATE
	 * INDEX parentheses.
	 */
	protected JSONObject def_create_index(String name,String tipo,boolean unico,String campos) {
		JSONObject o=new JSONObject();
		o.put("name",name);
		o.put("tipo",tipo);
		o.put("unico",unico);
		o.put("campos",campos);
		return o;
	}

	/**
	 * The size becomes the column length, so size 20 for name gives the clause "name char(20)".
	 */
	protected JSONObject def_char(String fieldName,String title,int size,String def) {
		JSONObject o=def_create_field(fieldName,title,"char",def);
		o.put("size",size);
		return o;
	}

	/**
	 * The type is passed through, so one helper serves both tinytext and text columns; only the
	 * control changes, to a textarea of 3 rows by 80 columns.
	 */
	protected JSONObject def_text(String fieldName,String title,String type,String def) {
		JSONObject o=def_create_field(fieldName,title,type,def);
		JSONObject control=new JSONObject();
		control.put("control","textarea");
		control.put("rows",3);
		control.put("cols",80);
		o.put("control",control.toString());
		return o;
	}


	/**
	 * Date types carry no size and an empty default, so structure_build emits only the type word
	 * and the null clause.
	 */
	protected JSONObject def_date(String fieldName,String title,boolean isDateTime) {
		JSONObject o=def_create_field(fieldName,title,"","");
		if (isDateTime)
			o.put("type","datetime");
		else
			o.put("type","date");
		return o;
	}


	/**
	 * Type is fixed to int and the stored default to "0"; size 11 yields int(11) in the generated
	 * DDL.
	 */
	protected JSONObject def_int(String fieldName,String title,int size,String def) {
		JSONObject o=def_create_field(fieldName,title,"int","0");
		o.put("size",size);
		return o;
	}
	
	/**
	 * valores is the comma list of allowed values kept in the combobox control; structure_build
	 * later reads it back and turns "no,si" into enum('no','si').
	 */
	protected JSONObject def_enum(String fieldName,String title,String valores,String def) {
		JSONObject o=def_create_field(fieldName,title,"enum",def);
		JSONObject control=new JSONObject();
		control.put("control","combobox");
		control.put("valores",valores);
		o.put("control",control.toString());
		return o;
	}
	
	/**
	 * Produces one column clause for CREATE or ALTER TABLE. A column named id always becomes the
	 * auto-increment int, whatever the other arguments. Date, text and blob types take no length,
	 * integer and char types take (size), and float types take (size,dec). Example: name qty, type
	 * int, size 11, nulo true, default "0" gives "qty int(11) null default '0'"; decimal with size
	 * 10 and dec 2 gives "decimal(10,2)".
	 */
	private String structure_build(String name,String type,int size,int dec,String xenum,String defa,boolean nulo) {
		String res="";
		if (name.equals("id"))
			return "id int(11) NOT NULL auto_increment";
		if (type.equals("date")||type.equals("datetime")||type.equals("timestamp")||type.equals("time")||
		    type.equals("tinytext")||type.equals("text")||type.equals("mediumtext")||type.equals("longtext")||
		    type.equals("tinyblob")||type.equals("longtext")||type.equals("blob")||
		    type.equals("mediumblob")||type.equals("longblob")||type.equals("mediumtext")) {
			res=name+" "+type;
		}
		else if (type.equals("char")||type.equals("varchar")||type.equals("tinyint")||type.equals("smallint")||
				 type.equals("mediumint")||type.equals("int")||type.equals("bigint")) {
			  res=name+" "+type+"("+size+")";
		}
  	    else if (type.equals("float")||type.equals("double")||type.equals("decimal")) {
			  res=name+" "+type+"("+size+","+dec+")";
		}				  
		else if (type.equals("enum")) {
			res=name+" "+type+"("+this.structure_xenumfix(xenum)+")";
		}			
		else if (type.equals("set")) {
			// For set no type clause is built; a message is printed and only the null and default
			// parts follow.
			System.out.println("no soportado");
		}		
		if (nulo)
			res +=" null";
		else
			res +=" not null";
		if (!defa.isEmpty())
			  res +=" default "+"'"+defa+"'"	;
		return res;
	}
	
	/**
	 * Quotes each comma-separated value only when the list holds no single quote, so "no,si"
	 * becomes "'no','si'". A list that is already quoted, as read back from SHOW COLUMNS, is
	 * returned unchanged, so both sides of the comparison in structure_check yield the same text.
	 */
	private String structure_xenumfix(String xenum) {
		if (xenum.indexOf("'")==-1) {
			StringBuilder res=new StringBuilder();
			String[] tmp=xenum.split("[,]");
			for (int x=0;x < tmp.length;x++) {
				if (res.length()!=0)
					res.append(",");
				res.append("'"+tmp[x]+"'");
			}
			return res.toString();
		}
		return xenum;
	}
	
	/**
	 * Joins the column clauses of the non-virtual definitions with commas to form the CREATE TABLE
	 * body. Each definition must carry every key set by def_create_field, or the getters throw
	 * JSONException.
	 */
	private String structure_build(JSONArray a) {
		StringBuilder s=new StringBuilder();
		for(int x=0;x < a.length();x++) {
			JSONObject o=a.getJSONObject(x);
			boolean virtual=o.getBoolean("virtual");
			String fn=o.getString("name");
			int size=o.getInt("size");
			int dec=o.getInt("dec");
			String xxenum="";
			String type=o.getString("type");
			if (type.equals("enum")) {
				JSONObject control=new JSONObject(o.getString("control"));
				xxenum=control.getString("valores");
			}
			String def=o.getString("def");
			boolean nulo=o.getBoolean("nulo");
			if (virtual==false) {
			  String tmp=this.structure_build(fn,type,size,dec,xxenum,def,nulo);
			  if (s.length()!=0)
				  s.append(",");
			  s.append(tmp);
			}
		}		
		return s.toString();
	}
	
	/**
	 * Runs CREATE [UNIQUE] INDEX for each non-primary definition, since the primary key comes from
	 * the table DDL. Example: name idx_n, unico true, campos "name" on io_db1 gives "create unique
	 * index idx_n on io_db1(name)". It stops at the first failure with lastError set; indexes
	 * already created stay.
	 */
	private boolean structure_createIndexes(JSONArray a,String tname,iors rs ) {
		for(int x=0;x < a.length();x++) {
			JSONObject o=a.getJSONObject(x);
			String name=o.getString("name");
			String tipo=o.getString("tipo");
			boolean unico=o.getBoolean("unico");
			String campos=o.getString("campos");
			if (tipo.equals("primary")==false) {
				String unique="";
				if (unico)
					unique="unique";
				  if (rs.commandQuery("create "+unique+" index "+name+" on "+tname +"("+campos+")")==false) {
					  lastError=rs.lastError;
					  return false;
				  }
			}
		}
		return true;
	}

	/**
	 * Type name before the first parenthesis: "int(11)" gives "int", and "text" comes back
	 * unchanged.
	 */
	private String xxgettype(String mysqltype) {
		int p=mysqltype.indexOf("(");
		if (p> 0) 
			return mysqltype.substring(0,p);
		return mysqltype;
	}
	
	/**
	 * First number inside the parentheses: "decimal(10,2)" gives 10 and "char(20)" gives 20. Enum
	 * types give 0 because their parentheses hold values, and types without parentheses also give
	 * 0.
	 */
	private int xxgetsize(String type,String mysqltype) {
		int p=mysqltype.indexOf("(");
		if (p==-1)
			return 0;
		if (type.equals("enum"))
			return 0;
		int f=mysqltype.indexOf(")");
		String xx=mysqltype.substring(p+1,f);
		String yy[]=xx.split(",");
		return iocomun.toint(yy[0]);
	}
	
	/**
	 * Second number inside the parentheses: "decimal(10,2)" gives 2; a single number or none gives
	 * 0.
	 */
	private int xxgetdec(String type,String mysqltype) {
		int p=mysqltype.indexOf("(");
		if (p==-1)
			return 0;
		if (type.equals("enum"))
			return 0;
		int f=mysqltype.indexOf(")");
		String xx=mysqltype.substring(p+1,f);
		if (xx.indexOf(",")==-1)
			return 0;
		String yy[]=xx.split(",");
		return iocomun.toint(yy[1]);
	}
	
	/**
	 * Raw text inside the parentheses of an enum type: "enum('no','si')" gives "'no','si'",
	 * already quoted, which structure_xenumfix then leaves as is.
	 */
	private String xxgetenum(String type,String mysqltype) {
		if (type.equals("enum")==false)
			return "";
		int p=mysqltype.indexOf("(");
		int f=mysqltype.indexOf(")");
		String xx=mysqltype.substring(p+1,f);
		return xx;
	}
	
	/**
	 * Turns the current SHOW COLUMNS row into the same shape as a definition, so both can pass
	 * through structure_build and be compared as text. The control is a combobox whose valores is
	 * empty for non-enum types; getControlEnum reads it only for enum.
	 */
	private JSONObject structure_mount_fields_inJson(iors rs) {
		String fn=rs.get("Field");
		String type=xxgettype(rs.get("Type"));
		String def=rs.get("Default");
		int size=xxgetsize(type,rs.get("Type"));
		int dec=xxgetdec(type,rs.get("Type"));
		JSONObject o=def_create_field(fn,"",type,def);
		o.put("size",size);
		o.put("dec",dec);
		JSONObject control=new JSONObject();
		control.put("control","combobox");
		control.put("valores",xxgetenum(type,rs.get("Type")));
		o.put("control",control.toString());						
		o.put("nulo",rs.get("Null").equals("YES")); 
		return o;
	}
	
	/**
	 * Groups consecutive SHOW INDEX rows that share a lowercased Key_name into one definition
	 * whose campos joins Column_name in row order, so rows (idx_a,a) and (idx_a,b) give campos
	 * "a,b". Non_unique "0" marks it unique. The inner loop advances rs past the whole group,
	 * which is what lets the outer loop move on.
	 */
	private JSONArray structure_mount_indexes_inJson(String tname,iors rs) {
		JSONObject o;
		JSONArray a=new JSONArray();
		rs.sqlselect("SHOW INDEX FROM "+tname,true);
		while (rs.eof==false) {
			StringBuilder s=new StringBuilder();
			String keyname=rs.get("Key_name").toLowerCase();
			String tipo="performarnce";
			if (keyname.equals("primary"))
				tipo="primary";
			boolean unico=false;
			if (rs.get("Non_unique").equals("0"))
				unico=true;
			while (rs.eof==false && keyname.equals(rs.get("Key_name").toLowerCase())) {
				if (s.length()!=0)
					s.append(",");
				s.append(rs.get("Column_name"));
				rs.movenext();
			}
			o=def_create_index(keyname,tipo,unico,s.toString());		
			a.put(a.length(),o)	;	
		}
		return a;
	}
	
	/**
	 * Linear search by name that returns the first match, or null when none matches; the loop
	 * stops as soon as res is set.
	 */
	private JSONObject findInArray(String fn,JSONArray a) {
		JSONObject res=null;
		String campo="name";
		for (int x=0;x < a.length() && res==null;x++) {
			JSONObject tmp=a.getJSONObject(x);
			if (fn.equals(tmp.getString(campo)))
				res=tmp;
		}
		return res;
	}
	
	/**
	 * Drops every index except primary. SHOW INDEX returns the rows of a multi-column index one
	 * after another, so remembering the last dropped name skips the repeated rows. It stops at the
	 * first failed DROP with lastError set.
	 */
	private boolean structure_dropindexes(String tname,iors rs) {
		rs.sqlselect("SHOW INDEX FROM "+tname);
		String borrado="";//un indice de varias columnas trae una fila por columna
		while (rs.eof==false) {
			String keyname=rs.get("Key_name").toLowerCase();
			if (keyname.equals("primary")==false && keyname.equals(borrado)==false) {				  
				  if (rs.commandQuery("ALTER TABLE "+tname+" DROP INDEX "+keyname)==false) {
					  lastError=rs.lastError;
					  return false;
				  }
				  borrado=keyname;
			}
			rs.movenext();
		}
		return true;
	}
	
	/**
	 * Same index creation with the table name first; structure_check calls it to rebuild indexes
	 * after dropping them.
	 */
	public boolean structure_createIndexes(String table_name,iors rs,JSONArray indexes) {
		for(int x=0;x < indexes.length();x++) {
			JSONObject o=indexes.getJSONObject(x);
			String tipo=o.getString("tipo");
			String name=o.getString("name");
			boolean unico=o.getBoolean("unico");
			String campos=o.getString("campos");
			if (tipo.equals("primary")==false) {
				String unique="";
				if (unico)
					unique="unique";
				  if (rs.commandQuery("create "+unique+" index "+name+" on "+table_name+"("+campos+")")==false) {
					  lastError=rs.lastError;
					  return false;
				  }
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the control's valores only for enum types and "" otherwise, to serve as the xenum
	 * argument of structure_build.
	 */
	private String getControlEnum(JSONObject fieldinfo) {
		String xxenum="";
		String type=fieldinfo.getString("type");
		if (type.equals("enum")) {
			JSONObject control=new JSONObject(fieldinfo.getString("control"));
			xxenum=control.getString("valores");
		}
		return xxenum;
	}
	

	/**
	 * Records a table in the metadata. First one io_db1 row, then its lastid becomes idp for one
	 * io_db2 row per field and one io_db3 row per index, with booleans stored as "si" or "no". On
	 * a failed field or index insert it prints the query and error, closes the handle and returns
	 * false; rows already inserted stay.
	 */
	protected boolean structure_insert(String table_name,JSONArray f,JSONArray i) {
		boolean res=false;
		iors rs=env.getIODB();
		rs.BeginInsert("io_db1");
		rs.fc("name",table_name);
		rs.fc("title",table_name);
		if (rs.EndInsert()) {
			int idp=rs.lastid;
			for (int x=0; x < f.length();x++) {
				JSONObject o=f.getJSONObject(x);
				rs.BeginInsert("io_db2");
				rs.fn("idp",idp);				
				rs.fc("name",o.getString("name"));
				rs.fc("title",o.getString("title"));
				rs.fc("type",o.getString("type"));
				rs.fn("size",o.getInt("size"));
				rs.fn("deci",o.getInt("dec"));				
				rs.fc("def",o.getString("def"));
				String xx=o.getString("control");
				// Double quotes in the control JSON become single quotes before the text is
				// stored.
				xx=xx.replace("\"", "'");
				rs.fcs("control",xx);
				if (o.getBoolean("virtual"))
					rs.fc("virtual", "si");
				else
					rs.fc("virtual", "no");
				if (o.getBoolean("visible"))
						rs.fc("visible", "si");
					else
						rs.fc("visible", "no");
					if (o.getBoolean("nulo"))
						rs.fc("nulo", "si");
					else
						rs.fc("nulo", "no");			
				if (rs.EndInsert()==false) {
					System.out.println(rs.queryDone);
					System.out.println(rs.lastError);
					rs.close();
					return false;
				}
			}
			for(int x=0;x < i.length();x++) {
				rs.BeginInsert("io_db3");
				JSONObject o=i.getJSONObject(x);
				rs.fn("idp",idp);
				rs.fc("tipo", o.getString("tipo"));	
				rs.fc("name", o.getString("name"));	
				if (o.getBoolean("unico"))
					rs.fc("unico", "si");
				else
					rs.fc("unico", "no");
				rs.fc("campos", o.getString("campos"));				
				if (rs.EndInsert()==false) {
					System.out.println(rs.queryDone);
					System.out.println(rs.lastError);
					rs.close();
					return false;
				}
			}
		}
		rs.close();
		return res;
	}
	/**
	 * Two handles are used so the SHOW COLUMNS rows on rs can be walked while every DDL statement
	 * goes through cambios. Returns true only when all needed changes succeeded; on failure
	 * lastError usually holds the cause.
	 */
	protected boolean structure_check(String table_name,JSONArray f,JSONArray indexes) {
		boolean res=false,dropedindexes;
		iors rs=env.getIODB();
		iors cambios=env.getIODB();
		rs.sqlselect("Show Columns from " + table_name);
		// No column rows means the table does not exist. It is created in one statement from every
		// non-virtual definition with PRIMARY KEY (id), so f must contain an id entry, and then
		// the secondary indexes are created.
		if (rs.eof) {
			//not Found
			boolean cond=cambios.commandQuery("create table "+table_name+" (" + structure_build(f)+", PRIMARY KEY (id)) ENGINE=MyISAM AUTO_INCREMENT=0 DEFAULT CHARSET=utf8");
			if (cond==false) {
				lastError=cambios.lastError;
				rs.close();
				cambios.close();
				return res;
			}
			else {
				res=true;
				if (indexes.length()>0)
					res=structure_createIndexes(indexes,table_name,cambios	);
			}
			rs.close();
			cambios.close();
			return res;			
		}
		//el duro se encuentra aqui.
		//analisis a todo el registro
		//algunas cosas antes
		for(int x=0;x < f.length();x++) {
			// Every definition starts out unfound, and virtual ones are counted as found so the
			// add loop never adds them; the xx_found key is written into the caller's objects.
			JSONObject o=f.getJSONObject(x);
			o.put("xx_found", false);
			if (o.getBoolean("virtual"))
				o.put("xx_found", true);
		}
		dropedindexes=false;
		// For each existing column: when it is absent from f it is dropped, and when it is present
		// and not virtual the DDL for both sides is compared. Indexes are dropped once, before the
		// first drop or change of a column, and dropedindexes then triggers the rebuild at the
		// end.
		while (rs.eof==false) 	{
			// delete column
			JSONObject odb=structure_mount_fields_inJson(rs);
			JSONObject tmp=this.findInArray(odb.getString("name"),f);
			if (tmp==null) {				
				if (dropedindexes==false) {
					if (structure_dropindexes(table_name,cambios)==false) { 
							rs.close();
							cambios.close();
							return false;
					}			
					dropedindexes=true;
				}
				if (cambios.commandQuery("alter table "+table_name +" drop column "+odb.getString("name"))==false) {
					lastError=cambios.lastError;
					rs.close();
					cambios.close();
					return false;
				}
			}
			else if (tmp.getBoolean("virtual")==false) {
				// cambiar?;
				tmp.put("xx_found", true);
				// Example: a definition of char size 30 against a database char(20) gives "name
				// char(30) null" and "name char(20) null"; these differ, so the column is changed
				// to the first clause.
				String s1=structure_build(tmp.getString("name"),tmp.getString("type"),tmp.getInt("size"),tmp.getInt("dec"),getControlEnum(tmp),tmp.getString("def"),tmp.getBoolean("nulo"));
				String s2=structure_build(odb.getString("name"),odb.getString("type"),odb.getInt("size"),odb.getInt("dec"),getControlEnum(odb),odb.getString("def"),odb.getBoolean("nulo"));
				if (s1.equals(s2)==false) {
					if (dropedindexes==false) {
						if (structure_dropindexes(table_name,cambios)==false) {
								rs.close();
								cambios.close();
								return false;
						}			
						dropedindexes=true;
					}			
					if (cambios.commandQuery("alter table "+table_name  +" change column "+tmp.getString("name")+" "+s1)==false) {
						lastError=cambios.lastError;
						rs.close();
						cambios.close();
						return false;
					}
				}
			}
			rs.movenext();
		}
		//add column
		for(int x=0;x <f.length();x++) {
			JSONObject tmp=f.getJSONObject(x);			
			if (tmp.getBoolean("xx_found")==false) {
				String s1=structure_build(tmp.getString("name"),tmp.getString("type"),tmp.getInt("size"),tmp.getInt("dec"),getControlEnum(tmp),tmp.getString("def"),tmp.getBoolean("nulo"));
				if (cambios.commandQuery("alter table "+table_name  +" add column "+s1)==false) {
					lastError=cambios.lastError;
					rs.close();
					cambios.close();
					return false;
				}
			}			
		}
		// rs is reused for SHOW INDEX, and the comparison is on exact JSON text, so any difference
		// in order, names or values between the database and the definitions forces a drop and
		// rebuild.
		JSONArray dbi=this.structure_mount_indexes_inJson(table_name, rs);
		String d1=dbi.toString();
		String d2=indexes.toString();
		if (d1.equals(d2)==false && dropedindexes==false) {					
			if (structure_dropindexes(table_name,cambios)==false) { 
					rs.close();
					cambios.close();
					return false;
			}
			dropedindexes=true;			
		}		
		// Indexes are recreated through rs whenever they were dropped at any step above.
		if (dropedindexes) {
			if (indexes.length()>0) {
				if (this.structure_createIndexes(table_name, rs,indexes)==false) {
					cambios.close();
					rs.close();
					return false;
				}					
			}
		}
		cambios.close();
		rs.close();
		return true;
	}
	
	/**
	 * Copies the current row's columns, taken by index from 1 up to colcount minus 1, into o as
	 * strings, skipping names found in the comma-separated excludeList; existing keys with the
	 * same name are overwritten.
	 */
	protected void to_json(iors rs,String excludeList,JSONObject o) {
		String fn,value=null;
		String [] xx=excludeList.split(",");
		for(int x=1;x < rs.colcount;x++) {
			fn=rs.getfieldname(x);
			boolean found=false;
			for (int i=0;i < xx.length && found==false;i++)
				if (fn.equals(xx[i]))
					found=true;
			if (found==false) {
				value=rs.get(fn);			
				o.put(fn,value);
			}
		}
	}
	
	/**
	 * Appends one object per row from the current position to the end, leaving rs at eof.
	 */
	protected void to_json(iors rs,String excludeList,JSONArray a) {
		JSONObject o;
		while (rs.eof==false) {
			o=new JSONObject();
			this.to_json(rs,excludeList,o);
			a.put(a.length(),o);		
			rs.movenext();
		}
	}
	
	/**
	 * Selects ioadmin and creates io_db1, io_db2, io_db3 and io_modulos when missing, each with an
	 * id primary key described by i. Metadata rows are written only when io_db1 was missing, since
	 * only then is a filled; d1 and d2 stay empty when their tables already existed.
	 */
	protected void check_basic_files() {
		this.selectDB("ioadmin");
		boolean r;

		JSONArray i=new JSONArray();
		i.put(0,def_create_index("primary", "primary", true,"id"));
		//io_db1
		JSONArray a=new JSONArray();		
		JSONArray d1=new JSONArray();
		JSONArray d2=new JSONArray();
		//io.db1
		if (env.check_table_exists("ioadmin.io_db1", false)==false) {
			a.put(a.length(),this.def_int("id", "Id del archivo", 11, ""));
			a.put(a.length(),this.def_char("name", "Nombre de archivo", 20, ""));
			a.put(a.length(),this.def_char("title", "Descripcion", 50, ""));
			a.put(a.length(),this.def_enum("local", "Descripcion", "no,si", "no"));
			a.put(a.length(),this.def_char("orden", "Ordenado por", 20, ""));
			a.put(a.length(),this.def_char("filtro", "Filtrado", 80, ""));
			a.put(a.length(),this.def_enum("usaoficial", "Usa oficial", "no,si", "no"));
			a.put(a.length(),this.def_enum("usaanul", "Usa anulacion", "no,si", "no"));
			
			r=this.structure_check("io_db1",a,i);
			if (r==false)
				System.out.println(lastError);
		}
		//io.db2
		if (env.check_table_exists("ioadmin.io_db2", false)==false) {
			d1.put(d1.length(),this.def_int("id", "Id del archivo", 11, ""));
			d1.put(d1.length(),this.def_int("idp", "Id padre", 11, ""));
			d1.put(d1.length(),this.def_char("name", "Name", 20, ""));
			d1.put(d1.length(),this.def_char("title", "Title", 50, ""));					
			d1.put(d1.length(),this.def_enum("type", "Type", "char,varchar,date,datetime,int,tinyint,byte,decimal,float,double,enum,tinytext,text,mediumtext,longtext,blob,mediumblob,longblob", "char"));
			d1.put(d1.length(),this.def_int("size", "Size", 11, ""));			
			d1.put(d1.length(),this.def_int("deci", "Dec", 11, ""));
			d1.put(d1.length(),this.def_char("def", "Default", 20, ""));
			d1.put(d1.length(),this.def_enum("virtual", "Virtual", "no,si", "no"));
			d1.put(d1.length(),this.def_enum("visible", "Visible", "si,no", "si"));
			d1.put(d1.length(),this.def_enum("nulo", "Nulo", "si,no", "si"));						
			d1.put(d1.length(),this.def_enum("inc", "Incluible", "si,no", "si"));
			d1.put(d1.length(),this.def_enum("modi", "Modificable", "si,no", "si"));
			d1.put(d1.length(),this.def_enum("rep", "Reportable", "si,no", "si"));
			d1.put(d1.length(),this.def_enum("clic", "Clicleable", "si,no", "si"));			
			d1.put(d1.length(),this.def_text("control", "control", "tinytext", ""));
			r=this.structure_check("io_db2",d1,i);
			if (r==false)
				System.out.println(lastError);
		}
		if (env.check_table_exists("ioadmin.io_db3", false)==false) {
			d2.put(d2.length(),this.def_int("id","Id del archivo",11,""));
			d2.put(d2.length(),this.def_int("idp","Id padre",11,""));			
			d2.put(d2.length(),this.def_enum("tipo","Tipo de indice","primary,performance","performance"));
			d2.put(d2.length(),this.def_char("name","Nombre del indice",20,""));
			d2.put(d2.length(),this.def_enum("unico","Unico","no,si","no"));
			d2.put(d2.length(),this.def_char("campos","Campos",80,""));
			r=this.structure_check("io_db3",d2,i);
			if (r==false)
				System.out.println(lastError);
		}
		if (a.length() > 0) {
			r=this.structure_insert("io_db1",a,i);
			r=this.structure_insert("io_db2",d1,i);
			r=this.structure_insert("io_db3",d2,i);
		}
		if (env.check_table_exists("ioadmin.io_modulos", false)==false) {
			JSONArray mo=new JSONArray();
			mo.put(mo.length(),this.def_int("id", "Id del archivo", 11, ""));
			mo.put(mo.length(),this.def_char("name", "Nombre del modulo", 20, ""));
			mo.put(mo.length(),this.def_char("descrip", "Descripcion", 20, ""));
			mo.put(mo.length(),this.def_char("paquete", "Paquete", 20, ""));
			mo.put(mo.length(),this.def_char("clase", "Clase", 20, ""));
			mo.put(mo.length(),this.def_text("extra", "extra","text", ""));
			r=this.structure_check("io_modulos", mo, i);
		}
	}
	
	/**
	 * Maps an owner to a database name: "ioadmin" maps to itself, and any other owner to the
	 * basedatos column of its ioadmin_clientes row.
	 */
	private String  getDB(String o) {
		if (o.equals("ioadmin"))
			return o;
		iors rs=env.getIODB();
		// escape the owner before it goes into the query
		String owner=o.replace("\\","\\\\").replace("'","\\'");
		rs.sqlselect("Select * from ioadmin.ioadmin_clientes where owner='"+owner+"'");
		String db=rs.get("basedatos");
		rs.close();
		return db;
	}
	
	/**
	 * Sends "use db" on a new handle and returns whether the command succeeded.
	 */
	public boolean selectDB(String db) {
		boolean res=false;
		iors rs=env.getIODB();
		res=rs.commandQuery("use "+db);
		rs.close();
		return res;
	}
	
	/**
	 * When the database cannot be selected the response is an empty object. An unknown module name
	 * gives only alert_info; otherwise the response is whatever the module's process returns.
	 * env.close runs at the end on every path.
	 */
	public JSONObject process(JSONObject request) {
		m_base tmp;
		JSONObject res=new JSONObject();
		env.getInf().owner=request.getString("owner");
		env.loadCustomer();
		env.checkDirs();
		String db=getDB(env.getInf().owner);
		if (selectDB(db)) {
			env.running_db=db;
			tmp=null;
			String module=request.getString("module_name");
			switch(module) {
				case "m_libreria":
					tmp=new m_libreria(env,request);
					break;
				case "m_disenador":
				case "m_plantis2":
					tmp=new m_disenador(env,request);
					break;
				case "m_servicios":
					tmp=new m_servicios(env,request);					
					break;
				case "m_usuarios":
					tmp=new m_usuarios(env,request);
					break;
				case "m_sucursales":
					tmp=new m_sucursales(env,request);					
					break;
				case "m_medicos":
					tmp=new m_medicos(env,request);					
					break;
				case "m_procedencias":
					tmp=new m_procedencias(env,request);
					break;
				case "m_expedientes":
					tmp=new m_expedientes(env,request);
					break;
				case "m_referir":
					tmp=new m_referir(env,request);
					break;
				case "m_maquinas":
					tmp=new m_maquinas(env,request);
					break;		
				case "m_muestras":
					tmp=new m_muestras(env,request);
					break;		
				case "m_grupos":
					tmp=new m_grupos(env,request);
					break;					
				case "m_modulos":
					tmp=new m_modulos(env,request);
					break;		
				case "m_mandb":
					tmp=new m_mandb(env,request);
					break;										
				default:					
					res.put("alert_info", "No a puesto la creacion en s_server0.process:"+module);
					break;
			}
			if (tmp!=null) {
				tmp.module_name=module;
				res=tmp.process();		
				// A request carrying sucursales must also carry operation_mode. Modes 2 and 3
				// notify the listed branches; any other mode reads suc as a number and notifies
				// the central server.
				if (request.has("sucursales")) {
					int op=request.getInt("operation_mode");
					if (op==3 || op==2) {
					tmp.notifySucursales(request.getString("sucursales"));
				  } else {
					  String xx=request.getString("suc");
					  tmp.notifyCentral(iocomun.toint(xx));
				  }
				}
				// The recorded SQL is dumped only when the module ran queries and the environment
				// is in developer source mode.
				if (tmp.queryList.size() >0 && env.isDeveloperSourcecode()) {
					tmp.debugSqls();
				}
			}
		}
		env.close();
		return res;
	}
	
}
