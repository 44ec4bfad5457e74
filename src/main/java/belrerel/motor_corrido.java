/*
 * Renders every checked and validated service into one continuous body built from the corrido.html
 * template in the resultados module folder. defineFillOrder puts all of those services into
 * serorder, followed by a single -1. page_only_servicios then advances the shared pser cursor to
 * the end, so the inherited paging makes one page. A service gets its group's heading line, taken
 * from the template's inicio comment, only when that heading text differs from the one before it.
 */
package belrerel;

import main.iors;

public class motor_corrido extends motor_paginas
     {
     
    public motor_corrido(orden_servicios os, String destino, String membrete, boolean historicMode, boolean saveTrees)
       {
       super( os, destino, membrete, historicMode,saveTrees );
       }                        
             
    @Override
    protected void defineFillOrder() 
       {
       // The trailing -1 means serorder is never empty, so the first serorder.get(pser) in
       // page_only_servicios always finds an entry.
       serorder.clear();                               
       for ( int x=0;x<os.ser.length;x++)
          if ( os.ser[x].isChecked() )
             if ( os.ser[x].isValidado() )
                serorder.add(x);
       serorder.add(-1);                 
       }           

    /**
     * For a page holding <!--inicio<tr><td>_inicio_</td></tr>--> this returns the page with that
     * comment removed, plus the text <tr><td>_inicio_</td></tr>. The template must contain the
     * marker, because indexOf returns -1 without it.
     */
    private String[] getInicioLine( String page )
       {
       int p = page.indexOf( "<!--inicio");
       int f = page.indexOf("-->",p );
       String line = page.substring(p, f+3);
       page = page.replace( line,"" );
       line = line.replace( "<!--inicio", "");
       line = line.replace( "-->", "");
       String res[] = { page, line };
       return res;
       }
    
    @Override
    protected String page_only_servicios()
          {
          String last_i="";
          int p = serorder.get(pser);
          
          String marco = os.env.file_get_contents( os.env.getIolabModuleXmls("resultados")+"/corrido.html");
          String tt[]  = getInicioLine(marco);                  
          marco = tt[0];
          String iniline = tt[1];          
          
          StringBuilder pagina = new StringBuilder();              
                      
          StringBuilder grupo = new StringBuilder();                                                          

          // The -1 entries are skipped rather than ending the loop, so one call consumes the whole
          // of serorder.
          while ( pser < serorder.size() )
            {
            p = serorder.get(pser);
            if ( p != -1 )
               {

               iors rs = os.env.getIODB();
               rs.sqlselect("Select * from iol_grupos where id ="+ os.ser[p].getGrupo() );
               String i = rs.get("inicio");           
               String htmlSer= "";

               // Consecutive services whose group rows have the same inicio text share a single
               // heading line.
               if ( !i.equals(last_i) )
                  {
                  htmlSer= iniline.replace("_inicio_",i );
                  last_i = i;
                  }

               htmlSer += os.ser[p].getPrintServicio( multiPageMotor() );
               htmlSer += "<tr><td colspan='4'><hr></td></tr>";
               //Aqui termina grupo.

               grupo.append(htmlSer);
               rs.close();
               }
            pser++;
            }

          pagina.append(grupo);        
          marco = marco.replace("_conte_", pagina);

          return marco;
          }

     }
