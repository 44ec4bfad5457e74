/*
 * Keeps an ordered log of user, date and result entries and converts it to and from a JSON array
 * string. deValidate collapses consecutive repeats: when the last entry has the same user and
 * result, only its date is overwritten. load appends to any existing entries instead of replacing
 * them, and an empty string leaves the list unchanged.
 */
package belrerel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

	class logMan {
			ArrayList<logaux> lm=new ArrayList<logaux>();
			public void deValidate(int usr, String fecha, String res) {
					int ultimo=lm.size()-1;
					if (ultimo>=0) {
							if (lm.get(ultimo).usr==usr && lm.get(ultimo).res.equals(res)) {
									lm.get(ultimo).fecha=fecha;
									return;
							}
					}
					logaux tmp=new logaux();
					tmp.usr=usr;
					tmp.fecha=fecha;
					tmp.res=res;
					lm.add(tmp);
			}

			public String getSave() {
				 JSONArray a=new JSONArray();
					for (int x=0;x<lm.size();x++) {
							JSONObject o=new JSONObject();
							o.put("usr", lm.get(x).usr);
							o.put("fecha", lm.get(x).fecha);
							o.put("res", lm.get(x).res);
							a.put(a.length(), o);
					}
					return a.toString();
			}

			public void load(String txt) {
					if(txt.isEmpty())return;
					JSONArray a=new JSONArray(txt);
					for(int x=0;x<a.length();x++)  {
							JSONObject o=a.getJSONObject(x);
							logaux tmp=new logaux();
							tmp.usr=o.getInt("usr");
							tmp.fecha=o.getString("fecha");
							tmp.res=o.getString("res");
							lm.add(tmp);
					}
			}
}
