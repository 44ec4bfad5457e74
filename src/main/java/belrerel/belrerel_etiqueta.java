/*
 * A label line: it never reports empty and prints only its description, or its legends
 * preformatted when usarDescripSpace is set, through the descripcion template. save clears
 * resultado before writing, and load needs the usarDescripSpace and bloque keys. With bloque set,
 * printing depends on padre.kidAskingIfDataFollows, as etiqueta3 does in the base class.
 */
package belrerel;

import org.json.JSONObject;

public class belrerel_etiqueta extends belrerel_caracter {
    protected boolean usarDescripSpace;
    protected boolean bloque;
    
    
    public belrerel_etiqueta(belrerel_2 p){
        super(p);
        usarDescripSpace=false;
        bloque=false;
    }
    
    @Override
    public void save(JSONObject o){
        // This also clears the result on the live object, not only in the saved copy.
        resultado="";
        super.save(o);
        o.put("usarDescripSpace",usarDescripSpace);
        o.put("bloque",bloque);
    }
    public void load(JSONObject o){
        super.load(o);
        usarDescripSpace=o.getBoolean("usarDescripSpace");
        bloque=o.getBoolean("bloque");
    }    
        
    /**
     * Labels report non-empty whatever resultado holds.
     */
    public boolean isEmpty(){
        return false;
    }
    
    public String getPrintServicio(int nline){
        
        String mdescri=descrip;
        if(descrip==null)mdescri="";
        
        mdescri=cleanSimpleMarks(mdescri);
        
        if(italic && !mdescri.isEmpty()){
            mdescri="<i>"+mdescri+"</i>";
        }
        if(bold && !mdescri.isEmpty()){
            mdescri="<b>"+mdescri+"</b>";
        }    
        if(underline && !mdescri.isEmpty()){
            mdescri="<u>"+mdescri+"</u>";
        }
        
        String cual="descripcion";
        String mleyendas=leyendas;
        if(usarDescripSpace){
            // Legends go in unescaped here, unlike the base class.
            mdescri="<pre>"+ leyendas + "</pre>";
            mleyendas="";
            cual="descripcion";
        }
        
        if(bloque){
            if(padre.kidAskingIfDataFollows(id)){
                if(descrip.isEmpty())return "";
            }else 
                return "";
        }
       if(mdescri.isEmpty()) mdescri="&nbsp;";
        
        String linea=padre.es.getStyle(cual);
        linea=linea.replace("_descrip_",mdescri);
        linea=linea.replace("_aste_","");
        linea=linea.replace("_umedida_","");
        linea=linea.replace("_ley_",mleyendas);
        linea=linea.replace("_res_","");
        linea=linea.replace("_resa_","");
        linea=linea.replace("_resn_","");
        linea=linea.replace("_editmode_","");
        // iclass becomes empty, so neither rc nor rn is applied.
        linea=linea.replace("iclass","");
            
       
        
        return cureLine(linea);
    
    }    
   
    @Override
    public void portabil_std(int id,String descrip, String umedida, String leyendas, String resultado, int size){
        super.portabil_std(id,descrip, umedida, leyendas, resultado, size);
        // Set after the base call, which first sets caracter.
        tipo="etiqueta";
    }    
    
    
    
}
