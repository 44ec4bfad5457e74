/*
 * Request handler for report template configurations stored in iol_cnfs. The inherited process
 * method switches on the request's msg and calls one private handler. Each handler reads
 * parameters from request and writes its results into answer; writes also add their executed SQL
 * to queryList, and a non-empty queryList is what triggers the "ok" success alert. Handlers list
 * or fetch configurations for a service, validate and save one, delete one, replace its cnf text,
 * look up a service description, and render an order's results as HTML through orden_servicios.
 */
package m;

import main.entorno;
import main.iocomun;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;

import belrerel.orden_servicios;

public class m_disenador extends m_base {

    public m_disenador(entorno env, JSONObject request) {
        super(env, request);
    }

    /**
     * Validation always passes, data loading does nothing and the deletion hook always refuses;
     * this class works only through its own msg handlers.
     */
    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
    }

    @Override
    protected boolean data_can_be_deleted() {
        return false;
    }

    /**
     * Stores iolab_dir in the shared environment info before building the renderer. An empty
     * servicios string renders every service of the order; otherwise the string is passed to
     * upList as given. medico_digitado is optional.
     */
    private void orden_res_html() {
        String orden = request.getString("orden");
        String servicios = request.getString("servicios");
        env.getInf().iolabDir = request.getString("iolab_dir");
        orden_servicios os = new orden_servicios(env, orden);
        if (request.has("medico_digitado")) {
            os.medico_digitado = request.getString("medico_digitado");
        }
        if (servicios.isEmpty()) {
            os.up_all();
        } else {
            os.upList(servicios);
        }
        answer.put("orden_res_html", os.getHtml());
    }

    /**
     * Walks three tables in turn: the configuration row, the service it names, then that service's
     * group. cool_title joins genero, codser and the user range and appends only the non-zero ids.
     * Example: genero F, codser HB, range 18 to 60, codproce 3 and the other ids 0 gives "F HB
     * 18-60 p:3".
     */
    private JSONObject get_belrerel_info_cnf(int id) {
        iors rs = env.getIODB();
        rs.sqlselect("Select * from iol_cnfs where id=" + id);
        String codser = rs.get("codser");
        JSONObject o = new JSONObject();
        o.put("codser", codser);
        o.put("id", rs.getint("id"));
        o.put("txt64", rs.get("cnf"));
        String res = rs.get("genero") + " " + rs.get("codser") + " " + rs.get("usr_desde") + "-" + rs.get("usr_hasta");
        if (rs.getint("codproce") != 0) {
            res = res + " p:" + rs.getint("codproce");
        }
        if (rs.getint("idmedico") != 0) {
            res = res + " m:" + rs.getint("idmedico");
        }
        if (rs.getint("equipo") != 0) {
            res = res + " e:" + rs.getint("equipo");
        }
        if (rs.getint("sucursal") != 0) {
            res = res + " s:" + rs.getint("sucursal");
        }
        o.put("cool_title", res);
        rs.sqlselect("select * from iol_servicios where codser=?", codser);
        // Each flag is true only when the column is exactly "si".
        o.put("isiso", rs.get("iso").equals("si"));
        o.put("ititulo", rs.get("ititulo").equals("si"));
        o.put("nuevapagina", rs.get("nuevapagina").equals("si"));
        int grupo = rs.getint("grupo");
        o.put("grupo", grupo);
        o.put("descrip", rs.get("descrip"));
        rs.sqlselect("Select * from iol_grupos where id=" + grupo);
        o.put("inicio", rs.get("inicio"));
        int e = rs.getint("stcol1");
        // A stcol1 of zero or below is reported as 1.
        if (e <= 0) {
            e = 1;
        }
        o.put("stcol1", e);
        rs.close();
        return o;

    }

    /**
     * Lists the service-type configurations for codser, ordered by genero and desde. With none,
     * process is false and an error alert is set. With several, it returns a summary array so the
     * client can choose one. With exactly one, it returns the full detail directly.
     */
    private void descargar_plantis2() {
        iors rs = env.getIODB();
        rs.sqlselect("Select * from iol_cnfs where codser=? and tipo='servicio' order by genero,desde", request.getString("codser"));
        answer.put("reccount", rs.reccount);
        if (rs.eof) {
            answer.put("process", false);
            answer.put("alert_error", "No encontre ningun servicio");
            rs.close();
            return;
        }
        answer.put("process", true);
        if (rs.reccount != 1) {
            JSONArray a = new JSONArray();
            while (!rs.eof) {
                JSONObject o = new JSONObject();
                o.put("id", rs.getint("id"));
                o.put("descrip", rs.get("descrip"));
                o.put("genero", rs.get("genero"));
                o.put("desde", rs.getint("desde"));
                o.put("hasta", rs.getint("hasta"));
                o.put("usr_desde", rs.get("usr_desde"));
                o.put("usr_hasta", rs.get("usr_hasta"));
                o.put("equipo", rs.getint("equipo"));
                o.put("codproce", rs.getint("codproce"));
                o.put("idmedico", rs.getint("idmedico"));
                o.put("lenguaje", rs.getint("lenguaje"));
                o.put("sucursal", rs.getint("sucursal"));
                // Putting at index a.length() appends to the end of the array.
                a.put(a.length(), o);
                rs.movenext();
            }
            answer.put("opciones", a);
        } else {
            answer.put("servicio", get_belrerel_info_cnf(rs.getint("id")));
        }
        rs.close();
    }

    private void cnf_record() {
        int id = request.getInt("id");
        iors rs = env.getIODB();
        rs.sqlselect("Select * from iol_cnfs where id=" + id);
        answer.put("record", packResultQuery(rs));
        rs.close();
    }

    /**
     * Checks each referenced origin, doctor and branch only when its id is above 0. Any check that
     * fails sets seguir to true, which here means stop, and nothing is written. A later failing
     * check overwrites an earlier alert_error, so only the last message remains. An id of 0
     * inserts a new row; any other id updates that row.
     */
    private void save_cnf() {
        answer.put("seguir", false);
        iors rs = env.getIODB();
        int codproce = request.getInt("codproce");
        if (codproce > 0) {
            rs.sqlselect("Select * from iol_procedencias where id=" + codproce);
            if (rs.eof) {
                answer.put("alert_error", "Procedencia no existe");
                answer.put("seguir", true);
            }
        }
        int idmedico = request.getInt("idmedico");
        if (idmedico > 0) {
            rs.sqlselect("Select * from iol_medicos where id=" + idmedico);
            if (rs.eof) {
                answer.put("alert_error", "medico no existe");
                answer.put("seguir", true);
            }
        }
        int suc = request.getInt("sucursal");
        if (suc > 0) {
            String xx = iocomun.tostr(suc);
            // Branch numbers are stored as two-character text, so 5 is looked up as "05".
            xx = iocomun.padLeft(xx, '0', 2);
            rs.sqlselect("Select * from iol_sucursales where numero='" + xx + "'");
            if (rs.eof) {
                answer.put("alert_error", "sucursal no existe");
                answer.put("seguir", true);
            }
        }
        if (answer.getBoolean("seguir") != true) {
            if (request.getInt("id") == 0) {
                rs.BeginInsert("iol_cnfs");
                rs.fn("id", get_table_id("iol_cnfs"));
                rs.fc("codser", request.getString("codser"));
                rs.fc("genero", request.getString("genero"));
                rs.fn("desde", request.getInt("desde"));
                rs.fn("hasta", request.getInt("hasta"));
                rs.fc("usr_desde", request.getString("usr_desde"));
                rs.fc("usr_hasta", request.getString("usr_hasta"));
                rs.fn("equipo", request.getInt("equipo"));
                rs.fc("descrip", request.getString("descrip"));
                rs.fn("codproce", request.getInt("codproce"));
                rs.fn("idmedico", request.getInt("idmedico"));
                rs.fn("lenguaje", request.getInt("lenguaje"));
                rs.fc("tipo", "servicio");
                rs.fn("sucursal", request.getInt("sucursal"));
                rs.fc("cnf", request.getString("cnf"));
                if (rs.EndInsert() == true) {
                    queryList.add(rs.queryDone);
                } else {
                    answer.put("alert_error", rs.lastError);
                }
            } else {
                // The update leaves the cnf column as it is, unlike the insert; the template text
                // itself is changed by actualizar.
                rs.BeginUpdate("iol_cnfs");
                rs.fc("codser", request.getString("codser"));
                rs.fc("genero", request.getString("genero"));
                rs.fn("desde", request.getInt("desde"));
                rs.fn("hasta", request.getInt("hasta"));
                rs.fc("usr_desde", request.getString("usr_desde"));
                rs.fc("usr_hasta", request.getString("usr_hasta"));
                rs.fn("equipo", request.getInt("equipo"));
                rs.fc("descrip", request.getString("descrip"));
                rs.fn("codproce", request.getInt("codproce"));
                rs.fn("idmedico", request.getInt("idmedico"));
                rs.fn("lenguaje", request.getInt("lenguaje"));
                rs.fc("tipo", "servicio");
                rs.fn("sucursal", request.getInt("sucursal"));
                if (rs.EndUpdate("where id=" + request.getInt("id")) == true) {
                    queryList.add(rs.queryDone);
                } else {
                    answer.put("alert_error", rs.lastError);
                }
            }
            debugSqls();
            if (queryList.size() > 0) {
                answer.put("alert_success", "ok");
            }
        }
        rs.close();
    }

    /**
     * Deletes the configuration by id without consulting data_can_be_deleted.
     */
    private void destruir_cnf() {
        iors rs = env.getIODB();
        if (rs.delete("iol_cnfs", "where id=" + request.getInt("id")) == true) {
            queryList.add(rs.queryDone);
        } else {
            answer.put("alert_error", rs.lastError);
        }
        if (queryList.size() > 0) {
            answer.put("alert_success", "ok");
        }
        rs.close();
    }

    /**
     * seguir is true when the code is missing from the catalogue, so true signals an error, as in
     * save_cnf.
     */
    private void get_service_descrip() {
        String tmp = request.getString("codser");
        iors rs = env.getIODB();
        rs.sqlselect("Select * from iol_servicios where codser=?", tmp);
        if (rs.eof) {
            answer.put("alert_error", "Codigo de servicio no existe en el catalogo de servicios");
            answer.put("seguir", true);
        } else {
            answer.put("seguir", false);
            answer.put("descrip", rs.get("descrip"));
        }
        rs.close();
    }

    /**
     * Replaces only the cnf text of the given configuration with txt64.
     */
    private void actualizar() {
        iors rs = env.getIODB();
        int id = request.getInt("id");
        String txt64 = request.getString("txt64");
        rs.BeginUpdate("iol_cnfs");
        rs.fc("cnf", txt64);
        if (rs.EndUpdate("where id=" + id) == true) {
            queryList.add(rs.queryDone);
        } else {
            answer.put("alert_error", rs.lastError);
        }
        if (queryList.size() > 0) {
            answer.put("alert_success", "ok");
        }
        rs.close();
    }

    /**
     * An unknown msg returns answer unchanged. Unlike m_libreria, this override does not call
     * super.process.
     */
    @Override
    public JSONObject process() {
        String msg = request.getString("msg");
        switch (msg) {
            case "orden_res_html":
                orden_res_html();
                break;
            case "descargar_servicio_cnf":
                answer.put("servicio", get_belrerel_info_cnf(request.getInt("id")));
                break;
            case "descargar_plantis2":
                descargar_plantis2();
                break;
            case "cnf_record":
                cnf_record();
                break;
            case "save_cnf":
                save_cnf();
                break;
            case "destruir_cnf":
                destruir_cnf();
                break;
            case "get_service_descrip":
                get_service_descrip();
                break;
            case "actualizar":
                actualizar();
                break;
        }

        return answer;
    }

}
