/*
 * Gathers the data for one order's report. The constructor reads the order row and fills a list of
 * named placeholders with dates, patient, signer, branch and status, which resolve_all then
 * substitutes into template text. up_all or upList load the order's services from the detail
 * table, with combo members placed after their parent, and evaluate each one with the order's
 * gender and age. dv sets a placeholder, overwriting one of the same name, and gv reads it.
 * getHtml passes the whole object to motor_clasico for screen output.
 */
package belrerel;

import java.util.ArrayList;

import main.entorno;
import main.iocomun;
import main.iors;

public class orden_servicios {
	/**
	 * Placeholder pairs in insertion order; names stay unique because dv overwrites.
	 */
	ArrayList<repvars> v = new ArrayList<repvars>();
	/**
	 * Null until up_all or upList runs; otherService_resolveVars reads it, so one of them must
	 * come first.
	 */
	belrerel_2 ser[] = null;
	entorno env = null;
	String orden, genero = "i", edad = "";
	int codproce = 1;
	boolean isMultiPageMotor = false;
	boolean entregado = false;
	boolean todovalidado = false;
	int ordenVersion = 1;
	
	public String medico_digitado = "";
	String fecingreso = "";
	String destino = "";
	String res_ord="no";
	String tocorreos="";
	int quien_firmara_en_papel=0;

	public orden_servicios(entorno env, String numero) {
		this.env = env;
		orden = numero;
		// An empty order number skips every query, leaving default fields and no placeholders.
		if (!orden.isEmpty()) {
			iors rs = env.getIODB();
			rs.sqlselect("Select * from iol_ordenes where numero=?", orden);
			genero = rs.get("genero");
			edad = rs.get("edad");
			codproce = rs.getint("codproce");
			entregado = rs.get("estado").equals("Entregado");
			ordenVersion = rs.getint("version");

			String telefono = rs.get("telefono");
			fecingreso = rs.getdatetime("fecingreso");
			if (telefono.toLowerCase().equals("na"))
				telefono = "";
			String celular = rs.get("celular");
			if (celular.toLowerCase().equals("na"))
				celular = "";
			String telefonos = telefono;
			if (!telefono.isEmpty() && !celular.isEmpty())
				telefonos += "/";
			telefonos += celular;
			dv("_entrada_", iocomun.xrecToAny(fecingreso, "dd/MM/yyyy"));
			dv("_entradaley_", iocomun.getFechaLeyenda(fecingreso));
			dv("_impresoley_", iocomun.getFechaLeyenda(iocomun.getFecha("yyyy-MM-dd HH:mm:ss")));

			dv("_horae_", iocomun.xrecToAny(fecingreso, "HH:mm"));
			dv("_horae2_", iocomun.xrecToAny(fecingreso, "HH:mm:ss"));

			dv("_salida_", iocomun.xrecToAny(rs.getdatetime("fechalista"), "dd/MM/yyyy"));
			dv("_horas_", iocomun.xrecToAny(rs.getdatetime("fechalista"), "HH:mm:ss"));
			dv("_horas2_", iocomun.xrecToAny(rs.getdatetime("fechalista"), "HH:mm"));

			dv("_fecnac_", iocomun.anyToAny(rs.getdate("fecnac"), "yyyy-MM-dd", "dd/MM/yyyy"));

			dv("_fechaimpreso_", iocomun.getFecha("dd/MM/yyyy HH:mm"));

			dv("_orden_", orden);
			dv("_paciente_", rs.get("paciente"));
			dv("_xxpaciente_", rs.get("paciente").toUpperCase());
			dv("_medico_", medico_digitado);
			dv("_documento_", rs.get("documento"));

			// Only the first address of a semicolon-separated list goes into _correo_.
			String[] tmp = rs.get("correo").split(";");
			dv("_correo_", tmp[0]);

			// The age suffix is spelled out, so "10d" gives "10 dias", "3m" gives "3 meses" and
			// "5a" gives "5 años"; d is checked before m.
			String eley = edad.toLowerCase();
			if (eley.contains("d"))
				eley = eley.replace("d", " dias");
			else if (eley.contains("m"))
				eley = eley.replace("m", " meses");
			else
				eley = eley.replace("a", " años");
			dv("_edad_", eley);
			dv("_externo_", rs.get("numext"));
			// Gender codes other than f and m leave _genero_ empty.
			String egenero = "";
			if (genero.equals("f"))
				egenero = "femenino";
			else if (genero.equals("m"))
				egenero = "masculino";
			dv("_genero_", egenero);

			// firma
			int imageAjuste;
			String fileImageName = "";
			int lastuser=rs.getint("lastuser");
			// rs is reused, so each later query replaces the order row; the id passed to each
			// select is read from the order row before that query runs. Without lastuser the
			// signer is the doctor found by rg, whose image is named from the id, e.g. id 12 gives
			// fir12.png.
			if (lastuser > 0) {
				rs.sqlselect("Select * from uti_usuarios2 where id=" + rs.getint("lastuser"));
				dv("_nombreregente_", rs.get("nombre"));
				dv("_codigo_", rs.get("codcole"));
				dv("imageAjuste", iocomun.tostr(rs.getint("adjancho")));
				dv("fileImage", rs.get("firma"));
				imageAjuste=rs.getint("adjancho");
				fileImageName=rs.get("firma");
			} else {
				rs.sqlselect("select * from iol_doctores where id =" + rs.getint("rg"));
				dv("_nombreregente_", rs.get("firma"));
				dv("_codigo_", rs.get("cmic"));
				dv("imageAjuste", iocomun.tostr(rs.getint("img_ancho")));
				dv("fileImage","fir" + rs.getint("id") + ".png");
				imageAjuste=rs.getint("img_ancho");
				fileImageName="fir" + rs.getint("id") + ".png";
			}

			// correo and historic get an img tag when use_firma is yes, with a width only when the
			// adjust is above zero, and the signer's name in bold otherwise; impresora and
			// pantalla get a blank line; any other destino sets no _espacio_firma_.
			switch (destino) {
			case "correo":
			case "historic":
				if (env.getInf().use_firma.equals("yes")) {
					String s1 = "";
					if (imageAjuste > 0)
						s1 = "width='" + imageAjuste + "px'";
					if (fileImageName.isEmpty())
						dv("_espacio_firma_", "");
					else
						dv("_espacio_firma_", "<img src='" + "_server_/" + env.getInf().owner + "_lib/cl_images/" + fileImageName + "' "
								+ s1 + ">");

				} else {
					dv("_espacio_firma_", " <strong>" + gv("_nombreregente_") + "</strong>");
				}
				break;
			case "impresora":
				dv("_espacio_firma_", "______________________________________");
				break;
			case "pantalla":
				dv("_espacio_firma_", "______________________________________");
				break;

			}
			if (medico_digitado.equals("NO INDICA"))
				medico_digitado = "";
			// The origin name is shown only when codproce is not 1 and either precios_base is zero
			// or less or codproce is 100 or more.
			if (codproce != 1 && (env.getInf().precios_base <= 0 || codproce >= 100)) {
				rs.sqlselect("Select descrip from iol_procedencias where id=" + codproce );
				dv("_dprocedencia2_", rs.get("descrip"));
				dv("_dprocedencia_", rs.get("descrip"));
			} else {
				dv("_dprocedencia2_", "");
				dv("_dprocedencia_", "");
			}

			todovalidado = todovalidado();
			// Final when no detail line is still unvalidated or the order is delivered, otherwise
			// Parcial.
			if (todovalidado || entregado) {
				dv("_statusreporte2_", "Final");
			} else
				dv("_statusreporte2_", "Parcial");

			// The branch is the text before the first hyphen, e.g. "3-1520" gives "3"; without a
			// hyphen the whole number is used.
			String xx[] = orden.split("-");
			String suc = xx[0];
			
			rs.sqlselect("Select * from iol_sucursales where numero=?", suc);
			
			dv("_RAZON_",rs.get("razon"));
			dv("_CEDULA_",rs.get("cedula"));
			dv("_SUCNAME_",rs.get("descripcion"));
			dv("_SUCTEL_",rs.get("telefono"));
			dv("_DIRECCION_",rs.get("direccion"));
			dv("_ISO2_","REPORTE DE ANALISIS");
			dv("_ISO1_","");
			}
	}

	
	
