/*
 * Holds one service's form for an order as a list of result lines. It loads that form from the
 * database as base64-encoded JSON, evaluates formulas over the line results, renders printable
 * markup and saves the form back. load_basic_cnf uses the order's saved document when there is
 * one. Otherwise it takes a configuration from iol_cnfs, and when several exist it scores them
 * against the order's gender, age, procedence and doctor. load64 then rebuilds the line list and
 * reads the service and group settings that build the style helper es. Validation, formulas,
 * printing and saving all find lines in l by id, and es is only set in load64, so printing and
 * page-frame calls need a load first.
 */
package belrerel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import main.entorno;
import main.iocomun;
import main.iors;
import main.myxml;

import org.json.JSONArray;
import org.json.JSONObject;

public class belrerel_2 extends rep_servicios {

    /**
     * Written into the saved JSON by save64 and read back by load64.
     */
    int version = 1;
    public String codser = "";
    /**
     * Form lines in display order; every lookup by id is a linear scan that stops at the first
     * match.
     */
    ArrayList<belrerel_caracter> l = new ArrayList<>();
    /**
     * Id handed to load64; getId returns it.
     */
    int cnfid;
    boolean isiso = false;
    boolean printTitulo = false;
    boolean nuevapagina = false;
    int grupo = 0;
    String descrip = "";
    String fdv = "";
    String ginicio = "";
    String ffinal = "";
    String tmpNota = "";
    protected estyle es = null;
    public boolean produ = false;
    double mainWidth = 0D;
    double dereWidth = 0D;
    /**
     * Candidate configurations, filled by load_basic_cnf only when more than one configuration row
     * matches, then filtered, scored and sorted by choiceBestForOrden.
     */
    ArrayList<machoAlter> alternativas = new ArrayList<>();
    /**
     * Collects distinct formula error messages until get_fdl_errors drains it.
     */
    StringBuilder fdl_errors = new StringBuilder();
    public boolean isCombo = false;
    private boolean validado = false;
    private int validate_usr = 0;
    private String validate_date = "";
    logMan logman = new logMan();
    orden_servicios padre = null;
    protected boolean checked = false;
    /**
     * -1 until set; load64 only replaces it when the JSON carries final_height, and save64 always
     * writes it.
     */
    int final_height = -1;
    
    /**
     * The parent order is what resolveVars and resolveVarsScript use to resolve formulas that
     * point to other services of the same order.
     */
    public belrerel_2(orden_servicios os, String codser){
        this.codser = codser;
        padre = os;
    }
    
    @Override
    public String getDescrip(){
        return descrip;
    }
    
