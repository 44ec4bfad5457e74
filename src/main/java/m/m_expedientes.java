/*
 * Serves requests about patient records kept in iol_expediente1, plus the orders, services,
 * invoices and messages linked to them. process() runs the base class's processing first and then
 * a handler chosen by the request's "msg"; reporte_especial() picks one of four HTML reports, each
 * filled into an htable from a getFromLib template. Handlers read the request, open their own iors
 * from env, and put results in the shared answer object or write report HTML. tomar_ordenes()
 * turns pending uti_tmpordenes rows into patient records and orders, drawing keys from getidpac()
 * and calcuNumero() and adding lines through createOrdenDetalle(); each statement that succeeds is
 * appended to queryList.
 */
package m;

import java.security.SecureRandom;

import main.entorno;
import main.htable;
import main.iocomun;
import main.iomail;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;

public class m_expedientes extends m_base {

	public m_expedientes(entorno env, JSONObject request) {
		super(env, request);
	}

	/**
	 * Accepts every request; no field is checked before saving.
	 */
	protected boolean isValidData() {
		return true;

	}

	/**
	 * Packs one record into answer.data.iol_expediente1: by default the newest one, or whatever
	 * the request's "sql" selects. Two display fields are then added, holding the doctor and
	 * provenance descriptions.
	 */
	protected void get_data() {
		iors rs = env.getIODB();
		String sql = "Select * from iol_expediente1 order by id desc limit 1";
		if (request.has("sql"))
			sql = request.getString("sql");
		if (rs.sqlselect(sql)) {
			JSONObject res = new JSONObject();
			// Both ids are read first because the lookups that follow reuse rs and replace its
			// current row.
			int defmedico = rs.getint("defmedico");
			int defcodproce = rs.getint("defcodproce");
			JSONObject b1 = this.packResultQuery(rs);
			add_field_in_pack(b1, "vdescrimed,vdescrip");
			rs.sqlselect("Select descri from iol_medicos where id=" + defmedico);
			String adi1 = rs.get("descri");
			rs.sqlselect("Select descrip from iol_procedencias where id=" + defcodproce);
			String adi2 = rs.get("descrip");
			add_field_values_in_pack(b1, adi1 + "," + adi2);
			// When "include_consulta" is present, a list of the 20 newest records (document, name,
			// external id, type) is added alongside.
			if (request.has("include_consulta")) {
				rs.sqlselect("Select documento,nombre,idexternal,tipodoc from iol_expediente1 order by id desc limit 20");
				JSONObject consulta = this.packResultQuery(rs);
				res.put("consulta", consulta);
			}
			res.put("iol_expediente1", b1);
			answer.put("data", res);
		} else {
			answer.put("error", true);
			answer.put("alert_error", rs.lastError);
		}
		rs.close();

	}

	/**
	 * A record can be deleted only when no iol_ordenes row carries its documento; with LIMIT 1,
	 * eof means no order was found.
	 */
	@Override
	protected boolean data_can_be_deleted() {
		boolean res = false;
		iors rs = env.getIODB();
		String idpac = find_Master_Field("idpac");
		rs.sqlselect("Select * from iol_expediente1 where idpac=?", idpac);
		String doc = rs.get("documento");
		rs.sqlselect("Select id from iol_ordenes where documento=? LIMIT 1", doc);
		res = rs.eof;
		rs.close();
		return res;
	}

	/**
	 * Looks up a record by document number and type. When one exists, request_getdata loads it
	 * into the answer. Otherwise, for tipo "fisica" only, the padron table is searched by cedula:
	 * the full name is built from three parts, and sexo code 2 maps to "f" while any other code
	 * maps to "m".
	 */
	private void checkDocumento() {
		String tipo = request.getString("tipo");
		String documento = request.getString("documento");
		iors rs = env.getIODB();
		rs.sqlselect("Select id from iol_expediente1 where documento=? and tipodoc=?", documento, tipo);
		answer.put("found", !rs.eof);
		if (!rs.eof) {
			this.request_getdata("iol_expediente1", rs.getint("id"));
		} else {
			answer.put("found_in_padron", false);
			if (tipo.equals("fisica")) {
				rs.sqlselect("Select * from padron.padron where cedula=?", documento);
				if (!rs.eof) {
					answer.put("found_in_padron", true);
					answer.put("nombre", rs.get("nombre") + " " + rs.get("ape1") + " " + rs.get("ape2"));
					if (rs.getint("sexo") == 2)
						answer.put("sexo", "f");
					else
						answer.put("sexo", "m");
				}

			}
		}
		rs.close();
	}

	/**
	 * Builds the next idpac for a branch as suc + "-" + a 6-digit sequence. Example: suc "01" and
	 * highest "01-000041" gives substring(3) "000041", then 41, then 42, then "01-000042"; with no
	 * match the result is "01-000001". The left(idpac,3) filter and substring(3) line up only when
	 * suc is two characters. Fixed-width zero padding makes the text ordering agree with the
	 * numeric one.
	 */
	public String getidpac(String suc) {
		String res = suc + "-";
		iors rs = env.getIODB();
		int n = 0;
		rs.sqlselect("Select idpac from iol_expediente1 where left(idpac,3)=? order by idpac desc limit 1", res);
		if (!rs.eof) {
			String xx = rs.get("idpac");
			n = iocomun.toint(xx.substring(3, xx.length()));
		}
		rs.close();
		n++;
		res += iocomun.padLeft(iocomun.tostr(n), '0', 6);
		return res;
	}

