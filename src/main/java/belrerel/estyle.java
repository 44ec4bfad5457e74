/*
 * Loads an HTML print template and cuts the block between two <!--lines--> markers out of it into
 * eight named row snippets. The constructor reads print_style<e>.html from the printstyles folder.
 * setup and setupLine then replace _number_ with _n, and either fill in or remove the table rows
 * holding _inicio_ and _final_. getStyle hands out a snippet by name.
 */
package belrerel;

import main.entorno;

public class estyle {

	private String ori;
	public String lines[] = new String[8];
	String name = "";
        public static String estilosNombres[]=
        {"clasico","enrango","grandesleyendas","clasico2","simple"};

	public estyle(entorno env, int e) {
		oriload(env, env.getIolabDir() + "/printstyles/print_style" + e + ".html");
	}

	public String getOri() {
		return ori;
	}

	public void oriload(entorno env, String filename) {
		ori = env.file_get_contents(filename);
		parselines(env);
	}
	
	public String setup(int n, String inicio, String xfinal) {
		String res = ori.replace("_number_", "_" + n);
		if (inicio.isEmpty()) {
			res = destroy_trline(res, "_inicio_");
		} else {
			res = res.replace("_inicio_", inicio);
		}
		if (xfinal.isEmpty()) {
			res = destroy_trline(res, "_final_");
		} else {
			res = res.replace("_final_", xfinal);
		}
		return res;
	}
	
	public String setupLine(int n) {
		String res = ori.replace("_number_", "_" + n);
		res=destroy_trline(res, "_inicio_");
		res=destroy_trline(res, "_final_");
		return res;		
	}

	/**
	 * When the token is absent findToken returns "", and replacing "" with "" leaves the text
	 * unchanged.
	 */
	private String destroy_trline(String mac, String token) {
		String conte = findToken(mac, token);
		String res = mac;
		res = res.replace(conte, "");
		return res;
	}

        /**
         * Devuelve la linea entera que contiene al token.
         */
	public String findToken(String mac, String token) {
		String res = "";
		int p = mac.indexOf(token);
		// A token at index 0 is treated like a missing one. The scan goes back to the nearest
		// "<tr" and forward past the next "</tr>". The cut then keeps one extra character, so
		// "<tr><td>_final_</td></tr>\n" loses its trailing newline too.
		if (p > 0) {
			int i = p;
			while (i > 0) {
				String tmp = mac.substring(i, i + 3);
				if (tmp.equals("<tr")) {
					break;
				}
				i--;
			}
			int f = mac.indexOf("</tr>", p);
			f += 5;
			res = mac.substring(i, f + 1);
		}
		return res;
	}

	private void parselines(entorno env) {
		String marca1 = "<!--lines-->";
		int p = ori.indexOf(marca1);
		// The marker must occur twice and not at index 0. Otherwise the method logs and returns,
		// leaving ori whole and every lines entry null.
		if (p <= 0) {
			env.sl("estyle: formato incorrecto (1)");
			return;
		}
		int f = ori.indexOf(marca1, p + 1);
		if (f <= 0) {
			env.sl("estyle: formato incorrecto (2)");
			return;
		}
		f += marca1.length();
		String work = ori.substring(p, f);
		// The snippet block is removed from ori so that it never appears in setup or setupLine
		// output.
		ori = ori.replace(work, "");
		String ll[] = { "normal", "unidad", "resultado", "descripcion", "edit", "titulo", "metodo", "begin" };
		for (int x = 0; x < ll.length; x++) {
			lines[x] = extract(env, work, ll[x]);
		}
	}

	private String extract(entorno env, String work, String ley) {
		String res = "";
		String busco = "<!--" + ley + "-->";
		int p = work.indexOf(busco);
		if (p < 0) {
			env.sl("estyle.extract: formato incorrecto no encuentro:" + busco);
		}
		// Content starts one character after the marker, which skips a line break, and runs to the
		// next "<!--", usually the following snippet's marker.
		int t = p + busco.length() + 1;
		int f = work.indexOf("<!--", t);
		if (f < 0) {
			env.sl("estyle.extract: formato incorrecto no encuentro final (<)");
		}
		res = work.substring(t, f);
		return res;
	}

	public String getStyle(String cual) {
		String res = "";
		if (cual.equals("normal"))
			res = lines[0];
		if (cual.equals("unidad"))
			res = lines[1];
		if (cual.equals("resultado"))
			res = lines[2];
		if (cual.equals("descripcion"))
			res = lines[3];
		if (cual.equals("edit"))
			res = lines[4];
		if (cual.equals("titulo"))
			res = lines[5];
		if (cual.equals("metodo"))
			res = lines[6];
		if (cual.equals("begin"))
			res = lines[7];
		// An unknown name or a never-filled entry yields "" instead of null.
		if (res == null)
			res = "";
		return res;
	}
}
