/*
 * Serves one branch record from iol_sucursales, optionally with every branch's numero and
 * descripcion ordered by numero, and blocks deleting a branch that any order already uses.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONObject;

public class m_sucursales extends m_base {

    public m_sucursales(entorno env, JSONObject request) {
        super(env, request);
    }

    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
        iors rs=env.getIODB();

        String sql="Select * from iol_sucursales order by id limit 1";

         if(request.has("sql"))
            sql=request.getString("sql");

        if(rs.sqlselect(sql)){
            JSONObject res=new JSONObject();

            JSONObject sucursales=this.packResultQuery(rs);

            if(request.has("include_consulta")){
                // This list has no row limit, so it returns every branch.
                rs.sqlselect("Select numero,descripcion from iol_sucursales order by numero");
                JSONObject consulta=this.packResultQuery(rs);
                res.put("consulta", consulta);
            }


                        res.put("iol_sucursales", sucursales);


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

        /*verificar en el master si esta el sucursales que se quiere borrar*/

        rs.sqlselect("Select id from iol_ordenes where left(numero,2)=? LIMIT 1",find_Master_Field("numero"));
        // An order belongs to the branch when the first two characters of the order's numero equal
        // the branch numero, so eof here means no order uses the branch and deletion is allowed.
        res=rs.eof;

        rs.close();


        return res;
    }




}