	/**
	 * When modo is 1, a submitted idpac is ignored and replaced with a freshly generated one for
	 * the request's branch. Every other field and mode passes through unchanged.
	 */
	protected void oksave(iors rs, String type, String fn, String value, int modo) {
		if (fn.equals("idpac") && modo == 1) {
			super.oksave(rs, type, fn, getidpac(request.getString("suc")), modo);
		} else
			super.oksave(rs, type, fn, value, modo);
	}

	/**
	 * Emails a verification message to "tocorreo". The body is the "veri_correo" template with
	 * today's day, month name, year, patient name, and the branch's email and phone put in place
	 * of the placeholders. The branch row selected by "suc" also supplies the login and password
	 * used to send.
	 */
	void veri_correo() {
		String paciente = request.getString("paciente");
		String tocorreo = request.getString("tocorreo");
		iors rs = env.getIODB();
		rs.sqlselect("select * from iol_sucursales where numero=?", request.getString("suc"));
		String succorreo = rs.get("correo");
		// The mail login is the same column as the branch email shown in the body.
		String user = rs.get("correo");
		String pass = rs.get("clave");
		String telefono = rs.get("telefono");
		rs.close();
		String s = getFromLib("veri_correo");
		s = s.replace("_dia_", iocomun.getFecha("dd"));
		s = s.replace("_mes_", iocomun.mes(iocomun.toint(iocomun.getFecha("MM"))));
		s = s.replace("_ano_", iocomun.getFecha("yyyy"));
		s = s.replace("_paciente_", paciente);
		s = s.replace("_correo_", succorreo);
		s = s.replace("_telefono_", telefono);
		iomail im = new iomail(env);
		im.isHtml();
		im.setuser(user, pass);
		im.to = tocorreo;
		im.subject = "Verificacion de correo";
		im.body = s;
		im.isHtml();
		// The footer image is attached only when setup_image returns a non-empty file name.
		String fn = setup_image("foot_correo", env.getInf().owner, 0);
		if (!fn.isEmpty())
			im.addimage(fn, "foot_correo.png");

		if (im.go())
			this.alert_success("El servidor acepto su Correo para envio");
		else
			this.alert_error("*** error correo no pudo ser enviado ***" + im.error);

	}

	/**
	 * Queues a test SMS by inserting a uti_sms row rather than sending one. Spaces and dashes are
	 * stripped from the number, so "8888-12 34" becomes "88881234". Only success is reported to
	 * the user.
	 */
	private void test_sms() {
		String msg = this.getFromLib("test_sms_message");
		String celular = request.getString("telefono");
		celular = celular.replace(" ", "");
		celular = celular.replace("-", "");
		iors rs = env.getIODB();
		rs.BeginInsert("uti_sms");
		rs.fc("telefono", celular);
		rs.fcs("sms", msg);
		rs.fc("fecha", iocomun.getFecha("yyyy-MM-dd HH:mm:ss"));
		rs.fc("parametros", "");
		rs.fc("clave", "");
		if (rs.EndInsert())
			this.alert_success("Mensaje puesto");
		rs.close();

	}

	/**
	 * Stamps today's date into fechauorden for the given idpac. answer.done carries the update's
	 * result.
	 */
	private void nueva_orden() {
		String idpac = request.getString("idpac");
		iors rs = env.getIODB();
		rs.BeginUpdate("iol_expediente1");
		rs.fc("fechauorden", iocomun.getFecha("yyyy-MM-dd"));
		answer.put("done", rs.EndUpdate("where idpac='" + rs.addSlashes(idpac) + "'"));
		rs.close();
	}

	/**
	 * For a document number, walks its orders newest first and each order's service lines, then
	 * groups the lines by codser. Each group holds a count and the order numbers it appeared in.
	 * Example: orders A and B both contain X, giving {codser X, cnt 2, ordenes [A, B]}. A second
	 * iors is needed so the inner query does not replace the outer cursor.
	 */
	private void explore_servicios() {
		JSONArray servicios = new JSONArray();
		String cedula = request.getString("cedula");
		iors rs = env.getIODB();
		iors rs2 = env.getIODB();
		rs.sqlselect("select numero from iol_ordenes where documento=?  order by fecingreso desc", cedula);
		while (!rs.eof) {
			rs2.sqlselect(
					"Select iol_ordenesdetalle.codser,iol_servicios.descrip from iol_ordenesdetalle inner join iol_servicios on iol_ordenesdetalle.codser=iol_servicios.codser where numero=?",
							rs.get("numero"));
			while (!rs2.eof) {

				boolean found = false;

				// Linear search over the groups built so far; the loop stops at the first codser
				// match.
				for (int x = 0; x < servicios.length() && !found; x++) {
					JSONObject o = servicios.getJSONObject(x);
					found = o.getString("codser").equals(rs2.get("codser"));
					if (found) {
						o.put("cnt", o.getInt("cnt") + 1);
						JSONArray os = o.getJSONArray("ordenes");
						os.put(os.length(), rs.get("numero"));
					}
				}
				if (!found) {
					JSONObject o = new JSONObject();
					o.put("codser", rs2.get("codser"));
					o.put("descrip", rs2.get("descrip"));
					o.put("cnt", 1);
					JSONArray os = new JSONArray();
					os.put(os.length(), rs.get("numero"));
					o.put("ordenes", os);
					servicios.put(servicios.length(), o);
				}

				rs2.movenext();
			}
			rs.movenext();
		}
		rs.close();
		answer.put("exploration", servicios);
	}

