/*
 * Holds a station's runtime settings as public fields with built-in defaults, and moves them
 * between two XML files. The first is a station file at a fixed path, covering owner, local
 * database, branch, printer margins, directories and timers. The second is a per-owner customer
 * file covering mail, decimal format, quotation texts and feature flags. loadFromDisk reads the
 * station file, or writes both files from the current values when it is absent; loadCustomer's
 * path is built from owner and iolabDir, so those must be set before it runs. An alternatives
 * block cut out of the station file can later overwrite public fields by name through reflection,
 * and the remaining methods build service URLs from io_server, owner and the URL templates.
 */
package main;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;

public class inspar {

    /**
     * Default is 100 * 1024 = 102400; loadFromDisk replaces it only when the station file has a
     * max_kbsend_f9 tag.
     */
    public int max_kbsend_f9 = 100 * 1024;           // KB que se transmitiran por trafico http al server

    /**
     * Same rule as max_kbsend_f9, read from the max_kbget_f9 tag only when present.
     */
    public int max_kbget_f9 = 100 * 1024;             // KB que se transmitiran por trafico http del server

    // IO Server
    public String io_server = "203.0.113.44";
    public String smtp_server = "203.0.113.43";
    public String owner = "";

    public String estacion = "suc01";            // MAQUINA1, MAQUINA2.  etc.
    public String clave_estacion = "sinclave";

    // Datos de base de datos local

    public String db_name_local = "iolab_local";
    public String server_local_ip = "127.0.0.1";
    public String server_local_port = "3306";
    public String server_local_usuario = "local";
    public String server_local_pass = "local";

    public String printer_margin_left = "0.30";
    public String printer_margin_top = "0.0";  // en pulgadas
    public String printer_margin_right = "0.20";
    public String printer_margin_bottom = "0.20";
    public String printer_map_names = "";

    public String soy_nodo = "no";                // yes | no

    public int xorden_version = 1;

    public String sucursal_name = "Sucursal 01";
    public String sucursal_numero = "01"; // CODIGO ASIGNADO

    /**
     * Template: getLocalUri replaces _drive_ and _owner_; loadFromDisk overwrites it with the
     * file's local_uri value.
     */
    private String local_uri = "file:_drive_///home/java/clientes/_owner_";
    /**
     * Template shared by getInternetUrl, getInternetUrl2 and getIolab_cs_Service, each
     * substituting _owner_ differently; only getIolab_cs_Service fills _server_.
     */
    private String internet_url = "http://_server__owner_";

    private final String cnffile = "/home/java/cnf.xml";
    /**
     * getCustomerFileName substitutes _owner_ here and may also insert iolabDir after /lib.
     */
    private final String cnf_customer = "/home/java/clientes/_owner_/lib/customer.xml";

    /**
     * Inserted after /lib in the customer file path, so /iolab gives .../lib/iolab/customer.xml,
     * used only when that file exists.
     */
    public String iolabDir = "/iolab";
    public String imagesDir = "/cl_images";
    public String drive = "c:";
    public String resPrinting = "vb"; // vb | pdf | vba 
    public String smtp_port = "587";
    public String enabletls = "no";

    public String backup_suc = ""; // ES EL ID DE LA SUCURSAL QUE SOLO SIRVE PARA GUARDAR COPIAS DE SEGURIDAD DE OTROS
    public String sistemas = "iolab,uti";         // listas separadas por comas de los sistemas que se tendran
    // por defecto.

    public String etiquetaMetodo = "";
    public String decimalSymbol = ".";
    public String decimalfill = "0";

    public String cotiz_obs = "Las pruebas requieren 12 horas de ayuno.";
    public String compania = "Nombre del laboratorio";
    public String mailto = "cambiar@porsucorreo.com";
    public String website = "http://www.su_pagina_web.com";
    public String cotiz_horario = "Horario: Lunes a Viernes: 7:00 am. - 5:00 pm. Sábado: 7:00 am. a 11:00 am";

    public String disableCkSaldo = "";
    public String rangos_format;

    public String sms_msg = "Los resultados de su orden estan listos";
    public String sms_test = "Mensaje de prueba. Cuando los resultados esten listos sera notificado por este medio";

