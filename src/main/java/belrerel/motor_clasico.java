/*
 * Builds an HTML results report for a service order and delivers it to the screen, a printer, a
 * PDF file or an email. build_report loads the page, company, patient, signature and header
 * templates from the lab directory and fills their placeholder tokens. It then adds a stylesheet
 * and the grouped service bodies from v0_getprintServicios, and lets the order resolve any
 * remaining tokens. Each makereport_* method sets destino before building, because destino picks
 * the stylesheet. It may return a stored historic copy instead, then strips one letterhead block
 * and resolves server URLs. Outcomes and errors are gathered in the answer JSON object, and pen
 * holds the pending-services notice.
 */
package belrerel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import main.iocomun;
import main.iomail;
import main.iors;

import org.json.JSONObject;

public class motor_clasico {

    /**
     * These values are compared against destino and membrete; a destino value also names the
     * marker comment that gettags searches for.
     */
    public static String membrete_sinmembrete = "sin membrete";
    public static String membrete_conmembrete = "con membrete";
    public static String destino_pantalla = "pantalla";
    public static String destino_impresora = "impresora";
    public static String destino_historic = "historic";
    public static String destino_correo = "correo";
    //-----------------------
    protected orden_servicios os = null;
    /**
     * Set only through setMedico.
     */
    protected String medico_digitado = "";
    protected String destino = destino_pantalla;
    protected String membrete = membrete_sinmembrete;
    /**
     * Set only through setCorreo.
     */
    protected String adhoc_correo = "";
    /**
     * Parallel to correo: entry i holds the source label that addcorreo was given when address i
     * was stored.
     */
    ArrayList<String> correoSource = new ArrayList<String>();
    ArrayList<String> correo = new ArrayList<String>();
    /**
     * When true, a delivered order that already has a stored copy in iol_historic is served from
     * that copy instead of being rebuilt.
     */
    boolean historicMode = false;
    boolean debugSmtp = false;
    /**
     * Private and never reassigned, so cuantosGrupos always takes the v0_resolveOrden path when
     * ordering is enabled.
     */
    private int ordenVersion = 0;
    /**
     * When true, getHeader turns every "always" in the header text into "auto".
     */
    private boolean saveTrees = false;

    /**
     * HTML of the partial-delivery notice; build_report appends to it, and sendReport inserts it
     * into the mail body as _pendientes_.
     */
    StringBuilder pen = new StringBuilder();

    //------ datos de respuesta reporte, correo, ver, etc
    JSONObject answer = new JSONObject();

    public motor_clasico(orden_servicios os, String destino, String membrete, boolean historicMode, boolean saveTrees) {
        this.saveTrees = saveTrees;
        this.os = os;
        this.destino = destino;
        this.membrete = membrete;
        this.historicMode = historicMode;
    }

    public boolean isMultipleFirma() {
        return false;
    }

    boolean getUsaIso() {
        return false;
    }

