/*
 * Dumps each table in a comma-separated list to its own SQL script under basePath. For each table
 * it reads the column names and base types with SHOW COLUMNS and builds a list of scInfo entries.
 * The script then holds a delete statement, batched multi-row INSERTs with rows ordered by id, and
 * an AUTO_INCREMENT reset. Every query takes a fresh result set from env.getIODB and closes it
 * afterwards.
 */
package main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class pack_tables {
	entorno env = null;
	boolean fallo = false;//algun write no se pudo hacer

	public pack_tables(entorno env) {
		this.env = env;
	}

	public boolean install(String basePath, String ltables) {
		// A single timestamp is taken before the loop, so every file written in one call gets the
		// same modification time.
		String fecha = iocomun.getFecha("yyyy-MM-dd HH:mm:ss");
		String[] xx = ltables.split(",");
		for (int x = 0; x < xx.length; x++) {
			// recoge estructura
			ArrayList<scInfo> campos = investigateTable(xx[x]);
			// pack all table!
			if (!packFile(basePath, xx[x], campos, fecha))
				return false;
		}
		return true;
	}

	private ArrayList<scInfo> investigateTable(String tableName) {
		iors rs = env.getIODB();
		ArrayList<scInfo> campos = new ArrayList<scInfo>();
		rs.sqlselect("show columns from " + tableName);
		while (!rs.eof) {
			scInfo tmp = new scInfo();
			tmp.name = rs.get("Field");
			tmp.type = xxgettype(rs.get("Type"));
			tmp.nulo = rs.get("Null").equals("YES");
			campos.add(tmp);
			rs.movenext();
		}
		rs.close();
		return campos;
	}

	/**
	 * Drops the length suffix, so varchar(45) becomes varchar and int(11) becomes int, matching
	 * the names that scInfo and pack_row_for_send test.
	 */
	private String xxgettype(String mysqltype) {
		int p = mysqltype.indexOf("(");
		if (p > 0)
			return mysqltype.substring(0, p);
		return mysqltype;
	}

	private void write(Writer out, String s) {
		try {
			out.write(s);
		} catch (IOException e) {
			fallo = true;
		}
	}

	private boolean packFile(String basePath, String tableName,
			ArrayList<scInfo> campos, String fecha) {
		boolean res = true;
		String tmpfn = basePath + "/" + tableName;
		iors rs = env.getIODB();
		File f = new File(tmpfn);
		if (f.exists())
			f.delete();
		Writer out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					tmpfn), "UTF-8"));

		} catch (Exception e) {
			System.out.println("No pude crear:" + tmpfn + ", " + e.toString());
			res = false;
			rs.close();
			return res;
		}
		// The script empties the table before inserting, so running it replaces the contents
		// rather than adding to them.
		write(out, "delete from " + tableName + ";" + '\n');
		int size = 0;
		String tmp = "";
		String head = "Insert into " + tableName + " (" + enumFields(campos)
				+ ")  values ";
		rs.sqlselect("select * from " + tableName + " order by id");
		boolean has = false;
		if (!rs.eof) {
			write(out, head);
			has = true;
		}
		// Rows are joined with commas. Once the combined length of the rows written since the last
		// header passes 4096 chars, the statement is closed and a new INSERT header begins. An
		// empty table gets no header, which leaves only the delete.
		while (!rs.eof) {
			tmp = pack_row_for_send(rs, campos, false);
			size += tmp.length();
			write(out, tmp);

			rs.movenext();
			if (!rs.eof) {
				if (size > 4096) {
					write(out, ";\n" + head);
					size = 0;
				} else
					write(out, ",");
			} else {
				write(out, ";\n");
			}
		}
		// alter table
		if (has) {
			String xx = getAuto(tableName);
			if (!xx.isEmpty())
				write(out, "ALTER TABLE " + tableName
						+ " AUTO_INCREMENT=" + xx + ";\n");
		}
		try {
			out.close();
		} catch (IOException e) {
			res = false;
		}
		if (fallo) {//no queda un script a medias
			res = false;
			f.delete();
		}
		rs.close();
		// The timestamp string is parsed back with the same pattern into epoch milliseconds for
		// setLastModified.
		touch(tmpfn, iocomun.tolong(fecha,"yyyy-MM-dd HH:mm:ss"));
		return res;
	}

	private void touch(String ff, long lm) {
		File f = new File(ff);
		if (f.exists())
			f.setLastModified(lm);
	}

	private String getAuto(String table) {
		String res = "";
		iors rs = env.getIODB();
		rs.sqlselect("SHOW TABLE STATUS LIKE '" + table + "'");
		if (!rs.eof)
			res = rs.get("Auto_increment");
		rs.close();
		return res;
	}

	private String enumFields(ArrayList<scInfo> campos) {
		String res = "";
		for (int x = 0; x < campos.size(); x++) {
			if (!res.isEmpty())
				res += ",";
			res += campos.get(x).name;
		}
		return res;
	}

	/**
	 * Builds one parenthesized value list in column order. Numeric types are written bare, with
	 * empty values as 0. Dates and datetimes go in single quotes, or become NULL when empty and
	 * the column accepts null. All other values go in double quotes, with backslashes doubled,
	 * double quotes and line breaks escaped. excludeId skips the id column.
	 */
	private String pack_row_for_send(iors rs, ArrayList<scInfo> campos, boolean excludeId) {
		StringBuilder s = new StringBuilder();
		s.append("(");
		int x;
		for (x = 0; x < campos.size(); x++) {
			scInfo f = campos.get(x);
			String value;
			boolean prc = true;
			if(excludeId && campos.get(x).name.equals("id")) prc=false;
			if(prc){
				switch (f.type) {
				case "int":
				case "tinyint":
				case "smallint":
				case "mediumint":
				case "bigintint":
					value = iocomun.tostr(rs.getint(f.name));
					break;
				case "decimal":
				case "double":
				case "float":
					value = iocomun.tostr(rs.getdouble(f.name));
					break;
				default:
					value = rs.get(f.name);
					break;
				}
				// The length is above 1 only once a value follows the opening parenthesis, so the
				// first value gets no leading comma.
				if (s.length() > 1)
					s.append(",");
				if (campos.get(x).isnum()) {
					if (value.isEmpty())
						value = "0";
					s.append(value);
				} else {
					if (f.isDate() || f.isDateTime()) {
						if (value.isEmpty() && f.nulo) {
							if (f.isDate())
								s.append("NULL");
							if (f.isDateTime())
								s.append("NULL");
							continue;
						}
						s.append("'" + value + "'");
					} else {
						value = value.replace("\\", "\\\\");
						value = value.replace("\"", "\\\"");
						value = value.replace("\n", "\\n");
						value = value.replace("\r", "\\r");
						s.append('"' + value + '"');
					}
				}
			}
		}
		s.append(")");
		return s.toString();
	}
}
