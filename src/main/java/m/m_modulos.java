/*
 * Serves ioadmin.io_modulos records with an optional list of 20 name and descrip pairs, and always
 * refuses deletion.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONObject;

public class m_modulos extends m_base {
    public m_modulos(entorno env, JSONObject request) {
        super(env, request);
    }
    @Override
    protected boolean isValidData() {
        return true;
    }
    @Override
    protected void get_data() {
        iors rs=env.getIODB();
        // Unlike the other screens, the default query shows the lowest id, while the list is
        // ordered by name in descending order.
        String sql="Select * from ioadmin.io_modulos order by id limit 1";
        if(request.has("sql")) sql=request.getString("sql");
        if(rs.sqlselect(sql))
        {
            JSONObject res=new JSONObject();
            JSONObject b1=packResultQuery(rs);
            if(request.has("include_consulta"))
            {
                rs.sqlselect("Select name,descrip from ioadmin.io_modulos order by name desc limit 20");
                JSONObject consulta=packResultQuery(rs);
                res.put("consulta",consulta);
            }
            res.put("io_modulos",b1);
            answer.put("data",res);
        }
        else
        {
            answer.put("error",true);
            answer.put("alert_error",rs.lastError);
        }
        rs.close();
    }

    @Override
    protected boolean data_can_be_deleted() {
        return false;
    }
}