	/**
	 * Lists an order's service lines that are not finished, each with a reason. mpresente "No"
	 * yields "Sin muestra presente". validado "No" overrides that with "Sin resultado" when
	 * iol_docres has no row for the line, or "Sin validar" when it has one. Lines left with an
	 * empty estado are skipped, and codser and descrip are lowercased.
	 */
	public JSONArray getServiciosPendientes(String numero) {
		JSONArray a = new JSONArray();
		iors rs = env.getIODB();
		iors rs2 = env.getIODB();
		rs.sqlselect(
				"Select iol_ordenesdetalle.*,iol_servicios.id as idservicio,iol_servicios.descrip  from iol_ordenesdetalle inner join iol_servicios on  iol_ordenesdetalle.codser=iol_servicios.codser where iol_ordenesdetalle.numero=?"
						+ " order by id", numero);
		while (!rs.eof) {
			String estado = "";
			if (rs.get("mpresente").equals("No"))
				estado = "Sin muestra presente";
			if (rs.get("validado").equals("No")) {
				rs2.sqlselect("Select id from iol_docres where numero=? and codser=? limit 1", numero, rs.get("codser"));
				if (rs2.eof)
					estado = "Sin resultado";
				else
					estado = "Sin validar";
			}

			if (!estado.isEmpty()) {
				JSONObject o = new JSONObject();
				o.put("codser", rs.get("codser").toLowerCase());
				o.put("descrip", rs.get("descrip").toLowerCase());
				o.put("estado", estado);
				a.put(a.length(), o);
			}
			rs.movenext();
		}
		rs.close();
		rs2.close();
		return a;
	}

	/**
	 * Lists open orders for the branch: numero starts with the two-character suc, estado is not
	 * "entregado", and status is 0, 2 or 4. Results are sorted by urgency, then patient. Each
	 * entry carries its pending services from getServiciosPendientes and a comment.
	 */
	public void pendientes() {
		JSONArray a = new JSONArray();
		String suc = request.getString("suc");
		iors rs = env.getIODB();
		rs.sqlselect(
				"Select urgente,status,id,paciente,numero,estado,saldo,codproce,idfactura from iol_ordenes where left(numero,2)=?"
						+ " and estado!='entregado' and ( status=4 or status=2 or status=0)  order by urgente,paciente", suc);
		while (!rs.eof) {
			JSONObject o = new JSONObject();
			o.put("orden", rs.get("numero"));
			o.put("paciente", rs.get("paciente"));
			o.put("codpro", rs.get("codproce"));
			String comentario = "";
			String orden = rs.get("numero");
			JSONArray servicios = getServiciosPendientes(orden);
			if (rs.getint("idfactura") <= 0)
				comentario = "Sin factura electronica";
			// Because comentario.isEmpty() is one of the alternatives, the inner step runs exactly
			// when comentario is empty. An order with idfactura above 0 therefore gets "Cerrar",
			// and one without keeps "Sin factura electronica".
			if (rs.getint("codproce") > 1 || comentario.isEmpty() || env.getInf().disableCkSaldo.equals("yes")
					|| servicios.length() <= 0) {
				if (comentario.isEmpty())
					comentario = "Cerrar";
			}
			o.put("comentario", comentario);
			o.put("servicios", servicios);
			a.put(a.length(), o);
			rs.movenext();
		}

		rs.close();
		answer.put("pendientes", a);
	}