    public String imprecibo = "";
    public String use_firma = "no";
    public String disable_opcReapertura = "no";
    public String allow_motor_firmado = "yes";
    public String external = "";        // Nombre del servicio
    public String prefijo_etiqueta = "";

    /**
     * Raw alternatives element text cut from the station file, read by getListAlternatives and
     * doAlternativa and written back by saveCnfXml; stays empty until loadFromDisk finds the
     * block.
     */
    private String alternatives = "";

    public int precios_base = 0;

    /**
     * Set only by loadCustomer, and true only when the tag reads yes.
     */
    public boolean onlyRegentesCanValidate = false;

    /**
     * Read with getint and written through tostr, so the stored text holds digits only.
     */
    public int f9Timer = 15;
    public String cnf_special_correo = "";

    public  boolean withManifiestos = false;

     
  public  boolean useMuestras = false;


    public String getOwner() {
        return owner;
    }

    /**
     * Sets owner and the local database connection fields directly, without reading or writing any
     * file.
     */
    public void setup_direct(String owner, String dbip, String port, String dblocal, String user, String pass) {
        this.owner = owner;
        this.server_local_ip = dbip;
        this.server_local_port = port;
        this.db_name_local = dblocal;
        this.server_local_usuario = user;
        this.server_local_pass = pass;
    }

    /**
     * Builds one indented element per line; dato is concatenated exactly as given.
     */
    private String tox(String name, String dato) {
        return "   <" + name + ">" + dato + "</" + name + ">\n";
    }

    /**
     * Booleans become yes or no, the same words loadCustomer compares against.
     */
    private String tox(String name, boolean dato) {
        if (dato) {
            return tox(name, "yes");
        } else {
            return tox(name, "no");
        }
    }

    // extrae el bloque <alternatives> y lo quita del xml
    private String getAndCleanAlternatives(String xx) {
        // The span runs from the first opening tag through the end of the first closing tag, and
        // replace then removes every copy of that span. Without a closing tag, both the text and
        // the alternatives field stay unchanged.
        int p = xx.indexOf("<alternatives>");
        if (p >= 0) {
            int f = xx.indexOf("</alternatives>");
            if (f >= 0) {
                f += "</alternatives>".length();
                alternatives = xx.substring(p, f);
                xx = xx.replace(alternatives, "");
            }
        }
        return xx;
    }

    /**
     * Reads the station file when it exists, stripping the alternatives block first so myxml only
     * sees the flat settings. Fields without an exists check always take whatever xml.get returns,
     * while guarded ones keep their defaults when the tag is absent. When the file is missing,
     * savetoDisk writes both files from the current values instead.
     */
    public void loadFromDisk(entorno env) {

        File f = new File(cnffile);

        if (f.exists()) {

            String xx = env.file_get_contents(cnffile);

            xx = getAndCleanAlternatives(xx);

            myxml xml = new myxml();
            xml.set(xx);

            owner = xml.get("owner");
            estacion = xml.get("estacion");

            db_name_local = xml.get("db_name_local");
            server_local_ip = xml.get("server_local_ip");
            server_local_port = xml.get("server_local_port");
            server_local_usuario = xml.get("server_local_usuario");
            server_local_pass = xml.get("server_local_pass");

            // For owner mr, the password read from the file is replaced by a fixed value.
            if (owner.equals("mr")) {
                server_local_pass = "<db-password>";
            }

            sucursal_name = xml.get("sucursal_name");
            sucursal_numero = xml.get("sucursal_numero");

            printer_margin_left = xml.get("printer_margin_left");
            printer_margin_right = xml.get("printer_margin_right");
            printer_margin_top = xml.get("printer_margin_top");
            printer_margin_bottom = xml.get("printer_margin_bottom");
            printer_map_names = xml.get("printer_map_names");

            soy_nodo = xml.get("soy_nodo");

            local_uri = xml.get("local_uri");
            internet_url = xml.get("internet_url");

            if (xml.exists("io_server_dir")) {
                io_server = xml.get("io_server_dir");
            }

            if (xml.exists("iolabDir"))
            {
                iolabDir = xml.get("iolabDir");
            }

            if (xml.exists("imagesDir"))
            {
                imagesDir = xml.get("imagesDir");
            }

            if (xml.exists("drive"))
            {
                drive = xml.get("drive");
            }

            if (xml.exists("f9Timer")) {
                f9Timer = xml.getint("f9Timer");
            }

            if (xml.exists("cnf_special_correo")) {
                cnf_special_correo = xml.get("cnf_special_correo");
            }

            if (xml.exists("precios_base")) {
                precios_base = xml.getint("precios_base");
            }

            if (xml.exists("max_kbsend_f9")) {
                max_kbsend_f9 = xml.getint("max_kbsend_f9");
            }

            if (xml.exists("max_kbget_f9")) {
                max_kbget_f9 = xml.getint("max_kbget_f9");
            }

        } else {
            savetoDisk(env);
        }

    }

