/*
 * Drives ioss.process with JSON requests naming owner, module_name and msg, and parses the JSON
 * replies; one test goes through ioserver over HTTP instead. Several tests first seed rows
 * straight through entorno and iors, then check what the requests return or write. Each test
 * builds its values from System.nanoTime so its rows stay apart from those of earlier runs.
 * Replies carry table data as a "fns" array of column names plus rows of values in the same order,
 * so columns are found by the index of their name. Tests that produce files read them back from
 * the path in the reply or under /home/java/clientes.
 */
package m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import main.entorno;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// Runs against the MariaDB that .ci/run starts, with src/main/resources/schema.sql loaded.
class iossTest {

    /**
     * Each call uses a fresh ioss and parses its reply text, so no state carries between requests
     * here.
     */
    private JSONObject send(String request) {
        return new JSONObject(new ioss().process(request));
    }

    /**
     * The hardversion fragment is pasted in verbatim, so passing "" leaves the key out entirely;
     * an id of 0 with change 1 asks standard_save for a new row.
     */
    private String guardarGrupo(String descrip, String hardversion) {
        return "{\"owner\":\"mp\",\"module_name\":\"m_grupos\",\"msg\":\"standard_save\"" + hardversion
                + ",\"update_info\":[{\"dbname\":\"iol_grupos\",\"data_change\":["
                + "{\"name\":\"id\",\"type\":\"int\",\"value\":\"0\",\"change\":1},"
                + "{\"name\":\"descrip\",\"type\":\"char\",\"value\":\"" + descrip + "\",\"change\":1}]}]}";
    }

    @Test
    void guardaYDevuelveElGrupo() {
        String descrip = "grupo " + System.nanoTime();
        JSONObject res = send(guardarGrupo(descrip, ",\"hardversion\":1"));
        assertTrue(res.getBoolean("saved"));
        // The reply carries the saved row, and descrip is looked up by its position in fns rather
        // than a fixed index.
        JSONObject grupos = res.getJSONObject("data").getJSONObject("iol_grupos");
        JSONArray fila = grupos.getJSONArray("data").getJSONArray(0);
        assertEquals(descrip, fila.getString(grupos.getJSONArray("fns").toList().indexOf("descrip")));

        // Column 0 of the saved row is the id, and reading that id back must give an identical
        // row.
        JSONObject leido = send("{\"owner\":\"mp\",\"module_name\":\"m_grupos\",\"msg\":\"get_data\",\"sql\":"
                + "\"Select * from iol_grupos where id=" + fila.getString(0) + "\"}");
        assertEquals(fila.toString(), leido.getJSONObject("data").getJSONObject("iol_grupos").getJSONArray("data").getJSONArray(0).toString());
    }

    @Test
    void sinHardversionNoGuarda() {
        String descrip = "denegado " + System.nanoTime();
        // Without hardversion the reply contains "Denegado", and the query below confirms that no
        // row with this descrip was stored.
        JSONObject res = send(guardarGrupo(descrip, ""));
        assertTrue(res.toString().contains("Denegado"));
        JSONObject leido = send("{\"owner\":\"mp\",\"module_name\":\"m_grupos\",\"msg\":\"get_data\",\"sql\":"
                + "\"Select * from iol_grupos where descrip='" + descrip + "'\"}");
        assertEquals(0, leido.getJSONObject("data").getJSONObject("iol_grupos").getInt("reccount"));
    }

