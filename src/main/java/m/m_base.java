/*
 * Serves JSON requests for one module: process reads the request's "msg" value, runs the matching
 * handler, and each handler writes its results into the shared answer object that process returns.
 * Saving walks "update_info", where the first entry is the master table and later entries are
 * slave tables whose key fields can copy values from the saved master record. The text of each
 * executed statement is collected in queryList so it can later be stored for other sites by
 * notifySucursales or notifyCentral. Reports are written through createOutTmp, write and
 * closeOutTmp, in that order, as delimited text, which is then turned into HTML and optionally
 * into a PDF by an external converter. Subclasses supply validation, data loading and delete
 * checks, and may override the extra_save, extra_delete and reporte_especial hooks.
 */
package m;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import main.entorno;
import main.iocomun;
import main.iomail;
import main.iors;
import main.money;
import main.myrec;
import main.myxml;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class m_base {
	entorno env = null;
	JSONObject request = null;
	JSONObject answer = null;
	/**
	 * SQL text of each statement run by master_save, slave_save and standard_delete, in run order;
	 * this class only appends to it, and debugSqls and the notify methods read it.
	 */
	ArrayList<String> queryList = new ArrayList<String>();
	public String module_name = "";
	/**
	 * Open only between createOutTmp and closeOutTmp; write uses it whenever the buffer grows past
	 * its limit.
	 */
	DataOutputStream out = null;
	/**
	 * Path of the current report file; csv_to_html derives the HTML file name by replacing ".csv"
	 * in it.
	 */
	protected String printerTmpFile = null;
	/**
	 * Report table definitions from the request "tables": index 0 is the top-level query, and each
	 * later index is printed nested under the rows of the one before it.
	 */
	JSONArray reptables = null;
	/**
	 * Column separator for report lines; csv_to_html puts it inside a regex character class, so a
	 * single character is matched literally.
	 */
	String repsepa = ";";
	/**
	 * Text waiting to be written to out; createOutTmp creates it, so write needs createOutTmp to
	 * have run first.
	 */
	StringBuilder rep_buffer = null;
	
	public m_base(entorno Xenv,JSONObject Xrequest){
		env = Xenv;
		request = Xrequest;
		// Starts empty; every handler adds its keys to this one object.
		answer = new JSONObject();
	}
	
	protected abstract boolean isValidData();
	protected abstract void get_data();
	protected abstract boolean data_can_be_deleted();
	
	/**
	 * Copies columns from index 1 onward, so column 0 is not included, unlike packResultStructure,
	 * which starts at 0. Names equal to any entry of the comma list are skipped; an empty list
	 * splits into one empty string, which matches no named column.
	 */
	protected void to_json(iors rs,String excludeList,JSONObject o){
		String[] xx = excludeList.split(",");
		for(int x=1;x<rs.colcount;x++){
			String fn = rs.getfieldname(x);
			boolean found = false;
			for(int i=0;i<xx.length && !found ; i++){
				found = (fn.equals(xx[i]));
			}
			if(!found){
				String value = rs.get(fn);
				o.put(fn, value);  //to json
			}
		}
	}
	
	
	/**
	 * One iors handle is reused for every query, and each sqlselect replaces the previous result,
	 * so values such as the table id must be read before the next query runs. Each name in "dbs"
	 * becomes an object holding its properties row, its field rows and its index rows, with the
	 * idp column left out.
	 */
	protected void start_module(){
		//crear estructuras
		iors rs = env.getIODB();
		JSONArray est = new JSONArray();
		String[] xx = request.getString("dbs").split(",");
		for(int x=0;x<xx.length;x++){
			//introducir los module propertys
			rs.sqlselect("Select * from ioadmin.io_db1 where name=?",xx[x]);
			JSONObject propiedades = new JSONObject();
			to_json(rs,"",propiedades);
			//introducir los FIELDS
			int dbid = rs.getint("id");
			JSONObject fe = new JSONObject();
			rs.sqlselect("Select * from ioadmin.io_db2 where idp="+dbid+" order by id");
			JSONArray e = new JSONArray();
			while(!rs.eof){
				JSONObject o = new JSONObject();
				to_json(rs,"idp",o);
				e.put(e.length(), o);
				rs.movenext();
			}
			//introducir los indices
			rs.sqlselect("Select * from ioadmin.io_db3 where idp="+dbid+" order by id");
			JSONArray i = new JSONArray();
			while(!rs.eof){
				JSONObject o = new JSONObject();
				to_json(rs,"idp",o);
				i.put(i.length(), o);
				rs.movenext();
			}
			//insertar
			fe.put("propiedades",propiedades);
			fe.put("fields",e);
			fe.put("indexes",i);
			est.put(est.length(),fe);
		}
		answer.put("structures",est);
		//module settings
		rs.sqlselect("Select * from uti_settings where  modulo=?",request.getString("module_name"));
		String data = rs.get("data");
		// An empty settings value becomes "{}", so the parse below gives an empty object instead
		// of failing.
		if(data.isEmpty()){
			data = "{}";
		}
		JSONObject os = new JSONObject(data);
		answer.put("module_settings",os);
		rs.close();
	}
	
	/**
	 * On success the result has reccount, eof and the column names in fns but no "data" key, which
	 * packResultQuery adds. On error it returns the same shape filled with empty values and
	 * includes data. Example: columns a, b, c give fns ["a","b","c"].
	 */
	protected JSONObject packResultStructure(iors rs){
		JSONObject respuesta = new JSONObject();
		if(rs.lastError.isEmpty()){
			respuesta.put("reccount",rs.reccount);
			respuesta.put("eof", rs.eof);
			//field names
			JSONArray tmp = new JSONArray();
			for(int x=0;x<rs.colcount;x++){
				tmp.put(x,rs.getfieldname(x));
			}
			respuesta.put("fns",tmp);
		}else{
			respuesta.put("reccount",0);
			respuesta.put("eof", true);
			respuesta.put("fns",new JSONArray());
			respuesta.put("data",new JSONArray());
		}
		return respuesta;
	}

	/**
	 * Adds extra column names to fns; used with add_field_values_in_pack so the added values line
	 * up with the added names.
	 */
	protected void add_field_in_pack(JSONObject structure,String fields_coma_separa){
		JSONArray tmp = structure.getJSONArray("fns");
		String[] xx = fields_coma_separa.split(",");
		for(int x=0;x<xx.length;x++){
			tmp.put(tmp.length(), xx[x]);
		}
	}
	
	/**
	 * Appends values only to the first data row and does nothing when there are no rows. The -1
	 * limit keeps trailing empty values, so "1,," adds three values: "1", "", "".
	 */
	protected void add_field_values_in_pack(JSONObject structure,String values_coma_sepa){
		JSONArray tmp = structure.getJSONArray("data");
		if(tmp.isEmpty()) return;
		tmp = tmp.getJSONArray(0);
		String[] xx = values_coma_sepa.split(",", -1);
		for(int x=0;x<xx.length;x++){
			tmp.put(tmp.length(),xx[x]);
		}
	}
	
	/**
	 * Reads the result set until eof, so the rows cannot be read again afterwards; every value is
	 * taken as a string and placed in fns order.
	 */
	protected JSONObject packResultQuery(iors rs){
		JSONObject respuesta = packResultStructure(rs);
		JSONArray a = new JSONArray();
		if(!rs.eof){
			while(!rs.eof){
				JSONArray tmp = new JSONArray();
				for(int x=0;x<rs.colcount;x++){
					String fn = rs.getfieldname(x);
					String value = rs.get(fn);
					tmp.put(x,value);
				}
				a.put(a.length(), tmp);
				rs.movenext();
			}
		}
		respuesta.put("data" , a);
		return respuesta;
	}


	protected void oksave(iors rs,String type,String fn,String value,int modo){
		if(iocomun.isNumeric(type)){
			if(iocomun.isDouble(type)){
				double valuen = iocomun.todouble(value);
				rs.fn(fn, valuen);
			}else{
				int valuei = iocomun.toint(value);
				rs.fn(fn, valuei);
			}
		}else
		if(iocomun.isDate(type) || iocomun.isDateTime(type)){
			// An empty date or datetime value is not written, so the statement leaves that column
			// out.
			if(!value.isEmpty())
				rs.fc(fn, value);
		}else
		if(iocomun.isChar(type) || iocomun.isEnum(type)){
			rs.fc(fn, value);
		}else{
			rs.fcs(fn, value);
		}
	}

	/**
	 * The mode comes from the first changed field: 0 returns the record untouched, 1 inserts and
	 * any other value updates. Fields that carry "ori" build the update condition from their
	 * original values, and only fields with change above 0 are written.
	 */
	private myrec master_save(String tbl,JSONArray data){
		myrec mr = new myrec();
		mr.initFrom(data);
		//1 si es insert , 2 si es un update
		int modo = findModoRecord(data);
		if(modo==0){//nada que hacer
			return mr;
		}
		iors rs = env.getIODB();
		if(modo==1){
			rs.BeginInsert(tbl);
		}else{
			rs.BeginUpdate(tbl);
		}
		// Condition example: a char field code with ori A1 and a numeric field num with ori 5 give
		// code='A1' and num= followed by the converted number.
		String condi = "";
		for(int x=0;x<data.length();x++){
			JSONObject o = data.getJSONObject(x);
			int change = o.getInt("change");
			String fn = o.getString("name");
			String type = o.getString("type");//data type
			String value = o.getString("value");
			if(o.has("ori") ){
				if(!condi.isEmpty()){
					condi = condi + " and ";
				}
				if(iocomun.isChar(type)){
					condi = condi + fn+"='"+rs.addSlashes(o.getString("ori"))+"'";
				}else{
					condi = condi + fn+"="+iocomun.todouble(o.getString("ori"));
				}
			}
			if(change > 0){
				if(fn.equals("id") && modo==1){
					// On insert the id column gets the table's next auto-increment value, read
					// before the row is inserted.
					value = iocomun.tostr(get_table_id(tbl));
				}
				oksave(rs, type, fn, value,modo);
			}
		}
		if(modo==1){
			if(!rs.EndInsert()){
				answer.put("saved",false);
				answer.put("alert_error",rs.lastError);
			}
			// The record's id is set from rs.lastid so that slave_save can copy it into slave key
			// fields through "source".
			mr.replace("id", iocomun.tostr(rs.lastid), 1);
		}else{
			if(!rs.EndUpdate("where "+condi)){
				answer.put("saved",false);
				answer.put("alert_error",rs.lastError);
			}
		}
		// Recorded whether or not the statement succeeded; slave_save records only successful
		// statements.
		queryList.add(rs.queryDone);
		rs.close();
		return mr;
	}

	/**
	 * Returns the change value of the first field whose change is above 0, or 0 if there is none.
	 * Example: changes [0,2,2] give 2.
	 */
	private int findModoRecord(JSONArray tmp){
		int modo = 0;
		for(int x=0;x<tmp.length();x++){
			JSONObject o = tmp.getJSONObject(x);
			if(o.getInt("change")>0){
				modo = o.getInt("change");
				break;
			}
		}
		return modo;
	}

	/**
	 * Each element of data is one record, and each record chooses its own mode: 1 insert, 2
	 * update, 3 delete by condition, anything else writes nothing. The loop stops at the first
	 * record that leaves an error in rs.lastError, setting saved to false.
	 */
	private void slave_save(myrec masterRec,String tbl,JSONArray data){
		iors rs = env.getIODB();
		for(int r=0;r<data.length();r++){
			int id = 0;
			String condi = "";
			JSONArray rec = data.getJSONArray(r);
			int modo = findModoRecord(rec);
			switch(modo){
				case 1:
					rs.BeginInsert(tbl);
					break;
				case 2:
					rs.BeginUpdate(tbl);
					break;
			}
			for(int x=0;x<rec.length();x++){
				JSONObject o = rec.getJSONObject(x);
				String fn = o.getString("name");
				String type = o.getString("type");
				String value = o.getString("value");
				int change = o.getInt("change");
				if(o.has("ori") ){
					String source = o.getString("source");
					// A non-empty source replaces the value to be written with the master record's
					// field of that name, for example a link column taking the new master id; the
					// condition still uses ori.
					if(!source.isEmpty()){
						value = masterRec.getValue(source);
					}
					if(!condi.isEmpty()){
						condi = condi + " and ";
					}
					if(iocomun.isChar(type)){
						condi = condi + fn+"='"+rs.addSlashes(o.getString("ori"))+"'";
					}else{
						condi = condi + fn+"="+iocomun.todouble(o.getString("ori"));
					}
				}
				// Delete records (mode 3) write no fields; only their condition is built.
				if(change > 0 && (modo==1 || modo==2) ){
					if(fn.equals("id")&& modo==1){
						id = get_table_id(tbl);
						value = iocomun.tostr(id);
					}
					oksave(rs, type, fn, value,modo);
				}
			}
			switch(modo){
				case 1:
					if(rs.EndInsert()){
						queryList.add(rs.queryDone);
					}
					break;
				case 2:
					if(rs.EndUpdate("where "+condi)){
						queryList.add(rs.queryDone);
					}
					break;
				case 3:
					if(rs.delete(tbl,"where "+condi)){
						queryList.add(rs.queryDone);
					}
					break;
			}
			if(!rs.lastError.isEmpty()){
				answer.put("saved",false);
				answer.put("alert_error",rs.lastError);
				break;
			}
		}
		rs.close();
	}


	/**
	 * A site number of 0 means there is no target, so it returns true without inserting. Otherwise
	 * it stores the statement text with the site number; errors are printed and give false.
	 */
	private boolean to_suc(int suc,String query) {
		if(suc==0)
			return true;
		String sql = "Insert into uti_asucursal (data,sucursal) values (?,?)";
		PreparedStatement stmt = null;
	    try{
	    	stmt = env.getConection().prepareStatement(sql);
	    	stmt.setString(1,query);
	    	stmt.setInt(2, suc);
	    	stmt.executeUpdate();
	    	return true;
	    }catch(Exception e){
	    	System.out.println("m_base.tosuc:"+e.toString());
	    }
		return false;
	}

	/**
	 * Same as to_suc but writes to uti_acentral and has no check for 0.
	 */
	private boolean to_central(int suc,String query){ 
		String sql = "Insert into uti_acentral (data,sucursal) values (?,?)";
		PreparedStatement stmt = null;
	    try{
	    	stmt = env.getConection().prepareStatement(sql);
	    	stmt.setString(1,query);
	    	stmt.setInt(2, suc);
	    	stmt.executeUpdate();
	    	return true;
	    }catch(Exception e){
	    	System.out.println("m_base.to_central"+e.toString());
	    }
		return false;
	}
	
	/**
	 * Hook run after every table in update_info has been saved, with the master handle still open.
	 */
	protected void extra_save(iors master){
		
	}
	
	/**
	 * Requires hardversion of at least 1. saved starts as true and any failed table sets it to
	 * false. update_info needs at least one entry, because a successful save reads the id of
	 * masterRec. On success it releases locks if asked and reloads the master row through
	 * get_data.
	 */
	protected void standard_save(){
		if(!request.has("hardversion")){
			alert_error("Denegado actualice su version de sistema");
			return;
		}
		int hard = request.getInt("hardversion");
		if(hard < 1){
			alert_error("Denegado actualice su version de sistema");
			return;
		}
		String masterDbName = "";
		answer.put("saved", true);
		iors master = env.getIODB();
		myrec masterRec = null;
		JSONArray tablas = request.getJSONArray("update_info");
		for(int x=0;x<tablas.length();x++){
			JSONObject o = tablas.getJSONObject(x);
			String dbname = o.getString("dbname");
			JSONArray data = o.getJSONArray("data_change");
			if(x==0){
				masterDbName = dbname;
				masterRec = master_save(dbname,data);
			}else{
				slave_save(masterRec,dbname,data);
			}
		}
		extra_save(master);
		master.close();
		if(answer.getBoolean("saved")==true){//si se pudo salvar js.saved=true && js.alert_error=error
			//mas pronto record_locking para q al enviar la respuesta ya vaya desbloqueado
			//bloqueo de registro
			if(request.has("unlock_info")==true){
				JSONObject rl_info = request.getJSONObject("unlock_info");
				record_locking(rl_info);
			}
			request_getdata(masterDbName,masterRec.getValueint("id"));
		}
	}
	
	/**
	 * Prints a timestamp line, then each collected statement.
	 */
	protected void debugSqls(){
		System.out.println("------------------------------------"+iocomun.getFecha("yyyy-MM-dd HH:mm:ss")+"\n");
		for(int x=0;x<queryList.size();x++){
			System.out.println(queryList.get(x));
		}		
	}
	
	/**
	 * Each site in the comma list gets every collected statement: two statements and "1,3" give
	 * four stored rows.
	 */
	protected void notifySucursales(String noti){
		//INYECTA LA DATA PARA UNA LISTA DE SUCURSALES
		if(!noti.isEmpty()){//1,3,5
			String[] xx = noti.split(",");
			for(int x=0;x<xx.length;x++){
				int suc = iocomun.toint(xx[x]);
				for(int i=0;i<queryList.size();i++){
					to_suc(suc,queryList.get(i));
				}
			}
		}
	}
	
	/**
	 * Stores every collected statement once, tagged with the given site number.
	 */
	protected void notifyCentral(int suc){
		//inyecta la data a la tabla del sevidor centra
		for(int i=0;i<queryList.size();i++){
			to_central(suc,queryList.get(i));
		}
	}
	
	/**
	 * Hook run before any row is deleted.
	 */
	protected void extra_delete(){
		
	}
	
	/**
	 * Uses the same hardversion check as standard_save. For each table, one where clause is built
	 * from the current values of fields that carry "ori". On the master table (index 0) every such
	 * field counts; on other tables only fields with a non-empty source count. The master id is
	 * taken from the first table's id field.
	 */
	protected void standard_delete(){
		if(!request.has("hardversion")){
			alert_error("Denegado actualice su version de sistema");
			return;
		}
		int hard = request.getInt("hardversion");
		if(hard < 1){
			alert_error("Denegado actualice su version de sistema");
			return;
		}
		String masterDbName = "";
		answer.put("deleted", true);
		int masterId = 0;
		extra_delete();
		iors master = env.getIODB();
		JSONArray tablas = request.getJSONArray("update_info");
		for(int x=0;x<tablas.length();x++){
			JSONObject o = tablas.getJSONObject(x);
			String dbname = o.getString("dbname");
			JSONArray data_change = o.getJSONArray("data_change");
			// Conditions from every record of this table are joined with " and " into one clause.
			String condi = "";
			for(int i=0;i<data_change.length();i++){
				JSONArray record = data_change.getJSONArray(i);
				for(int n=0;n<record.length();n++){
					JSONObject o2 = record.getJSONObject(n);
					String fn = o2.getString("name");
					String value = o2.getString("value");
					String type = o2.getString("type");
					if(fn.equals("id")){
						if(x==0){
							masterId = iocomun.toint(value);
							masterDbName = dbname;
						}
					}
					if(o2.has("ori")){
						// getString is evaluated before the x==0 test, so every field carrying
						// "ori" must also carry "source", or a JSONException is thrown.
						if(!o2.getString("source").isEmpty() || x==0){
							if(!condi.isEmpty()){
								condi = condi + " and ";
							}
							if(iocomun.isChar(type)==true){
								condi = condi + fn+"='"+master.addSlashes(value)+"'";
							}else{
								condi = condi + fn+"="+iocomun.todouble(value);
							}
						}
					}
				}
			}
			if(master.delete(dbname,"where "+condi)){
				queryList.add(master.queryDone);
			}
		}
		master.close();
		//despues de borrar que hacer , aca se toma que comparandola ID se calcula 
		//un record con mayor id y se devuelve, en algunos casos si no devuelvo nunda igual esta bien
		master.sqlselect("Select * from "+masterDbName+" where id>"+masterId+" limit 1");
		int nuevoid = master.getint("id");
		if(master.eof){//si no lo encontro el punto anterior , buscar el de menor id
			master.sqlselect("Select * from "+masterDbName+" where id<"+masterId+" order by id desc limit 1");
			nuevoid = master.getint("id");
		}
		request_getdata(masterDbName,nuevoid);
	}
	
	/**
	 * Overwrites the request's "sql" so that get_data in the subclass loads this row: table t and
	 * id 5 give Select * from t where id=5.
	 */
	protected void request_getdata(String name,int id){
		request.put("sql","Select * from "+name+" where id="+id);
		get_data();
	}
	
	/**
	 * With accion "get" it tries to take a lock; any other accion deletes the lock rows. At record
	 * range, only another user's lock on the same table and id blocks; at table range, any lock on
	 * the table blocks, including the caller's own. When process calls it, tmp is the whole
	 * request.
	 */
	private void record_locking(JSONObject tmp){
		int user = tmp.getInt("user");
		String rango = tmp.getString("rango");//registro  , table , atributo
		String accion = tmp.getString("accion");//add record_locking , del record_locking
		String name = tmp.getString("table");
		int id = tmp.getInt("id");
		iors rs = env.getIODB();
		if(accion.equals("get")){//bloqueo
			String q = "Select id,user from uti_lock where name=? and idkey='"+id+"' and user<>"+user;
			if(rango.equals("table")){
				//para la tabla si ha otro usuario ya no te dejo seguir
				q = "Select id,user from uti_lock where name=?";
			}
			rs.sqlselect(q,name);
			if(rs.eof){
				rs.BeginInsert("uti_lock");
				rs.fc("name", name);
				rs.fc("idkey", iocomun.tostr(id));
				rs.fn("user",user);
				rs.fc("rango", rango);
				rs.fc("fecha", iocomun.getFecha("yyyy-MM-dd HH:mm:ss"));
				// When the lock is taken, the locked record is loaded so the answer holds current
				// data.
				if(rs.EndInsert()==true){
					answer.put("lock", true);
					request_getdata(name,id);
				}else{//NO deberia pasar nunca pero ...
					System.out.println("m_comun.record_locking:"+rs.lastError);
				}
			}else{
				answer.put("lock", false);
				answer.put("user", rs.get("user"));
			}
		}else{
			// Removes every lock this user holds on the table, whatever the id or range.
			rs.delete("uti_lock", "where name='"+rs.addSlashes(name)+"' and user='"+user+"'");
		}
		rs.close();
	}

	/**
	 * Reads the value information_schema reports as the table's next AUTO_INCREMENT in
	 * env.running_db.
	 */
	protected int get_table_id(String table){
		int res = 0;
		iors rs = env.getIODB();//SELECT AUTO_INCREMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA = '$DBName' AND TABLE_NAME = '$TableName'
		rs.sqlselect("SELECT AUTO_INCREMENT\tFROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",env.running_db,table);
		res = rs.getint("AUTO_INCREMENT");
		rs.close();
		return res;
	}

	/**
	 * Runs the request's "sql": on success it sets query_res and done true; on failure it sets
	 * done false and the error.
	 */
	protected void do_sql_select(){
		iors rs = env.getIODB();
		if(rs.sqlselect(request.getString("sql"))){
			JSONObject consulta = packResultQuery(rs);
			answer.put("query_res", consulta);
			answer.put("done", true);
		}else{
			answer.put("done", false);
			answer.put("alert_error", rs.lastError);
		}
		System.out.println(rs.queryDone);
		rs.close();
	}
	
	/**
	 * Looks only at the first record of the first table in update_info; returns "-1" when no field
	 * has that name.
	 */
	protected String find_Master_Field(String name){
		JSONArray tablas = request.getJSONArray("update_info");
		JSONObject master = tablas.getJSONObject(0);
		String res = "-1";
		JSONArray records = master.getJSONArray("data_change");
		JSONArray prirec = records.getJSONArray(0);
		for(int x=0;x<prirec.length();x++){
			JSONObject o = prirec.getJSONObject(x);
			if(o.getString("name").equals(name)){
				res = o.getString("value");
				break;
			}
		}
		return res;
	}

	/**
	 * JSONObject.put replaces an earlier value, so only the last message of each kind reaches the
	 * answer; in print_table the second alert_error overwrites the first.
	 */
	protected void alert_error(String msg){
		answer.put("alert_error", msg);
	}

	protected void alert_success(String msg){
		answer.put("alert_success", msg);
	}
	
	protected void alert_info(String msg){
		answer.put("alert_info", msg);
	}
	
	protected void alert_warning(String msg){
		answer.put("alert_warning", msg);
	}

	/**
	 * Runs the queries in order and stops at the first one that returns rows; the answer holds
	 * that result, or the last query run if none returned rows. done is false if any query
	 * reported an error.
	 */
	private void asistente_codigos(){
		boolean done = true;
		iors rs = env.getIODB();
		JSONArray queries = request.getJSONArray("queries");
		for(int x=0;x<queries.length();x++){
			String q = queries.getString(x);
			rs.sqlselect(q);
			if(!rs.lastError.isEmpty()){
				alert_error(rs.lastError);
				done = false;
			}
			if(!rs.eof)
				break;//hubo resultado se corta el proceso
		}
		answer.put("done",done);
		answer.put("query_res",packResultQuery(rs));
		rs.close();
	}

	/**
	 * Results go under keys q1, q2 and so on, in request order.
	 */
	protected void multiple_queries(){
		JSONArray q = request.getJSONArray("info");
		iors rs = env.getIODB();
		for(int x=0;x<q.length();x++){
			rs.sqlselect(q.getString(x));
			answer.put("q"+(x+1),packResultQuery(rs));
		}
		rs.close();
	}
	
	/**
	 * Writes the three bytes of a UTF-8 byte order mark when asked, then starts an empty buffer.
	 * If the file cannot be opened, the error is printed and no buffer is created.
	 */
	protected void createOutTmp(String filename,boolean withUTF8Boom){
		try{
			out = new DataOutputStream(new FileOutputStream(filename));
			if(withUTF8Boom){
				out.write(0xef);
				out.write(0xbb);
				out.write(0xbf);
			}
			rep_buffer = new StringBuilder();
		}catch(Exception e){
			System.out.println("createOutTmp:"+e.toString());
		}
	}

	/**
	 * Writes what is left in the buffer as UTF-8, closes the file and clears out so the next
	 * createOutTmp starts fresh; with out null it only clears it.
	 */
	protected void closeOutTmp(){
		if(out != null){
			try{
				out.write(rep_buffer.toString().getBytes("utf-8"));
				out.flush();
				out.close();
			}catch(Exception e){
				System.out.println("closePrinterTmp:"+e.toString());
			}
		}
		out = null;
	}

	/**
	 * Writes two lines covering every table: first a class line with n for numeric fields and c
	 * for the rest, then the titles. Example: printed fields A (numeric) and B (char) give "n;c"
	 * then "A;B". csv_to_html expects them as the third and fourth lines.
	 */
	private void print_titles(){
		String line = "";
		String classline ="";
		for(int tt=0;tt<reptables.length();tt++){
			JSONObject t = reptables.getJSONObject(tt);
			JSONArray repfields = t.getJSONArray("repfields");
			for(int x=0;x<repfields.length();x++){
				JSONObject o = repfields.getJSONObject(x);
				boolean print = o.getBoolean("print");
				String title = o.getString("title");
				String type = o.getString("type");
				if(print){
					if(!line.isEmpty()){
						line = line + repsepa;
						classline = classline + repsepa;
					}
					line = line + title;
					if(iocomun.isNumeric(type))
						classline = classline+"n";
					else
						classline = classline+"c";
				}
			}
		}
		line = line + "\n";
		classline= classline+"\n";
		write(classline);
		write(line);
	}
	
	/**
	 * Qualifies plain names with the table name and leaves names containing "." as they are: table
	 * t with a and x.b gives "t.a,x.b". Fields with print false are selected too, so source
	 * columns are available to rep_create_slave_condi.
	 */
	private String getqfields(JSONArray repfields,String tname){
		String qfields = "";
		for(int x=0;x<repfields.length();x++){
			JSONObject o = repfields.getJSONObject(x);
			if(!qfields.isEmpty()){
				qfields = qfields + ",";
			}
			String fn = o.getString("name");
			if(fn.indexOf(".")<0){//no hay una funcion en este campo tales como sum , min , max
				qfields = qfields + tname+"."+fn;
			}else{
				qfields = qfields + fn;
			}
		}
		return qfields;
	}

	/**
	 * Writes one separator for each printed field of the table and returns that count; three
	 * printed fields write ";;;". It pads the parent's columns so nested rows line up.
	 */
	private int fills_width_sepas(int cual){
		int res = 0;
		JSONObject t = reptables.getJSONObject(cual);
		JSONArray repfields = t.getJSONArray("repfields");
		for(int i=0;i<repfields.length();i++){
			JSONObject o = repfields.getJSONObject(i);
			boolean print = o.getBoolean("print");
			if(print)
				res++;
		}
		String fill = "";
		for(int x=0;x<res;x++)
			fill = fill + repsepa;
		write(fill);
		return res;
	}
	
	/**
	 * Sends the buffer to the file once it passes 4098 characters; anything shorter waits for
	 * closeOutTmp.
	 */
	protected void write(String tmp){
		rep_buffer.append(tmp);
		if(rep_buffer.length() > 4098 ){
			try{
				out.write(rep_buffer.toString().getBytes("utf-8"));
				rep_buffer.delete(0, rep_buffer.length());
			}catch(Exception e){
				System.out.println("write:"+e.toString());
			}
		}
	}
	
	/**
	 * Prints table n and, for each of its rows, calls itself for table n+1 with a condition
	 * linking that table to the current row. Lines end only in the last table, so one output line
	 * holds a row from each level.
	 */
	protected void print_table(int n, String condicion_inicial) {
		boolean ispreView = request.getBoolean("is_preview");
		boolean first = true;
		JSONObject t = reptables.getJSONObject(n);
		String condicion  = t.getString("condicion");
		JSONArray repfields = t.getJSONArray("repfields");
		String tblname = t.getString("tblname");
		// Joins the link condition and the table's own condition: t.a=1 and b>0 give " where t.a=1
		// and b>0"; when both are empty, no where clause is added.
		if(!(condicion.isEmpty() && condicion_inicial.isEmpty())){
			String xx = " where ";
			if (!condicion_inicial.isEmpty()) {
				xx = xx + condicion_inicial;
			}
			if (!condicion.isEmpty()) {
				if (!condicion_inicial.isEmpty())
					xx = xx + " and ";
				xx = xx + condicion;
			}
			condicion = xx;
		}
		String q = "Select "+getqfields(repfields,tblname)+" from "+tblname+" "+t.getString("join")+" "+condicion;
		if(n==0){//primera tabla
			// In preview only the top table is limited to 2 rows; nested tables are not limited.
			if(ispreView){
				q = q+" limit 2";
			}
		}
		iors rs = env.getIODB();
		rs.sqlselect(q);
		if(!rs.lastError.isEmpty()){
			alert_error(rs.queryDone);
			alert_error(rs.lastError);
			rs.close();
			return;
		}
		// An empty last table still writes its empty columns and a newline so the parent line is
		// finished; otherwise a nested table starts with one separator after the parent's fields.
		if(rs.eof  && n+1>=reptables.length()){
			fills_width_sepas(n);
			write("\n");
		}else
		if(n>0){
			write(repsepa);
		}
		while(!rs.eof){
			String value = "";
			String seg = "";//linea de trabajo , aca se concatena lo fields
			//buscar los fields en la tabla anterior para concatenarle por si se imprimiran
			if(n-1 >= 0 && !first)
				fills_width_sepas(n-1);
			first = false;
			//concatenar los fields a imprimir
			for(int x=0;x<repfields.length();x++){
				JSONObject o = repfields.getJSONObject(x);
				value = "";
				String type = o.getString("type");
				String fname = o.getString("name");
				boolean print = o.getBoolean("print");
				if(print){
					if(iocomun.isNumeric(type)){
						if(iocomun.isDouble(type)){
							double p = rs.getdouble(fname);
							// Doubles pass through money before being turned into text.
							money m1 = new money(p);
							value = iocomun.tostr(m1.getdouble());
						}else{
							int p = rs.getint(fname);
							value = iocomun.tostr(p);
						}
					}else{
						value = rs.get(fname);
						// Line breaks are removed so a value cannot split a report line.
						value = value.replace("\n", "");
						value = value.replace("\r", "");
					}
					if(!seg.isEmpty()){
						seg = seg + repsepa;
					}
					seg = seg + value;
				}
			}
			if( (n+1)>=reptables.length()){
				seg = seg + "\n";
			}
			write(seg);
			//ver si hay tabla esclava
			if( (n+1)<reptables.length()){
				print_table(n+1,rep_create_slave_condi(n+1,rs));
			}
			rs.movenext();
		}
		rs.close();
	}
	

	/**
	 * For slave table n, each field with a non-empty source compares tblname.name to the parent
	 * row's source column, with quotes for char types: table d, name idm, source id and a parent
	 * id of 7 give d.idm=7.
	 */
	private String rep_create_slave_condi(int n,iors rs){//se usa en el SLAVE
		String res = "";
		JSONObject t = reptables.getJSONObject(n);
		String tblname = t.getString("tblname");
		JSONArray repfields = t.getJSONArray("repfields");
		for(int x=0;x<repfields.length();x++){
			JSONObject o = repfields.getJSONObject(x);
			if(o.has("source")){
				String name = o.getString("name");
				String type = o.getString("type");
				String source = o.getString("source");
				String value = "";
				if(!source.isEmpty()){
					value = rs.get(source);
					String tmp = "";
					if(iocomun.isChar(type)){
						tmp = tblname+"."+name+"='"+rs.addSlashes(value)+"'";
					}else{
						tmp = tblname+"."+name+"="+value;
					}
					if(!res.isEmpty()){
						res = res + " and ";
					}
					res = res + tmp;
				}
			}
		}
		return res;
	}
	/**
	 * First looks for an entry belonging to the current owner, then falls back to any entry with
	 * that name; the content is passed through myxml.from64tonormal.
	 */
	protected String getFromLib(String name){
		String res = "";
		iors rs = env.getIODB();
		//primero buscar el que pertenezca
		rs.sqlselect("Select name,conte from ioadmin.io_libreria where name=? and pertenece=?",name,env.getInf().owner);
		if(rs.eof){//sino puede existir uno creado por el owner para privado
			rs.sqlselect("Select name,conte from ioadmin.io_libreria where name=?",name);
		}
		res = rs.get("conte");
		myxml xml = new myxml();
		res = xml.from64tonormal(res);
		rs.close();
		return res;
	}
	
	private void get_from_lib(){
		String xx = getFromLib(request.getString("name"));
		answer.put("object",xx);
	}
	
	//el texto del reporte va como texto, no como marcas
	private static String html(String s){
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&#39;").replace("\"","&quot;");
	}

	/**
	 * Reads the CSV in the order written by report_do: title, subtitle, class line and column
	 * titles, then one table row per line. It reuses out and rep_buffer, so the CSV must already
	 * be closed. The HTML path is returned even if conversion stops on an error.
	 */
	private String csv_to_html()  {
		String fn = printerTmpFile;//fn = inicial.csv
		fn = fn.replace(".csv",".html");
		createOutTmp(fn,true);
		BufferedReader in = null;
		try{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(printerTmpFile),"UTF-8"));
			String titulo = in.readLine();
			String subtitulo = in.readLine();
			String classline = in.readLine();
			String columnas = in.readLine();
			// The separator goes inside [] so characters such as ";" or "|" are taken literally by
			// split.
			String[] ccs = columnas.split("["+repsepa+"]");
			String[] clases = classline.split("["+repsepa+"]");
			write("<html>\n");
			write("<head>\n");
			write("<title>"+html(titulo)+"</title>\n");
			write("<meta http-equiv='Content-Type' content='text/html' charset='utf-8'>\n");
			write("<meta http-equiv='PRAGMA'        content='NO-CACHE'>\n");
			write("<meta http-equiv='CACHE-CONTROL' content='NO-CACHE'>\n");
			write("<meta http-equiv='EXPIRES'       content='Wed, 26 Sep 1973 20:30:00 GMT'>\n");
			write("<style>\n");
			write(getFromLib("repcss"));
			write("</style>\n");
			write("</head>\n");
			write("<body>\n");
			write("<div align='center'>\n");
			write("<table cellpadding='0' cellspacing='0'>\n");
			write("<tr><td colspan='"+ccs.length+"' align='center'><h1>"+env.getInf().compania+"</h1></td></tr>\n");
			write("<tr><td colspan='"+ccs.length+"' align='center'><h2>"+html(titulo)+"</h2></td></tr>\n");
			write("<tr><td colspan='"+ccs.length+"' align='center'><h2>"+html(subtitulo)+"</h2></td></tr>\n");
			write("<tr>");
			//titulos de columnas
			for(int x=0;x<ccs.length;x++){
				write("<td class='rtit' >"+html(ccs[x])+"</td>");
			}
			write("</tr>\n");
			if(ccs.length != clases.length)
				write("<tr><td colspan='"+ccs.length+"' align='center'><h2> NO MATCH ccsvs clases </h2></td></tr>\n");
			String str;
			while ((str = in.readLine()) != null){
				// The -1 limit keeps trailing empty cells, so a row with empty final columns still
				// has as many cells as there are titles.
				String[] lls = str.split("["+repsepa+"]",-1);
				write("<tr>");
				for(int x=0;x<ccs.length;x++){
					write("<td class='"+html(clases[x])+"'>"+html(lls[x])+"</td>");
				}
				write("</tr>\n");
			}
			in.close();
			write("</table>\n");
			write("</div>\n");
			write("</body>\n");
			write("</html>\n");
			closeOutTmp();
		}catch(Exception e){
			closeOutTmp();
			System.out.println("csv_to_html:"+e.toString());
		}
		return fn;
	}
	
	/**
	 * Uses the Linux converter if its path exists, otherwise a path on the configured drive, with
	 * a fixed path for developer mode. A PDF that already exists is returned without running the
	 * converter again. An empty string is returned if the process cannot start or the wait is
	 * interrupted.
	 */
	private String to_pdf(String html_fn){
		String pdfexe = "/usr/bin/wkhtmltopdf-i386";
		File f = new File(pdfexe);
		boolean islinux = f.exists();
		if(!islinux){
			pdfexe = env.getInf().drive + "/home/java/iorun/wkhtmltopdf/wkhtmltopdf.exe";
		}
		if(env.isDeveloperSourcecode()){
			pdfexe = "d:/home/java/iorun/wkhtmltopdf/wkhtmltopdf.exe";
		}
		String inpdf = html_fn.replace(".html", ".pdf");
		f = new File(inpdf);
		if(!f.exists()){
			try{
				String[] cmd = {pdfexe, "-q", html_fn, f.toString()};
				Process p = Runtime.getRuntime().exec(cmd);
				try{
					p.waitFor();
				}catch(InterruptedException e){
					System.out.println("to_pdf:"+e.toString());
					inpdf = "";
				}
			}catch(Exception e){
				System.out.println("to_pdf: No pude llamar convertidor wkhtmltopdf ");
				inpdf = "";
			}
		}
		return inpdf;
	}
	
	/**
	 * Returns the text after the last "/": a/b/c.csv gives c.csv.
	 */
	private String lastPart(String fn){
		if(fn.isEmpty()){
			return "";
		}
		String[] xx = fn.split("/");
		return xx[xx.length-1];
	}
	
	//el archivo del cliente, solo por su nombre dentro de tmps
	private String enTmps(String fn){
		if(fn.isEmpty()){
			return "";
		}
		return env.getTmpDir()+"/"+lastPart(fn);
	}

	/**
	 * Deletes the .csv, .html and .pdf files that share the same base name.
	 */
	private void cleanTmp(String raiz) {
		File f = new File(raiz);//csv
		if(f.exists()){
			f.delete();
		}
		raiz = raiz.replace(".csv", ".html");
		f = new File(raiz);//html
		if(f.exists()){
			f.delete();
		}
		raiz = raiz.replace(".html", ".pdf");
		f = new File(raiz);//pdf
		if(f.exists()){
			f.delete();
		}
	}

	/**
	 * Reuses the name the client sent, so the answer points to the same file each time. The CSV is
	 * closed before csv_to_html, which reads it and reopens out for the HTML. formato must be
	 * present, because getString throws on a missing key.
	 */
	private void report_do(){
		String viejo = enTmps(request.getString("reporte_file_name"));
		cleanTmp(viejo);
		if(viejo.isEmpty()){
			printerTmpFile = env.createtmpname("csv");
		}else{
			printerTmpFile = viejo;//recreado por si fue borrado
		}
		createOutTmp(printerTmpFile,true);
		//titulo del reporte
		write(request.getString("titulo")+"\n");
		write(request.getString("subtitulo")+"\n");
		reptables = request.getJSONArray("tables");
		print_titles();
		print_table(0,"");
		closeOutTmp();
		//enviar el mismo nombre ,asi si hay en cache ya no genera de nuevo
		answer.put("reporte_file_name", printerTmpFile);
		request.getString("formato");
		answer.put("reporte", env.getInf().getIolab_cs_Service(env) + "/tmps/"+lastPart(csv_to_html()));
	}

	/**
	 * Uses the file name exactly as sent and passes the matching .html name to to_pdf.
	 */
	private void report_topdf(){
		String csv_file = request.getString("reporte_file_name");
		String html_file = csv_file.replace(".csv", ".html");
		answer.put("reporte",to_pdf(html_file));
	}
	
	//devuelve el archivo de imagen referido en el cuerpo como 'cid2:archivo'
	private String getImageFileInfo(String s){
		String res = "";
		char comilla_simple = '\'';
		int p = s.indexOf("cid2:");
		int ini = p;
		while((ini>0) && (s.charAt(ini)!=comilla_simple)){//buscar inicio de la cadena de imagen cid2
			ini--;
		}
		if(p>0){
			int fin = p;
			while((fin<s.length()) && (s.charAt(fin)!=comilla_simple)){//buscando fin de la comilla
				fin++;
			}
			String okstring = s.substring(ini+1, fin);
			String[] xx = okstring.split(":",-1);
			if(xx.length==2)//primer elemento basura
				res = xx[1];
		}
		return res;
	}
	
	/**
	 * The attachment follows formato: html uses the .html file, pdf uses the .pdf name derived
	 * from a .csv or .html name, and anything else sends the CSV. An image referenced in the body
	 * with cid2: is attached from the iolab dir, and the marker is changed to cid:.
	 */
	private void m_do_correo(){
		String body = request.getString("body");
		String smtp_server = request.getString("smtp_server");
		String smtp_port = request.getString("smtp_port");
		String smtp_tls = request.getString("smtp_tls");
		String from = request.getString("from");
		String pass = request.getString("pass");
		String to = request.getString("to");
		String subject = request.getString("subject");
		String reporte_file_name = enTmps(request.getString("reporte_file_name"));
		String formato = request.getString("formato");
		String attach = reporte_file_name;
		//AQUI PREPARAR EL CUERPO DEL MENSAJE , INCRUSTAR IMAGEN DE SER NECESARIO
		if(formato.equals("html")){
			attach = reporte_file_name.replace(".csv", ".html");
		}else
		if(formato.equals("pdf")){
			if(reporte_file_name.indexOf(".csv")>0){
				attach = reporte_file_name.replace(".csv", ".pdf");
			}else
			if(reporte_file_name.indexOf(".html")>0){
				attach = reporte_file_name.replace(".html", ".pdf");
			}
		}
		iomail im = new iomail(env);
		im.setHost(smtp_server,iocomun.toint(smtp_port));
		im.setEnableTls(smtp_tls);
		im.isHtml();//correo sera HTML NO SC..II
		if(body.indexOf("cid2:") > 0){
			String imageFile = getImageFileInfo(body);
			body = body.replace("cid2:", "cid:");//renombrar
			if(!imageFile.isEmpty()){
				im.addimage( env.getIolabDir()+"/"+imageFile , "");
			}
		}
		im.setuser(from,pass);
		im.to = to;
		im.subject = subject;
		im.body = body;
		//pasar los adjuntos
		im.addAttach(attach);
		if(im.go()){
			alert_success("El servidor acepto su Correo para envio");
		}else{
			alert_error("*** error correo no pudo ser enviado ***\n");
			System.out.println(im.error);
		}
	}
	
	/**
	 * Caches the image as tmp/name_owner_codproce.png, so a, b and 3 give tmp/a_b_3.png. The file
	 * is written from the library entry only when it does not already exist, and an empty string
	 * is returned when no entry is found.
	 */
	protected String setup_image(String name,String owner,int codproce){//forzado a ser png
		String fn = env.getTmpDir()+"/"+name+"_"+owner+"_"+iocomun.tostr(codproce)+".png";
		File f = new File(fn);
		if(!f.exists()){//insertar la image del servidor
			iors rs = env.getIODB();
			rs.sqlselect("Select * from ioadmin.io_libreria where name=? and pertenece=? and codproce="+codproce,name,owner);
			if(!rs.eof){
				myxml xml = new myxml();
				FileOutputStream output;
				try{ 
		            output = new FileOutputStream(f);  
		            byte[] b = xml.get64toByte(rs.get("conte"));  
		            output.write(b);
		            output.close();
				}catch(Exception e){
					System.out.println("setup_image:"+e.toString());
				}
			}else{
				fn = "";
			}
			rs.close();
		}
		return fn;
	}
	
	/**
	 * Hook for special_report; subclasses write the HTML with write while the output file is open.
	 */
	protected void reporte_especial(String opc){
		
	}
	
	/**
	 * The HTML is produced by reporte_especial between opening and closing the file. With output
	 * "pdf" a PDF is also created, but reporte still points to the HTML.
	 */
	private void special_report(){
		String reporte_option = request.getString("reporte_option");
		String viejo = enTmps(request.getString("reporte_file_name"));
		cleanTmp(viejo);
		if(viejo.isEmpty()){
			printerTmpFile = env.createtmpname("html");
		}else{
			printerTmpFile = viejo;//recreado por si fue borrado
		}
		createOutTmp(printerTmpFile,true);
		reporte_especial(reporte_option);
		closeOutTmp();
		answer.put("reporte_file_name", printerTmpFile);
		answer.put("reporte", env.getInf().getIolab_cs_Service(env) + "/tmps/"+lastPart(printerTmpFile));
		if(request.has("output")){
			String xx = request.getString("output");
			if(xx.equals("pdf")){
				to_pdf(printerTmpFile);
			}
		}
	}
	
	/**
	 * Inserts or updates the row for the module, storing the settings as JSON text.
	 */
	private void save_settings(){
		String modulo = request.getString("module_name");
		JSONObject seti = request.getJSONObject("save_settings");
		iors rs = env.getIODB();
		rs.sqlselect("Select * from uti_settings where modulo=?",modulo);
		if(rs.eof){
			String q = "Insert into uti_settings (modulo,data) values (?,?)";
			rs.bCmd(q,true);
			rs.setString(1, modulo);
			rs.setString(2, seti.toString());
			rs.eCmd();
		}else{
			String q = "Update uti_settings set data =? where modulo=?";
			rs.bCmd(q,true);
			rs.setString(1, seti.toString());
			rs.setString(2, modulo);
			rs.eCmd();
		}
	}
	
	/**
	 * Settings are saved first whenever the request has save_settings, whatever msg is. An unknown
	 * msg returns the answer unchanged. start_module also loads the data, and save and delete run
	 * only after isValidData or data_can_be_deleted allow them.
	 */
	public JSONObject process(){
		String msg = request.getString("msg");
		if(request.has("save_settings")){
			save_settings();
		}
		switch(msg){
			case "standard_save":
				if(isValidData()){
					standard_save();
				}else{
					answer.put("alert_error", "Datos no validos para ser salvados");
					answer.put("saved", false);
				}
				break;
			case "get_data":
				get_data();
				break;
			case "record_locking":
				record_locking(request);
				break;
			case "do_sql_select":
				do_sql_select();
				break;
			case "asistente_codigos":
				asistente_codigos();
				break;
			case "report_do":
				report_do();
				break;
			case "report_topdf":
				report_topdf();
				break;
			case "start_module":
				start_module();
				get_data();
				break;
			case "m_do_correo":
				m_do_correo();
				break;
			case "multiple_queries":
				multiple_queries();
				break;
			case "get_from_lib":
				get_from_lib();
				break;
			case "special_report":
				special_report();
				break;
			case "standard_delete":
				if(data_can_be_deleted()){
					standard_delete();
				}else{
					answer.put("alert_error", "Datos no puede ser eliminados");
					answer.put("deleted", false);
				}
				break;
		}
		return answer;
	}
}