    /**
     * Joins the name of each alter entry in order with commas, so entries named a and b give a,b;
     * the result is an empty string when there are none.
     */
    public String getListAlternatives() {
        String res = "";

        myxml xml = new myxml();
        myxml x2 = new myxml();

        xml.set(alternatives);
        xml.foreach("alter");

        while (xml.hasnext()) {
            String tmp = xml.getnext();

            x2.set(tmp);
            if (!res.isEmpty()) {
                res += ",";
            }
            res += x2.get("name");
        }

        return res;
    }

    /**
     * Applies every alter entry whose name matches. With duplicate names, later entries overwrite
     * earlier ones, and an unknown name changes nothing.
     */
    public void doAlternativa(String name) {
        myxml xml = new myxml();
        myxml x2 = new myxml();

        xml.set(alternatives);
        xml.foreach("alter");

        while (xml.hasnext()) {
            String tmp = xml.getnext();

            x2.set(tmp);
            if (name.equals(x2.get("name"))) {
                autoMountAlternative(x2);
            }
        }
    }

    // asigna por reflexion los campos publicos presentes en la alternativa
    private void autoMountAlternative(myxml x2) {

        // getFields lists public fields only, so private ones such as alternatives cannot be set
        // this way. precios_base is converted with iocomun.toint and every other matched field
        // receives the raw string; any exception from set is printed and the loop continues with
        // the next field.
        Field[] fields = inspar.class.getFields();

        for (int x = 0; x < fields.length; x++) {

            String nn = fields[x].getName();

            if (x2.exists(nn)) {
                try {

                    String valor = x2.get(nn);

                    fields[x].setAccessible(true);
                    Field f = fields[x];

                    if (nn.equals("precios_base") || nn.equals("orden_version")) {
                        f.set(this, iocomun.toint(valor));
                    } else {
                        f.set(this, valor);
                    }

                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        }
    }

    /**
     * Example: owner acme and iolabDir /iolab give /home/java/clientes/acme/lib/iolab/customer.xml
     * when that file exists, otherwise /home/java/clientes/acme/lib/customer.xml.
     */
    public String getCustomerFileName() {

        String xtmp = cnf_customer;

        xtmp = xtmp.replace("_owner_", owner);

        String xx = xtmp;
        xx = xx.replace("/lib/", "/lib" + iolabDir + "/");

        File f = new File(xx);

        if (f.exists()) {
            return xx;
        } else {
            return xtmp;
        }
    }

    /**
     * Falls back to the same path prefixed with d: when the first is missing; if neither exists,
     * every customer field keeps its current value.
     */
    public void loadCustomer(entorno env) {

        String xtmp = getCustomerFileName();

        File f = new File(xtmp);
        if (!f.exists()) {
            xtmp = "d:" + xtmp;
            f = new File(xtmp);
        }

        if (f.exists()) {

            String xx = env.file_get_contents(xtmp);

            myxml xml = new myxml();
            xml.set(xx);

            // Unlike the guarded tags further down, these fields are assigned whatever xml.get
            // returns.
            smtp_server = xml.get("smtp_server");
            smtp_port = xml.get("smtp_port");
            enabletls = xml.get("enabletls");

            sistemas = xml.get("sistemas");
            etiquetaMetodo = xml.get("etiquetaMetodo");
            decimalSymbol = xml.get("decimalSymbol");
            decimalfill = xml.get("decimalfill");

            cotiz_obs = xml.get("cotiz_obs");
            compania = xml.get("compania");
            mailto = xml.get("mailto");
            website = xml.get("website");
            cotiz_horario = xml.get("cotiz_horario");

            disableCkSaldo = xml.get("disableCkSaldo");
            rangos_format = xml.get("rangos_format");

            sms_msg = xml.get("sms_msg");
            sms_test = xml.get("sms_test");

            imprecibo = xml.get("imprecibo");
            use_firma = xml.get("use_firma");

            disable_opcReapertura = xml.get("disable_opcReapertura");
            allow_motor_firmado = xml.get("allow_motor_firmado");

            external = xml.get("external");
            prefijo_etiqueta = xml.get("prefijo_etiqueta");

            if (xml.exists("backup_suc")) {
                backup_suc = xml.get("backup_suc");
            }

            if (xml.exists("onlyRegentesCanValidate")) {
                // Any value other than yes sets false.
                onlyRegentesCanValidate = xml.get("onlyRegentesCanValidate").equals("yes");
            }
            
               if (xml.exists("useMuestras")) {
                  useMuestras = xml.get("useMuestras").equals("yes");
            }

        }
    }

    /**
     * The all-# pattern has no grouping separator, so 102400 prints as 102400 rather than 102,400.
     */
    public static String tostr(int n) {
        DecimalFormat xx = new DecimalFormat("############");
        return xx.format(n);
    }

    // Sino existe lo crea
    private void savetoDisk(entorno env) {

        // Nothing is written while owner is empty, because the customer file path is built from
        // owner.
        if (owner.isEmpty()) {
            return;
        }

        // Writes the station file first, then the customer file; unlike saveCnfXml, this omits
        // cnf_special_correo and alternatives.
        StringBuilder s = new StringBuilder();

        s.append("<cnf>\n");

        s.append(tox("owner", owner));
        s.append(tox("estacion", estacion));
        s.append(tox("db_name_local", db_name_local));
        s.append(tox("server_local_ip", server_local_ip));
        s.append(tox("server_local_port", server_local_port));
        s.append(tox("server_local_usuario", server_local_usuario));
        s.append(tox("server_local_pass", server_local_pass));
        s.append(tox("sucursal_name", sucursal_name));
        s.append(tox("sucursal_numero", sucursal_numero));
        s.append(tox("printer_margin_left", printer_margin_left));
        s.append(tox("printer_margin_right", printer_margin_right));
        s.append(tox("printer_margin_top", printer_margin_top));
        s.append(tox("printer_margin_bottom", printer_margin_bottom));
        s.append(tox("printer_map_names", printer_map_names));
        s.append(tox("soy_nodo", soy_nodo));

        s.append(tox("local_uri", local_uri));
        s.append(tox("internet_url", internet_url));
        s.append(tox("io_server_dir", io_server));

        s.append(tox("iolabDir", iolabDir));
        s.append(tox("imagesDir", imagesDir));
        s.append(tox("drive", drive));
        s.append(tox("f9Timer", iocomun.tostr(f9Timer)));

        s.append("</cnf>\n");

        env.file_put_contents(cnffile, s.toString());

        s = new StringBuilder();
        s.append("<?xml version='1.0' encoding='UTF-8' ?>\n<parameters>\n");

        s.append(tox("smtp_server", smtp_server));
        s.append(tox("smtp_port", smtp_port));
        s.append(tox("enabletls", enabletls));

        s.append(tox("backup_suc", backup_suc));
        s.append(tox("sistemas", sistemas));
        s.append(tox("etiquetaMetodo", etiquetaMetodo));
        s.append(tox("decimalSymbol", decimalSymbol));
        s.append(tox("decimalfill", decimalfill));

        s.append(tox("cotiz_obs", cotiz_obs));
        s.append(tox("compania", compania));
        s.append(tox("mailto", mailto));
        s.append(tox("website", website));
        s.append(tox("cotiz_horario", cotiz_horario));

        s.append(tox("disableCkSaldo", disableCkSaldo));
        s.append(tox("rangos_format", rangos_format));

        s.append(tox("sms_msg", sms_msg));
        s.append(tox("sms_test", sms_test));

        s.append(tox("imprecibo", imprecibo));
        s.append(tox("use_firma", use_firma));

        s.append(tox("disable_opcReapertura", disable_opcReapertura));
        s.append(tox("allow_motor_firmado", allow_motor_firmado));

        s.append("</parameters>\n");

        // The customer path is resolved after the station file is written, from the same owner and
        // iolabDir.
        String xtmp = getCustomerFileName();

        env.file_put_contents(xtmp, s.toString());

    }

    public String getLocalUri() { // este es el uri de los archivos locales.
        String res = local_uri.replace("_owner_", owner);

        res = res.replace("_drive_", drive);

        return res;
    }

    public String getInternetUrl(String sec) {
        String res = internet_url.replace("_owner_", owner);

        res = res.replace("_sec_", sec);

        return res;
    }

    public String getInternetUrl2() {
        String res = internet_url.replace("_owner_", "/clientes/" + owner);
        return res;
    }

    public void setOwner(String o) {
        owner = o;
    }

    /**
     * Rewrites only the station file, including cnf_special_correo and the alternatives block so a
     * later loadFromDisk finds them again; the customer file is not touched.
     */
    public void saveCnfXml(entorno env) {

        StringBuilder s = new StringBuilder();

        s.append("<cnf>\n");

        s.append(tox("owner", owner));
        s.append(tox("estacion", estacion));

        s.append(tox("db_name_local", db_name_local));
        s.append(tox("server_local_ip", server_local_ip));
        s.append(tox("server_local_port", server_local_port));
        s.append(tox("server_local_usuario", server_local_usuario));
        s.append(tox("server_local_pass", server_local_pass));

        s.append(tox("sucursal_name", sucursal_name));
        s.append(tox("sucursal_numero", sucursal_numero));

        s.append(tox("printer_margin_left", printer_margin_left));
        s.append(tox("printer_margin_right", printer_margin_right));
        s.append(tox("printer_margin_top", printer_margin_top));
        s.append(tox("printer_margin_bottom", printer_margin_bottom));
        s.append(tox("printer_map_names", printer_map_names));

        s.append(tox("soy_nodo", soy_nodo));

        s.append(tox("local_uri", local_uri));
        s.append(tox("internet_url", internet_url));

        s.append(tox("io_server_dir", io_server));

        s.append(tox("iolabDir", iolabDir));
        s.append(tox("imagesDir", imagesDir));

        s.append(tox("drive", drive));
 
        s.append(tox("f9Timer", tostr(f9Timer)));
        s.append(tox("cnf_special_correo", cnf_special_correo));
        s.append(alternatives);// ya trae sus marcas <alternatives>

        s.append("</cnf>\n");

        env.file_put_contents(cnffile, s.toString());

    }

    public String get_S_serviceUrl() {
        return ("http://" + io_server + "/io/s");
    }
    
     public String get_owner_lib_serviceUrl() {
        return ("http://" + io_server + "/" + owner + "_lib");
    }

    public String getIoWebServer() {
        return ("http://" + io_server);
    }

    public String get_iodb() {
        return ("http://" + io_server + "/io/db");
    }

    public String get_upload() {
        return ("http://" + io_server + "/io/Upload");
    }

    public String get_ioos() {
        return ("http://" + io_server + "/io/os");
    }

    /**
     * Returns the bare host, with no scheme or path.
     */
    public String getWebSocket() {
        return (io_server);
    }

    /**
     * Uses the /clientes/ owner form like getInternetUrl2, then fills _server_ with the loopback
     * address when running from development sources, and with a fixed service host otherwise.
     */
    public String getIolab_cs_Service(entorno env) {

        String res = internet_url.replace("_owner_", "/clientes/" + owner );

        if (env.isDeveloperSourcecode()) {
            // entorno de desarrollo: servidor local
            res = res.replace("_server_", "127.0.0.1");
        } else {
            res = res.replace("_server_", "lab-service.example");
        }

        return res;
    }
}
