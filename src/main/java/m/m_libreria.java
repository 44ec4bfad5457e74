/*
 * Request handler for stored files in io_libreria. get_data works like the other table handlers:
 * it runs the request's SQL or fetches the lowest-id row, with an optional list of the 20 newest
 * names. process first runs the base handling and then handles upload_libreria. The upload inserts
 * or overwrites a file in ioadmin.io_libreria, keyed by owner, name and origin. It then reloads
 * that record for the client and, for png files, prepares the image.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONObject;

public class m_libreria extends m_base {

    public m_libreria(entorno env, JSONObject request) {
        super(env, request);
    }

    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
        iors rs = env.getIODB();
        String sql = "Select * from io_libreria order by id limit 1";
        if (request.has("sql")) {
            sql = request.getString("sql");
        }
        if (rs.sqlselect(sql)) {
            JSONObject res = new JSONObject();
            JSONObject b1 = packResultQuery(rs);
            if (request.has("include_consulta")) {
                rs.sqlselect("Select name,mitipo from io_libreria order by id desc limit 20");
                JSONObject consulta = packResultQuery(rs);
                res.put("consulta", consulta);
            }
            res.put("io_libreria", b1);
            answer.put("data", res);
        } else {
            answer.put("error", true);
            answer.put("alert_error", rs.lastError);
        }
        rs.close();
    }

    @Override
    protected boolean data_can_be_deleted() {
        return false;
    }

    /**
     * An existing row gets only its content and type replaced, so its id is kept. A new row takes
     * its id from the insert's lastid. The success alert and the reload run whether or not the
     * write succeeded.
     */
    private void upload_libreria() {
        iors rs = env.getIODB();
        String pertenece = request.getString("pertenece");
        String name = request.getString("name");
        int codproce = request.getInt("procedencia");
        String mitipo = request.getString("mitipo");
        String s64 = request.getString("s64");
        rs.sqlselect("Select id from ioadmin.io_libreria where pertenece =? and name=? and codproce=" + codproce, pertenece, name);
        // Read before the eof check; when no row matches, this value is replaced by the insert's
        // lastid.
        int id = rs.getint("id");
        if (rs.eof) {
            rs.BeginInsert("ioadmin.io_libreria");
            rs.fc("name", name);
            rs.fc("pertenece", pertenece);
            rs.fn("codproce", codproce);
            rs.fc("mitipo", mitipo);
            rs.fcs("conte", s64);
            rs.EndInsert();
            id = rs.lastid;
        } else {
            rs.BeginUpdate("ioadmin.io_libreria");
            rs.fcs("conte", s64);
            rs.fc("mitipo", mitipo);
            // Name and owner are escaped with addSlashes because they are concatenated into the
            // where clause, which uses the same three-part key as the lookup.
            rs.EndUpdate("where name='"+rs.addSlashes(name)+"' and pertenece='"+rs.addSlashes(pertenece)+"' and codproce="+codproce);
        }
        rs.close();
        alert_success("salvado");
        request_getdata("ioadmin.io_libreria", id);
        if(mitipo.equals("png")) {
            setup_image(name, pertenece, codproce);
        }
    }

    @Override
    public JSONObject process() {
        JSONObject res= super.process();
        String msg = request.getString("msg");
        switch (msg) {
            case "upload_libreria":
                upload_libreria();
                break;
        }

        return res;
    }

    
}