	public void setDestino(String d) {
		this.destino=d;
	}
	/**
	 * Linear search; an overwritten name keeps its original position.
	 */
	protected void dv(String name, String value) {
		for (int x = 0; x < v.size(); x++)
			if (name.equals(v.get(x).name)) {
				v.get(x).value = value;
				return;
			}
		repvars tmp = new repvars(name, value);
		v.add(tmp);
	}

	/**
	 * Unknown names give empty text, the same as a stored empty value.
	 */
	protected String gv(String name) {
		for (int x = 0; x < v.size(); x++)
			if (v.get(x).name.equals(name))
				return v.get(x).value;
		return "";
	}

	/**
	 * True when no detail line has validado 'No'; any other value counts as validated.
	 */
	private boolean todovalidado() {
		boolean res=true;
		iors rs=env.getIODB();
		rs.sqlselect("select id from iol_ordenesdetalle where numero=? and validado='No'", orden);
		if (!rs.eof)
			res=false;
		rs.close();
		
		return res;
	}
	
	/**
	 * Returns null when load_basic_cnf fails; validated only when the row says "Si".
	 */
	private belrerel_2 upServicio(iors rs,boolean isCombo) {
		belrerel_2 s=new belrerel_2(this,rs.get("codser"));
		s.isCombo=isCombo;
		s.produ=true;
		if (!s.load_basic_cnf(env, orden, 0))
			return null;
		s.setValidado(rs.get("validado").equals("Si"));
		return s;
	}
	