	/**
	 * Writes an account statement for a patient. It needs correo_principal; without it the method
	 * alerts and returns. Branch details come from the session's branch, not the request. Rows
	 * list that document's iol_fe1 invoices with a positive saldo and status 2, oldest first,
	 * followed by a TOTAL row.
	 */
	private void estado_de_cuenta() {
		String idpac = request.getString("idpac");
		String hoy = iocomun.getFecha("yyyy-MM-dd");
		htable h = new htable();
		String machote = this.getFromLib("estado_de_cuenta");
		h.setmac(machote);
		h.handreport();
		iors rs = env.getIODB();
		rs.sqlselect("Select * from iol_expediente1 where idpac=?", idpac);
		String correo = rs.get("correo_principal");
		if (correo.isEmpty()) {
			this.alert_error("No tengo correo en el expediente al cual poder enviar estado de cuenta");
			rs.close();
			return;
		}
		String nombre = rs.get("nombre");
		String documento = rs.get("documento");
		rs.sqlselect("Select * from iol_sucursales where numero='" + env.getSucursal_number() + "'");
		h.replace("_cliente_", nombre);
		h.replace("_sucursal_razon_", rs.get("razon"));
		h.replace("_sucursal_", rs.get("descripcion"));
		h.replace("_sucursalcorreo_", rs.get("correo"));
		h.replace("_sucursaltelefono_", rs.get("telefono"));
		h.replace("_cedula_", rs.get("cedula"));
		h.replace("_notaestadocuenta_", "\n" + rs.get("notacta").trim());
		rs.sqlselect(
				"Select * from iol_fe1  where cedula_cliente='" + documento + "' and saldo>0 and status=2  order by fecha_documento");
		double total = 0;
		iocomun ic = new iocomun();
		while (!rs.eof) {
			String factura = rs.get("iolab_numero");
			// Keeps the yyyy-MM-dd part of the timestamp, so the field must be at least 10
			// characters long.
			String ori = rs.get("fecha_documento").substring(0, 10);
			String fecha = iocomun.anyToAny(ori, "yyyy-MM-dd", "dd/MM/yyyy");
			// Days elapsed between the invoice date and today, shown as the invoice's age.
			long dias = ic.diff_dates(hoy, ori);
			double monto = rs.getdouble("saldo");
			total += monto;
			h.bl();
			h.d(factura);
			h.d(fecha);
			h.d(dias);
			h.d(ic.myf(monto));
			h.el();
			rs.movenext();
		}
		// Two empty cells push "TOTAL:" and the sum under the label and amount columns.
		h.bl();
		h.d();
		h.d();
		h.d("TOTAL:");
		h.d(ic.myf(total));
		h.el();
		write(h.get());
	}

	/**
	 * Maps an age in years to one of eight bands, 0 to 7. Example: 30 falls in 26-44 and returns
	 * 4, and 81 returns 7. Zero and negative ages return 0.
	 */
	private int clasi_edad(int edad) {
		if (edad <= 6)
			return 0;
		else if (edad >= 7 && edad <= 11)
			return 1;
		else if (edad >= 12 && edad <= 16)
			return 2;
		else if (edad >= 17 && edad <= 25)
			return 3;
		else if (edad >= 26 && edad <= 44)
			return 4;
		else if (edad >= 45 && edad <= 65)
			return 5;
		else if (edad >= 66 && edad <= 80)
			return 6;
		else
			return 7;
	}

	/**
	 * Label for a band from clasi_edad. Values below 0 get the first label and values above 6 get
	 * ">80".
	 */
	private String name_clasi_edad(int x) {
		if (x <= 0)
			return "Infancia <= 6";
		else if (x == 1)
			return "Niñez (7-11)";
		else if (x == 2)
			return "Adolecencia (12-16)";
		else if (x == 3)
			return "Juventud (17-25)";
		else if (x == 4)
			return "Adulto Joven (26-44)";
		else if (x == 5)
			return "Adulto Medio (45-65)";
		else if (x == 6)
			return "Adulto Mayor (66-80)";
		else
			return ">80";
	}

