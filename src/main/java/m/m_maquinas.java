/*
 * Serves iol_maquinas records together with their child rows in iol_maquinas3. get_data returns
 * the master row, an optional list of recent ids, and the child rows. Each child row is extended
 * with a description built by belrerel_2 from the iol_cnfs configuration matching its codser.
 * process adds copy_machine, which replaces one machine's child rows with copies of another's, and
 * both validation and deletion checks always pass.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;

import belrerel.orden_servicios;
import belrerel.belrerel_2;

public class m_maquinas extends m_base {

    public m_maquinas(entorno env, JSONObject request) {
        super(env, request);
    }
    @Override
    protected boolean isValidData() {
        return true;
    }
    @Override
    protected void get_data() {
        iors rs=env.getIODB();
        // A second cursor is needed because iol_cnfs is queried inside the loop while rs is still
        // walking the child rows.
        iors rs2=env.getIODB();
        String sql="Select * from iol_maquinas order by id desc limit 1";
        if(request.has("sql")) sql=request.getString("sql");
        if(rs.sqlselect(sql))
        {
            JSONObject res=new JSONObject();
            int id=rs.getint("id");
            JSONObject b1=packResultQuery(rs);
            if(request.has("include_consulta"))
            {
                rs.sqlselect("Select id,descripcion from iol_maquinas order by id desc limit 50");
                JSONObject consulta=packResultQuery(rs);
                res.put("consulta",consulta);
            }

            orden_servicios os=new orden_servicios(env,"");
        
            JSONArray a=new JSONArray();
            rs.sqlselect("Select iol_maquinas3.*,iol_servicios.descrip as vdescrip from iol_maquinas3 left join iol_servicios on iol_maquinas3.codser=iol_servicios.codser   where iol_maquinas3.idp="+id+" order by iol_maquinas3.id");
            // The structure gets an extra "descri" column to match the description appended as the
            // last value of each row, which is why the rows are built by hand below.
            JSONObject basico=packResultStructure(rs);
            add_field_in_pack(basico,"descri");
            
            while(!rs.eof)
            {
                JSONArray tmp=new JSONArray();
                // Every column is copied as a string, in result order, so positions line up with
                // the packed structure.
                for(int x=0;x<rs.colcount;x++)
                {
                    String fn=rs.getfieldname(x);
                    String value=rs.get(fn);
                    tmp.put(x,value);
                }
                belrerel_2 s=new belrerel_2(os,rs.get("codser"));
                rs2.sqlselect("Select * from iol_cnfs where codser=?",rs.get("codser"));
                // The configuration is loaded for the master id, and the row's prueba id then
                // selects the description text.
                s.load64(env,id,rs2.get("cnf"));
                String xx=s.getDescripForId(rs.getint("prueba"));
                tmp.put(tmp.length(),xx);
                a.put(a.length(),tmp);
                rs.movenext();
            }
            basico.put("data",a);
            res.put("iol_maquinas",b1);
            res.put("iol_maquinas3",basico);
            answer.put("data",res);
        }
        else
        {
            answer.put("error",true);
            answer.put("alert_error",rs.lastError);
        }
        rs.close();
        rs2.close();
    }
    @Override
    protected boolean data_can_be_deleted()
    {
        return true;
    }
    private void copy_machine()
    {
        // The destination is checked first, then the source, which must also differ from it;
        // copying a machine onto itself would delete its own children before they could be read.
        int idfuente=request.getInt("id_fuente");
        int iddestino=request.getInt("id_destino");
        iors rs=env.getIODB();
        rs.sqlselect("Select * from iol_maquinas where id="+iddestino);
        if(rs.eof)
        {
            alert_error("Id destino:"+iddestino+" no existe");
            rs.close();
            return;
        }
        rs.sqlselect("Select * from iol_maquinas where id="+idfuente);
        if(rs.eof || idfuente==iddestino)
        {
            alert_error("Id fuente:"+idfuente+" no existe o es el destino");
            rs.close();
            return;
        }
        // The destination's old child rows are deleted before the copy, so they are gone even when
        // the source has none; each successful insert's query is recorded in queryList.
        rs.delete("iol_maquinas3","where idp="+iddestino);
        rs.sqlselect("Select * from iol_maquinas3 where idp="+idfuente);
        while(!rs.eof)
        {
            rs.BeginInsert("iol_maquinas3");
            rs.fn("idp",iddestino);
            rs.fc("codser",rs.get("codser"));
            rs.fc("codmachine",rs.get("codmachine"));
            rs.fn("prueba",rs.getint("prueba"));
            rs.fc("tipo",rs.get("tipo"));
            if(rs.EndInsert())
            {
                queryList.add(rs.queryDone);
            }
            rs.movenext();
        }
        rs.close();
        alert_success("Hecho");
    }
    @Override
    public JSONObject process() {
        JSONObject res = super.process();
        String msg = request.getString("msg");
        switch (msg) {
            case "copy_machine":
                copy_machine();
                break;
        }
        return res;
    }
}
