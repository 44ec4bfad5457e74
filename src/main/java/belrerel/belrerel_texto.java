/*
 * A free-text field with a row and column size, defaulting to 3 and 60, plus a usarDescripSpace
 * flag. Printing follows the base class steps, except that legends stay unescaped and
 * usarDescripSpace takes the place of the observaciones branch. portabil_txt sets filas from size
 * and columnas from dec.
 */
package belrerel;

import org.json.JSONObject;

public class belrerel_texto extends belrerel_caracter {
    protected int filas;
    protected int columnas;
    boolean usarDescripSpace=false;
    
    public belrerel_texto(belrerel_2 p){
        super(p);
        filas=3;
        columnas=60;
    }
    
    public void save(JSONObject o){
        super.save(o);
        o.put("filas",filas);
        o.put("columnas",columnas);
        
        o.put("usarDescripSpace",usarDescripSpace);
    }
    public void load(JSONObject o){
        super.load(o);
        filas=o.getInt("filas");
        columnas=o.getInt("columnas");
        // filas and columnas must exist, while usarDescripSpace keeps its current value when the
        // key is absent.
        if(o.has("usarDescripSpace")) usarDescripSpace=o.getBoolean("usarDescripSpace");
    }
    
    public String getPrintServicio(int nline){
        String fdata=analize(resultado);
        // escapa los signos < y > del resultado
        fdata=fdata.replace("<","&#60;");
        fdata=fdata.replace(">","&#62;");
        if(ano) fdata="<span class='anormal'>" + fdata + "</span>";
        // Legends are used as stored, so any < in them reaches the HTML as is.
        String mleyendas=leyendas;
        
        String mumedida=umedida.trim();
        String mres=fdata.trim();
        String mdescri=descrip;
        if(descrip==null)mdescri="";
        
        mdescri=cleanSimpleMarks(mdescri);
                
        String resa="";
        String resn="";
        String aste="";
            
        if(nline==0 && padre.isiso){
            aste="*&nbsp;";
        }
        if(nline==0 && !padre.tmpNota.isEmpty() ) aste=padre.tmpNota;
        
        
        if(tipo.equals("etiqueta2")){
            mdescri="<pre>"+ mleyendas + "</pre>";
            mleyendas="";
        }
        if(italic && !mdescri.isEmpty()){
            mdescri="<i>"+mdescri+"</i>";
        }
        if(bold && !mdescri.isEmpty()){
            mdescri="<b>"+mdescri+"</b>";
        }    
        if(underline && !mdescri.isEmpty()){
            mdescri="<u>"+mdescri+"</u>";
        }     
        
        mres=mres.replace("class='a'","class='anormal'");
        mres=mres.replace("class='n'","class='normal'");
        
        // A flagged result fills _resa_ and any other fills _resn_. _res_ receives it either way.
        if(ano)resa=mres;
        else resn=mres;        
        
        String cual="normal";
        if(mleyendas.isEmpty()) cual="unidad";
        if(mumedida.isEmpty() && mleyendas.isEmpty()) cual="resultado";
        
        
        // An empty result prints nothing unless tipo is a label type. Those use descripcion,
        // except etiqueta4, which keeps the earlier template.
        if(resultado.trim().isEmpty()){
                if(    tipo.equals("etiqueta") || tipo.equals("etiqueta2") || tipo.equals("etiqueta3") ||  tipo.equals("etiqueta4")   ){
                   if(!tipo.equals("etiqueta4")) cual="descripcion";
                }else{
                    return "";
                }
        }
        
        // etiqueta3 prints only when padre.kidAskingIfDataFollows(id) is true and descrip is
        // non-empty.
        if(tipo.equals("etiqueta3")){
            if(padre.kidAskingIfDataFollows(id)){
                if(descrip.isEmpty())return "";
            }else 
                return "";
        }
        
        
        // This runs after the empty checks, so it only affects lines that print. It puts the
        // result in an obs div in the description cell.
        if(usarDescripSpace){
            cual="descripcion";
            mdescri="<div class='obs'>"+ mres +"</div>";
        }
        
        
        // Blank values become &nbsp; before substitution.
        if(mdescri.isEmpty()) mdescri="&nbsp;";
        if(mumedida.isEmpty()) mumedida="&nbsp;";
        if(mres.isEmpty()) mres="&nbsp;";
        if(resa.isEmpty()) resa="&nbsp;";
        if(resn.isEmpty()) resn="&nbsp;";

        String fcss="rc";
        if(ubihori==2) fcss="rn";
        
        String linea=padre.es.getStyle(cual);
        linea=linea.replace("_descrip_",mdescri);
        linea=linea.replace("_aste_",aste);
        linea=linea.replace("_umedida_",mumedida);
        linea=linea.replace("_ley_",mleyendas);
        linea=linea.replace("_res_",mres);
        linea=linea.replace("_resa_",resa);
        linea=linea.replace("_resn_",resn);
        linea=linea.replace("_editmode_","");
        linea=linea.replace("iclass",fcss);
        linea=linea.replace("_res2_","");
            
        // cureLine turns marks left in the filled line into HTML.
        return cureLine(linea);
    
    }
    /**
     * size sets both size and filas, so size 4 with dec 80 gives 4 rows and 80 columns. tipo
     * becomes texto after portabil_std sets caracter.
     */
    public void portabil_txt(int id,String descrip, String umedida, String leyendas, String resultado, int size, int dec){
        portabil_std(id,descrip, umedida, leyendas, resultado, size);
        tipo="texto";
        filas=size;
        columnas=dec;
    }
    
    
    
}