    // escapa comillas simples para usar el valor dentro de un literal SQL
    private String sqlEsc(String value) {
        // Doubles each single quote, so O'Neil becomes O''Neil; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    protected void addcorreo(String cs, String cc) {
        if (cc.isEmpty()) {
            return;
        }
        String[] tmp = cc.split("[;\\n]");
        for (int x = 0; x < tmp.length; x++) {
            boolean found = false;
            for (int i = 0; i < correo.size(); i++) {
                if (tmp[x].toLowerCase().equals(correo.get(i))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                correoSource.add(cs);
                correo.add(tmp[x].toLowerCase().trim());
            }
        }
    }

    protected void clearcorreo() {
        correoSource.clear();
        correo.clear();
    }

    public void setMedico(String medico) {
        medico_digitado = medico;
    }

    public void setCorreo(String s) {
        adhoc_correo = s;
    }

    protected String build_report(boolean printAll, boolean useLink) {
        // When the order is not fully validated, a notice table lists the uppercased description
        // of each service whose isChecked is false.
        if (!os.todovalidado) {
            pen.append("<table width='600px'>");
            pen.append("<tr><td><b>ENVIO PARCIAL</b> quedando pendiente los siguientes resultados</td></tr>");
            for (int x = 0; x < os.ser.length; x++) {
                if (!os.ser[x].isChecked()) {
                    pen.append("<tr><td style='padding-left:1in'>" + os.ser[x].getDescrip().toUpperCase() + "</td></tr>");
                }
            }
            pen.append("</table>");
        }
        // Company, patient and signature fragments go into the page template, and the filled page
        // is then placed into the header at _conte_.
        String s = getPage();
        s = s.replace("_company_", getCompany());
        s = s.replace("_paciente_", getPaciente());
        s = s.replace("_firma_", getFirma());
        // getHeader ignores its flag.
        String h = getHeader(false);
        h = h.replace("_conte_", s);

        // In link mode the stylesheet is referenced, not inlined; the _server2_ token is left for
        // _server_resolve to replace.
        if (useLink) {
            //internet
            String l = "<link rel='stylesheet' href='_server2_/lib/res.css' >";
            File f = new File(os.env.getIolabDir() + "/res.css");
            if (f.exists()) {
                l = "<link rel='stylesheet' href='_server2_/lib" + os.env.getInf().iolabDir + "/res.css' >";
            }
            h = h.replace("_style_", "");
            h = h.replace("</head>", l + "\n</head>");
        } else {
            // Inline mode: an email destination uses prnres.css when both it and res.css exist in
            // the lab directory. If the lab directory has no res.css, the owner library's res.css
            // is used.
            File f = new File(os.env.getIolabDir() + "/res.css");
            if (f.exists()) {
                File f2 = new File(os.env.getIolabDir() + "/prnres.css");
                if (destino.equals(destino_correo) && f2.exists()) {
                    h = h.replace("_style_", os.env.file_get_contents(os.env.getIolabDir() + "/prnres.css"));
                } else {
                    h = h.replace("_style_", os.env.file_get_contents(os.env.getIolabDir() + "/res.css"));
                }
            } else {
                h = h.replace("_style_", os.env.file_get_contents(os.env.getOwnerLib() + "/res.css"));

            }
        }

        // The notice is wrapped in a div and placed after the service bodies in _body_.
        String xx = "";
        if (pen.length() > 0) {
            xx = "<div>" + pen.toString() + "</div>";
        }
        h = h.replace("_body_", v0_getprintServicios(printAll) + xx);
        // finalFirma returns its input unchanged here. os.resolve_all then runs last, so it sees
        // every token added by the steps above.
        h = finalFirma(h);
        h = os.resolve_all(h);
        return h;
    }

    protected String getHeader(boolean useLink) {
        // getLanguageFile returns its path unchanged here, so the header comes straight from the
        // lab directory.
        String xx = os.env.file_get_contents(getLanguageFile(os.env.getIolabDir() + "/header.html"));

        if (saveTrees) {
            // The replacement is plain text, so every occurrence of "always" anywhere in the
            // header changes, not only inside style rules.
            xx = xx.replace("always", "auto");
        }
        return xx;
    }

    /**
     * A token is replaced only when indexOf returns more than zero, so a token at position 0
     * stays. Local mode first rewrites "/<owner>_lib" to "/lib" and then uses the local URI;
     * otherwise the internet URLs are used. All shown callers pass local as true.
     */
    private String _server_resolve(String res, boolean local) {
        if (res.indexOf("_server_") > 0) {
            if (local) {
                String fix = "/" + os.env.getInf().getOwner() + "_lib";
                res = res.replace(fix, "/lib");
                res = res.replace("_server_", os.env.getInf().getLocalUri());
            } else {
                res = res.replace("_server_", os.env.getInf().getInternetUrl("lib"));
            }
        }
        if (res.indexOf("_server2_") > 0) {
            if (local) {
                res = res.replace("_server2_", os.env.getInf().getLocalUri());
            } else {
                res = res.replace("_server2_", os.env.getInf().getInternetUrl2());
            }
        }
        return res;
    }

    /**
     * destino must be set before building, because build_report and gettags read it. con_membrete
     * removes the hojamembrete block, so the letterhead block is kept.
     */
    public String makereport_pantalla(boolean printAll) {
        destino = destino_pantalla;
        String res = "";
        if (tienefoto() && os.entregado && historicMode == true) {
            res = getFromHistoric();
        } else {
            res = build_report(printAll, false);
        }
        res = con_membrete(res);

        return _server_resolve(res, true);
    }

    /**
     * Same flow as makereport_pantalla, but sin_membrete removes the membrete block instead.
     */
    public String makereport_impresora(boolean printAll) {
        destino = destino_impresora;
        String res = "";
        if (tienefoto() && os.entregado && historicMode == true) {
            res = getFromHistoric();
        } else {
            res = build_report(printAll, false);
        }
        res = sin_membrete(res);
        return _server_resolve(res, true);
    }

    /**
     * Setting destino to correo makes build_report prefer prnres.css; the letterhead block is
     * kept, as on screen.
     */
    public String makereport_correo(boolean printAll) {
        destino = destino_correo;
        String res = "";
        if (tienefoto() && os.entregado && historicMode == true) {
            res = getFromHistoric();
        } else {
            res = build_report(printAll, false);
        }
        res = con_membrete(res);
        return _server_resolve(res, true);
    }

    /**
     * Returns true when iol_historic has a row for the order number. getFromHistoric runs the same
     * query again to read its html.
     */
    protected boolean tienefoto() {
        boolean res = false;
        iors rs = os.env.getIODB();
        rs.sqlselect("Select id,html from iol_historic where numero='" + sqlEsc(os.orden) + "'");
        if (!rs.eof) {
            res = true;
        }
        rs.close();
        return res;
    }

    protected String getFromHistoric() {
        String res = "";
        iors rs = os.env.getIODB();
        rs.sqlselect("Select id,html from iol_historic where numero='" + sqlEsc(os.orden) + "'");
        if (!rs.eof) {
            res = rs.get("html");
        }
        rs.close();
        return res;
    }

    protected String getCompany() {
        return os.env.file_get_contents(os.env.getIolabDir() + "/company.html");
    }

    /**
     * True when at least one detail line of the order joins to a service whose iso column is 'si'.
     */
    protected boolean tieneIso() {
        boolean res = false;
        iors rs = os.env.getIODB();
        rs.sqlselect("Select iol_ordenesdetalle.id,iol_servicios.iso from iol_ordenesdetalle inner join iol_servicios on iol_servicios.codser=iol_ordenesdetalle.codser where iol_ordenesdetalle.numero='" + sqlEsc(os.orden) + "' and iol_servicios.iso='si' ");
        if (!rs.eof) {
            res = true;
        }
        rs.close();
        return res;
    }

    /**
     * Drops the last path segment and returns the rest with a leading slash. Trace for
     * "/a/b/c.txt": the pieces are "", a, b; the empty first piece adds nothing, giving "a/b" and
     * then "/a/b". A relative "a/c.txt" gives "/a".
     */
    private String getRootDirFor(String fullpathfile) {
        String[] xx = fullpathfile.split("/");
        String tmp = "";
        for (int x = 0; x < xx.length - 1; x++) {
            if (tmp.isEmpty() == false) {
                tmp += "/";
            }
            tmp += xx[x];
        }
        return "/" + tmp;
    }

    /**
     * Returns the last segment after splitting on "/", so "/a/b/c.txt" gives "c.txt".
     */
    private String getFileFor(String fullpathfile) {
        String[] xx = fullpathfile.split("/");
        return xx[xx.length - 1];
    }

    /**
     * Identity here; the language-dependent template loaders pass their paths through it.
     */
    protected String getLanguageFile(String path) {
        return path;
    }

    protected String getPaciente() {
        return os.env.file_get_contents(getLanguageFile(os.env.getIolabDir() + "/paciente.html"));
    }

    /**
     * Uses the marker "<!--" + destino + "!-->", for example "<!--pantalla!-->" on screen. Returns
     * the text from the first marker through the end of the second one. If either marker is
     * missing, the whole page comes back.
     */
    protected String gettags(String page) {
        String buscar = "<!--" + destino + "!-->";
        int p1 = page.indexOf(buscar);
        if (p1 >= 0) {
            int p2 = page.indexOf(buscar, p1 + 1);
            if (p2 >= 0) {
                p2 = p2 + buscar.length();
                return page.substring(p1, p2);
            }
        }
        return page;
    }

    //---------------------- firma -------------------
    protected String getFirma() {
        return os.env.file_get_contents(getLanguageFile(os.env.getIolabDir() + "/firma.html"));
    }

    protected String finalFirma(String htmlpage) {
        return htmlpage;
    }

    /**
     * Returns an empty string when flotante.html does not exist.
     */
    protected String getFlotante() {
        String ffirma = "";
        File f = new File(os.env.getIolabDir() + "/flotante.html");
        if (f.exists()) {
            ffirma = os.env.file_get_contents(os.env.getIolabDir() + "/flotante.html");
        }
        return ffirma;
    }

    /**
     * An order-specific page_proce_<codproce>.html overrides page.html when present; for example,
     * codproce 7 looks for page_proce_7.html.
     */
    protected String getPage() {
        String pageFile = os.env.getIolabDir() + "/page.html";
        String codprocePage = os.env.getIolabDir() + "/page_proce_" + os.codproce + ".html";
        File f = new File(codprocePage);
        if (f.exists()) {
            pageFile = codprocePage;
        }
        return os.env.file_get_contents(pageFile);
    }

    /**
     * Collects the distinct group codes of services that are both validated and checked, in
     * first-seen order. When res_ord is "si", they are sorted ascending by their orden instead. A
     * null os.ser yields a one-element array holding 0, and no qualifying service yields null.
     */
    protected int[] cuantosGrupos() {
        if (os.ser == null) {
            return new int[1];
        }
        ArrayList<aux_grupo> ggs = new ArrayList<aux_grupo>();
        boolean found;
        //cuales hay
        for (int x = 0; x < os.ser.length; x++) {
            if ((os.ser[x].isValidado()) && (os.ser[x].isChecked())) {
                //------ debo agregarlo al arreglo de grupos ----
                found = false;
                for (int i = 0; i < ggs.size(); i++) {
                    if (ggs.get(i).codigo == os.ser[x].getGrupo()) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    ggs.add(new aux_grupo(os.ser[x].getGrupo()));
                }
            }
        }
        if (ggs.isEmpty()) {
            return null;
        }
        if (os.res_ord.equals("si")) {
            //leer el orden y acomododar
            iors rs = os.env.getIODB();
            for (int i = 0; i < ggs.size(); i++) {
                if ( ordenVersion == 0 ) {
                    ggs.get(i).v0_resolveOrden(rs);
                }
            }
            rs.close();
            // Subtraction gives ascending order; for orden values 3 and 1, the group with 1 comes
            // first.
            Collections.sort(ggs, new Comparator<aux_grupo>() {
                @Override
                public int compare(aux_grupo f1, aux_grupo f2) {
                    //ascending order
                    return f1.orden - f2.orden;
                }
            });

        }
        int res[] = new int[ggs.size()];
        for (int i = 0; i < ggs.size(); i++) {
            res[i] = ggs.get(i).codigo;
        }
        return res;
    }

    /**
     * For each group code, the wrapper template comes from setup_style of the first service in
     * os.ser with that group, validated or not. tablecounter goes up once per group, even when the
     * group ends up empty. A service is added when it is validated, checked and in that group, and
     * either does not start a new page or printAll is true. A group is emitted only when it has
     * content, inserted at _conte_.
     */
    protected String v0_getprintServicios(boolean printAll) {
        int[] grupos = cuantosGrupos();
        if ( grupos==null ) {
            answer.put("error", "repres.getPrintServicios grupos en nulo");
            return "";
        }
        int tablecounter = 0;
        StringBuilder tmp = new StringBuilder();

        String style;
        
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < grupos.length; g++) {
            // Clears the buffer, since it is reused for each group.
            tmp.delete(0, tmp.length());
            style = "";
            for (int x = 0; x < os.ser.length; x++) {
                if (grupos[g] == os.ser[x].getGrupo()) {
                    style = os.ser[x].setup_style(tablecounter);
                    tablecounter++;
                    break;
                }
            }
            for (int x = 0; x < os.ser.length; x++) {
                if ((os.ser[x].isValidado()) && (os.ser[x].isChecked())) {
                    if (os.ser[x].isNuevaPagina() == false || printAll == true) {
                        if (os.ser[x].getGrupo() == grupos[g]) {
                            tmp.append(os.ser[x].getPrintServicio(multiPageMotor()));
                        }
                    }
                }
            }
            if (tmp.length() > 0) {
                style = style.replace("_conte_", tmp.toString());
                s.append(style);
            }
        }
        return s.toString();
    }

