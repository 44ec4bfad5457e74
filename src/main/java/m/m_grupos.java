/*
 * Request handler for the group table iol_grupos. get_data runs the SQL sent in the request, or by
 * default fetches the lowest-id group. Only when include_consulta is present does it add the 20
 * newest groups as a lookup list.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONObject;

public class m_grupos extends m_base {

    public m_grupos(entorno env, JSONObject request) {
        super(env, request);
    }

    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
        iors rs = env.getIODB();
        String sql = "Select * from iol_grupos order by id limit 1";
        if (request.has("sql")) {
            sql = request.getString("sql");
        }
        // When the query fails, error and the database's last error go into answer and no data is
        // returned.
        if (rs.sqlselect(sql)) {
            JSONObject res = new JSONObject();
            JSONObject b1 = packResultQuery(rs);
            if (request.has("include_consulta")) {
                rs.sqlselect("Select id,descrip from iol_grupos order by id desc limit 20");
                JSONObject consulta = packResultQuery(rs);
                res.put("consulta", consulta);
            }
            res.put("iol_grupos", b1);
            answer.put("data", res);
        } else {
            answer.put("error", true);
            answer.put("alert_error", rs.lastError);
        }
        rs.close();
    }

    @Override
    protected boolean data_can_be_deleted() {
        // Deletion is allowed only when no service in iol_servicios belongs to this group; LIMIT 1
        // stops at the first match.
        boolean res = false;
        iors rs = env.getIODB();
        rs.sqlselect("Select id from iol_servicios where grupo=" + find_Master_Field("id")+" LIMIT 1");
        res=rs.eof;
        rs.close();
        return res;
    }
}
