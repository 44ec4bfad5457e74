/*
 * Resolves the directory layout under /home/java and wraps small file, date and logging utilities
 * around it. The layout covers client folders per owner plus app, preference and run folders.
 * Owner, drive, printer map and database credentials are read from the inf settings object, which
 * loadCustomer passes this object to. conectDB opens the MySQL connection held in conn, which
 * getConection returns, and ioerror records failures through a database command built on this
 * object. ccUso tracks open database elements: discountUso lowers it, and close warns while it is
 * still above zero.
 */
package main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class entorno
	{
	/**
	 * Fixed suffix that getRootDir prefixes with a drive; many other getters hard-code /home/java
	 * without any drive.
	 */
	private final String rootDir="/home/java";

	public int screenWidth=1024;
	public int screenHeight=768;
	public int screenX=0;
	public int screenY=0;
	public String param="";
	private Connection conn=null;
	/**
	 * Count of database elements still open; discountUso decrements it, and close reports a
	 * nonzero value and then resets it.
	 */
	int ccUso=0;
	public boolean changesuc=false;
	protected inspar inf=new inspar();
	public int IdEstacion=0;
	public String lastError="";
	public String running_db="";

	public static int stdLineHeight()
		{
		return 26;
		}
	
	public String getRootDir()
		{
		// When the marker file checked by isDeveloperSourcecode exists, drive d: is forced;
		// otherwise inf.drive is used, so a drive of "c:" yields "c:/home/java".
		String drive=inf.drive;
		if (isDeveloperSourcecode()) drive="d:";
		return drive+rootDir;
		}
	public boolean isDeveloperSourcecode()
		{
		File f=new File("d:/home/vb_nunca_borrar.txt");
		return f.exists();
		}

	public String getOwnerLib()
		{
		return getRootDir()+"/clientes/"+inf.getOwner()+"/lib";
		}

	public String getIolabDir()
		{
		// iolabDir and imagesDir are appended directly to the lib path, so they must begin with a
		// separator to name a sub-folder.
		return getOwnerLib()+inf.iolabDir;
		}
	
	public String getImagesDir()
		{
		return getOwnerLib()+inf.imagesDir;
		}
	
	public String getTmpDir()
		{
		return getRootDir()+"/clientes/"+inf.getOwner()+"/tmps";
		}

	public String getIolabModuleXmls(String moduleName)
		{
		return getRootDir()+"/app/iolab/"+moduleName;
		}

	
	public String getTmpDisenoDir()
		{
		return getTmpDir()+"/diseno";
		}
		
	public String getPrefeDir(String sistema)
		{
		String tmp="/home/java/pref";
		// MkDir creates only one level, so the pref folder is made before the per-system folder
		// inside it.
		MkDir(tmp);
		tmp+="/"+sistema;
		MkDir(tmp);
		return tmp;
		}

	public String getlocalestmp()
		{
		return "/home/java/clientes/"+inf.getOwner()+"/tmps/localestmp";
		}
	
	public String getSucInstall()
		{
		String xx="/home/java/clientes/"+inf.getOwner()+"/tmps/suc_install";
		MkDir(xx);
		return xx;
		}

	
    public String getImagePath()
		{
		return "file:/home/java/iorun/images/";
		}

    
    public String getDebugDir()
    	{
    	String res="/home/java/iorun/debug";
    	File f=new File(res);
    	// File.mkdir creates a single level, so this relies on /home/java/iorun already existing,
    	// as checkDirs ensures.
    	if (!f.exists()) f.mkdir();
    	return res;
    	}
    
    public String getIoRunDir()
    	{
    	return "/home/java/iorun";
    	}

    public String getIoRunDirLib()
		{
		return "/home/java/iorun/lib";
		}
    
    public String getOwnerTmpsUrl()
    	{
    	return "/"+inf.getOwner()+"_tmps";
    	}
	
    
    public String getlocales()
    	{
    	return getTmpDir()+"/locales";
    	}
    
    public String getapps()
    	{
    	return "/home/java/app";
    	}

    public boolean islinux()
    	{
    	return false;
    	}
    
    public void MkDir(String path)
    	{
    	File f=new File(path);
    	// Existing paths are left untouched; a failed mkdir is only printed, not thrown, so
    	// callers carry on without the folder.
    	if (f.exists()) return;
    	if (!f.mkdir())
    		{
    		System.out.println("No pude crear:"+path);
    		}
    	}
    
    public String getPdfConvertidor()
    	{
    	return "/home/java/iorun/wkhtmltopdf/wkhtmltopdf.exe";
    	}

    
	public void checkDirs()
		{
    	// Each parent is created before its children because MkDir uses File.mkdir, which does not
    	// create missing parents.
    	MkDir("/home");
    	MkDir("/home/java");
    	MkDir("/home/java/app");
		MkDir("/home/java/pref");
    	
    	MkDir("/home/java/clientes");
		// With an empty owner name the per-client folders are skipped, since they would all
		// collapse onto /home/java/clientes.
		if (!inf.getOwner().isEmpty())
			{
			MkDir("/home/java/clientes/"+inf.getOwner());
			MkDir("/home/java/clientes/"+inf.getOwner()+"/tmps");
			MkDir("/home/java/clientes/"+inf.getOwner()+"/lib");
			MkDir("/home/java/clientes/"+inf.getOwner()+"/tmps/locales");
			MkDir("/home/java/clientes/"+inf.getOwner()+"/tmps/localestmp");
			MkDir("/home/java/clientes/"+inf.getOwner()+"/tmps/diseno");
			}
    	MkDir("/home/java/image");
    	MkDir("/home/image");
    	MkDir("/home/image/iofx");
    	MkDir("/home/image/iofx/images");
    	MkDir("/home/java/iorun");

    	}

    
    public void log_to_file(String filename,String info)
    	{
    	try
    		{
		    // Opened in append mode, so each call adds info to the end of the file; any write
		    // error is silently ignored.
		    FileWriter fstream = new FileWriter(filename,true);
		    BufferedWriter out = new BufferedWriter(fstream);
		    out.write(info);    
		    out.close();
		    fstream.close();    
    		}
    	catch (Exception e){}
    	}

    public void sl(String msg)
    	{
    	// Every message goes out at SEVERE level through the logger named InfoLogging, whatever
    	// its content.
    	Logger l=Logger.getLogger("InfoLogging");
    	l.log(Level.SEVERE,msg);
    	}
    
    public void ioerror(Exception e)
    	{
    	// backtrack detail...
		StringBuilder s=new StringBuilder();
        // Each stack frame becomes one line of the trace text.
        StackTraceElement[] stackElements = e.getStackTrace();
        for (int x=0;x<stackElements.length;x++)
        	{
        	s.append(stackElements[x]+"\n");
        	}
        
    		
    	String msg=e.toString();
    	// Quotes are removed because both texts end up inside single-quoted SQL literals in the
    	// other ioerror overload.
    	msg=msg.replace("'","");
    	msg=msg.replace("\"","");
    	
    	String trace=s.toString();
    	trace=trace.replace("'","");
    	trace=trace.replace("\"","");
    	
    	    	
    	ioerror(msg,trace);
    	}
    
    public void ioerror(String msg,String trace)
    	{
    	String fecha=iocomun.getFecha("yyyy-MM-dd HH:mm:ss");
    	// The owner label joins owner and branch number, so owner acme with branch 3 gives
    	// "acme-3".
    	String owner=inf.getOwner()+"-"+getSucursal_number();
    	
    	
    	msg=msg.replace("'","");
    	msg=msg.replace("\"","");
    	// Backslashes are dropped as well, so they cannot act as escapes inside the quoted
    	// literals of the statement below.
    	msg=msg.replace("\\","");
    	
    	trace=trace.replace("'","");
    	trace=trace.replace("\"","");
    	trace=trace.replace("\\","");
    	
    	// This insert is not executed here; its text is stored as the data column of a
    	// uti_acentral row tagged with table ee.
    	String sql="Insert into ioadmin.ee (owner,fecha,msg,trace) value ('"+owner+"','"+fecha+"','"+msg+"','"+trace+"')";
    	
    	// subo a la central	
		String sql2="insert into uti_acentral(keyvalue,data,tabla,sucursal,email) value (?,?,?,?,?)";
		
		ldb rs=new ldb(this);
		rs.bCmd(sql2,false);
		
		// Parameters follow the column list: an empty keyvalue, the ee statement as data, table
		// name ee, branch 0 and an empty email.
		rs.setString(1,"");
    	rs.setString(2,sql);
    	rs.setString(3,"ee");
    	rs.setInt(4,0);
    	rs.setString(5,"");
    	rs.eCmd();
    	rs.close();
    	
    	}
    
    
    public String file_get_resource(String file)
    	{
        StringBuilder contents = new StringBuilder();
        
        try {
        	// getResourceAsStream resolves the name relative to this class's package unless it
        	// starts with a slash; a missing resource yields an empty string.
        	InputStream is=getClass().getResourceAsStream(file);
        	if (is==null)
        		{
        		System.out.println("Error no pude leer:"+file);
        		return "";
        		}
            BufferedReader in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                    contents.append(str);
                    // Every line, the last included, is followed by the platform line separator,
                    // so lines "a" and "b" come back as "a"+sep+"b"+sep.
                    contents.append(System.getProperty("line.separator"));
            }
            is.close();
            in.close();
        } catch (IOException e){
        	System.out.println(e.toString());
        }
        
        return contents.toString();
    	}

	
    public String file_get_contents(String file,boolean quiet)
    	{
    	
    	// In quiet mode a missing file returns an empty string with no log entry; otherwise a read
    	// failure is logged via sl and whatever was read so far is returned.
    	if (quiet)
    		{
    		File f=new File(file);
    		if (!f.exists()) return "";
    		}
    	
        StringBuilder contents = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader ( new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                    contents.append(str);
                    contents.append(System.getProperty("line.separator"));
            }
            in.close();
        } catch (IOException e){
        	if (!quiet)
        		{
        		sl("(entorno:fgc) No pude leer archivo:"+file);
        		}
        	}
        return contents.toString();
    	}

    public String file_get_contents(String file,boolean quiet,String coding)
	{
	
	if (quiet)
		{
		File f=new File(file);
		if (!f.exists()) return "";
		}
	
    StringBuilder contents = new StringBuilder();
    try {
        // The charset name comes from coding; an unknown name throws UnsupportedEncodingException,
        // an IOException, so it is handled like a read failure.
        BufferedReader in = new BufferedReader ( new InputStreamReader(new FileInputStream(file), coding));
        String str;
        while ((str = in.readLine()) != null) {
                contents.append(str);
                contents.append(System.getProperty("line.separator"));
        }
        in.close();
    } catch (IOException e){
    	if (!quiet)
    		{
    		sl("(entorno:fgc) No pude leer archivo:"+file);
    		}
    	}
    return contents.toString();
	}
    
    public String file_get_contents(String file)
    	{
    	return file_get_contents(file,false);
    	}
    
  
    public void file_put_contents(String filename,String contents)
    	{
    	try
    		{
    		File f=new File(filename);
    		// Replaces any existing file with contents encoded as UTF-8; failures are logged, not
    		// thrown.
    		FileUtils.writeStringToFile(f,contents, "UTF-8");
    		}
    	catch (Exception e)
    		{
    		sl("No pude crear :"+filename);
    		}
    	}

    
    
	public String getLocalUri()
		{
		return inf.getLocalUri();
		}
	
	public String getInternetUrl(String sec)
		{
		return inf.getInternetUrl(sec);
		}
	
	
	public String getStackCall(Exception ex,boolean ashtml)
		{
		StringBuilder s=new StringBuilder();
        StackTraceElement[] stackElements = ex.getStackTrace();

        // In HTML mode each frame becomes one table row; otherwise frames are separated by
        // newlines.
        if (ashtml) s.append("<table cellpadding='0' cellspacing='0'>");
        for (int x=0;x<stackElements.length;x++)
        	{
        	if (ashtml)
        		{
        		s.append("<tr><td>"+stackElements[x]+"</td></tr>");
        		}
        	else
        		{
        		s.append(stackElements[x]+"\n");
        		}
        	}
        if (ashtml) s.append("</table>");
        return s.toString();
		}
	
	public String getStackCall(Exception ex)
		{
		return getStackCall(ex,true);
		}
    

	
	public void loadCustomer()
		{
		inf.loadCustomer(this);
		}
	
	public void setConection(Connection c)
		{
		// Swaps the connection reference without touching the previous connection, and clears
		// lastError.
		conn=c;
		lastError="";
		}
	

	public boolean conectDB(String ipserver,String port,String dbname)
		{
		lastError="";
		String url = "jdbc:mysql://"+ipserver+":"+port+"/"+dbname;
		try 
			{
			Class.forName("com.mysql.jdbc.Driver");
			// Any earlier connection is closed before it is replaced.
			if (conn!=null) conn.close();
			conn = DriverManager.getConnection(url, inf.server_local_usuario , inf.server_local_pass);


			// subo el max_allowed_packet
			iors rs=new ldb(this);
			// 10485760 bytes is 10 MiB; failing to set it only prints a notice, and the method
			// still returns true.
			if (!rs.commandQuery("SET GLOBAL max_allowed_packet=10485760"))
				System.out.println("No pude poner max_allowed_packet en 10m");
			rs.close();
			
			return true;
			}
		catch (Exception ex)
		 	{
		 	// On any failure the message and the URL are kept in lastError and false is returned.
		 	lastError="connectDB:"+ex.toString()+"parametros:"+url;
		 	System.out.println(lastError);
		 	return false;
		 	}
		}
	
	public String getSysCnfPath()
		{
		return "/home/java/cnf.xml";
		}
	
	public Connection getConection()
		{
		return conn;
		}

	
	public void close()
		{
		// Warns when ccUso shows elements not yet released, then resets the counter and closes the
		// connection.
		if (ccUso>0) sl("******** Elementos de base de datos sin cerrar ********");
		ccUso=0;
		try { if (conn!=null) conn.close(); } catch (Exception ex) { }
		conn=null;
		}
	
	public void discountUso()
		{
		ccUso--;
		}
	
	public String getSucursal_number()
    	{
    	return inf.sucursal_numero;
    	}
    
	public String getEstacion()
    	{
    	return inf.estacion;
    	}
    
    public boolean soyNodo()
    	{
    	// Exact, case-sensitive match on "yes"; any other value means this is not a node.
    	return inf.soy_nodo.equals("yes");
    	}
	
	public inspar getInf()
		{
		return inf;
		}

    public String default_or_clientlib(String module,String filename)
		{
		String file="";
		String appFile=getRootDir()+"/iolab/"+module+"/"+filename;
		String customFile=getIolabDir()+"/"+filename;
				
		File f=new File(customFile);
		// A copy in the client's iolab folder takes precedence over the application default under
		// iolab/module.
		if (f.exists())
			{
			file=file_get_contents(customFile);
			}
		else
			{
			file=file_get_contents(appFile);
			}
				
		return file;
		}

    public String resource_or_clientlib(String path,String filename)
    	{
			// desde resource
			String file=file_get_resource(path+"/"+filename);
			
			// si el cliente tiene su propia version, esa manda
			String customFile=getIolabDir()+"/"+filename;
      File f=new File(customFile);
      if (f.exists())
      	{
      	file=file_get_contents(customFile);
      	}
        
        return file;
    	}
    
    public String getfiledate(String tmp)
    	{
    	String res="";
    	File tmp1=new File(tmp);
    	// A missing file gives an empty string; otherwise the modification time is formatted in
    	// the default time zone.
    	if (tmp1.exists())
    		{
    		DateTime dt = new DateTime(tmp1.lastModified());
    		DateTimeFormatter ifmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    		res=ifmt.print(dt);
    		}
    	return res;
    	}
    
    public void touch(String ff,long lm)
    	{
    	File f=new File(ff);
    	// Missing files are ignored, and the result of setLastModified is not checked.
    	if (f.exists()) 
    		{
    		f.setLastModified(lm);
    		}
    	}
    
    public void touch(String ff,String fecha)
    	{
    	// The date is parsed as yyyy-MM-dd HH:mm:ss; an empty date gives 0, which sets the time to
    	// the epoch.
    	touch(ff,datetolong(fecha,"yyyy-MM-dd HH:mm:ss"));
    	}

    public static long datetolong(String fecha,String formato)
		{
		if (fecha.isEmpty()) return 0;
		fecha=fecha.trim();
		formato=formato.trim();
		// Joda's parse throws IllegalArgumentException when the trimmed text does not match the
		// pattern.
		DateTime dateTime = DateTime.parse(fecha, DateTimeFormat.forPattern(formato));
		long millis = dateTime.toDateTime().getMillis();
		return millis;
		}
    
    public boolean copyfile(String source,String desti)
    	{
    	try
			{
			File f1=new File(source);
			if (f1.exists())
				{
				File f2=new File(desti);
		    	// The target is deleted first; a missing source returns false, and copy errors are
		    	// logged and also return false.
		    	if (f2.exists()) f2.delete();
		    	FileUtils.copyFile(f1, f2);
		    	return true;
				}
	    	return false;
			}
    	catch (Exception ex)
    		{
    		sl("fail copyfile:"+ex.getMessage());
    		return false;
    		}
    	}
    
    public String get_jfxiepath()
    	{
    	return "/home/java/iorun/lib/jfxie.exe";
    	}
    
    public String resolvePrinter(String name)
		{
		// printer_map_names holds comma-separated left=right pairs, and the left side is returned
		// for a matching right side: "p1=caja,p2=cocina" with name cocina gives p2, and an
		// unmatched name comes back unchanged. Each non-empty pair must contain "=", or reading
		// zz[1] throws.
		String xx[]=inf.printer_map_names.trim().split(",");
		for (int x=0;x<xx.length;x++)
			{
			if (!xx[x].isEmpty())
				{
				String zz[]=xx[x].split("=");
				if (zz[1].equals(name)) return zz[0];
				}
			}
		return name;
		}
    
    public iors getIODB()
    	{
    	return new ldb(this);
    	}
    
    public boolean check_table_exists(String name,boolean useWeb)
    	{
    	iors rs=getIODB();
    	// A table counts as existing when the column listing returns at least one row.
    	rs.sqlselect("show columns from "+name, true);
    	boolean res=rs.reccount>0;
    	rs.close();
    	return res;
    	}

	public String createtmpname(String extension)
		{
		// Names follow the pattern yyyyMMddHHmmssSSS.extension inside the owner's tmps folder.
		String fecha=iocomun.getFecha("yyyyMMddHHmmssSSS");
    	String tmpname=fecha+"."+extension;
    	String res=getTmpDir()+"/"+tmpname;
    	return res;
		}
	}