    /**
     * Cuts from the first tag through the end of the second one, markers included. replace then
     * removes every identical copy of that block. For example, "<!--membrete-->X<!--membrete-->Y"
     * becomes "Y"; with fewer than two markers the page is unchanged.
     */
    protected String remove(String page, String tag) {
        int p, f;
        p = page.indexOf(tag);
        f = page.indexOf(tag, p + 1);
        if ((p >= 0) && (f >= 0)) {
            f = f + tag.length();
            String tmp = page.substring(p, f);
            page = page.replace(tmp, "");
        }
        return page;
    }

    /**
     * Removes the first element whose opening text starts with "<" + tag, from there through the
     * ">" that ends the first following "</" + tag.
     */
    protected String removeTags(String page, String tag) {
        int p, f;

        p = page.indexOf("<" + tag);
        f = page.indexOf("</" + tag, p + 1);
        if ((p >= 0) && (f >= 0)) {
            int f2 = page.indexOf(">", f);
            String tmp = page.substring(p, f2 + 1);
            page = page.replace(tmp, "");
        }
        return page;
    }

    /**
     * Strips every opening "<tag...>" text up to its ">", keeping the content and closing tags.
     * For example, "<b x>hi</b>" with tag "b" becomes "hi</b>".
     */
    protected String removeOnlyTheTag(String page, String tag) {
        int p, f;
        String res = page;

        p = res.indexOf("<" + tag);
        while (p >= 0) {
            f = res.indexOf(">", p + 1);
            if (f >= 0) {
                String tmp = res.substring(p, f + 1);
                res = res.replace(tmp, "");
            }
            p = res.indexOf("<" + tag);
        }

        return res;
    }

