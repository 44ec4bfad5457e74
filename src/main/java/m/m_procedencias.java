/*
 * Serves one iol_procedencias record together with its price rows from iol_proce_precios, and
 * handles two extra messages on top of the inherited processing. get_data reads the newest record,
 * or whatever the request's sql selects, and takes its id before rs is reused; that id then loads
 * the linked prices joined with service descriptions. data_can_be_deleted refuses while any
 * iol_ordenes row points at the record. process runs the inherited processing first, then
 * dispatches on msg to update_br or to import_excel, which replaces a whole price list only after
 * every service code has been checked.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;

public class m_procedencias extends m_base {

    public m_procedencias(entorno env, JSONObject request) {
        super(env, request);
    }

    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
        iors rs=env.getIODB();

        String sql="Select * from iol_procedencias order by id desc limit 1";

         if(request.has("sql"))
            sql=request.getString("sql");

        if(rs.sqlselect(sql)){
            JSONObject res=new JSONObject();

            // The id must be captured here, before rs is reused by the queries below, because the
            // price query depends on it.
            int id=rs.getint("id");

            JSONObject procedencias=this.packResultQuery(rs);

            // Only the presence of include_consulta matters; its value is never read. The list
            // holds the 20 highest ids with their descriptions.
            if(request.has("include_consulta")){
                rs.sqlselect("Select id,descrip from iol_procedencias order by id desc limit 20");
                JSONObject consulta=this.packResultQuery(rs);
                res.put("consulta", consulta);
            }

            {
                // Prices for this record are matched on idp, expose each service's description as
                // vdescrip, and are sorted by codser.
                rs.sqlselect("Select iol_proce_precios.*,iol_servicios.descrip as vdescrip from iol_proce_precios inner join iol_servicios on iol_proce_precios.codser=iol_servicios.codser where iol_proce_precios.idp="+id+" order by codser");
                JSONObject precios=this.packResultQuery(rs);
                res.put("iol_proce_precios",precios);
            }

            res.put("iol_procedencias", procedencias);


            this.answer.put("data", res);
        }
        else {
            // On a failed select the answer carries the error flag and lastError instead of a data
            // key.
            this.answer.put("error", true);
            this.answer.put("alert_error", rs.lastError);
        }

        rs.close();
    }

    @Override
    protected boolean data_can_be_deleted() {

        iors rs=env.getIODB();

        // Deletion is allowed only when no order refers to this record through codproce; eof right
        // after the select means zero matches.
        rs.sqlselect("Select id from iol_ordenes where codproce="+find_Master_Field("id"));
        boolean eof=rs.eof;
        rs.close();

        return eof;

    }
    /**
     * Writes only the br column of the record with the request's id, and queues the executed
     * statement in queryList when EndUpdate succeeds.
     */
    private void update_br() {
        int id=request.getInt("id");
        String br=request.getString("br");

        iors rs=env.getIODB();
        rs.BeginUpdate("iol_procedencias");
        rs.fcs("br", br);
        if(rs.EndUpdate("where id="+id))
            this.queryList.add(rs.queryDone);
        rs.close();

        this.alert_success("Hecho");

    }

    /**
     * Validates first and writes second: every codser in datos must exist in iol_servicios before
     * anything is deleted, so one unknown code leaves the current price list untouched. Example:
     * for rows A, B, Z where Z is missing, the loop stops at the third row with an error alert and
     * no writes.
     */
    private void import_excel() {
        iors rs=env.getIODB();
        boolean todo_ok=true;
        int x;

        int codproce=request.getInt("codproce");
        JSONArray datos=request.getJSONArray("datos");

        for(x=0;x<datos.length();x++){
            JSONObject o=datos.getJSONObject(x);
            String codser=o.getString("codser");
            rs.sqlselect("Select * from iol_servicios where codser=?",codser);
            if(rs.eof){
                this.alert_error("Codigo de servicio "+codser+" no existe en catalogo , aborto importacion de hoja de excel");
                todo_ok=false;
                break;
            }

        } //del for

        // All prices of codproce are deleted, then each row is inserted again with its price read
        // as a double; duplicate codes in datos are inserted as given.
        if(todo_ok){
            //entonces borro todo de iol_proce_precios
            if(rs.delete("iol_proce_precios","where idp="+codproce))
                this.queryList.add(rs.queryDone);

            ///aca los datos
            for(x=0;x<datos.length();x++){
                JSONObject o=datos.getJSONObject(x);

                rs.BeginInsert("iol_proce_precios");
                rs.fn("idp", codproce);
                rs.fc("codser", o.getString("codser"));
                rs.fn("precio", o.getDouble("precio"));

                if(rs.EndInsert())
                    this.queryList.add(rs.queryDone );
            }

            // Requests the iol_procedencias record codproce again once the new prices are in
            // place.
            request_getdata("iol_procedencias",codproce);
        }

        rs.close();

    }

    @Override
    public JSONObject process() {
        // Inherited processing runs before the msg dispatch, and any other msg returns that result
        // unchanged; getString throws if msg is absent.
        JSONObject res = super.process();
        String msg=request.getString("msg");

        switch(msg){
            case "update_br":
                this.update_br();
                break;
            case "import_excel":
                this.import_excel();
                break;
        }

        return res;

    }





}