    /**
     * Marks the form validated and stamps the user and the current time, which save64 persists.
     */
    public void validate(int usrid) {
        validado = true;
        validate_usr = usrid;
        validate_date = iocomun.getFecha("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Keeps validate_usr and logs it together with a fresh timestamp and the current results in
     * readable form.
     */
    public void unvalidate() {
        validado = false;
        validate_date = iocomun.getFecha("yyyy-MM-dd HH:mm:ss");
        logman.deValidate(validate_usr, validate_date, getFriendlyRes());
    }

    /**
     * Builds one "descrip=resultado" entry per line, newline-separated, skipping lines typed
     * "etiqueta" and lines with an empty result; lines A="5" and B="" give "A=5".
     */
    public String getFriendlyRes() {
        StringBuilder sb = new StringBuilder();

        for (int x = 0; x < l.size(); x++) {
            if (!l.get(x).tipo.equals("etiqueta") && !l.get(x).resultado.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(l.get(x).descrip).append("=").append(l.get(x).resultado);
            }
        }

        return sb.toString();
    }

    public boolean isValidate() {
        return validado;
    }

    public void setWidths(double principal, double derecha) {
        mainWidth = principal;
        dereWidth = derecha;
    }

    public String getValidate_date() {
        return validate_date;
    }

    public int getValidate_usr() {
        return validate_usr;
    }

    public void add(belrerel_caracter linea) {
        l.add(linea);
    }

    public void setValidado(boolean m) {
        validado = m;
    }

    /**
     * Maps a configuration type to a line subclass and normalizes tipo, so for example "numerico2"
     * becomes "alfanumerico" and "observaciones" becomes "texto"; any unlisted type falls back to
     * a plain "caracter" line.
     */
    protected belrerel_caracter createLinea(String tipo) {
        belrerel_caracter res = null;
        switch (tipo) {
            default:
                res = new belrerel_caracter(this);
                res.tipo = "caracter";
                break;
            case "numerico":
            case "alfanumerico":
            case "bloqueado":
            case "numerico2":
            case "numerico3":
            case "numerico4":
                res = new belrerel_alfas(this);
                res.tipo = "alfanumerico";
                break;
            case "etiqueta":
            case "etiqueta2":
            case "etiqueta3":
                res = new belrerel_etiqueta(this);
                res.tipo = "etiqueta";
                break;
            case "texto":
            case "observaciones":
                res = new belrerel_texto(this);
                res.tipo = "texto";
                break;
            case "lista":
                res = new belrerel_lista(this);
                res.tipo = "lista";
                break;
            case "cultivo":
                res = new belrerel_cultivo(this);
                res.tipo = "cultivo";
                break;
        }
        return res;
    }

    /**
     * Returns the proposed id when no line uses it, otherwise the next id after the highest; with
     * ids 1, 2, 5 and actual 2 the result is 6.
     */
    public int check_id(int actual) {
        int res = actual;
        for (int x = 0; x < l.size(); x++) {
            if (l.get(x).id == actual) {
                res = getMaxId();
                break;
            }
        }
        return res;
    }

    /**
     * Each line writes itself into a new JSONObject, appended in list order so that load64
     * restores the same order.
     */
    public JSONArray getBasico() {
        JSONArray res = new JSONArray();
        for (int x = 0; x < l.size(); x++) {
            JSONObject o = new JSONObject();
            l.get(x).save(o);
            res.put(res.length(), o);
        }
        return res;
    }

    /**
     * Bundles the lines, fdv, validation state, log and final height into JSON, then
     * base64-encodes its UTF-8 bytes; any exception during encoding leaves the result empty.
     */
    public String save64() {
        JSONObject obj = new JSONObject();
        obj.put("version", version);
        obj.put("codser", codser);
        obj.put("basico", getBasico());
        obj.put("fdv", fdv);
        obj.put("validado", validado);
        obj.put("validate_usr", validate_usr);
        obj.put("validate_date", validate_date);
        obj.put("log", logman.getSave());
        obj.put("final_height",final_height);
        
        String txt = obj.toString();
        String res = "";
        myxml xml = new myxml();
        try {
            res = xml.byte_to_string_base64(txt.getBytes("utf-8"));
        } catch (Exception e) {
        }

        return res;
    }

    // escapa las comillas simples de un valor que va dentro de un literal SQL
    private static String sqlTxt(String v) {
        if (v == null) {
            return v;
        }
        return v.replace("'", "''");
    }
    
    /**
     * A saved document in iol_docres for this order and service wins over the configuration.
     * Without one, the configurations for the language are read ordered by id. A single row is
     * loaded directly, while several rows go through alternative selection. Returns false only
     * when no row supplied a positive id.
     */
    public boolean load_basic_cnf(entorno env, String orden, int lenguaje) {
        iors rsorden = env.getIODB();
        rsorden.sqlselect("Select * from iol_ordenes where numero='" + sqlTxt(orden) + "'");
        iors rs = env.getIODB();
        int id = 0;
        String txt = "";
        rs.sqlselect("Select * from iol_docres where numero='" + sqlTxt(orden) + "' and codser='" + sqlTxt(codser) + "'");

        if (rs.eof) {
            // Before the loop, id and cnf come from the first row, that is the lowest id.
            rs.sqlselect("Select * from iol_cnfs where codser='" + sqlTxt(codser) + "' and tipo='servicio' and lenguaje="+lenguaje+" order by id");
            id = rs.getint("id");
            txt = rs.get("cnf");
            if (rs.reccount > 1) {
                alternativas.clear();
                while (!rs.eof) {
                    alternativas.add(new machoAlter(rs));
                    rs.movenext();
                }
                // A negative index means every alternative was discarded; the first entry of the
                // sorted list is loaded anyway.
                int p = choiceBestForOrden(rsorden);
                if (p < 0) {
                    p = 0;
                }
                // Loading goes through loadById, so cnfid becomes the chosen alternative's id
                // rather than the first row's.
                loadById(env, alternativas.get(p).id);
                rsorden.close();
                rs.close();
                return true;
            }
        } else {
            // A saved document carries its encoded form in the texto column instead of cnf.
            id = rs.getint("id");
            txt = rs.get("texto");
        }
        if (id > 0) {
            load64(env, id, txt);
        }
        rs.close();
        rsorden.close();
        if (id > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads one configuration row by id and decodes it through load64.
     */
    public void loadById(entorno env, int id) {
        iors rs = env.getIODB();
        rs.sqlselect("Select * from iol_cnfs where id=" + id);
        String txt = rs.get("cnf");
        load64(env, id, txt);
        rs.close();
    }

    /**
     * True as soon as any alternative is limited to "f" or "m".
     */
    private boolean tenemosConfiguradoGenero() {
        boolean res = false;
        for (int x = 0; x < alternativas.size() && !res; x++) {
            res = alternativas.get(x).genero.equals("f") || alternativas.get(x).genero.equals("m");
        }
        return res;
    }

    /**
     * An alternative counts as age-limited when desde plus hasta is above zero.
     */
    private boolean tenemosConfiguradaEdad() {
        boolean res = false;
        for (int x = 0; x < alternativas.size() && !res; x++) {
            res = (alternativas.get(x).desde + alternativas.get(x).hasta > 0);
        }
        return res;
    }

    /**
     * Discards every alternative whose gender differs from the order's, including ones with no
     * gender set; each survivor gets one point. Order "f" against "f", "" and "m" leaves only the
     * first.
     */
    private void descarteRestoGeneros(String ordenGenero) {
        for (int x = 0; x < alternativas.size(); x++) {
            alternativas.get(x).descartada = !alternativas.get(x).genero.equals(ordenGenero);
            if (!alternativas.get(x).descartada) {
                alternativas.get(x).puntos++;
            }
        }
    }

    /**
     * The age range is inclusive on both ends, in days. Points start at 100 and drop by 2 per
     * survivor, so three matching alternatives get 100, 98 and 96, favouring the earlier ones.
     */
    private void descarteRestoEdades(int pacienteEdadDias) {
        // se supone que desde 'desde' si es > 0 es que hay que calcularlo, entonces 'hasta' NO puede ser 0
        int puntos = 100;
        for (int x = 0; x < alternativas.size(); x++) {
            if (!alternativas.get(x).descartada) {
                alternativas.get(x).descartada = (pacienteEdadDias < alternativas.get(x).desde ||
                        pacienteEdadDias > alternativas.get(x).hasta);
                if (!alternativas.get(x).descartada) {
                    alternativas.get(x).puntos+=puntos;
                    puntos-=2;
                }
            }
        }
    }

    public int choiceBestForOrden(iors ordenInfo) {
        // Este método cambia 'descartada' a true en aquellas cuyos genero y/o edad 
        // no coinciden con la orden. 
        // Despues le da más puntos a aquellas que por procedencia y facultativo son las mismas
        // que los de la orden.
        // La última linea es un sort de la lista.
        // Devuelve la posición de la mejor (recuerda que está ordenada de mejor a peor)

        String genero = ordenInfo.get("genero");
        // Only two results are possible here: 0, the head of the sorted list, or -1 when nothing
        // survived.
        int res = 0;

        // se parte de la base que en el xml las que vienen primero
        // son más generales que las siguientes. Esto es especialmente
        // cierto para edades, donde en principio, si hay una, la siguiente
        // tiene que tener un desde que sea el hasta de la anterior
        if (alternativas.size() > 1) {
            // Gender filtering needs both a gender-limited alternative and an order gender of "f"
            // or "m".
            if (tenemosConfiguradoGenero() && (genero.equals("f") || genero.equals("m"))) {
                descarteRestoGeneros(genero);
            }

            // Age filtering is skipped when the order's age does not parse to more than zero days.
            if (tenemosConfiguradaEdad()) {
                int paci_edad = calcuEdad(ordenInfo.get("edad"));
                if (paci_edad > 0) {
                    descarteRestoEdades(paci_edad);
                }

            }
            // Damos puntos por codproce e idmedico iguales y despues se ordena la lista
            // por puntos
            boolean uno = false;
            // Each survivor also gains its list position, so later alternatives earn more here,
            // plus one point each for matching codproce and idmedico. Discarded ones drop to -1.
            // Two survivors of gender and age checks at positions 0 and 1 start at 101 and 100
            // before those two matches.
            for (int x = 0; x < alternativas.size(); x++) {
                if (!alternativas.get(x).descartada) {
                    uno = true;
                    alternativas.get(x).puntos+=x;
                    if (alternativas.get(x).codproce == ordenInfo.getint("codproce")) {
                        alternativas.get(x).puntos++;
                    }
                    if (alternativas.get(x).idmedico == ordenInfo.getint("idmedico")) {
                        alternativas.get(x).puntos++;
                    }
                } else {
                    alternativas.get(x).puntos = -1;
                }
            }
            Collections.sort(alternativas);
            if (!uno) {
                res = -1;
            }
        } else {
            return 0;
        }
        return res;
    }

    /**
     * Decodes base64 to JSON, in which version, codser, fdv and basico must be present because the
     * org.json getters throw otherwise. The existing lines are replaced completely, then service
     * and group settings are read from the database.
     */
    public void load64(entorno env, int id, String txt64) {
        cnfid = id;
        myxml xml = new myxml();
        String tmpx = xml.from64tonormal(txt64);

        JSONObject obj = new JSONObject(tmpx);
        version = obj.getInt("version");
        codser = obj.getString("codser");
        fdv = obj.getString("fdv");
        if (obj.has("final_height")){
            final_height=obj.getInt("final_height");
        }
        l.clear();

        JSONArray basico = obj.getJSONArray("basico");
        for (int x = 0; x < basico.length(); x++) {
            JSONObject o = basico.getJSONObject(x);
            String tipo = o.getString("tipo");

            // va a devolver una nueva linea de acuerdo al tipo
            belrerel_caracter tmp = createLinea(tipo);
            // Each subclass reads its own fields from the JSON object.
            tmp.load(o);

            l.add(tmp);
        }

        iors rs = env.getIODB();
        rs.sqlselect("select * from iol_servicios where codser='" + sqlTxt(codser) + "'");
        isiso = rs.get("iso").equals("si");
        if (isiso) {
            isiso = false;
        }
        printTitulo = rs.get("ititulo").equals("si");
        nuevapagina = rs.get("nuevapagina").equals("si");
        // The service's group id selects the row in iol_grupos whose inicio text and style column
        // build es.
        grupo = rs.getint("grupo");
        descrip = rs.get("descrip");

        rs.sqlselect("Select * from iol_grupos where id=" + grupo);
        ginicio = rs.get("inicio");
        int col = rs.getint("stcol1");
        // Style column values of zero or less fall back to 1.
        if (col <= 0) {
            col = 1;
        }
        es = new estyle(env, col);
        rs.close();

        // Validation fields and the log are only read when present; otherwise the current
        // in-memory values stay as they are.
        if (obj.has("validado")) {
            validado = obj.getBoolean("validado");
            validate_usr = obj.getInt("validate_usr");
            validate_date = obj.getString("validate_date");
            logman.load(obj.getString("log"));
        }

    }

    /**
     * Hands the row to the first line whose id equals the row's oldidx; rows with no matching line
     * are ignored.
     */
    public void convert_ref(iors rs) {
        int id = rs.getint("oldidx");
        for (int x = 0; x < l.size(); x++) {
            if (l.get(x).id == id) {
                l.get(x).convert_ref(rs);
                break;
            }
        }
    }

    public int getId() {
        return cnfid;
    }

    private int getNumAlternativasActivas() {
        int res = 0;
        for (int x = 0; x < alternativas.size(); x++) {
            if (!alternativas.get(x).descartada) {
                res++;
            }
        }
        return res;
    }

    /**
     * Appends one result per line, in list order, to the caller's list.
     */
    public void getResultados(ArrayList<machoRes> oldRes) {
        for (int x = 0; x < l.size(); x++) {
            oldRes.add(l.get(x).getResultado());
        }
    }

    /**
     * Matched entries are removed from oldRes, so afterwards the caller's list holds only results
     * that found no line; each line takes the first entry with its id.
     */
    public void setResultados(ArrayList<machoRes> oldRes) {
        // elimina los que vienen de machoRes. Por el tema de los id Unicos,
        // no debería hacer falta una segunda comprobación pero por si acaso
        for (int x = 0; x < l.size(); x++) {
            for (int i = 0; i < oldRes.size(); i++) {
                if (l.get(x).id == oldRes.get(i).id) {
                    l.get(x).setResultado(oldRes.get(i));
                    oldRes.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Highest line id plus one, or 1 for an empty form.
     */
    public int getMaxId() {
        int res = 0;
        for (int x = 0; x < l.size(); x++) {
            if (l.get(x).id > res) {
                res = l.get(x).id;
            }
        }
        return res + 1;

    }

    @Override
    public boolean isValidado() {
        return validado;
    }

    @Override
    public boolean isNuevaPagina() {
        return nuevapagina;
    }

    @Override
    public int getGrupo() {
        return grupo;
    }

    /**
     * Empty for combo services and for forms without lines. Otherwise it concatenates the optional
     * title, each line's markup with its index, the method style and finally the begin style. The
     * begin style gets a page break only when the service asks for a new page and the caller is
     * not the multi-page engine.
     */
    @Override
    public String getPrintServicio(boolean isMultiPageMotor) {
        if (isCombo) {
            return "";
        }

        if (l.size() <= 0) {
            return "";
        }

        StringBuilder s = new StringBuilder();
        if (printTitulo) {
            String t = es.getStyle("titulo");
            t = t.replace("_titulo_", descrip);
            s.append(t);
        }

        for (int x = 0; x < l.size(); x++) {
            String tmp = l.get(x).getPrintServicio(x);
            s.append(tmp);
        }

        if (!tmpNota.isEmpty()) {
            String t = es.getStyle("metodo");
            t = t.replace("_metodo_", tmpNota);
            s.append(t);
        }

        String begin = es.getStyle("begin");
        if (nuevapagina && !isMultiPageMotor) {
            begin = begin.replace("_cp_", "page-break-after: always;pb=1;");
            begin = begin.replace("be='1'", "be='1' pb='1'");
        } else {
            begin = begin.replace("_cp_", "");
        }

        s.append(begin);

        return s.toString();
    }

    @Override
    public String getMetodo() {
        // NO SE USAN LOS METODOS
        return "";
    }

    @Override
    public void setTmpNota(String v) {
        tmpNota = v;
    }

    /**
     * All style calls go through es, so they need load64 to have run.
     */
    @Override
    public String setup_style(int n) {
        return es.setup(n, ginicio, ffinal);
    }

    @Override
    public String getPageFrame() {
        return es.setup(0, ginicio, ffinal);
    }

    @Override
    public String getResInXml() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setUsaIso(boolean v) {
    }

    @Override
    public String getCodSer() {
        return codser;
    }

    @Override
    public String getPageFrame_no_inicio_final() {
        return es.setup(0, "", "");
    }

    @Override
    public String getGrupoName() {
        return ginicio;
    }

    /**
     * Pulls the _inicio_ token out of the style's original text.
     */
    @Override
    public String getGrupoHtmlInicio() {
        return es.findToken(es.getOri(), "_inicio_");
    }

    @Override
    public String getMetodoStyleLine() {
        return es.getStyle("metodo");
    }

    public boolean kidAskingIfDataFollows(int kidid) {
        // una etiqueta3 ha sido activada y el motor quiere saber si hay algún dato en las que tiene asignada
        boolean res = false;

        for (int x = 0; x < l.size(); x++) {
            if (l.get(x).id == kidid) {
                // se busca si hay datos despues
                for (int i = x + 1; i < l.size(); i++) {
                    if (l.get(i).tipo.equals("etiqueta3")) {
                        break;
                    } else {
                        if (!l.get(i).resultado.isEmpty()) {
                            res = true;
                            break;
                        }
                    }
                }
                break;
            }
        }

        return res;
    }

    /**
     * Inserts or updates the iol_docres row keyed by order number and service code with the output
     * of save64. New rows are marked with engine "s". The database error is printed when the write
     * fails.
     */
    public boolean saveServicio(entorno env, boolean useWeb, String numero) {

        boolean res = false;

        iors rs = env.getIODB();
        rs.sqlselect("Select id from iol_docres where numero='" + sqlTxt(numero) + "' and codser='" + sqlTxt(codser) + "'");
        if (rs.eof) {
            rs.BeginInsert("iol_docres");
            rs.fc("numero", numero);
            rs.fc("codser", codser);
            rs.fc("texto", save64());
            rs.fc("engine", "s");
            res = rs.EndInsert();
        } else {
            rs.BeginUpdate("iol_docres");
            rs.fc("texto", save64());
            res = rs.EndUpdate("where numero='" + sqlTxt(numero) + "' and codser='" + sqlTxt(codser) + "'");
        }
        rs.close();

        if (!res) {
            System.out.println(rs.lastError);
        }
        return res;
    }

    /**
     * Results made only of whitespace do not count.
     */
    public boolean hasResult() {
        boolean res = false;
        for (int x = 0; x < l.size(); x++) {
            if (!l.get(x).resultado.trim().isEmpty()) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Turns a token such as "#12_" into id 12 by stripping '#', '_' and spaces. A missing line or
     * an empty result yields "0", so the caller always gets a numeric string.
     */
    private String getRestForId(String id) {
        id=id.replace("#", "");
        id=id.replace("_", "");
        id=id.trim();
        
        int xid = iocomun.toint(id);
        for (int x = 0; x < l.size(); x++) {
            if (l.get(x).id == xid) {
                String xx = l.get(x).resultado;
                if (xx.isEmpty()) {
                    xx = "0";
                }
                return xx;
            }
        }
        return "0";
    }

    /**
     * Returns true straight away when no fdv formula is set.
     */
    public boolean evalFDV() {
        if (fdv.isEmpty()) {
            return true;
        }
        // For ck_sum100 the arguments are split on commas and each line's result is summed as a
        // BigDecimal; a non-numeric result makes the BigDecimal constructor throw
        // NumberFormatException.
        if (fdv.indexOf("ck_sum100") >= 0) {
            String tmp = fdv.trim();
            tmp = tmp.replace("ck_sum100(", "");
            tmp = tmp.replace(")", "");
            tmp = tmp.replace(";", "");
            tmp = tmp.replace("'", "");

            String[] xx = tmp.split(",");
            BigDecimal t = new BigDecimal(0);
            for (int x = 0; x < xx.length; x++) {

                BigDecimal tmpn = new BigDecimal(getRestForId(xx[x]));
                tmp = tmp.replace(xx[x], iocomun.tostr(tmpn.doubleValue()));
                t = t.add(tmpn);
            }
            return true;
        }
        return true;
    }

    public String resolveVars(String f, String prefijo) {
        if (prefijo.isEmpty() && f.indexOf(".")>0){
            // la formula hace referencia a otro servicio de la orden
            f=padre.otherService_resolveVars(f);
        }
        for (int x = 0; x < l.size(); x++) {
            String name = "#" + prefijo + l.get(x).id + "_";

            String r = l.get(x).resultado;

            f = f.replace(name, r);
        }
        return f;
    }

    /**
     * Same substitution as resolveVars without a prefix, except that results pass through
     * scriptValue before going into the script.
     */
    private String resolveVarsScript(String f) {
        if (f.indexOf(".")>0){
            // la formula hace referencia a otro servicio de la orden
            f=padre.otherService_resolveVars(f);
        }
        for (int x = 0; x < l.size(); x++) {
            String name = "#" + l.get(x).id + "_";

            String r = scriptValue(l.get(x).resultado);

            f = f.replace(name, r);
        }
        return f;
    }

    // los resultados se escriben en la formula como cifras; el resto de caracteres
    // van como secuencias \\uXXXX para que el motor los lea siempre como datos
    private static String scriptValue(String v) {
        if (v == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.' || c == ',' || c == '-' || c == '+') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Writes into the first line with that id; an unknown id changes nothing.
     */
    private void saveFormulaResTo(String id, String res) {
        // se va a buscar la linea con ese id y le pone en resultato res
        id=id.replace("#", "");
        id=id.replace("_", "");
        id=id.trim();
        
        int xid = iocomun.toint(id);
        for (int x = 0; x < l.size(); x++) {
            if (l.get(x).id == xid) {
                l.get(x).resultado = res;
                break;
            }
        }
    }

    /**
     * Reads an age such as "3a" and returns days. The unit letter must come after the first
     * character, and later checks win, so h beats d, d beats m and m beats a. Years count 365 days
     * and months 30, so "3a" gives 1095 and "2m" gives 60. Days and hours are returned as the bare
     * number, and no unit letter gives 0.
     */
    private int calcuEdad(String edad_orden) {
        String tipo = "na";
        if (edad_orden.indexOf("a") > 0) {
            tipo = "a";
        }
        if (edad_orden.indexOf("m") > 0) {
            tipo = "m";
        }
        if (edad_orden.indexOf("d") > 0) {
            tipo = "d";
        }
        if (edad_orden.indexOf("h") > 0) {
            tipo = "h";
        }
        if (tipo.equals("na")) {
            return 0;
        }

        edad_orden = edad_orden.replace("a", "");
        edad_orden = edad_orden.replace("m", "");
        edad_orden = edad_orden.replace("d", "");
        edad_orden = edad_orden.replace("h", "");

        int val = iocomun.toint(edad_orden);
        int res = val;
        if (tipo.equals("a")) {
            res = val * 365;
        } else if (tipo.equals("m")) {
            res = val * 30;
        }
        return res;

    }

    /**
     * Prints a message; scripts reach this and the v* methods through the "s" binding set in
     * evalFDL.
     */
    public void ie(String msg) {
        System.out.println(msg);
    }

    /**
     * Any value containing "infinity", in any case, is stored as an empty result.
     */
    public void vset(String id, String valor) {
        if (valor.toLowerCase().contains("infinity")) {
            valor = "";
        }
        saveFormulaResTo(id, valor);
    }

    public double vgetd(String id) {
        String r = resolveVars("#" + id + "_", "");
        return iocomun.todouble(r);
    }

    public String vgets(String id) {
        String r = resolveVars("#" + id + "_", "");
        return r;
    }

    /**
     * True as soon as any line has a non-blank formula.
     */
    private boolean tenemosFdl() {
        boolean res = false;
        for (int x = 0; x < l.size() && !res; x++) {
            String formula = l.get(x).getFormula().trim();
            res = !formula.isEmpty();
        }
        return res;
    }

    /**
     * Skipped entirely once the form is validated. The script sees booleans mujer, hombre and
     * nogenero, the age in days as edias, and this object as s. Lines run in list order, so a
     * formula sees results that earlier formulas already wrote.
     */
    public void evalFDL(String genero, String ordenEdad) {
        if (!validado) {
            // hay que evaluar la formula con los datos de paciente
            if (tenemosFdl()) {
                genero = genero.toLowerCase();

                ScriptEngineManager factory = new ScriptEngineManager();
                factory.put("mujer", genero.equals("f"));
                factory.put("hombre", genero.equals("m"));
                factory.put("nogenero", genero.equals("i"));

                int paci_edad = calcuEdad(ordenEdad);

                factory.put("edias", paci_edad);

                factory.put("s", this);

                ScriptEngine engine = factory.getEngineByName("JavaScript");

                for (belrerel_caracter linea : l) {
                    String formula = linea.getFormula().trim();
                    if (formula.isEmpty()) {
                        continue;
                    }

                    // Formulas containing @activar2018 run as a whole script after substitution,
                    // with the token removed; such scripts set values themselves through s.vset.
                    if (formula.indexOf("@activar2018") >= 0) {
                        try {
                            String work = resolveVarsScript(formula);
                            work = work.replace("@activar2018", "");

                            engine.eval(work);
                        } catch (Exception e) {
                            add_fdl_error("FDL:" + codser + " linea=" + linea.descrip + e.toString());
                        }
                        continue;
                    }
                    // Otherwise each ';'-separated part must be "target=expression" with exactly
                    // one '='. A part with more or fewer '=' only records an error, so "a==b" is
                    // rejected.
                    String[] sublineas = formula.split(";");
                    for (String sublinea : sublineas) {
                        String[] xx = sublinea.split("[=]");
                        if (xx.length != 2) {
                            add_fdl_error("FDL:" + codser + " linea=" + linea.descrip);
                        } else {

                            try {

                                String res = "";
                                xx[1] = resolveVarsScript(xx[1]);
                                res = engine.eval(xx[1]).toString();
                                // "NaN" and any result that converts to zero are stored as empty.
                                if (res.equals("NaN")) {
                                    res = "";
                                }
                                if (iocomun.todouble(res) == 0D) {
                                    res = "";
                                }
                                saveFormulaResTo(xx[0], res);
                            } catch (ScriptException ex) {
                                saveFormulaResTo(xx[0], "");
                                add_fdl_error("FDL:" + codser + " linea=" + linea.descrip + ex.toString());
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * A message already contained in the buffer is not added again; messages are concatenated with
     * no separator.
     */
    private void add_fdl_error(String xx) {
        if (fdl_errors.indexOf(xx) < 0) {
            fdl_errors.append(xx);
        }
    }

    /**
     * Returns the collected errors and starts a new empty buffer, so each error is reported once.
     */
    public String get_fdl_errors() {
        String res = fdl_errors.toString();
        fdl_errors = new StringBuilder();
        return res;
    }

    /**
     * The row's idperma selects the line, and its texto becomes that line's result.
     */
    public void read_old_res(iors rs) {
        int oldidx = rs.getint("idperma");
        for (int x = 0; x < l.size(); x++) {
            if (oldidx == l.get(x).id) {
                l.get(x).resultado = rs.get("texto");
                break;
            }
        }
    }

    /**
     * Looks up which line a machine code maps to (column prueba) for this service and machine. It
     * stores res in that line and returns "id,descrip". The answer is empty when there is no
     * mapping or no line with that id.
     */
    public String ioanalizer_read(entorno env, String cm, String res, int idmaquina) {
        // lee en iol_maquinas3 los datos proced de la máquina que indica
        // devuelve algo como 38,espirometria normal
        String rp = "";
        iors rs = env.getIODB();
        rs.sqlselect("Select * from iol_maquinas3 where idp=" + idmaquina + " and codser='" + sqlTxt(codser) + "' and codmachine='" + sqlTxt(cm) + "'");
        if (!rs.eof) {
            int oldidx = rs.getint("prueba");
            for (int x = 0; x < l.size(); x++) {
                if (l.get(x).id == oldidx) {
                    l.get(x).resultado = res;
                    rp = iocomun.tostr(oldidx) + "," + l.get(x).descrip;
                    rs.close();
                    return rp;
                }
            }
        }
        rs.close();
        return rp;
    }

    /**
     * positivo is true only when a line with the id returns a non-empty filter result, which is
     * then put under resultado.
     */
    public JSONObject investigaciones_filtro(int id, String ope, String valor1, String valor2) {
        boolean tenemos = false;
        JSONObject res = new JSONObject();
        for (int x = 0; x < l.size() && !tenemos; x++) {
            if (l.get(x).id == id) {
                String xxres = l.get(x).investigacion_filtro(ope, valor1, valor2);
                if (!xxres.isEmpty()) {
                    tenemos = true;
                    res.put("resultado", xxres);
                }
            }
        }
        res.put("positivo", tenemos);
        return res;
    }

    public ArrayList<idsanddescrips> getIdsAndDescrips() {
        ArrayList<idsanddescrips> res = new ArrayList<>();
        for (int x=0;x<l.size();x++){
            res.add(new idsanddescrips(l.get(x).id,l.get(x).descrip));
        }
        return res;
    }

    /**
     * Lines that report themselves empty are left out.
     */
    public JSONArray getLineData() {
        JSONArray datos=new JSONArray();
        for (int x=0;x<l.size();x++){
            if (!l.get(x).isEmpty()) {
                datos.put(datos.length(), l.get(x).getLineData());
            }
        }
        return datos;
    }
    
    /**
     * Appends one table row per line with the upper-cased description and an empty second cell.
     */
    public void orden_de_trabajo_especifica(StringBuilder s){
        for (int x=0;x<l.size();x++){
            s.append("<tr><td style='padding-right:0.10in;text-align:right'>").append(l.get(x).descrip.toUpperCase()).append("</td>");
            s.append("<td style='padding-left:0.10in'>&nbsp;</td></tr>");
        }
    }

    public void testAscii() {
        for (int x=0;x<l.size();x++){
            l.get(x).testAscii();
        }
    }
    
    @Override
    public boolean isChecked(){
        return checked;
    }

    /**
     * Stored in the JSON by save64 and restored by load64.
     */
    public void setServiceFinalHeight(int h) {
        final_height=h;
    }
    
    public int getFinalHeight(){
        return final_height;
    }

    /**
     * Empty when no line has the id.
     */
    public String getDescripForId(int id) {
        String res="";
        for (int x=0;x<l.size();x++){
            if (l.get(x).id==id){
                res=l.get(x).descrip;
                break;
            }
        }
        return res;
    }
}