    protected String sin_membrete(String page) {
        page = remove(page, "<!--membrete-->");
        return page;
    }

    protected String con_membrete(String page) {
        page = remove(page, "<!--hojamembrete-->");
        return page;
    }

    /**
     * The letterhead block is removed when the destination is not the printer and the letterhead
     * is wanted or the destination is historic. Otherwise the membrete block is removed.
     */
    protected String onoff_membrete(String page) {
        if (!destino.equals(destino_impresora) && (membrete.equals(membrete_sinmembrete) == false || destino.equals(destino_historic) == true)) {
            page = remove(page, "<!--hojamembrete-->");
        } else {
            page = remove(page, "<!--membrete-->");
        }
        return page;
    }

    /**
     * Writes the printer HTML to a temp file and builds a file: URL with the drive prefix and
     * backslash separators. It then starts the external program from get_jfxiepath without
     * waiting; a launch failure is only logged through sl.
     */
    public void impresora() {
        String filename = os.env.createtmpname("html");
        String html = makereport_impresora(true);
        os.env.file_put_contents(filename, html);
        String xx = "file:" + os.env.getInf().drive + filename.replace("/", "\\");
        try {
            String[] cmd = new String[2];
            cmd[0] = os.env.get_jfxiepath();
            cmd[1] = xx;
            Runtime rt = Runtime.getRuntime();
            rt.exec(cmd);
        } catch (Exception e) {
            os.env.sl(e.getMessage());
        }
    }

