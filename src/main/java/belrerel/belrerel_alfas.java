/*
 * Numeric result field built on the character field, adding a normal range, a decimal count, a
 * formula and a display mask. It is filled from a database row by convert or from JSON by load,
 * and save writes the same values back. analize takes the first number out of typed text, passes
 * it through money with the decimal count and reformats it with myf. It raises ano when the value
 * leaves the normal range or the text holds "/a". investigacion_filtro tests the stored result
 * against filter values.
 */
package belrerel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import main.iocomun;
import main.iors;
import main.money;

import org.json.JSONObject;

public class belrerel_alfas extends belrerel_caracter {
	
	/**
	 * Bounds of the normal range, both inclusive; when both are zero isnum_rango accepts every
	 * value.
	 */
	protected double minnormal = 0;
	protected double maxnormal = 0;

	/**
	 * Decimal places; zero or less makes analize cut any fraction and myf print whole numbers.
	 */
	protected int dec = 0;
	protected String formula = "";
	/**
	 * DecimalFormat pattern; when non-empty it replaces the pattern myf would build from dec and
	 * the environment.
	 */
	protected String masca = "";
	protected boolean readOnly=false;

	public belrerel_alfas(belrerel_2 parent) {
		super(parent);

	}

	public void convert(iors rs) {
		super.convert(rs);
		minnormal = rs.getdouble("minnormal");
		maxnormal = rs.getdouble("maxnormal");
		dec = rs.getint("deci");
		formula = rs.get("formula");
		masca = rs.get("masca");
		// Only the bloqueado type sets readOnly; any other type leaves its current value.
		if (tipo.equals("bloqueado"))
			readOnly=true;
		

	}

	public void save(JSONObject o) {
		super.save(o);
		o.put("minnormal", minnormal);
		o.put("maxnormal", maxnormal);
		// The JSON key is dec, while convert reads the database column deci; load reads the same
		// dec key back.
		o.put("dec", dec);
		o.put("formula", formula);
		o.put("masca", masca);
		o.put("readOnly", readOnly);
	}

	/**
	 * Gives -1 when valor is below minnormal and 1 otherwise, e.g. valor 3 with minnormal 5 gives
	 * -1.
	 */
	public int special_rango(double minnormal, double maxnormal, double valor) {
		int res = 1;
		if (valor < minnormal)
			res = -1;
		return res;
	}

	/**
	 * portabil_std fills the common parts first, then tipo is forced to alfanumerico; readOnly is
	 * left as it was.
	 */
	public void portabil_num(int id, String descrip, String umedida, String leyendas, String resultado, double min,
			double max, int dec, int size, String formula, String masca) {

		portabil_std(id, descrip, umedida, leyendas, resultado, size);
		tipo = "alfanumerico";
		minnormal = min;
		maxnormal = max;
		this.dec = dec;
		this.formula = formula;
		this.masca = masca;
	}

	public void load(JSONObject o) {
		super.load(o);
		minnormal = o.getDouble("minnormal");
		maxnormal = o.getDouble("maxnormal");
		dec = o.getInt("dec");
		formula = o.getString("formula");
		masca = o.getString("masca");
		readOnly=o.getBoolean("readOnly");
	}

	/**
	 * Refreshes only the range from the row, keeping the decimals, formula and mask already set.
	 */
	public void convert_ref(iors rs) {

		super.convert_ref(rs);
		minnormal = rs.getdouble("minnormal");
		maxnormal = rs.getdouble("maxnormal");
	}

	/**
	 * Without a mask, dec 3 and a fill of 0 give the pattern ########0.000, so 2.5 prints as
	 * 2.500.
	 */
	protected String myf(double d) {

		if (!this.masca.isEmpty()) {
			DecimalFormat df2 = new DecimalFormat(masca);
			// US symbols make the decimal separator a dot whatever the default locale is.
			df2.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
			String res = df2.format(d);
			return res;
		}

		String ds = ".";
		String df = "#";

		// The local defaults above are replaced by the environment's decimal symbol and fill
		// character.
		ds = padre.padre.env.getInf().decimalSymbol;

		df = padre.padre.env.getInf().decimalfill;

		String xd = "";
		if (dec > 0) {
			xd = "0";
			for (int x = 1; x < dec; x++)
				xd += df;
			xd = "." + xd;
		}
		String masca = "########0" + xd;
		DecimalFormat df2 = new DecimalFormat(masca);
		df2.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		String res = df2.format(d);
		// A comma decimal symbol swaps the dot, so 2.500 becomes 2,500; the mask branch above
		// never does this.
		if (ds.equals(","))
			res = res.replace(".", ",");
		return res;
	}

