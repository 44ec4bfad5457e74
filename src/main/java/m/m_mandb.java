/*
 * Manages table-definition metadata in three tables: ioadmin.io_db1 holds one row per table,
 * io_db2 holds its fields and io_db3 holds its indexes, both linked to the parent through idp.
 * process runs the base handling first and then dispatches on the request's "msg" to extra
 * actions. These actions import a definition from XML, edit a field's control JSON, reorder fields
 * by swapping ids, check that a name is free, and copy the definition tables to or from disk.
 * get_data loads one io_db1 row together with its io_db2 and io_db3 children into answer. Methods
 * that query the database open an iors from env and close it before returning.
 */
package m;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import main.entorno;
import main.iocomun;
import main.iors;
import main.myrec;
import main.myxml;
import main.pack_tables;

import org.json.JSONArray;
import org.json.JSONObject;

public class m_mandb extends m_base {
    public m_mandb(entorno env, JSONObject request) {
        super(env, request);
    }

    /**
     * Returns the generated id from rs.lastid, or -1 when EndInsert fails, in which case the query
     * text and error are printed to stdout; callers treat a negative result as failure.
     */
    private int insertIn_io_db1(String name, String title, String local, String orden, String filtro, String usaoficial, String usaanul)
    {
        int res = -1;
        iors rs=env.getIODB();
        rs.BeginInsert("ioadmin.io_db1");
        rs.fc("name", name);
        rs.fc("title", title);
        rs.fc("local", local);
        rs.fc("orden", orden);
        rs.fc("filtro", filtro);
        rs.fc("usaoficial", usaoficial);
        rs.fc("usaanul", usaanul);
        if(rs.EndInsert()) res=rs.lastid; else { System.out.println(rs.queryDone); System.out.println(rs.lastError); }
        rs.close();
        return res;
    }