	/**
	 * Two cursors are needed because combo members are queried while the outer cursor is still
	 * open. Top-level lines (ligado '0') come in group and service order, and each combo's members
	 * follow it in detail id order. A line that fails to load is logged and skipped; a failed
	 * combo parent also skips its members.
	 */
	private ArrayList<belrerel_2> getSers(){
		iors rs=env.getIODB();
		iors rs2=env.getIODB();
		
		
		ArrayList<belrerel_2> tmps=new ArrayList<belrerel_2>();
		
		rs.sqlselect("Select iol_ordenesdetalle.codser,iol_ordenesdetalle.idmaquina,iol_ordenesdetalle.combo,iol_ordenesdetalle.ligado,iol_ordenesdetalle.formato,iol_ordenesdetalle.validado,iol_ordenesdetalle.usuario,iol_servicios.lib,iol_servicios.clase from iol_ordenesdetalle inner join iol_servicios on iol_ordenesdetalle.codser=iol_servicios.codser where numero=? and ligado='0' order by iol_servicios.grupo,iol_servicios.orden", orden);
		while (!rs.eof) {
			
			belrerel_2 tt=upServicio(rs,rs.get("combo").equals("si"));
			
			if (tt==null) {
				System.out.println("Servicio:" + rs.get("codser") + " no tiene diseño");
				rs.movenext();
				continue;
			}
			
			tmps.add(tt);
			tt.setValidadoPor(iocomun.toint(rs.get("usuario")));
			if (rs.get("combo").equals("si")) {
				rs2.sqlselect("Select iol_ordenesdetalle.codser,iol_ordenesdetalle.idmaquina,iol_ordenesdetalle.formato,iol_ordenesdetalle.validado,iol_ordenesdetalle.usuario,iol_servicios.lib,iol_servicios.clase from iol_ordenesdetalle inner join iol_servicios on iol_ordenesdetalle.codser=iol_servicios.codser where numero=? and ligado=? order by iol_ordenesdetalle.id", orden, rs.get("codser"));
				
				while (!rs2.eof) {
					tt=upServicio(rs2,false);
					if (tt==null) {
						System.out.println("Servicio:" + rs2.get("codser") + " no tiene diseño");
						rs2.movenext();
						continue;
					}					
					tt.setValidadoPor(iocomun.toint(rs2.get("usuario")));
					tmps.add(tt);
					rs2.movenext();
				}
			
			}
			rs.movenext();
		}
	rs.close();
	rs2.close();
	return tmps;	
	}
		
	/**
	 * Each loaded service whose code followed by a dot appears past the start of f rewrites the
	 * running text; null slots left by upList are skipped.
	 */
	public String otherService_resolveVars(String f){		
		
		String res=f;
		for (int x=0;x<ser.length;x++) {
			if (ser[x]==null) continue;
			String nn=ser[x].codser+".";
			
			if (f.indexOf(nn)>0)
				res=ser[x].resolveVars(res,nn);
		}
		return res;

	}
	
	/**
	 * Every service is marked checked, and evaluation runs in a second pass once every slot is
	 * filled.
	 */
	public void up_all() {
		ArrayList<belrerel_2> tmps = getSers();

		ser = new belrerel_2[tmps.size()];
		for (int x = 0; x < tmps.size(); x++) {
			ser[x] = tmps.get(x);
			ser[x].checked=true;
		}
		for (int x = 0; x < tmps.size(); x++)
			ser[x].evalFDL(genero, edad);
	}

	/**
	 * ser follows the list order and size; codes not found leave null slots, e.g. "A,B" with B
	 * absent gives [A, null], and a repeated code points both slots at one object.
	 */
	public void upList(String serlist) {
		String[] xx = serlist.split(",");
	
		ArrayList<belrerel_2> tmps = getSers();

		ser = new belrerel_2[xx.length];
		for (int x = 0; x < xx.length; x++) {
			for (int i = 0; i < tmps.size(); i++) {
				if (tmps.get(i).codser.equals(xx[x])) {
					ser[x] = tmps.get(i);
					ser[x].checked=true;
					break;
				}
			}
		}
		for (int x = 0; x < ser.length; x++)
			if (ser[x] != null)
				ser[x].evalFDL(genero, edad);
	}

	/**
	 * Plain text replacement in insertion order, so a value that contains a later placeholder name
	 * is replaced as well.
	 */
	public String resolve_all(String xx) {
		for (int x = 0; x < v.size(); x++) {
			xx = xx.replace(v.get(x).name, v.get(x).value);
		}
		return xx;
	}

	
	
	
	
	
	public String getHtml() {
		
		motor_clasico r = new motor_clasico(this, motor_clasico.destino_pantalla, "",false,false);
		return r.makereport_pantalla(true);
	}

	
	
}