	/**
	 * With minnormal 1 and maxnormal 5, both 1 and 5 pass and 5.1 fails.
	 */
	private boolean isnum_rango(double v) {
		if (minnormal == 0 && maxnormal == 0)
			return true;
		if (v >= minnormal && v <= maxnormal)
			return true;
		return false;
	}

	/**
	 * Cuts at the first dot unless the dot is the first character, so "12.7" gives "12" and ".5"
	 * stays ".5".
	 */
	private String removeAnyDecimal(String xx) {
		int p = xx.indexOf(".");
		if (p > 0)
			return xx.substring(0, p);
		else
			return xx;
	}

	/**
	 * Keeps the first run of digits and dots and stops at the next other character, so "pH 7.2 /a"
	 * gives "7.2"; a minus sign is dropped, so "-3" gives "3".
	 */
	protected String getNumericValue(String v) {
		String n = "";
		for (int x = 0; x < v.length(); x++) {
			if (Character.isDigit(v.charAt(x)) || v.charAt(x) == '.')
				n += v.charAt(x);
			else if (!n.isEmpty())
				return n;
		}
		return n;
	}

	protected String analize(String data) {
		// sobreescrito
		ano = false;
		// Empty input returns empty text with ano already cleared.
		if (data.isEmpty())
			return "";
		String fdata = data;
		String ori = getNumericValue(data);

		if (!ori.isEmpty()) {

			String old = ori;
			// With dec at zero or less the fraction is dropped before money sees it, e.g. "12.7"
			// becomes "12".
			if (dec <= 0)
				old = removeAnyDecimal(old);
			int mydec = dec;
			if (mydec <= 0)
				mydec = 0;
			money m = new money(old, mydec);

			double t = iocomun.todouble(m.s);

			// Every occurrence of the extracted text is replaced, so units and notes around the
			// number stay in place.
			fdata = data.replace(ori, myf(t));
			ano = !isnum_rango(m.getdouble());
			// A "/a" or "/A" anywhere marks the result abnormal even when it is in range.
			if (data.indexOf("/a") >= 0 || data.indexOf("/A") >= 0)
				ano = true;
		}
		return fdata;
	}

	public String getFormated(String value) {
		return value;
	}

	public String getFormula() {
		return formula;
	}
	
	/**
	 * Returns "descrip=resultado" when the stored result meets ope against valor1, and otherwise
	 * empty text, also for an unknown ope; rango also uses valor2 and includes both ends, and
	 * "cualquier valor" always matches.
	 */
	public String investigacion_filtro(String ope,String valor1,String valor2) {
		String res="";
		double r = iocomun.todouble(resultado);
		double v = iocomun.todouble(valor1);
		double v2 = iocomun.todouble(valor2);
		
		
		money rr=new money(r);
		money vv=new money(v);
		money vv2=new money(v2);
				
		switch (ope) {
		case "=":
			if (rr.getdouble()==vv.getdouble())
				res=descrip+"="+resultado;
			break;
		case "<":
			if (rr.getdouble()<vv.getdouble())
				res=descrip+"="+resultado;
			break;
		case ">":
			if (rr.getdouble()>vv.getdouble())
				res=descrip+"="+resultado;
			break;
		case ">=":
			if (rr.getdouble()>=vv.getdouble())
				res=descrip+"="+resultado;
			break;
		case "<=":
			if (rr.getdouble()<=vv.getdouble())
				res=descrip+"="+resultado;
			break;
			
		case "<>":
			if (rr.getdouble()!=vv.getdouble())
				res=descrip+"="+resultado;
			break;
		case "cualquier valor":
			res=descrip+"="+resultado;
			break;
		case "rango":
			if (rr.getdouble()>=vv.getdouble() && rr.getdouble()<=vv2.getdouble()) {				
					res=descrip+"="+resultado;
			}
			break;
		}
		return res;
	}
}