    /**
     * The target name comes from the patient name with spaces turned to underscores and
     * lowercased, so "Ana Perez" gives "ana_perez.pdf". The PDF is looked up under the drive
     * prefix and moved into Desktop/iolab_pdfs in the user's home, replacing any existing file. If
     * it is missing, an error is recorded instead.
     */
    public void pdf(String paciente) {
        String nn = paciente.replace(" ", "_").toLowerCase() + ".pdf";
        String pdfname = turntopdf(makereport_correo(true));
        String htmlname = pdfname.replace(".pdf", ".html");
        File f1 = new File(os.env.getInf().drive + pdfname);
        if (f1.exists()) {
            //------- usuario lee el directio -------------------
            String xx = System.getProperty("user.home") + "/Desktop/iolab_pdfs";
            os.env.MkDir(xx);
            xx = xx + "/" + nn;
            File nuevo = new File(xx);
            if (nuevo.exists()) {
                nuevo.delete();
            }
            f1.renameTo(nuevo);
            f1 = new File(htmlname);
            if (f1.exists()) {
                f1.delete();
            }
            // accumulate turns the pdf key into an array if pdf() succeeds more than once.
            answer.accumulate("pdf", true);
        } else {
            answer.put("error", "Debe instalar wkhtmltopdf en //trio//wkhtmltopdf");
        }
    }

