/*
 * Builds the report with one signature block per validating user instead of a single signature.
 * The inherited fill order puts every checked, validated service on one page, and
 * page_only_servicios collects the distinct validators of that page into micIds. It adds an MQC
 * name line wherever the validator changes, then appends a frame with one placeholder block per
 * validator. Those blocks carry tags such as _idi_nombre:00042_idf_. finalFirma later swaps any
 * firmaframe section for a frame built from firmantes, then resolves every tag against
 * uti_usuarios2, choosing output by destino.
 */
package belrerel;

import java.io.File;
import java.util.ArrayList;

import main.iocomun;
import main.iors;

public class motor_multiplefirma extends motor_corrido
     {
     /**
      * Distinct validator ids for the page being built; getOnePage clears the list, so each page
      * lists only its own validators.
      */
     ArrayList<Integer> micIds = new ArrayList<>();     
     /**
      * Starts with quien_firmara_en_papel, so it always holds one id and the firmaframe
      * replacement in finalFirma can run.
      */
     ArrayList<Integer> firmantes = new ArrayList<>();
            
     public motor_multiplefirma(orden_servicios os, String destino, String membrete, boolean historicMode, boolean saveTrees)
          {
          super( os, destino, membrete, historicMode,saveTrees );          
          firmantes.add( os.quien_firmara_en_papel );
          }

    /**
     * Returns the validator of the service after the given position, or -1 when that position is
     * past the end or holds a page marker.
     */
    private int getNextMic( int serorderPSER )
       {
       int res = -1;
       
       int next = serorderPSER+1;
       if ( next < serorder.size() )
           {                          
           int nextSer = serorder.get(next);
           if ( nextSer != -1 )
               res = os.ser[nextSer].validadoPor; 
           }
       
       return res;
       }                              

    private String getDocName( int id )
        {
        String res ="";
        iors rs = os.env.getIODB();
        
        rs.sqlselect("Select nombre from uti_usuarios2 where id="+id );
        res = rs.get("nombre");
        rs.close();
        
        return res;
        }

    /**
     * Keeps first-seen order and ignores repeats, so the frame shows each validator once.
     */
    private void addMic( int id )
       {
       for ( int x=0;x<micIds.size();x++)
           if ( micIds.get(x) == id )
              return;
       micIds.add( id );       
       }                     

    @Override
    protected String page_only_servicios()
          {
          int p = serorder.get(pser);          
          
          // A leading -1 is consumed here, so the next call starts on a real service.
          if ( p == -1 ) //Grupo sin info
             {
             pser++; //Esto debe estar porque sino se cae ya que presenta p == -1 como no valido
             return "";
             }          
          
          // The frame and group heading format come from the first service on the page.
          os.ser[p].setup_style( 0 );
          String marco = os.ser[p].getPageFrame_no_inicio_final();
          String grupoFormatHtml = os.ser[p].getGrupoHtmlInicio();
          String tmpControl = "";

          StringBuilder pagina = new StringBuilder();              
          StringBuilder grupo = new StringBuilder();                                                          
          
          grupo.append(tmpControl);

          while ( pser < serorder.size() )
            {
            p = serorder.get(pser);
            
            if ( p == -1 )
                {
                pser++;
                break;
                }
                
            int actualMicrobiologo = os.ser[p].validadoPor;
            addMic(actualMicrobiologo);
            String htmlSer = os.ser[p].getPrintServicio( multiPageMotor() );            
            String gruponame = os.ser[p].getGrupoName();

            int nextMic = getNextMic(pser);
            // addMic has just run, so micIds is never empty here and the line is added whenever
            // the next validator differs. That includes the last service, where nextMic is -1. For
            // validators 7, 7, 9 the line appears after the second and third services.
            if ( (actualMicrobiologo != nextMic) && ( (nextMic != -1) || (micIds.size()> 0) || (firmantes.size()>0) ))
               {
               String tmp = os.ser[p].getMetodoStyleLine();
               tmp = tmp.replace( "_metodo_", "MQC:"+getDocName(actualMicrobiologo));              
               // The style line's inicio text becomes mulfir, which keeps these lines apart from
               // the group heading lines.
               tmp = tmp.replace("inicio"  ,"mulfir");                              
               htmlSer += tmp;
               }
                        
            // tmpControl starts empty, so the first service always gets a heading; after that, a
            // heading appears only when the group name changes.
            if ( !gruponame.equals(tmpControl) )
                {
                String grupoHtml = grupoFormatHtml.replace("_inicio_", os.ser[p].getGrupoName() );
                grupo.append(grupoHtml);                
                tmpControl = gruponame;                
                }                
                 
            grupo.append(htmlSer);
            pser++;
            }

          pagina.append(grupo);                  
          pagina.append( createFirmaFrame(micIds) );
          marco = marco.replace("_conte_", pagina);

          return marco;
          }          
    
    /**
     * Joins the blocks from getFlotante(int) for each id, in list order, into the _firmas_ slot of
     * flotante_mfframe.html.
     */
    protected String createFirmaFrame( ArrayList<Integer>mics )
       {
       String frame = os.env.file_get_contents( os.env.getIolabDir()+"/flotante_mfframe.html" );
       StringBuilder tmp2 = new StringBuilder();
       for ( int x=0;x<mics.size();x++)
           tmp2.append( getFlotante( mics.get(x)));
       frame = frame.replace( "_firmas_", tmp2.toString() );     
       return frame;        
       }      
    
    /**
     * Same as the inherited page build, except that micIds is reset first and _firma_ is emptied,
     * because signatures come only from the frame that page_only_servicios appends.
     */
    @Override
    protected String getOnePage()
       {
       micIds.clear();
       
       String s = "<div _page_change_>"+getPage();       
       s = s.replace("_company_", getCompany());
       s = s.replace("_paciente_", getPaciente());               
       s = s.replace("_firma_", "");


       String tmp = "<table cellpadding='0' cellspacing='0'>"+page_only_servicios()+"</table>";                            
       s = s.replace("_body_", tmp);
       s = s+"</div>\n";
       return s;
       }    
    
    /**
     * Turns flotante_mf.html into a block for one user, with line breaks removed. Id 42 is padded
     * to 00042 and gives the tags _idi_nombre:00042_idf_, _idi_codigo:00042_idf_ and
     * _idi_firma:00042_idf_. If the file is missing the block is empty.
     */
    protected String getFlotante( int id )
       {
       String ffirma="";
       File f= new File( os.env.getIolabDir()+"/flotante_mf.html");
       if ( f.exists() )
            {
            ffirma = os.env.file_get_contents( os.env.getIolabDir()+"/flotante_mf.html");

            String xid = iocomun.padLeft(iocomun.tostr(id),'0',5 );                 
            ffirma = ffirma.replace("\n","");
            ffirma = ffirma.replace("\r","");
            ffirma = ffirma.replace( "_nombreregente_","_idi_nombre:"+xid+"_idf_");
            ffirma = ffirma.replace( "_codigo_","_idi_codigo:"+xid+"_idf_");
            ffirma = ffirma.replace( "_espacio_firma_","_idi_firma:"+xid+"_idf_" );
            }
       return ffirma;
       }     

    /**
     * Both single-signature hooks return nothing, so only the tagged blocks produce signatures.
     */
    @Override
    protected String getFirma()
       {
       return "";
       }    
        
    @Override
    protected String getFlotante()
       {
       return "";
       }    
    
    @Override
    protected String finalFirma( String htmlpage )
            {
            if ( firmantes.size() > 0 )
                {
                int p = htmlpage.indexOf("<!--firmaframe-->");
                if ( p > 0 )
                    {
                    int f= htmlpage.indexOf("<!--/firmaframe-->",p);
                    if ( f > 0 )
                        {
                        // 18 is the length of <!--/firmaframe-->, so the replaced text includes
                        // the closing marker.
                        f+=18;
                        String frameViejo = htmlpage.substring(p, f);
                        String nuevoFrame = createFirmaFrame( firmantes );
                        htmlpage = htmlpage.replace(frameViejo, nuevoFrame );
                        }
                    }                
                }
            
            
            ArrayList<Integer> micros = new ArrayList<>();
            String b1 = "_idi_";
            String b2 = "_idf_";
            // Collects each distinct id from the tags. The text between _idi_ and _idf_, such as
            // nombre:00042, is split on ':' and its second part is parsed to 42.
            int p = htmlpage.indexOf(b1);          
            while ( p > 0 ) 
               {
               int f = htmlpage.indexOf(b2,p);
               p += b1.length();
               String xx = htmlpage.substring(p, f);
               String yy[] = xx.split(":");
               boolean found = false;
               int okid = iocomun.toint(yy[1]);
               for ( int x=0;x<micros.size()&&!found;x++)
                   {
                   if ( micros.get(x) == okid )
                      found = true;
                   }
               if ( !found )
                  micros.add(okid);
               p = htmlpage.indexOf(b1,f);
               }               
            
           // One result set is reused for the query of each id and closed after the loop.
           iors rs = os.env.getIODB();                               
           for ( int x=0;x<micros.size();x++)
              {
              String xid = iocomun.padLeft(iocomun.tostr(micros.get(x)),'0',5 );                 
              rs.sqlselect("Select nombre,codcole,firma,adjancho from uti_usuarios2 where id="+ micros.get(x) );  
              String re1 = "_idi_nombre:"+xid+"_idf_";
              String re2 = "_idi_codigo:"+xid+"_idf_";
              String re3 = "_idi_firma:"+xid+"_idf_";
              // For mail or history output, name and code are removed. The signature becomes an
              // image scaled by adjancho when use_firma is yes, or a text line with the name and
              // professional code otherwise.
              if ( destino.equals(destino_correo) || destino.equals(destino_historic) )
                  {
                  htmlpage = htmlpage.replace( re1, "" );
                  htmlpage = htmlpage.replace( re2, "" );

                  if ( os.env.getInf().use_firma.equals("yes") )
                      {
                      String s1="";
                      if ( rs.getint("adjancho") > 0 )
                         s1 = "width='"+ rs.getint("adjancho")+"px'";
                      htmlpage = htmlpage.replace( re3, "<img src='_server_/"+os.env.getInf().owner+"_lib/cl_images/"+rs.get("firma")+"' "+ s1 +">" );                      
                      }
                  else
                      {                     
                      htmlpage = htmlpage.replace( re3, "Firma MQC: "+ rs.get("nombre")+", c\u00f3digo: "+ rs.get("codcole")  );
                      }                        
                  }

              else
                  {
                  // For other destinations, name and code are filled in and a blank rule is left
                  // for a handwritten signature.
                  htmlpage = htmlpage.replace( re1, rs.get("nombre") );
                  htmlpage = htmlpage.replace( re2, rs.get("codcole") );
                  htmlpage = htmlpage.replace( re3, "______________________________________" );
                  }
              }        

           rs.close();
           
           return htmlpage;
           }
     
    @Override
    public boolean isMultipleFirma()
        {
        return true;
        }    
     

     }