    /**
     * Same -1 convention as insertIn_io_db1; the control column is written through fcs while every
     * other text column uses fc.
     */
    private int insertIn_io_db2(int idp,String name, String title, String type,int size,int deci,String def,String virtual,String visible,String nulo,String inc,String modi,String rep,String cli, String control)
    {
        int res = -1;
        iors rs=env.getIODB();
        rs.BeginInsert("ioadmin.io_db2");
        rs.fn("idp", idp);
        rs.fc("name", name);
        rs.fc("title", title);
        rs.fc("type", type);
        rs.fn("size", size);
        rs.fn("deci", deci);
        rs.fc("def", def);
        rs.fc("virtual", virtual);
        rs.fc("visible", visible);
        rs.fc("nulo", nulo);
        rs.fc("inc", inc);
        rs.fc("modi", modi);
        rs.fc("rep", rep);
        rs.fc("clic", cli);
        rs.fcs("control", control);
        if(rs.EndInsert()) res=rs.lastid; else { System.out.println(rs.queryDone); System.out.println(rs.lastError); }
        rs.close();
        return res;
    }
    /**
     * Inserts one index row under parent idp and returns its id, or -1 on failure.
     */
    private int insertIn_io_db3(int idp, String tipo, String name, String unico, String campos)
    {
        int res = -1;
        iors rs=env.getIODB();
        rs.BeginInsert("ioadmin.io_db3");
        rs.fn("idp", idp);
        rs.fc("tipo", tipo);
        rs.fc("name", name);
        rs.fc("unico", unico);
        rs.fc("campos", campos);
        if(rs.EndInsert()) res=rs.lastid; else { System.out.println(rs.queryDone); System.out.println(rs.lastError); }
        rs.close();
        return res;
    }
    /**
     * Lowercases the text and then replaces every "yes" substring, so "YES" becomes "si", "No"
     * becomes "no" and "yesyes" becomes "sisi"; a null argument throws.
     */
    private String yes_to_si(String xx)
    {
        xx=xx.toLowerCase();
        xx=xx.replace("yes","si");
        return xx;
    }
    /**
     * Spaces are removed first, so for conte "rows = 5, cols=40" and busco "cols" the text becomes
     * "rows=5,cols=40", p lands after "cols=", no comma follows, f is the end and "40" goes
     * through iocomun.toint. A missing key gives 0, and the first substring match of busco+"="
     * wins.
     */
    private int findValue(String conte,String busco)
    {
        int res=0;
        conte=conte.replace(" ","");
        int p=conte.indexOf(busco+"=");
        if(p!=-1)
        {
            p+=busco.length()+1;
            int f=conte.indexOf(",",p);
            if(f==-1) f=conte.length();
            String tmp=conte.substring(p,f);
            res=iocomun.toint(tmp);
        }
        return res;
    }
    private void import_table(JSONObject request)
    {
        String xxml=request.getString("xml");
        myxml xml=new myxml();
        xml.set(xxml);
        // The table row must be inserted first because every field and index row needs its id as
        // idp; if it fails, nothing else is inserted.
        int idp=insertIn_io_db1(xml.get("name"), xml.get("title"), yes_to_si(xml.get("local")), xml.get("orderby"), xml.get("where"), yes_to_si(xml.get("usaoficial")), yes_to_si(xml.get("usaanul")));
        if(idp<0)
        {
            answer.put("alert_error","No pude crear la tabla");
            return;
        }
        xml.foreach("field");
        while(xml.hasnext())
        {
            String ftmp=xml.getnext();
            myxml x2=new myxml();
            x2.set(ftmp);
        // The control JSON is chosen by clase: the text-like classes get textfield, dfield gets
        // datepicker, efield gets a combobox with its enum and parametros values, tfield gets a
        // textarea sized from parametros, and any other class gets an empty control.
        JSONObject control=new JSONObject();
        switch(x2.get("clase"))
        {
            case "ifield":  control.put("control","textfield"); break;
            case "nfield":  control.put("control","textfield"); break;
            case "field":   control.put("control","textfield"); break;
            case "semail":  control.put("control","textfield"); break;
            case "key":     control.put("control","textfield"); break;
            case "keyLinked":
            control.put("control","textfield"); break;
            case "dfield":  control.put("control","datepicker"); break;
            case "password":  control.put("control","password"); break;
            case "efield":
                                control.put("control","combobox");
                                control.put("valores",x2.get("enum"));
                                control.put("leyendas",x2.get("parametros"));
                            break;
            case "tfield":  control.put("control","textarea");
                            String xx = x2.get("parametros");
                            control.put("rows", findValue(xx,"rows"));
                            control.put("cols", findValue(xx,"cols"));
                break;
            default: control.put("control","");
        }
            String xcontrol=control.toString();
            // Double quotes become single quotes before storage, so {"control":"textfield"} is
            // stored as {'control':'textfield'}; update_control applies the same conversion.
            xcontrol=xcontrol.replace("\"","'");
            // The returned id is not checked, so a failed field insert is only printed and the
            // loop moves on to the next field.
            insertIn_io_db2(idp,x2.get("name"),x2.get("title"),x2.get("type"),x2.getint("size"),x2.getint("dec"),x2.get("defa"),yes_to_si(x2.get("virtual")),yes_to_si(x2.get("visible")),yes_to_si(x2.get("nulo")),yes_to_si(x2.get("inc")),yes_to_si(x2.get("mod")),yes_to_si(x2.get("canreport")),yes_to_si(x2.get("clickeable")),xcontrol);
        }
        xml.foreach("index");
        while(xml.hasnext())
        {
            String tmp=xml.getnext();
            myxml x2=new myxml();
            x2.set(tmp);
            // Each index is the pipe-separated text "tipo|name|unico|campos", split with "[|]"
            // because a bare | is regex alternation. For example, "PRIMARIO|PK|yes|id" yields tipo
            // "performance", name "pk", unico "si" and campos "id". Fewer than four parts throws
            // ArrayIndexOutOfBoundsException.
            String [] xx =x2.get("index").split("[|]");
            String tipo=xx[0];
            if(tipo.equals("PRIMARIO")) tipo="performance";
            tipo=tipo.toLowerCase();
            // Maps the spelling "perfomance" to "performance", so either spelling in the XML is
            // stored the same way.
            tipo=tipo.replace("perfomance","performance");
            String name=xx[1].toLowerCase();
            String unico=yes_to_si(xx[2]);
            String campos=xx[3];
            insertIn_io_db3(idp,tipo,name,unico,campos);
        }
        answer.put("alert_success","hecho");
    }
    @Override
    protected void get_data()
    {
        // By default the lowest-id io_db1 row is shown, and the request may replace the query
        // through "sql". The id is read before rs is reused for the child queries, which are both
        // ordered by id because that order is the field order that subir and bajar change.
        iors rs=env.getIODB();
        String sql="Select * from ioadmin.io_db1 order by id limit 1";
        if(request.has("sql")) sql=request.getString("sql");
        if(rs.sqlselect(sql))
        {
            JSONObject res=new JSONObject();
            int id=rs.getint("id");
            JSONObject b1=packResultQuery(rs);
            if(request.has("include_consulta"))
            {
                rs.sqlselect("Select name,title from ioadmin.io_db1 order by id desc limit 20");
                JSONObject consulta=packResultQuery(rs);
                res.put("consulta",consulta);
            }
            rs.sqlselect("Select * from ioadmin.io_db2 where idp="+id+" order by id");
            JSONObject b2=packResultQuery(rs);
            rs.sqlselect("Select * from ioadmin.io_db3 where idp="+id+" order by id");
            JSONObject b3=packResultQuery(rs);
            res.put("io_db1",b1);
            res.put("io_db2",b2);
            res.put("io_db3",b3);
            answer.put("data",res);
        }
        else
        {
            answer.put("error",true);
            answer.put("alert_error",rs.lastError);
        }
        rs.close();
    }
    /**
     * Returns true when no io_db1 row has the given name, taken from rs.eof after the lookup.
     */
    private boolean isGoodFileName(String fn)
    {
        iors rs=env.getIODB();
        // quotes are doubled so the name stays inside the SQL literal
        rs.sqlselect("Select id from io_db1 where name='"+fn.replace("'","''")+"'");
        boolean res=rs.eof;
        rs.close();
        return res;
    }
    @Override
    protected boolean isValidData()
    {
        // Only the first update_info entry, the master record, is checked, and an empty name skips
        // the uniqueness lookup.
        JSONArray a=request.getJSONArray("update_info");
        JSONObject master=a.getJSONObject(0);
        myrec rec=new myrec();
        rec.initFrom(master.getJSONArray("data_change"));
        String fn=rec.getValue("name");
        if(!fn.isEmpty())
        {
            if(!isGoodFileName(fn))
            {
                answer.put("alert_error","Nombre de archivo ya esta en uso");
                return false;
            }
        }
        return true;
    }
    @Override
    protected boolean data_can_be_deleted()
    {
        return true;
    }
    private void update_control()
    {
        // Stores the posted control text for the io_db2 row with the given id, after the same
        // quote conversion import_table uses; alert_success is sent whatever EndUpdate returns.
        String txt=request.getString("control");
        txt=txt.replace("\"","'");
        int id=request.getInt("id");
        iors rs=env.getIODB();
        rs.BeginUpdate("ioadmin.io_db2");
        rs.fcs("control",txt);
        rs.EndUpdate("where id="+id);
        rs.close();
        alert_success("ok");
    }
    /**
     * Moves a field one place earlier by swapping ids with the nearest lower id under the same
     * idp. A temporary id from get_table_id keeps two rows from sharing an id during the swap. For
     * example, with id 12, neighbour 9 and temporary 50, the updates go 9→50, then 12→9, then
     * 50→12. When the field is already first, nothing changes and the parent is still reloaded.
     */
    private void subir()
    {
        int id=request.getInt("id");
        int idp=request.getInt("idp");
        iors rs=env.getIODB();
        rs.sqlselect("SELECT id FROM ioadmin.io_db2 WHERE idp="+idp+" AND id<"+id+" ORDER BY id DESC LIMIT 1");
        if(!rs.eof)
        {
            int acambiar=rs.getint("id");
            int nextid=get_table_id("ioadmin.io_db2");
            rs.BeginUpdate("ioadmin.io_db2");
            rs.fn("id",nextid);
            rs.EndUpdate("where id="+acambiar);
            rs.BeginUpdate("ioadmin.io_db2");
            rs.fn("id",acambiar);
            rs.EndUpdate("where id="+id);
            rs.BeginUpdate("ioadmin.io_db2");
            rs.fn("id",id);
            rs.EndUpdate("where id="+nextid);
            
        }
        rs.close();
        request_getdata("ioadmin.io_db1",idp);
    }
    /**
     * Mirror of subir: swaps ids with the nearest higher id under the same idp through the same
     * three-step temporary-id exchange, so the field moves one place later.
     */
    private void bajar()
    {
        int id=request.getInt("id");
        int idp=request.getInt("idp");
        iors rs=env.getIODB();
        rs.sqlselect("SELECT id FROM ioadmin.io_db2 WHERE idp="+idp+" AND id>"+id+" ORDER BY id LIMIT 1");
        if(!rs.eof)
        {
        int  acambiar=rs.getint("id");
        int nextid=get_table_id("ioadmin.io_db2");
        rs.BeginUpdate("ioadmin.io_db2");
        rs.fn("id",nextid);
        rs.EndUpdate("where id="+acambiar);
        rs.BeginUpdate("ioadmin.io_db2");
        rs.fn("id",acambiar);
        rs.EndUpdate("where id="+id);
        rs.BeginUpdate("ioadmin.io_db2");
        rs.fn("id",id);
        rs.EndUpdate("where id="+nextid);
        }
        rs.close();
        request_getdata("ioadmin.io_db1",idp);
    }
    /**
     * Reports whether the path exists; it is used here with the drive root "w:".
     */
    private boolean Available(String test)
    {
        File f=new File(test);
        return  f.exists();
    }
    private void update_local_to_server()
    {
        // The five definition tables are packed by pack_tables.install into w:/dbcopy, which is
        // created first, and the result of install goes into "done".
        pack_tables pt=new pack_tables(env);
        if(Available("w:"))
        {
            String path ="w:/dbcopy";
            env.MkDir(path);
            answer.put("done",pt.install(path,"io_db1,io_db2,io_db3,io_modulos,io_libreria"));
        }
        else
        {
            alert_error("Esta maquina no tiene el drive W:/ioserver ");
        }
    }
    /**
     * Runs every line of each of the five files in c:/ioserver/dbcopy/ as one SQL command. The
     * first failing command stops all processing and reports rs.lastError. An exception while
     * opening or reading one file is reported, clears ok and lets the loop go on to the next file.
     */
    private void read_parameters()
    {
        String path ="c:/ioserver/dbcopy/";
        String[] arc={"io_db1","io_db2","io_db3","io_modulos","io_libreria"};
        iors rs=env.getIODB();
        boolean ok=true;
        for(int x=0;x<arc.length;x++)
        {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream( path+arc[x]), "UTF-8"));
                String str;
                while ((str = in.readLine()) != null) {
                    if(!rs.commandQuery(str))
                    {
                        in.close();
                        alert_error(rs.lastError);
                        rs.close();
                        return;
                    }
                }
                alert_success(str);
                in.close();
            } catch (Exception e) {
              alert_error(e.toString());
              ok=false;
            }
        }
        if(ok) alert_success("ok procesado y leido");
        rs.close();
    }
    @Override
    public JSONObject process() {
        // The base result is what gets returned; check_dbname writes straight into it, while the
        // other actions report through answer or the alert helpers, and an unknown msg adds
        // nothing.
        JSONObject sol=super.process();
        String msg = request.getString("msg");
        switch (msg) {
            case "update_control":
                update_control();
                break;
            case "import_table":
                import_table(request);
                break;
            case "check_dbname":
                if(!isGoodFileName(request.getString("name")))
                {
                    sol.put("alert_error","Nombre de archivo ya esta en uso");
                    sol.put("good",false);
                }
                else
                {
                    sol.put("good",true);
                }
                break;
            case "subir":
                subir();
                break;
            case "bajar":
                bajar();
                break;
            case "update_local_to_server":
                update_local_to_server();
                break;
            case "read_parameters":
                read_parameters();
                break;

        }
        return sol;
    }
}
