/*
 * Serves one iol_referir record, optionally with the 50 highest ids and their descriptions, and
 * allows deletion only while no service references it. Without an sql in the request, the lowest
 * id is returned.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONObject;

public class m_referir extends m_base {

    public m_referir(entorno env, JSONObject request) {
        super(env, request);
    }

    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
        iors rs=env.getIODB();

        String sql="Select * from iol_referir order by id limit 1";

         if(request.has("sql"))
            sql=request.getString("sql");

        // A failed select reports lastError under alert_error in place of data.
        if(rs.sqlselect(sql)){
            JSONObject res=new JSONObject();

            JSONObject referir=this.packResultQuery(rs);

            if(request.has("include_consulta")){
                rs.sqlselect("Select id,descrip from iol_referir order by id desc limit 50");
                JSONObject consulta=this.packResultQuery(rs);
                res.put("consulta", consulta);
            }


                        res.put("iol_referir", referir);


            this.answer.put("data", res);
        }
        else {
            this.answer.put("error", true);
            this.answer.put("alert_error", rs.lastError);
        }

        rs.close();
    }

    @Override
    protected boolean data_can_be_deleted() {
        iors rs=env.getIODB();
        boolean res=false;

        /*verificar en el master si esta el referir que se quiere borrar*/

        rs.sqlselect("Select id from iol_servicios where referir="+find_Master_Field("id")+" LIMIT 1");
        // eof means no iol_servicios row carries this referir value, so the record may be deleted;
        // LIMIT 1 suffices because only existence matters.
        res=rs.eof;

        rs.close();


        return res;
    }




}
