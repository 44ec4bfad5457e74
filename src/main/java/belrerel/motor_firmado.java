/*
 * Fills the single-signature placeholders before any page is built. When fileImage is set, the
 * regent name and code are blanked, and _espacio_firma_ becomes an image tag under the owner's
 * cl_images folder. That tag is sized by imageAjuste when it is positive, so 120 gives
 * width='120px'. When fileImage is empty, the signature space is emptied instead.
 */
package belrerel;

import main.iocomun;

public class motor_firmado extends motor_paginas
     { 
             
     public motor_firmado(orden_servicios os, String destino, String membrete, boolean historicMode, boolean saveTrees)
        {
        super( os, destino, membrete, historicMode,saveTrees );
              
        int imageAjuste = iocomun.toint(os.gv("imageAjuste"));
        String fileImageName = os.gv("fileImage");                

        String s1="";
        if ( imageAjuste > 0 )
           s1 = "width='"+ imageAjuste+"px'";

        if ( fileImageName.isEmpty() )
           {
           os.dv("_espacio_firma_","");
           }
        else
           {
           os.dv( "_nombreregente_","");
           os.dv( "_codigo_","");
           os.dv( "_espacio_firma_","<img src='_server_/"+os.env.getInf().owner+"_lib/cl_images/"+escapeAttr(fileImageName)+"' "+ s1 +">" );              
           }              

        }                        

     /**
      * & is replaced first so that the entities added by the later replacements are not escaped a
      * second time; a'b.png becomes a&#39;b.png.
      */
     private static String escapeAttr( String s )
        {
        return s.replace("&","&amp;")
                .replace("'","&#39;")
                .replace("\"","&quot;")
                .replace("<","&lt;")
                .replace(">","&gt;");
        }
     }