    /**
     * Returns the generated PDF path and deletes the intermediate HTML. It returns an empty string
     * with an error recorded when no PDF was produced.
     */
    public String external() {
        String pdfname = turntopdf(makereport_correo(true));
        String htmlname = pdfname.replace(".pdf", ".html");
        File f1 = new File(os.env.getInf().drive + pdfname);
        if (f1.exists()) {
            File f2 = new File(os.env.getInf().drive + htmlname);
            f2.delete();
            return f1.getPath();
        } else {
            answer.put("error", "Debe instalar wkhtmltopdf en //trio//wkhtmltopdf");
            return "";
        }
    }

    /**
     * Counts the iol_correosenviados rows already logged for this order number and address.
     */
    protected int getCuantosEnviado(String numero, String correo) {
        int r = 0;
        iors rs = os.env.getIODB();
        rs.sqlselect("Select count(*) as cuantos from iol_correosenviados where numero='" + sqlEsc(numero) + "' and correo='" + sqlEsc(correo) + "'");
        r = rs.getint("cuantos");
        rs.close();
        return r;
    }

    /**
     * Mails only when the converter actually produced the PDF, and deletes the PDF afterwards
     * whether or not sending worked. No error is recorded when the PDF is missing.
     */
    public void correo(String tocorreos, String correoFrom) {
        ArrayList<String> pendientes = new ArrayList<String>();
        for (int x = 0; x < os.ser.length; x++) {
            if (os.ser[x].isChecked() == false) {
                pendientes.add(os.ser[x].getDescrip());
            }
        }

        String pdfname = turntopdf(makereport_correo(true));
        File f1 = new File(pdfname);
        if (f1.exists()) {
            sendReport(pdfname, tocorreos, correoFrom, pendientes);
            f1.delete();
        }
    }