	/**
	 * Counts patients by age in years and gender f, m or i, optionally only those with fecingreso
	 * on or after the request's "fecha". It writes one row per age present, eight band rows, a
	 * gender-share row and the grand total. Each array slot is an age in years from 0 to 199.
	 */
	private void pacientes_edad() {
		String incluir = request.getString("fecha");
		int na[] = new int[200];
		int muj[] = new int[200];
		int hom[] = new int[200];
		for (int x = 0; x < na.length; x++) {
			na[x] = 0;
			muj[x] = 0;
			hom[x] = 0;
		}
		iors rs = env.getIODB();
		String query = "Select fecnac,genero from iol_expediente1 where fecnac!=''";
		if (!incluir.isEmpty())
			query += " and fecingreso>='" + incluir + "'";
		rs.sqlselect(query);
		iocomun ic = new iocomun();
		double c = 0;
		// t counts every selected row, including ones later skipped for age or gender. Percentages
		// are therefore shares of all rows; t is a double so the division is not truncated.
		double t = rs.reccount;
		while (!rs.eof) {
			String edad = ic.calcule_edad(rs.getdate("fecnac"));
			// Only results with an "a" after the first character are read as years. Any other form
			// is counted at age 0. A year value outside 1..199, including "0a", is not counted at
			// all.
			if (edad.indexOf("a") > 0) {
				int a = iocomun.toint(edad.replace("a", ""));
				if (a > 0 && a <= 199) {
					if (rs.get("genero").equals("f"))
						muj[a]++;
					if (rs.get("genero").equals("m"))
						hom[a]++;
					if (rs.get("genero").equals("i"))
						na[a]++;
				}
			} else {
				// es menor de un año
				if (rs.get("genero").equals("f"))
					muj[0]++;
				if (rs.get("genero").equals("m"))
					hom[0]++;
				if (rs.get("genero").equals("i"))
					na[0]++;

			}
			rs.movenext();
			c++;
		}
		rs.close();
		// ahora preparar el reporte
		int ghom = 0;
		int gmuj = 0;
		// Eight slots, one per band from clasi_edad.
		int rna[] = new int[8];
		int rmuj[] = new int[8];
		int rhom[] = new int[8];
		htable h = new htable();
		String mac = this.getFromLib("pacientes_edad");
		h.setmac(mac);
		h.replace("_corte_", incluir);
		h.handreport();
		for (int x = 0; x < na.length; x++) {
			int tt = na[x] + hom[x] + muj[x];
			if (tt > 0) {
				double total = tt;
				// Example: 5 patients aged 30 out of t = 250 gives 2.00.
				double porce = (tt / t) * 100;
				h.bl();
				h.d(x);
				h.d(muj[x]);
				h.d(hom[x]);
				h.d(na[x]);
				h.d(iocomun.myf(total, 0));
				h.d(iocomun.myf(porce, 2));
				h.el();
				int ce = clasi_edad(x);
				rna[ce] += na[x];
				rmuj[ce] += muj[x];
				rhom[ce] += hom[x];
				ghom += hom[x];
				gmuj += muj[x];
			}
		}
		// Patients with gender "i" are left out of this base. With 60 women and 40 men, pp1 is 60
		// and the men's share is 100 - 60 = 40.
		double to = gmuj + ghom;
		double pp1 = 0;
		if (to > 0)
			pp1 = (gmuj / to) * 100;
		h.bl();
		h.d();
		h.d("(" + ic.myf(pp1) + "%) " + gmuj);
		h.d("(" + ic.myf(100 - pp1) + "%) " + ghom);
		h.d();
		h.d();
		h.d();
		h.el();
		h.setmacline(1);
		h.doline();
		h.setmacline(0);
		for (int x = 0; x < rna.length; x++) {
			int tt = rna[x] + rhom[x] + rmuj[x];
			if (tt > 0) {
				double total = tt;
				double porce = (tt / t) * 100;
				h.bl();
				h.d(name_clasi_edad(x));
				h.d(rmuj[x]);
				h.d(rhom[x]);
				h.d(rna[x]);
				h.d(iocomun.myf(total, 0));
				h.d(iocomun.myf(porce, 2));
				h.el();
			}
		}
		h.setmacline(2);
		h.bl();
		h.d(t);
		h.el();
		h.setmacline(0);
		write(h.get());
	}

	/**
	 * A "porce" of 0 gives the count of patients per discount value. Any other value lists the
	 * patients who have exactly that discount.
	 */
	private void estudio_de_descuentos() {
		int porce = request.getInt("porce");
		if (porce == 0)
			estudio_general();
		else
			estudio_especifico(porce);
	}

	/**
	 * One row per distinct discount, highest first, with how many records have it.
	 */
	private void estudio_general() {
		htable h = new htable();
		String mac = getFromLib("rep_general_descuentos");
		h.setmac(mac);
		h.replace("_style_", this.getFromLib("repcss"));
		h.handreport();
		iors rs = env.getIODB();
		rs.sqlselect("select count(*) as cuantos,descuento from iol_expediente1 group by descuento order by descuento desc");
		while (!rs.eof) {
			h.bl();
			h.d(rs.getdouble("descuento"));
			h.d(rs.getint("cuantos"));
			h.el();
			rs.movenext();
		}
		write(h.get());
		rs.close();
	}

	/**
	 * For each patient with the given discount, writes idpac, document, name and the date of the
	 * latest order. A timestamp longer than 10 characters is cut to its date part.
	 */
	private void estudio_especifico(int porce) {
		htable h = new htable();
		String mac = getFromLib("rep_especifico_descuentos");
		h.setmac(mac);
		h.replace("_style_", this.getFromLib("repcss"));
		h.handreport();
		iors rs = env.getIODB();
		iors rs2 = env.getIODB();
		rs.sqlselect("select idpac,documento,nombre from iol_expediente1 where descuento=" + iocomun.tostr(porce));
		while (!rs.eof) {
			rs2.sqlselect("Select fecingreso from iol_ordenes where documento=? order by fecingreso desc limit 1", rs.get("documento"));
			String ultima = rs2.get("fecingreso");
			if (ultima.length() > 10)
				ultima = ultima.substring(0, 10);
			h.bl();
			h.d(rs.get("idpac"));
			h.d(rs.get("documento"));
			h.d(rs.get("nombre"));
			h.d(ultima);
			h.el();
			rs.movenext();
		}
		write(h.get());
		rs.close();
		rs2.close();
	}

	protected String createDC(int size) {
		String opc = "ABCDEFGHJKLMNPQRSTXYZ0123456789";
		String sdc = "";
		String letra = "";
		int p = 0;
		SecureRandom random = new SecureRandom();
		for (int x = 0; x < size; x++) {
			Double r = random.nextDouble() * 100;
			for (p = r.intValue(); p >= opc.length(); p = r.intValue()) {
				r = random.nextDouble() * 100;
			}
			letra = opc.substring(p, p + 1);
			sdc += letra;
		}
		return sdc;
	}

