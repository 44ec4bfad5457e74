package main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class myxml {
	String c;
	String tloop, tloop2;
	/**
	 * ini is where the next element in the loop starts, or negative when none is left; fin marks
	 * the end of the last element read.
	 */
	int ini = 0, fin = 0;
	// sec util
	BufferedReader sec_in;
	StringBuilder sec_buffer;
	public String ctag;
	boolean sec_eof = false;

	public boolean load(entorno e, String filename) {
		c = e.file_get_contents(filename);
		return true;
	}

	public void set(String xx) {
		c = xx;
	}

	/**
	 * Matches only the bare opening tag with no attributes, at its first occurrence, and stops at
	 * the first close tag after it. Nesting of the same name is not counted here; getAnidation
	 * does that. A missing tag gives an empty string.
	 */
	public String get(String name) {
		String res = "", tag, tag2;
		tag = "<" + name + ">";
		tag2 = "</" + name + ">";
		int p, f;
		p = c.indexOf(tag);
		if (p >= 0) {
			f = c.indexOf(tag2, p);
			if (f > 0) {
				p += tag.length();
				res = c.substring(p, f);
			}
		}
		return res;
	}

	public String getAnidation(String name) {
		String res = "", tag, tag2;
		tag = "<" + name + ">";
		tag2 = "</" + name + ">";
		int p, f;
		p = c.indexOf(tag);
		if (p >= 0) {
			int n1 = 0, n2 = 0, tmpini;
			p += tag.length();
			tmpini = p;
			// Keeps moving to later close tags until the captured text holds equal counts of
			// opening and closing tags. Example: for <a><a>x</a></a> the first pass captures <a>x
			// (one open, no close), and the second captures <a>x</a> (one each), which ends the
			// loop.
			do {
				f = c.indexOf(tag2, tmpini);
				res = c.substring(p, f);
				n1 = cuantas(res, tag);
				n2 = cuantas(res, tag2);
				tmpini = f + 1;
			} while (n1 != n2);
		}
		return res;
	}

	public boolean exists(String name) {
		String tag, tag2;
		tag = "<" + name + ">";
		tag2 = "</" + name + ">";
		int p, f;
		p = c.indexOf(tag);
		if (p >= 0) {
			f = c.indexOf(tag2, p);
			if (f > 0)
				return true;
		}
		return false;
	}

	/**
	 * Takes the text from the first "<nodeName" up to the next ">", so a longer tag name that
	 * starts with nodeName also matches. It splits that text on single spaces and then on "=", and
	 * returns the first value whose key equals attrName, with single quotes removed.
	 */
	public String getAttribute(String attrName, String nodeName) {
		String res = "";
		int p = c.indexOf("<" + nodeName);
		if (p < 0)
			return res;
		int f = c.indexOf(">", p);
		String line = c.substring(p, f);
		String[] tmp = line.split("[ ]");
		f = tmp.length;
		for (int x = 0; x < f; x++) {
			if (tmp[x].indexOf("=") > 0) {
				String[] t2 = tmp[x].split("[=]");
				if (t2[0].equals(attrName)) {
					res = t2[1];
					res = res.replace("'", "");
					return res;
				}
			}
		}
		return res;
	}

	public int getint(String name) {
		String r = get(name);
		r = r.trim();
		return iocomun.toint(r);
	}

	public double getdouble(String name) {
		return iocomun.todouble(get(name));
	}

	public void foreach(String name) {

		// If the name followed by a space (a tag with attributes) appears anywhere, that form is
		// used for every element in the loop; otherwise the bare tag is used.
		if (c.indexOf("<" + name + " ") >= 0)
			tloop = "<" + name + " ";
		else
			tloop = "<" + name + ">";
		tloop2 = "</" + name + ">";
		ini = c.indexOf(tloop, 0);
	}

	public boolean hasnext() {
		if (ini >= 0)
			return true;
		return false;
	}

	/**
	 * Returns the whole element, including its opening and closing tags, and then moves ini to the
	 * next opening tag after it.
	 */
	public String getnext() {
		String res = "";
		if (ini >= 0) {
			fin = c.indexOf(tloop2, ini);
			if (fin > 0) {
				fin += tloop2.length();
				res = c.substring(ini, fin);
			} else
				fin = c.length();// sin cierre, no hay siguiente
			// siguiente
			ini = c.indexOf(tloop, fin);
		}
		return res;
	}

	/**
	 * Counts non-overlapping matches by skipping past each match before searching again.
	 */
	private int cuantas(String str, String findStr) {
		int lastIndex = 0;
		int count = 0;
		while (lastIndex != -1) {
			lastIndex = str.indexOf(findStr, lastIndex);
			if (lastIndex != -1) {
				count++;
				lastIndex += findStr.length();
			}
		}
		return count;
	}

	/**
	 * Like getnext, but it keeps moving to later close tags until the opening and closing counts
	 * in the captured text match, so an element that contains others of the same name comes back
	 * whole.
	 */
	public String getnextAnidation() {
		String res = "";
		if (ini >= 0) {
			int n1 = 0, n2 = 0, tmpini = ini;
			do {
				fin = c.indexOf(tloop2, tmpini);
				fin += tloop2.length();
				res = c.substring(ini, fin);
				n1 = cuantas(res, tloop);
				n2 = cuantas(res, tloop2);
				tmpini = fin;// el cierre siguiente, no la apertura del hermano

			} while (n1 != n2);
			ini = c.indexOf(tloop, fin);
		}
		return res;
	}

	/**
	 * Returns only the inner text: ini is moved past the end of the opening tag before slicing,
	 * and fin is moved past the close tag only after slicing.
	 */
	public String getnextclean() {
		String res = "";
		if (ini >= 0) {
			fin = c.indexOf(tloop2, ini);
			if (fin > 0) {
				moveto_endinimark();
				res = c.substring(ini, fin);
				fin += tloop2.length();
			}
			// siguiente
			ini = c.indexOf(tloop, fin);
		}
		return res;
	}

	private void moveto_endinimark() {
		ini = c.indexOf(">", ini) + 1;
	}

	public byte[] get64toByte(String conte64) {
		return Base64.decodeBase64(conte64);
	}

	/**
	 * Decodes the named element as base64 into UTF-8 text, then removes three fixed comment
	 * markers and surrounding whitespace.
	 */
	public String get64(String name) {
		String tmp = StringUtils.newStringUtf8(Base64.decodeBase64(get(name)));
		tmp = tmp.replace("<!--titulos-->", "");
		tmp = tmp.replace("<!--browse-->", "");
		tmp = tmp.replace("<!--pie-->", "");
		tmp = tmp.trim();
		return tmp;
	}

	public String from64tonormal(String value) {
		String res = "";
		// Any exception is swallowed and gives an empty string.
		try {
			res = StringUtils.newStringUtf8(Base64
					.decodeBase64(value.getBytes("UTF8")));

		} catch (Exception e) {
		}
		return res;
	}

	public String byte_to_string_base64(byte[] data) {
		return StringUtils.newStringUtf8(Base64.encodeBase64(data));
	}

	public String to64(String xx) {
		String res = "";
		try {
			res = byte_to_string_base64(xx.getBytes("UTF8"));
		} catch (Exception e) {
		}
		return res;
	}

	public boolean isatable() {
		// Uses > 0, so a marker at the very start of c does not count.
		boolean res = c.indexOf("<fields>") > 0
				&& c.indexOf("<indexes>") > 0 && c.indexOf("<plantilla>") > 0;
		return res;
	}

	// util funcs
	public boolean beginSec(entorno env, String filename) {
		// Opens the file as UTF-8, loads the first chunk and sets ctag to the first tag. An open
		// failure is logged through env and returns false.
		sec_eof = false;
		ctag = "";
		try {
			sec_buffer = new StringBuilder();
			sec_in = new BufferedReader(new InputStreamReader(
					new FileInputStream(filename), "UTF8"));
			readsome();
			nextTag();
			return true;
		} catch (UnsupportedEncodingException e) {
			env.sl("myxml:No pude leer :" + filename);
		} catch (FileNotFoundException e) {
			env.sl("myxml:No pude leer :" + filename);
		}
		return false;
	}

	public void endSec(entorno env) {
		if (sec_in == null) {
			env.sl("cerrando en nulo");
			return;
		}
		try {
			sec_in.close();
			sec_in = null;
		} catch (IOException e1) {
			return;
		}
	}

	/**
	 * A read shorter than the buffer is treated as end of input, as is a read error.
	 */
	public void readsome() {
		if (sec_eof)
			return;
		char b[] = new char[1024];
		try {
			int size = sec_in.read(b);
			if (size > 0) {
				sec_buffer.append(b, 0, size);
				sec_eof = (size != b.length);
			} else
				sec_eof = true;
		} catch (IOException e1) {
			sec_eof = true;
			return;
		}
	}

	/**
	 * Keeps loading chunks until search is found at or after from, or the input ends. A miss
	 * returns 0, not -1, which callers cannot tell apart from a match at the start of the buffer.
	 */
	protected int findp(String search, int from) {
		int x;
		x = sec_buffer.indexOf(search, from);
		while (!sec_eof && x < 0) {
			readsome();
			x = sec_buffer.indexOf(search, from);
		}
		if (x < 0)
			x = 0;
		return x;
	}

	/**
	 * Deletes the buffer up to and including the current tag text, so positions are always counted
	 * from there. It then sets ctag to the next "<...>" span, and leaves it unchanged if no such
	 * span is found.
	 */
	public void nextTag() {
		int p = 0, f = 0;
		if (ctag.length() > 0) {
			p = findp(ctag, 0);
			p += ctag.length();
			sec_buffer.delete(0, p);
		}
		p = findp("<", 0);
		f = findp(">", p);
		if (f > p)
			ctag = sec_buffer.substring(p, f + 1);
	}

	public int getTagValueInt() {
		int res = 0;
		String value = getTagValueString();
		if (!value.isEmpty())
			res = iocomun.toint(value);
		return res;
	}

	public String getTagValueString() {
		// The close tag is ctag with "<" replaced by "</". Example: <id> gives </id>. The value is
		// the trimmed text between the two tags. Setting ctag to the close tag makes nextTag
		// discard through it and move to the following tag.
		String closeTag = ctag.replace("<", "</");
		int xini = findp(ctag, 0);
		xini += ctag.length();
		int p = findp(closeTag, 0);
		String value;
		if (p > xini) {
			value = sec_buffer.substring(xini, p);
			value = value.trim();
		} else
			value = "";
		// avanza al siguiente cierre...
		ctag = closeTag;
		nextTag();
		return value;
	}

	public String getnameattrib() {
		// Strips the brackets, the word field, name=' and the quotes from the current tag, then
		// advances. Example: <field name='x'> becomes " x", keeping the leading space.
		String res = ctag;
		res = res.replace("<", "");
		res = res.replace(">", "");
		res = res.replace("field", "");
		res = res.replace("name='", "");
		res = res.replace("'", "");
		nextTag();
		return res;
	}
}