    /**
     * Writes the HTML to a temp file and derives the PDF name by replacing ".html". It runs the
     * converter for letter size in quiet mode and waits for it to exit. Exceptions are swallowed,
     * so callers must check that the returned file exists.
     */
    public String turntopdf(String html) {
        String filename = os.env.createtmpname("html");
        os.env.file_put_contents(filename, html);
        String pdf = filename.replace(".html", ".pdf");
        String pdfexe = "\\home\\java\\iorun\\wkhtmltopdf\\wkhtmltopdf.exe";
        String cmd = pdfexe + " -s letter -q " + filename + " " + pdf;
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            try {
                p.waitFor();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        return pdf;
    }

    /**
     * Returns the text after the first dot of the last path segment; for example, "/tmp/ab12.pdf"
     * gives "pdf".
     */
    protected String lastPart(String filename) {
        String[] xx;
        String t;
        xx = filename.split("[/]");
        t = xx[xx.length - 1];
        xx = t.split("[.]");
        return xx[1];
    }

    /**
     * Finds the first "cid2:" and widens it to the surrounding single-quoted text (character 39).
     * The second field is returned only when that text splits on ":" into exactly two parts, so
     * 'cid2:logo.png' gives "logo.png". Otherwise it returns an empty string.
     */
    private String getImageFileInfo(String s) {
        String res = "";
        char comilla_simple = '\'';

        String okstring;
        int p, ini, fin;

        p = s.indexOf("cid2:");
        ini = p;
        while ((ini > 0) && (s.charAt(ini) != comilla_simple)) {
            ini--;
        }
        if (p > 0) {
            fin = p;
            while ((fin < s.length()) && (s.charAt(fin) != comilla_simple)) {
                fin++;
            }
            okstring = s.substring(ini + 1, fin);
            String[] xx = okstring.split(":", -1);
            if (xx.length == 2) {
                res = xx[1];
            }
        }
        return res;
    }

    /**
     * Hours 0 to 11 give the morning greeting, 12 to 17 the afternoon one, and 18 to 23 the
     * evening one; 17:59 still counts as hour 17.
     */
    private String calcuSaludo() {
        String res = "";
        int hora = iocomun.toint(iocomun.getFecha("HH"));
        if (hora < 12) {
            res = "Buenos d\u00edas";
        } else if (hora >= 12 && hora <= 17) {
            res = "Buenas tardes";
        } else {
            res = "Buenas noches";
        }
        return res;
    }

    /**
     * Sender credentials and branch data come from the iol_sucursales row for the current branch
     * number. The same handle later logs the sent addresses and is closed at the end.
     */
    public void sendReport(String fileName, String correos, String mfrom, ArrayList<String> pendientes) {
        String mail_body;
        String mail_subject;
        String user, pass;
        String imageFile;
        String nombresuc;
        String telsuc;
        String[] xx;

        iors rs = os.env.getIODB();
        rs.sqlselect("select * from iol_sucursales where numero='" + sqlEsc(os.env.getSucursal_number()) + "'");
        user = rs.get("correo").trim();
        pass = rs.get("clave").trim();
        nombresuc = rs.get("descripcion");
        telsuc = rs.get("telefono");

        // Fills the mail template with the greeting, the day, month and year, patient and branch
        // details, company data and the order number.
        mail_body = os.env.file_get_contents(os.env.getIolabDir() + "/correo.html");
        mail_body = mail_body.replace("_saludo_", calcuSaludo());
        mail_body = mail_body.replace("_dia_", iocomun.getFecha("dd"));
        mail_body = mail_body.replace("_ano_", iocomun.getFecha("yyyy"));
        mail_body = mail_body.replace("_mes_", iocomun.mes(iocomun.toint(iocomun.getFecha("MM"))));
        mail_body = mail_body.replace("_nombre_", os.gv("_paciente_"));
        mail_body = mail_body.replace("_nombresuc_", nombresuc);
        mail_body = mail_body.replace("_telsuc_", telsuc);
        mail_body = mail_body.replace("_website_", os.env.getInf().website);
        mail_body = mail_body.replace("_mailto_", os.env.getInf().mailto);
        mail_body = mail_body.replace("_suc_correo_", user);
        mail_body = mail_body.replace("_compania_", os.env.getInf().compania);
        mail_body = mail_body.replace("_orden_", os.orden);
        mail_body = mail_body.replace("_pendientes_", pen.toString());
        mail_subject = "Reporte de resultados, Paciente:" + os.gv("_paciente_");

        iomail im = new iomail(os.env);

        // cnf_special_correo is comma-separated and overrides the branch settings. Two or more
        // fields replace the user and password, four or more also set host and port, and exactly
        // five also set the TLS flag.
        if (!os.env.getInf().cnf_special_correo.isEmpty()) {
            xx = os.env.getInf().cnf_special_correo.split(",");
            if (xx.length >= 2) {
                user = xx[0];
                pass = xx[1];
            }
            if (xx.length >= 4) {
                im.setHost(xx[2], iocomun.toint(xx[3]));
            }
            if (xx.length == 5) {
                im.setEnableTls(xx[4]);
            }
        }

        im.isHtml();
        // A body that refers to "cid2:" gets the quoted image from the lab directory attached
        // inline, and every "cid2:" becomes "cid:". Otherwise the default logo from the images
        // directory is attached.
        if (mail_body.indexOf("cid2:") > 0) {
            imageFile = getImageFileInfo(mail_body);
            mail_body = mail_body.replace("cid2:", "cid:");

            if (!imageFile.isEmpty()) {
                im.addimage(os.env.getIolabDir() + "/" + imageFile, "");
            }
        } else {
            im.addimage(os.env.getImagesDir() + "/correo_logo.png", "");
        }

        im.setuser(user, pass);
        im.to = correos;
        im.subject = mail_subject;
        im.body = mail_body;
        if (!mfrom.isEmpty()) {
            im.from = mfrom;
        }

        im.addAttach(fileName);
        // On success, one row is logged per semicolon-separated address. Each row records the
        // order, the file's extension from lastPart and a timestamp; a failed send records an
        // error instead.
        if (im.go()) {
            answer.put("correo", true);
            String[] tmp = correos.split(";");
            for (int x = 0; x < tmp.length; x++) {
                rs.BeginInsert("iol_correosenviados");
                rs.fc("numero", os.orden);
                rs.fc("correo", tmp[x]);
                rs.fc("archivo", lastPart(fileName));
                rs.fc("fecha", iocomun.getFecha("yyyyMMddHHmmss"));
                rs.EndInsert();
            }
        } else {
            answer.put("correo", false);
            answer.put("lasterror", "*** error correo no pudo ser enviado ***");
        }
        rs.close();
    }

    /**
     * Returns false here; it is passed to each service's getPrintServicio.
     */
    protected boolean multiPageMotor() {
        return false;
    }


    //--------------- service impl -----------
    public String getResInXml() {
        // Walks the groups from cuantosGrupos and concatenates the XML of every service in each
        // group, without the validated or checked filter that applies to the printed report. It
        // returns an empty string when there are no groups.
        StringBuilder tmp;
        StringBuilder s = new StringBuilder("");
        int[] grupos = cuantosGrupos();
        if (grupos != null) {
            for (int g = 0; g < grupos.length; g++) {
                tmp = new StringBuilder();
                for (int x = 0; x < os.ser.length; x++) {
                    if (grupos[g] == os.ser[x].getGrupo()) {
                        tmp.append(os.ser[x].getResInXml());
                    }
                }
                s.append(tmp);
            }
        }
        return s.toString();
    }
}