	/**
	 * Writes a web-access sheet whose login is the patient's document. An existing "persona"
	 * password in iol_onlineclaves is reused; otherwise a 5-character one is created and stored
	 * with the email. The password is then copied to every iol_expediente1 row with that document,
	 * and the template gets the branch website, login and password.
	 */
	private void hoja_acceso_web() {
		htable h = new htable();
		String machote = this.getFromLib("expediente_hoja_acceso");
		h.setmac(machote);
		h.handreport();
		String login = request.getString("documento");
		String correo = request.getString("correo");
		String clave = "";
		iors rs = env.getIODB();
		rs.sqlselect("Select * from iol_sucursales where numero=?", request.getString("suc"));
		String website = rs.get("website");
		h.replace("_sitioweb_", website);
		rs.sqlselect("Select * from iol_onlineclaves where tipo='persona' and  numero=?", login);
		if (rs.eof) {
			clave = createDC(5);
			rs.BeginInsert("iol_onlineclaves");
			rs.fc("tipo", "persona");
			rs.fc("numero", login);
			rs.fc("clave", clave);
			rs.fc("correo", correo);
			rs.EndInsert();
		} else {
			clave = rs.get("clave");
		}
		rs.BeginUpdate("iol_expediente1");
		rs.fc("clave", clave);
		rs.EndUpdate("where documento='" + rs.addSlashes(login) + "'");
		rs.close();
		h.replace("_login_", login);
		h.replace("_clave_", clave);
		write(h.get());
	}

	/**
	 * Report names not listed here produce no output.
	 */
	protected void reporte_especial(String oo) {
		switch (oo) {
		case "hoja_acceso_web":
			hoja_acceso_web();
			break;
		case "estudio_de_descuentos":
			estudio_de_descuentos();
			break;
		case "estado_de_cuenta":
			estado_de_cuenta();
			break;
		case "pacientes_edad":
			pacientes_edad();
			break;
		}
	}

	/**
	 * Sets idexternal on every record with the given document. done is true only after a
	 * successful update and false for an empty document; a failed update leaves done unset.
	 */
	private void update_metro_expediente() {
		iors rs = env.getIODB();
		String doc = request.getString("documento");
		int idext = request.getInt("idext");
		if (!doc.isEmpty()) {
			rs.BeginUpdate("iol_expediente1");
			rs.fc("idexternal", iocomun.tostr(idext));
			if (rs.EndUpdate("where documento='" + rs.addSlashes(doc) + "'")) {
				answer.put("done", true);
				this.alert_success("ok");
			}
		} else
			answer.put("done", false);
		rs.close();
	}

	/**
	 * Stores the request's "pdf64" and "data" as a new uti_tmpmsgs row and reports whether the
	 * insert succeeded.
	 */
	private void save_to_tmpmsgs() {
		iors en_io = env.getIODB();
		en_io.BeginInsert("uti_tmpmsgs");
		en_io.fc("conte", request.getString("pdf64"));
		en_io.fcs("data", request.getString("data"));
		boolean done = en_io.EndInsert();
		answer.put("done", done);
	}

	/**
	 * Lists unused (usado 'n') temporary orders. A non-empty "doc" matches the document exactly;
	 * otherwise "nom" is matched as a substring of the name, capped at 50 rows.
	 */
	private void get_tmpordenes() {
		String doc = request.getString("doc");
		String nom = request.getString("nom");
		iors rs = env.getIODB();
		if (!doc.isEmpty()) {
			rs.sqlselect("Select * from uti_tmpordenes where pacientedocu=? and usado='n'", doc);
		} else {
			rs.sqlselect("Select * from uti_tmpordenes where instr(pacientename,?)>0 and usado='n' limit 50", nom);
		}
		JSONArray a = new JSONArray();
		while (!rs.eof) {
			JSONObject o = new JSONObject();
			o.put("id", rs.getint("id"));
			o.put("fecha", rs.get("fecha"));
			o.put("pacienteidhosp", rs.getint("pacienteidhosp"));
			o.put("pacientedocu", rs.get("pacientedocu"));
			o.put("pacientename", rs.get("pacientename"));
			o.put("pacientesexo", rs.get("pacientesexo"));
			o.put("pacientefechanac", rs.get("pacientefechanac"));
			o.put("pacientetel1", rs.get("pacientetel1"));
			o.put("pacientetel2", rs.get("pacientetel2"));
			o.put("order_number_hosp", rs.getint("order_number_hosp"));
			o.put("pacienteemail", rs.get("pacienteemail"));
			o.put("servicios", rs.get("servicios"));
			a.put(a.length(), o);
			rs.movenext();
		}
		rs.close();
		answer.put("respuesta", a);

	}

	/**
	 * Builds the next order number: branch number, an "i" when the connection is named "webdb",
	 * "-", anomes, then a 5-digit sequence. Example: if the highest number under base ends in
	 * "00017", those five characters parse to 17, giving base + "00018". With no match the result
	 * is base + "00001".
	 */
	public String calcuNumero(String anomes) {
		iors rs = env.getIODB();
		String sufijo = "";
		if (rs.name().equals("webdb"))
			sufijo = "i";
		String base = env.getSucursal_number() + sufijo + "-" + anomes;
		int n = 1;
		rs.sqlselect("Select numero from iol_ordenes where left(numero," + base.length() + ")='" + base
				+ "' order by numero desc limit 1");
		if (!rs.eof) {
			n = iocomun.toint(rs.get("numero").substring(base.length(), base.length() + 5));
			n++;
		}
		rs.close();
		base += iocomun.padLeft(iocomun.tostr(n), '0', 5);
		return base;
	}

