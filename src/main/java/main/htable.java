/*
 * Fills an HTML report template. setmac loads the template, and handreport extracts the line
 * formats between pairs of macline markers and the total formats between mactotal markers, leaving
 * _data_ where the first line format stood. Rows are built with bl, d and el, totals with bt, t
 * and et, and all of them accumulate in s, which get substitutes for _data_.
 */
package main;

public class htable
	{
	private String mac="";
	private String macline[]=null;
	int cml=0;
	private String mactotal[]=null;
	private String tmpline="";
	private String tmplinet="";
	private StringBuilder s=new StringBuilder();
	int cd=0;
	
	
	
	
	public void handreport()
		{
		s.delete(0,s.length());
		macline=null;
		mactotal=null;
		cd=0;
		cml=0;
		
		// -------- primero macline --------
		String tok="macline";

		int c=cuantos(tok);

		// Markers come in pairs around each format; an odd count aborts and leaves macline null.
		if (c%2!=0)
			{
			System.out.println("handreport 1: Machote mal formado (macline)");
			return;
			}
		c=c/2;
		if (c>0) macline=new String[c];
		int fll=0;
		
		int p=mac.indexOf(tok);
		// Each pass takes the text between one marker and the next, so
		// "maclineA%1maclinemaclineB%1macline" yields A%1 and B%1.
		while (p>0)
			{
			p=p+tok.length();
			int f=mac.indexOf(tok,p);
			macline[fll]=mac.substring(p,f);
			macline[fll]=macline[fll].replace("-->",tmplinet);
			macline[fll]=macline[fll].replace("<!--",tmplinet);
			f=f+tok.length();
			p=mac.indexOf(tok,f);
			fll++;
			}
		
		// quito las marcas macline
		mac=mac.replace(tok,"");
		
		// ahora borro todas las lineas, la primera queda marcada con _data_ para saber en donde estoy
		for (int x=0;x<fll;x++)
			{
			if (x==0)
				{
				// solo 1 vez...
				int pp=mac.indexOf(macline[x]);
				// Only the first format's position becomes _data_; the remaining formats are
				// deleted.
				mac=mac.substring(0,pp)+"_data_"+mac.substring(pp+macline[x].length(),mac.length());
				}
			else
				{
				mac=mac.replace(macline[x],"");
				}
			}
		
		
		
		// --------- ahora mactotal ---------
		tok="mactotal";
		c=cuantos(tok);
		if (c>0)
			{
			if (c%2!=0)
				{
				System.out.println("handreport 2: Machote mal formado (macline)");
				return;
				}
			
			c=c/2;
			if (c>0) mactotal=new String[c];
			int flt=0;
			
			p=mac.indexOf(tok);
			while (p>0)
				{
				p=p+tok.length();
				int f=mac.indexOf(tok,p);
				mactotal[flt]=mac.substring(p,f);
				f=f+tok.length();
				p=mac.indexOf(tok,f);
				flt++;
				}
			
			// quito las marcas mactotal
			mac=mac.replace(tok,"");
			// ahora borro todas las lineas
			for (int x=0;x<flt;x++)
				{
				mac=mac.replace(mactotal[x],"");
				}
			
			
			// fin mactotal
			}
		}
	
	private int cuantos(String buscar)
		{
		int res=0;
		int p=mac.indexOf(buscar);
		// A marker at position 0 is not counted, because the loop requires p>0.
		while (p>0)
			{
			res++;
			p=mac.indexOf(buscar,p+1);
			}
		return res;
		}
	
	
	
	public void setmac(String t)
		{
		mac=t;
		}
	
	public void append(String tmp)
		{
		s.append(tmp);
		}

	public String get()
		{
		// mac is overwritten, so later calls find no _data_ left and return the same text.
		mac=mac.replace("_data_",s.toString());
		return mac;
		}
	
	public StringBuilder get2()
		{
		return s;
		}
	
	public int size()
		{
		return s.length();
		}
	
	public void bl()
		{
		// beginline
		if (macline==null) return;
		// Placeholders are numbered from %1, so each line restarts its counter at 1.
		cd=1;
		tmpline=macline[cml];
		}
	
	public void replaceLine(String search, String value)
		{
		tmpline=tmpline.replace(search,value);
		}
	
	public void setmacline(int n)
		{
		if (macline==null || macline.length<=0)
			{
			System.out.println("setmacline: Sin formatos de linea posiblemente olvido llamar a handreport");
			return;
			}			
		
		if (n>=0 && n<macline.length) cml=n; else System.out.println("setmacline: (htable,setmacline)Reporte no tiene tantos formatos de linea:"+iocomun.tostr(n));
		
		}
	
	public String getmacline(int n)
		{
		String res="";	
		if (n>=0 && n<macline.length) res=macline[n];
		return res;
		}
	
	
	public void d()
		{
		d("");
		}

	public void d(String tmp)
		{
		// agrego un dato a la linea
		if (tmp==null) tmp="";
		// Null or empty values become &nbsp; rather than empty cells.
		if (tmp.isEmpty()) tmp="&nbsp;";
		try
			{
			// replaceFirst treats "%"+cd as a regex, so "%1" also matches inside "%10"; tmp goes
			// in as plain text, $ and backslash included.
			tmpline=tmpline.replaceFirst("%"+cd,java.util.regex.Matcher.quoteReplacement(tmp));
			}
		catch (Exception e){}
		cd++;
		 }
	
	public void d(double dd)
		{
		d(iocomun.tostr(dd));
		}
	
	public void el()
		{
		s.append(tmpline);
		tmpline="";
		}
	
	public void bt(int n)
		{
		if (mactotal==null) return;
		cd=1;
		tmplinet=mactotal[n];
		}
	
	public void doline()
		{
		bl();
		d("");
		el();
		}
	public void t(String tmp)
		{
		// agrego un dato de total
		if (tmplinet!=null)
			{
			if (tmp.isEmpty()) tmp="&nbsp;";
			// Unlike d, this replace is literal and fills every occurrence of the placeholder.
			tmplinet=tmplinet.replace("%"+cd,tmp);
			cd++;
			}
		}
	public void et()
		{
		s.append(tmplinet);
		}
	
	public void replace(String label, String value)
		{
		mac=mac.replace(label,value);
		}
	
	public void dbla(String xx)
		{
		// Values equal to zero are printed as an empty cell.
		if (iocomun.todouble(xx)==0)
			d("");
		else
			d(xx);
		}
	
	
	}
