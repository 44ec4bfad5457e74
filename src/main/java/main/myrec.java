/*
 * Keeps an ordered list of records, each a JSON object with a name, a string value and an integer
 * change flag. Lookups scan the list and use the first record whose name matches. replace edits a
 * record in place. initFrom rebuilds the list from an array of objects with the same three keys.
 */
package main;

import org.json.JSONArray;
import org.json.JSONObject;

public class myrec {
	JSONArray d = new JSONArray();

	public void add(String n, String v, int change) {
		JSONObject o = new JSONObject();
		o.put("name", n);
		o.put("value", v);
		o.put("change", change);
		d.put(d.length(), o);
	}

	public String getName(int x) {
		JSONObject o = d.getJSONObject(x);
		return o.getString("name");
	}

	/**
	 * Scans from the start and returns the first match. An unknown name gives an empty string, and
	 * the numeric getters pass that on to the iocomun converters.
	 */
	public String getValue(String n) {
		for (int x = 0; x < d.length(); x++) {
			JSONObject o = d.getJSONObject(x);
			if (n.equals(o.getString("name")))
				return o.getString("value");
		}
		return "";
	}

	public double getValuedouble(String name) {
		String xx = getValue(name);
		return iocomun.todouble(xx);
	}

	public int getValueint(String n) {
		return iocomun.toint(getValue(n));
	}

	public void clear() {
		d = new JSONArray();
	}

	public int size() {
		return d.length();
	}

	public void initFrom(JSONArray mi) {
		clear();
		for (int z = 0; z < mi.length(); z++) {
			JSONObject o = mi.getJSONObject(z);
			add(o.getString("name"), o.getString("value"), o.getInt("change"));
		}
	}

	public JSONArray getInJson_values_record() {
		JSONArray res = new JSONArray();
		for (int z = 0; z < d.length(); z++) {
			JSONObject co = d.getJSONObject(z);
			res.put(res.length(), co);
		}
		return res;
	}

	/**
	 * Only the first record with this name is touched, and nothing happens if none matches. The
	 * flag takes editmode only when the value really changes and the flag is still zero, so a
	 * later edit keeps the earlier mode.
	 */
	public void replace(String name, String value, int editmode) {
		for (int z = 0; z < d.length(); z++) {
			JSONObject o = d.getJSONObject(z);
			if (!o.getString("name").equals(name))
				continue;
			if (!value.equals(o.getString("value"))) {
				o.put("value", value);
				if (o.getInt("change") == 0)
					o.put("change", editmode);
			}
			break;
		}
	}
}