	/**
	 * Gives an age as text: more than 365 days becomes years ("a"), more than 30 becomes months
	 * ("m"), otherwise days ("d"). Example: 800 days gives "2a" and 45 gives "1m". An empty date
	 * gives "", and a date-difference failure is swallowed so the result is "0d".
	 */
	private String calcule_edad(String ymdFecnac) {
		if (ymdFecnac.isEmpty())
			return "";
		iocomun df = new iocomun();
		String hoy = iocomun.getFecha("yyyy-MM-dd");
		int dias = 0;
		try {
			dias = (int) df.diff_dates(hoy, ymdFecnac);
		} catch (Exception e) {
		}
		int res = 0;
		if (dias > 365) {
			res = dias / 365;
			return iocomun.tostr(res) + "a";
		}
		if (dias > 30) {
			res = dias / 30;
			return iocomun.tostr(res) + "m";
		}
		return iocomun.tostr(dias) + "d";
	}

	private void createOrdenDetalle(String orden, String codser, double precio, int codproce) {
		// A zero price is replaced by the price that iolab_cc finds for the service, provenance
		// and the request's "precio_base".
		if (precio == 0) {
			iolab_cc cc = new iolab_cc();
			precio = cc.findPrecioProcedencia(request.getInt("precio_base"), env, codser, codproce, 1, precio);
		}
		iors rs = env.getIODB();
		rs.sqlselect("Select * from iol_servicios3 where codser=?", codser);
		String esCombo = "no";
		// A service with rows in iol_servicios3 is a combo. Its own line is marked "si", and its
		// components are inserted below it.
		if (!rs.eof) {
			esCombo = "si";
		}
		rs.BeginInsert("iol_ordenesdetalle");
		rs.fc("numero", orden);
		rs.fc("codser", codser);
		rs.fn("precio", precio);
		rs.fc("combo", esCombo);
		// Components are added only when the combo's own line was inserted. Each gets price 0,
		// combo "no", and ligado pointing to the parent codser, so the order total comes from the
		// parent line alone.
		if(rs.EndInsert()) {
			queryList.add(rs.queryDone);
		rs.sqlselect("Select * from iol_servicios3 where codser=?", codser);
		while (!rs.eof) {
			rs.BeginInsert("iol_ordenesdetalle");
			rs.fc("numero", orden);
			rs.fc("codser", rs.get("codigo"));
			rs.fn("precio", 0);
			rs.fc("combo", "no");
			rs.fc("ligado", codser);
			if(rs.EndInsert()) {
				queryList.add(rs.queryDone);
			}
			rs.movenext();
		}
		}
		rs.close();
	}

