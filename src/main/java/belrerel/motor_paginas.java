/*
 * Builds multi-page reports. build_report reads the page template's body height, defineFillOrder
 * lays the services out in serorder, and getPages calls getOnePage repeatedly until the shared
 * cursor pser reaches the end of serorder. In serorder each entry is an index into os.ser and -1
 * marks a forced page end. page_only_servicios fills one page with services while their heights
 * fit, and subclasses change the layout by overriding it or defineFillOrder. A notice that lists
 * unchecked services is added after the pages when not everything is validated.
 */
package belrerel;

import java.io.File;
import java.util.ArrayList;

import main.iocomun;

public class motor_paginas extends motor_clasico
    {
    int pageHeight = 0;
    /**
     * Pixels per inch used to turn the template's inch height into the same units as
     * getFinalHeight.
     */
    int printerYResolution=96;
    
    //Servicios check, validados,nuevapagina, ordenar por grupo
    //Cada vez que quiero acceder a un servicio no se utiliza directamente el array de os.ser[],
    //Se utiliza el array de serorder e ir por aqui al servicio.
    //Si el array ordenado contiene -1 esto me dice que es final de una pagina
    //Si vuelvo a poner -1 es final de pagina y abro otra.
    
    ArrayList<Integer> serorder = new ArrayList<>();
    /**
     * Read position in serorder, shared by getPages and page_only_servicios; each page continues
     * where the previous one stopped.
     */
    int pser = 0;
    
    public motor_paginas(orden_servicios os, String destino, String membrete, boolean historicMode, boolean saveTrees)
       {
       super(os, destino, membrete, historicMode,saveTrees);
       }

    @Override
    protected String build_report(boolean printAll,boolean useLink )
       {               
       // Only the descriptions of unchecked services go into the partial-delivery notice that
       // follows the pages.
       if ( !os.todovalidado )
          {
          pen.append("<table width='600px'>");
          pen.append("<tr><td><b>ENVIO PARCIAL</b> quedando pendiente los siguientes resultados</td></tr>");
          for ( int x=0;x<os.ser.length;x++)
             if ( !os.ser[x].isChecked() )
                pen.append("<tr><td style='padding-left:1in'>"+ os.ser[x].getDescrip().toUpperCase()+"</td></tr>" );
          pen.append("</table>");
          }              
        
       String s = getPage();
       // This must run before getPages, because page_only_servicios compares service heights
       // against pageHeight.
       pageHeight = findPageHeight(s);
       defineFillOrder();
       String tmp = getPages(); 

       String header = getHeader(useLink);

       String xx="";
       if ( pen.length() > 0  )
          xx = "<div>"+pen.toString()+"</div>";

       header = header.replace( "_conte_",tmp+xx );
       os.env.file_put_contents( os.env.createtmpname("html"), header );
       return header;
        
       }

    @Override
    protected String getHeader( boolean useLink )
     {
     String res = super.getHeader(useLink);
     
     // Scripts and the load() call are removed, so the report is static HTML.
     res = removeTags( res,"script");

     res = res.replace("onload='load()'","");

     // With links, the install's own res.css is preferred when it exists; otherwise the shared lib
     // copy is used, and the style slot is emptied.
     if ( useLink )
        {
        String l = "<link rel='stylesheet' href='_server2_/lib/res.css' >";

        File f = new File( os.env.getIolabDir()+"/res.css" );
        if ( f.exists() )
          l = "<link rel='stylesheet' href='_server2_/lib"+os.env.getInf().iolabDir+"/res.css' >";

        res = res.replace( "_style_","");

        res = res.replace( "</head>", l+"\n</head>");
        }
     else
        {        
        File f = new File( os.env.getIolabDir()+"/res.css" );
        if ( f.exists() )
           {
           File f2 = new File( os.env.getIolabDir()+"/prnres.css" );                         
           // Inline styles use prnres.css for the destino_correo destination when that file exists,
           // then the install's res.css, then the owner lib's res.css.
           if ( destino.equals( destino_correo) && f2.exists() )
             res = res.replace( "_style_",os.env.file_get_contents( os.env.getIolabDir()+"/prnres.css"));               
           else
             res = res.replace( "_style_",os.env.file_get_contents( os.env.getIolabDir()+"/res.css"));
           }
        else
           {
           res = res.replace( "_style_",os.env.file_get_contents( os.env.getOwnerLib()+"/res.css"));
           }
        }

     return res;
     }      
    
    /**
     * Reads the tbody height from the template: height:9.5in gives 9.5 × 96 = 912 pixels. It keeps
     * 480 when the marker or closing quote is missing or the value is not positive.
     */
    private int findPageHeight( String xx )
       {
       int res = 480;
       String busco="<tbody style='height:";
       int p = xx.indexOf(busco);
       if ( p >= 0 )
          {
          p = p + busco.length();
          int f = xx.indexOf("'", p);
          if ( f >= 0 )
             {
             String yy = xx.substring(p, f);
             yy = yy.replace("in", "");
             double tmp = iocomun.todouble(yy);
             tmp *= printerYResolution;
             if ( tmp > 0.00 )
                res = (int)tmp;
             }
          else 
             os.env.sl( "No encontre comilla final en string:"+ busco +" en page.html" );
          }
       else 
          os.env.sl( "No encontre la string:"+ busco +" en page.html" );
            
       return res;
       }
    
    private String getPages()
       {
       StringBuilder ps = new StringBuilder();
       
       while ( pser < serorder.size() )
          {
          String onepage= getOnePage();
          // Every page except the last gets a page-break style, so no blank sheet follows the
          // report.
          if ( pser < serorder.size() )   
             onepage = onepage.replace( "_page_change_", "style='page-break-after: always'" );
          else 
             onepage = onepage.replace( "_page_change_", "" );
          ps.append(onepage);
          }
          
       return ps.toString();
       }
    
    protected String getOnePage()
       {
       String s = "<div _page_change_>"+getPage();       
       s = s.replace("_company_", getCompany());
       s = s.replace("_paciente_", getPaciente());               
       s = s.replace("_firma_", getFirma());

       String tmp = "<table cellpadding='0' cellspacing='0'>"+page_only_servicios()+"</table>";                            
       s = s.replace("_body_", tmp);
       s = s+"</div>\n";
       return s;
       }      
    
    
    protected boolean found( int pos )
       {
       for ( int x=0;x<serorder.size();x++)       
             if ( serorder.get( x ) == pos )
                return true;
       return false;
       }
    
    /**
     * First pass: each checked, validated service marked for a new page gets its own page as x,
     * -1, in group order. Second pass: the remaining services per group, with -1 between groups
     * but not after the last. For groups [3,5], services 0 (group 3), 1 (group 3, new page) and 2
     * (group 5), the result is [1,-1,0,-1,2].
     */
    protected void defineFillOrder() 
       {             
       int[] grupos = cuantosGrupos();
       if (grupos == null)
          {
          // The error is recorded in answer and serorder stays empty, so getPages makes no pages.
          answer.put("error", "resultados.getPrintServicios grupos en nulo");
          return;
          }

        // Busco los servicios con nueva pagina
        for (int g = 0; g < grupos.length; g++)
           {
           for (int x = 0; x < os.ser.length; x++)
              {
              if (os.ser[x].isChecked() && os.ser[x].isValidado() && os.ser[x].isNuevaPagina() && grupos[g] == os.ser[x].getGrupo() )
                 {
                 serorder.add(x);
                 serorder.add(-1);
                 }
              }
           }

        // Busca el resto de la informacion ordenada por grupo
        for (int g = 0; g < grupos.length; g++)
           {
           boolean added = false;
           for (int x = 0; x < os.ser.length; x++)
              {
              if (!os.ser[x].isChecked() || !os.ser[x].isValidado() )
                 continue;
              // found skips services the first pass already placed.
              if (grupos[g] == os.ser[x].getGrupo() && !found(x))
                 {
                 serorder.add(x);
                 added = true;
                 }
              }
           if ( added && (g+1 < grupos.length ) )
              serorder.add(-1);
           }
       }
    
    //Creo la pagina de acuerdo a las caracteristicas imprimo todos los servicios que entran en la
    //pagina. Todos comienzan en el mismo grupo
    protected String page_only_servicios() 
        {
        // A -1 under the cursor produces an empty body and is consumed, so getPages moves on.
        int p = serorder.get(pser);
        if ( p == -1 ) //Grupo sin info
           {
           pser++; //Esto debe estar porque sino se cae ya que presenta p == -1 como no valido
           return "";
           }
        os.ser[p].setup_style( 0 );
        String marco  = os.ser[p].getPageFrame();
        boolean pri = true;
        int pageSize = 0;

        StringBuilder pagina = new StringBuilder();                                          
        StringBuilder grupo = new StringBuilder();
        
        while ( pser < serorder.size() )
            {
            p = serorder.get(pser);
            if ( p == -1 )
                {
                pser++;
                break;
                }
            
            String htmlSer = os.ser[p].getPrintServicio( multiPageMotor() );
            int sersize = os.ser[p].getFinalHeight();

            // Heights accumulate until the next service would exceed pageHeight. With 912 and
            // heights 500, 400, 100, the third breaks out unconsumed and starts the next page.
            if ( pageSize+sersize <= pageHeight )
               {
               pageSize += sersize;               
               grupo.append(htmlSer);
               pri = false;
               pser++;
               }
            else
               {
               // A service taller than a whole page is still placed when it is first, because
               // otherwise pser would never advance and getPages would loop forever. A -1 right
               // after it is consumed so that no empty page follows.
               if ( pri )
                  {
                  grupo.append(htmlSer);
                  pser++;
                  if ( pser < serorder.size() && serorder.get(pser) == -1 )
                     pser++;
                  }
               break;
               }
            }

        pagina.append(grupo);          
        pagina.append( getFlotante());              

        marco = marco.replace("_conte_", pagina);
        return marco;
        }
    
    @Override    
    protected boolean multiPageMotor() { return true; }
    
    }