    @Test
    void subeLaImagenYLaEscribeEnTmps() throws Exception {
        String name = "img" + System.nanoTime();
        // The payload is the first four bytes of the PNG signature, enough for a byte-for-byte
        // round trip.
        String s64 = java.util.Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        JSONObject res = send("{\"owner\":\"ioadmin\",\"module_name\":\"m_libreria\",\"msg\":\"upload_libreria\",\"pertenece\":\"mp\","
                + "\"name\":\"" + name + "\",\"procedencia\":0,\"mitipo\":\"png\",\"s64\":\"" + s64 + "\"}");
        assertEquals("salvado", res.getString("alert_success"));
        // The file name joins name, pertenece and procedencia with underscores and takes mitipo as
        // its extension; it sits in the requesting owner's tmps folder.
        java.nio.file.Path png = java.nio.file.Paths.get("/home/java/clientes/ioadmin/tmps/" + name + "_mp_0.png");
        assertEquals(s64, java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(png)));
    }

    @Test
    void moduloDesconocido() {
        JSONObject res = send("{\"owner\":\"mp\",\"module_name\":\"m_nada\",\"msg\":\"get_data\"}");
        // For an unknown module the alert_info text ends with the module name that was sent.
        assertTrue(res.getString("alert_info").endsWith("m_nada"));
    }

    @Test
    void servidorRespondePostConElDiccionario() throws Exception {
        // main returns after start and leaves the server running on this port for the request
        // below; it also runs the startup database file check.
        ioserver.main(new String[] {"18089"});
        HttpResponse<String> res = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:18089/io/s"))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"owner\":\"mp\",\"module_name\":\"m_mandb\",\"msg\":\"get_data\",\"include_consulta\":true}"))
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode());
        assertTrue(res.headers().firstValue("Content-Type").get().startsWith("application/json"));
        JSONObject consulta = new JSONObject(res.body()).getJSONObject("data").getJSONObject("consulta");
        // With include_consulta the reply's dictionary data lists the io_db1 table by name.
        assertTrue(consulta.getJSONArray("data").toString().contains("\"io_db1\""));
    }

    @Test
    void informeDeLaOrdenConSusResultados() {
        String numero = "01-" + System.nanoTime() % 1000000;
        String codser = "G" + System.nanoTime() % 100000;
        String linea = "{\"id\":1,\"descrip\":\"Glucosa\",\"tipo\":\"numerico\",\"umedida\":\"mg/dl\",\"leyendas\":\"70-110\",\"valdef\":\"\","
                + "\"ubihori\":0,\"resultado\":\"95\",\"size\":10,\"ano\":false,\"pdr\":true,\"minnormal\":70,\"maxnormal\":110,\"dec\":0,"
                + "\"formula\":\"\",\"masca\":\"\",\"readOnly\":false}";
        entorno env = new entorno();
        assertTrue(env.conectDB("127.0.0.1", "3306", "mp"));
        iors rs = env.getIODB();
        rs.BeginInsert("iol_servicios");
        rs.fc("codser", codser);
        rs.fc("descrip", "Glucemia");
        rs.fn("orden", 2);
        assertTrue(rs.EndInsert());
        rs.BeginInsert("iol_servicios"); // sin diseño, va antes y no debe quitar los demas
        rs.fc("codser", codser + "S");
        rs.fn("orden", 1);
        assertTrue(rs.EndInsert());
        // This detail row for the design-less service is stored before the order itself exists.
        rs.BeginInsert("iol_ordenesdetalle");
        rs.fc("numero", numero);
        rs.fc("codser", codser + "S");
        assertTrue(rs.EndInsert());
        rs.BeginInsert("iol_ordenes");
        rs.fc("numero", numero);
        rs.fc("paciente", "Ana Perez");
        assertTrue(rs.EndInsert());
        rs.BeginInsert("iol_ordenesdetalle");
        rs.fc("numero", numero);
        rs.fc("codser", codser);
        rs.fc("validado", "Si");
        assertTrue(rs.EndInsert());
        // texto holds a Base64-encoded JSON design for the service with a single basico line whose
        // resultado is 95.
        rs.BeginInsert("iol_docres");
        rs.fc("numero", numero);
        rs.fc("codser", codser);
        rs.fc("texto", java.util.Base64.getEncoder().encodeToString(
                ("{\"version\":1,\"codser\":\"" + codser + "\",\"fdv\":\"\",\"basico\":[" + linea + "]}").getBytes()));
        assertTrue(rs.EndInsert());
        rs.close();
        env.close();

        String html = send("{\"owner\":\"mp\",\"module_name\":\"m_disenador\",\"msg\":\"orden_res_html\",\"orden\":\"" + numero
                + "\",\"servicios\":\"\",\"iolab_dir\":\"/iolab\"}").getString("orden_res_html");
        assertTrue(html.contains("Ana Perez"), html);
        // The result row must show descrip, resultado, umedida and leyendas, in that order.
        assertTrue(html.contains("<td>Glucosa</td><td class='rc'>95</td><td>mg/dl</td><td>70-110</td>"), html);
        assertFalse(html.contains("<tr><td colspan='4'></td></tr>"), html); // sin nota no va la linea del metodo
    }

    /**
     * The expediente is saved with an empty idpac, which the save fills in, as
     * nuevaOrdenMarcaLaFechaDelExpediente relies on.
     */
    private JSONObject guardarExpediente(String nombre) {
        return send("{\"owner\":\"mp\",\"module_name\":\"m_expedientes\",\"msg\":\"standard_save\",\"hardversion\":1,\"suc\":\"01\","
                + "\"update_info\":[{\"dbname\":\"iol_expediente1\",\"data_change\":["
                + "{\"name\":\"id\",\"type\":\"int\",\"value\":\"0\",\"change\":1},"
                + "{\"name\":\"idpac\",\"type\":\"char\",\"value\":\"\",\"change\":1},"
                + "{\"name\":\"nombre\",\"type\":\"char\",\"value\":\"" + nombre + "\",\"change\":1}]}]}");
    }

    @Test
    void expedientesVaciosOSinMedicoNiProcedencia() {
        // No row has id 0, so reccount must be 0.
        JSONObject vacio = send("{\"owner\":\"mp\",\"module_name\":\"m_expedientes\",\"msg\":\"get_data\",\"sql\":\"Select * from iol_expediente1 where id=0\"}");
        assertEquals(0, vacio.getJSONObject("data").getJSONObject("iol_expediente1").getInt("reccount"));

        JSONObject e = guardarExpediente("Luis " + System.nanoTime()).getJSONObject("data").getJSONObject("iol_expediente1");
        // The saved row must carry one value per column in fns, even with no doctor or procedencia
        // set.
        assertEquals(e.getJSONArray("fns").length(), e.getJSONArray("data").getJSONArray(0).length());
    }

    @Test
    void reporteDeDescuentosConElMachoteDeLaLibreria() throws Exception {
        // Saving first gives the report at least one expediente to count.
        guardarExpediente("Rita " + System.nanoTime());
        JSONObject res = send("{\"owner\":\"mp\",\"module_name\":\"m_expedientes\",\"msg\":\"special_report\","
                + "\"reporte_option\":\"estudio_de_descuentos\",\"reporte_file_name\":\"\",\"porce\":0}");
        // The reply names the written report file, and the test reads it straight from disk.
        String html = java.nio.file.Files.readString(java.nio.file.Paths.get(res.getString("reporte_file_name")));
        // (?s) lets .* cross line breaks, so the title and a row of two numeric cells may sit on
        // any lines.
        assertTrue(html.matches("(?s).*Expedientes por descuento.*<tr><td>[0-9.]+</td><td>[0-9]+</td></tr>.*"), html);
    }

    @Test
    void guardaElMensajeConComillas() {
        // The apostrophe checks that quotes in the message survive the save; building the request
        // with JSONObject escapes the inner JSON.
        String data = "{\"nota\":\"it's " + System.nanoTime() + "\"}";
        JSONObject res = send(new JSONObject().put("owner", "mp").put("module_name", "m_expedientes").put("msg", "save_to_tmpmsgs")
                .put("pdf64", "JVBERi0=").put("data", data).toString());
        assertTrue(res.getBoolean("done"));
        entorno env = new entorno();
        assertTrue(env.conectDB("127.0.0.1", "3306", "mp"));
        iors rs = env.getIODB();
        // The newest row by id is taken as the one this request stored.
        rs.sqlselect("Select data from uti_tmpmsgs order by id desc limit 1");
        assertEquals(data, rs.get("data"));
        rs.close();
        env.close();
    }

    @Test
    void importaLaTablaConSusBanderasDeReporteYClic() {
        String name = "iol_t" + System.nanoTime() % 1000000;
        // The field is declared with canreport yes and clickeable no, which the asserts below
        // expect as rep "si" and clic "no".
        String xml = "<table><name>" + name + "</name><title>T</title><local>no</local><orderby></orderby><where></where><usaoficial>no</usaoficial>"
                + "<usaanul>no</usaanul><field><clase>field</clase><name>descrip</name><title>D</title><type>char</type><size>20</size><dec>0</dec>"
                + "<defa></defa><virtual>no</virtual><visible>yes</visible><nulo>yes</nulo><inc>no</inc><mod>yes</mod><canreport>yes</canreport>"
                + "<clickeable>no</clickeable></field></table>";
        JSONObject res = send(new JSONObject().put("owner", "ioadmin").put("module_name", "m_mandb").put("msg", "import_table").put("xml", xml).toString());
        assertEquals("hecho", res.getString("alert_success"));
        // The query names io_db1, yet the field rows are read from the io_db2 part of the reply.
        JSONObject campos = send("{\"owner\":\"ioadmin\",\"module_name\":\"m_mandb\",\"msg\":\"get_data\",\"sql\":"
                + "\"Select * from ioadmin.io_db1 where name='" + name + "'\"}").getJSONObject("data").getJSONObject("io_db2");
        java.util.List<Object> fns = campos.getJSONArray("fns").toList();
        JSONArray fila = campos.getJSONArray("data").getJSONArray(0);
        assertEquals("si", fila.getString(fns.indexOf("rep")));
        assertEquals("no", fila.getString(fns.indexOf("clic")));
    }

    @Test
    void nuevaOrdenMarcaLaFechaDelExpediente() {
        JSONObject e = guardarExpediente("Eva " + System.nanoTime()).getJSONObject("data").getJSONObject("iol_expediente1");
        java.util.List<Object> fns = e.getJSONArray("fns").toList();
        // idpac was left empty in the request, so its value comes from the row the save returned.
        String idpac = e.getJSONArray("data").getJSONArray(0).getString(fns.indexOf("idpac"));
        JSONObject res = send("{\"owner\":\"mp\",\"module_name\":\"m_expedientes\",\"msg\":\"nueva_orden\",\"idpac\":\"" + idpac + "\"}");
        assertTrue(res.getBoolean("done"));
        JSONObject leido = send("{\"owner\":\"mp\",\"module_name\":\"m_expedientes\",\"msg\":\"get_data\",\"sql\":"
                + "\"Select * from iol_expediente1 where idpac='" + idpac + "'\"}").getJSONObject("data").getJSONObject("iol_expediente1");
        // The fns list from the save reply is reused here, so the get_data reply must keep the
        // same column order; fechauorden must equal today's ISO date.
        assertEquals(java.time.LocalDate.now().toString(), leido.getJSONArray("data").getJSONArray(0).getString(fns.indexOf("fechauorden")));
    }
    @Test
    void ordenesTemporalesPendientesYCopiaDeMaquina() {
        String n = "" + System.nanoTime() % 1000000;
        String numero = "97-" + n;
        entorno env = new entorno();
        assertTrue(env.conectDB("127.0.0.1", "3306", "mp"));
        iors rs = env.getIODB();
        rs.BeginInsert("uti_tmpordenes");
        // The apostrophe in the patient name must not break the search below.
        rs.fc("pacientename", "Luis D'Angelo " + n);
        assertTrue(rs.EndInsert());
        rs.BeginInsert("iol_ordenes");
        rs.fc("numero", numero);
        rs.fc("estado", "Activa");
        // Both orders are Activa with status 2; only this one has an idfactura, so the two get
        // different pending comments.
        rs.fn("status", 2);
        rs.fn("idfactura", 5);
        assertTrue(rs.EndInsert());
        rs.BeginInsert("iol_ordenes");
        rs.fc("numero", numero + "s");
        rs.fc("estado", "Activa");
        rs.fn("status", 2);
        assertTrue(rs.EndInsert());
        rs.BeginInsert("iol_maquinas");
        rs.fc("descripcion", "Equipo " + n);
        assertTrue(rs.EndInsert());
        int maquina = rs.lastid;
        rs.BeginInsert("iol_maquinas3");
        rs.fn("idp", maquina);
        rs.fc("codser", "G" + n);
        assertTrue(rs.EndInsert());

        JSONArray tmps = send(new JSONObject().put("owner", "mp").put("module_name", "m_expedientes").put("msg", "get_tmpordenes")
                .put("doc", "").put("nom", "D'Angelo " + n).toString()).getJSONArray("respuesta");
        // Searching by part of the name with an empty doc must find exactly the one temporary
        // order inserted above.
        assertEquals(1, tmps.length());

        // The suc value "97" matches the "97-" prefix of both order numbers.
        JSONArray pen = send("{\"owner\":\"mp\",\"module_name\":\"m_expedientes\",\"msg\":\"pendientes\",\"suc\":\"97\"}").getJSONArray("pendientes");
        JSONObject comentarios = new JSONObject();
        for (int x = 0; x < pen.length(); x++)
            comentarios.put(pen.getJSONObject(x).getString("orden"), pen.getJSONObject(x).getString("comentario"));
        assertEquals("Cerrar", comentarios.getString(numero));
        assertEquals("Sin factura electronica", comentarios.getString(numero + "s"));

        // Copying a machine onto itself must give alert_error and leave its single iol_maquinas3
        // row in place, as the count of 1 below checks.
        JSONObject res = send("{\"owner\":\"mp\",\"module_name\":\"m_maquinas\",\"msg\":\"copy_machine\",\"id_fuente\":" + maquina
                + ",\"id_destino\":" + maquina + "}");
        assertTrue(res.has("alert_error"));
        rs.sqlselect("Select id from iol_maquinas3 where idp=" + maquina);
        assertEquals(1, rs.reccount);
        rs.close();
        env.close();
    }
    @Test
    void reporteConTablaEsclavaYSuCondicion() throws Exception {
        // The apostrophe in the description checks quoting in both the save and the report query.
        String descrip = "Quimica d'Ana " + System.nanoTime();
        JSONObject grupos = send(guardarGrupo(descrip, ",\"hardversion\":1")).getJSONObject("data").getJSONObject("iol_grupos");
        // Column 0 of the saved group row is its id, used below as the service's grupo and in the
        // report condition.
        String id = grupos.getJSONArray("data").getJSONArray(0).getString(0);
        String codser = "R" + System.nanoTime() % 100000;
        entorno env = new entorno();
        assertTrue(env.conectDB("127.0.0.1", "3306", "mp"));
        iors rs = env.getIODB();
        rs.BeginInsert("iol_servicios");
        rs.fc("codser", codser);
        rs.fc("descrip", descrip);
        rs.fn("grupo", id);
        assertTrue(rs.EndInsert());
        rs.close();
        env.close();

        // The report lists iol_grupos filtered to the new group and iol_servicios beneath it; the
        // "&" in the title must come out escaped in the HTML.
        JSONObject res = send("{\"owner\":\"mp\",\"module_name\":\"m_grupos\",\"msg\":\"report_do\",\"reporte_file_name\":\"\",\"titulo\":\"Grupos & Servicios\","
                + "\"subtitulo\":\"\",\"formato\":\"html\",\"is_preview\":false,\"tables\":["
                + "{\"tblname\":\"iol_grupos\",\"condicion\":\"id=" + id + "\",\"join\":\"\",\"repfields\":["
                + "{\"name\":\"descrip\",\"title\":\"Grupo\",\"type\":\"char\",\"print\":true}]},"
                + "{\"tblname\":\"iol_servicios\",\"condicion\":\"iol_servicios.codser<>''\",\"join\":\"\",\"repfields\":["
                + "{\"name\":\"descrip\",\"title\":\"Servicio\",\"type\":\"char\",\"print\":false,\"source\":\"descrip\"},"
                + "{\"name\":\"codser\",\"title\":\"Codigo\",\"type\":\"char\",\"print\":true}]}]}");
        // The returned name points to the CSV output, which must contain the service code.
        String csv = java.nio.file.Files.readString(java.nio.file.Paths.get(res.getString("reporte_file_name")));
        assertTrue(csv.contains(codser), csv);
        // The HTML report sits beside the CSV under the same name with ".html" in place of ".csv".
        String html = java.nio.file.Files.readString(java.nio.file.Paths.get(res.getString("reporte_file_name").replace(".csv", ".html")));
        assertTrue(html.contains("Grupos &amp; Servicios</h2>"), html);
    }
}