	/**
	 * Converts each id in "lista" into a patient record and an order. An existing record found by
	 * document gets today's fechauorden and only the fields that differ; otherwise a new record is
	 * created with a new idpac. The order takes a new number, status 2, "Activa" and detail lines;
	 * its totals are then computed from the lines, and the temporary row is marked used.
	 * answer.respuesta lists the idpac and order for each success.
	 */
	private void tomar_ordenes() {
		iors t = env.getIODB();
		iors rs = env.getIODB();
		int precio_base = request.getInt("precio_base");
		JSONArray lista = this.request.getJSONArray("lista");
		JSONArray oktomados = new JSONArray();
		for (int l = 0; l < lista.length(); l++) {
			int id = lista.getInt(l);
			t.sqlselect("Select * from uti_tmpordenes where id=" + id);
			String idpac = "";
			int idtomount = 0;
			rs.sqlselect("Select * from iol_expediente1 where documento=?", t.get("pacientedocu"));
			// A temporary row with an empty document always creates a new record, even if some
			// record has an empty documento.
			if (!rs.eof && !t.get("pacientedocu").isEmpty()) {
				// se supone que el paciente ya existe
				idtomount = rs.getint("id");
				idpac = rs.get("idpac");
				rs.BeginUpdate("iol_expediente1");
				rs.fc("fechauorden", iocomun.getFecha("yyyy-MM-dd"));
				if (!rs.get("nombre").equals(t.get("pacientename")))
					rs.fc("nombre", t.get("pacientename"));
				if (!rs.get("genero").equals(t.get("pacientesexo")))
					rs.fc("genero", t.get("pacientesexo"));
				if (!rs.get("telefono").equals(t.get("pacientetel2")))
					rs.fc("telefono", t.get("pacientetel2"));
				if (!rs.get("celular").equals(t.get("pacientetel1")))
					rs.fc("celular", t.get("pacientetel1"));
				if (!rs.get("fecnac").equals(t.get("pacientefechanac")))
					rs.fc("fecnac", t.get("pacientefechanac"));
				if (!rs.get("correo_principal").equals(t.get("pacienteemail")))
					rs.fc("correo_principal", t.get("pacienteemail"));
				if (rs.EndUpdate("where idpac='" + idpac + "'")) {
					queryList.add(rs.queryDone);
				} else {
					this.alert_error(rs.lastError);
					idpac = "";
				}
			} else {
				idpac = getidpac(request.getString("suc"));
				String xx = idpac;
				// With no document, the new record's documento falls back to its idpac.
				if (!t.get("pacientedocu").isEmpty())
					xx = t.get("pacientedocu");
				rs.BeginInsert("iol_expediente1");
				rs.fc("documento", xx);
				rs.fc("nombre", t.get("pacientename"));
				rs.fc("genero", t.get("pacientesexo"));
				rs.fc("idpac", idpac);
				rs.fc("telefono", t.get("pacientetel2"));
				rs.fc("celular", t.get("pacientetel1"));
				rs.fc("fecingreso", iocomun.getFecha("yyyy-MM-dd"));
				rs.fc("fecnac", t.get("pacientefechanac"));
				rs.fc("correos", t.get("pacienteemail"));
				rs.fn("idexternal", t.getint("pacienteidhosp"));
				rs.fc("fechauorden", iocomun.getFecha("yyyy-MM-dd"));
				rs.fn("defcodproce", precio_base);
				if (!rs.EndInsert()) {
					alert_error(rs.lastError);
					idpac = "";
				} else {
					idtomount = rs.lastid;
					queryList.add(rs.queryDone);
				}

			}
			// This runs even when saving failed, in which case idtomount is 0 or the found id.
			this.request_getdata("iol_expediente1", idtomount);
			// An empty idpac means the record could not be saved, so no order is created for this
			// row.
			if (!idpac.isEmpty()) {
				String orden = this.calcuNumero(iocomun.getFecha("yyMM"));
				JSONObject o = new JSONObject();
				o.put("idpac", idpac);
				o.put("orden", orden);
				oktomados.put(oktomados.length(), o);
				iocomun ic = new iocomun();
				rs.BeginInsert("iol_ordenes");
				rs.fc("numero", orden);
				rs.fc("fecingreso", iocomun.getFecha("yyyy-MM-dd HH:mm:ss"));
				rs.fc("edad", this.calcule_edad(rs.get("pacientefechanac")));
				rs.fc("documento", t.get("pacientedocu"));
				rs.fc("paciente", t.get("pacientename"));
				rs.fc("telefono", t.get("pacientetel2"));
				rs.fc("celular", t.get("pacientetel1"));
				rs.fc("fecnac", t.get("pacientefechanac"));
				rs.fc("edad", ic.calcule_edad(t.get("pacientefechanac")));
				rs.fc("genero", t.get("pacientesexo"));
				rs.fc("numext", iocomun.tostr(t.getint("order_number_hosp")));
				rs.fn("version", env.getInf().xorden_version);
				rs.fn("codproce", precio_base);
				rs.fc("estado", "Activa");
				rs.fn("status", 2);
				if (rs.EndInsert()) {
					queryList.add(rs.queryDone);
					// entonces creo el detalle de la orden
					String[] xx = t.get("servicios").split(",");
					for (int x = 0; x < xx.length; x++) {
						String[] yy = xx[x].split("/");
						createOrdenDetalle(orden, yy[0], iocomun.todouble(yy[1]), env.getInf().precios_base);
					}
					// The order total is summed from the lines actually stored, so looked-up
					// prices are included. Subtotal, total and saldo all take this value.
					rs.sqlselect("Select sum(precio) as total from iol_ordenesdetalle where numero='" + orden + "'");
					double total = rs.getdouble("total");
					rs.BeginUpdate("iol_ordenes");
					rs.fn("subtotal", total);
					rs.fn("total", total);
					rs.fn("saldo", total);
					rs.EndUpdate("where numero='" + orden + "'");
					queryList.add(rs.queryDone);
				} else {
					alert_error(rs.lastError);
					// Drops the entry added for this row and skips marking the temporary row used,
					// so it stays listed as unused.
					oktomados.remove(oktomados.length() - 1);
					continue;
				}
				rs.BeginUpdate("uti_tmpordenes");
				rs.fc("usado", "s");
				rs.EndUpdate("where id=" + id);
			}
		}
		rs.close();
		t.close();
		answer.put("respuesta", oktomados);
	}

	/**
	 * The base class processing always runs first; a "msg" not listed here adds nothing further.
	 */
	public JSONObject process() {
		JSONObject res = super.process();
		String msg = request.getString("msg");
		switch (msg) {
		case "get_tmpordenes":
			get_tmpordenes();
			break;
		case "tomar_ordenes":
			tomar_ordenes();
			break;
		case "checkDocumento":
			checkDocumento();
			break;
		case "nueva_orden":
			nueva_orden();
			break;
		case "test_sms":
			test_sms();
			break;
		case "veri_correo":
			veri_correo();
			break;
		case "pendientes":
			pendientes();
			break;
		case "explore_servicios":
			explore_servicios();
			break;
		case "update_metro_expediente":
			update_metro_expediente();
			break;
		case "save_to_tmpmsgs":
			save_to_tmpmsgs();
			break;

		}
		return res;
	}
}
