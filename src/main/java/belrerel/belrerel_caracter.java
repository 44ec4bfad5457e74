/*
 * Holds one field owned by padre: description, unit, legends, default value, result text and
 * display flags, and renders it as an HTML line. Data enters through convert from a row reader,
 * through load from JSON, or through portabil_std, and each path replaces id with what
 * padre.check_id returns. setResultado stores a result and runs analize, which sets ano for the
 * printer. getPrintServicio fills a template from padre.es.getStyle, then cureLine turns the
 * remaining marks into HTML. Subclasses override analize, save, load and getPrintServicio.
 */
package belrerel;

import main.iors;

import org.json.JSONObject;

public class belrerel_caracter {
    protected int id;
    protected String descrip;
    protected String tipo;
    protected String umedida;
    protected String leyendas;
    protected String valdef;
    /**
     * A value of 2 gives the rn css class when printing, and any other value gives rc.
     */
    protected int ubihori;
    protected String resultado;
    protected String format_data;
    protected int size;
    
    protected belrerel_2 padre;
    
    /**
     * analize sets this, and it is true when the current result is flagged. A flagged result is
     * wrapped in the anormal span and goes to the _resa_ slot.
     */
    boolean ano=false;
    boolean sordoDis=false;
    
    /**
     * When true, getPrintServicio wraps a non-empty description in i, b and u tags, in that order,
     * so underline ends up outermost.
     */
    boolean italic=false;
    boolean bold=false;
    boolean underline=false;
    
    /**
     * It is saved and loaded with the field, and portabil_std resets it to true.
     */
    boolean pdr=true;
    
    
    /**
     * All strings start empty, so the print and empty checks never meet null in these fields.
     */
    public belrerel_caracter(belrerel_2 p){
        id=0; descrip=""; tipo=""; umedida=""; leyendas=""; valdef="";
        ubihori=0; resultado=""; format_data=""; size=0; 
        padre=p;
    }
    /**
     * Reads the current row of rs. tipo and resultado are left untouched.
     */
    public void convert(iors rs){
        id=rs.getint("oldidx");
        id=padre.check_id(id);
        descrip=rs.get("descri");
        umedida=rs.get("umedida");
        leyendas=rs.get("leyendas");
        valdef=rs.get("valdef");
        // The reset keeps a reused object from holding an earlier rn setting.
        ubihori=0;
        if(rs.get("css").equals("rn"))ubihori=2;
        size=rs.getint("size");
    }
    public String getFormula(){
        return "";
    }
    /**
     * Whitespace alone counts as non-empty here, while getPrintServicio trims before its own empty
     * test.
     */
    public boolean isEmpty(){
        if(resultado.isEmpty())return true;
        return false;
    }
    /**
     * Writes the keys that load reads back. format_data, sordoDis and the italic, bold and
     * underline flags are not written.
     */
    public void save(JSONObject o){
        o.put("id",id);
        o.put("descrip",descrip);
        o.put("tipo",tipo);
        o.put("umedida",umedida);
        o.put("leyendas",leyendas);
        o.put("valdef",valdef);
        o.put("ubihori",ubihori);
        o.put("resultado",resultado);
        o.put("size",size);
        o.put("ano",ano);
        o.put("pdr",pdr);
    }
    /**
     * Every key must be present, since getInt, getString and getBoolean throw on a missing key. id
     * goes through check_id only after all other fields are set.
     */
    public void load(JSONObject o){
        id=o.getInt("id");
        descrip=o.getString("descrip");
        tipo=o.getString("tipo");
        umedida=o.getString("umedida");
        leyendas=o.getString("leyendas");
        valdef=o.getString("valdef");
        ubihori=o.getInt("ubihori");
        resultado=o.getString("resultado");
        size=o.getInt("size");
        ano=o.getBoolean("ano");
        pdr=o.getBoolean("pdr");
        id=padre.check_id(id);
    }
    /**
     * Sets a plain caracter field directly. valdef and ubihori keep their current values.
     */
    public void portabil_std(int id,String descrip, String umedida, String leyendas, String resultado, int size){
        tipo="caracter";
        this.id=id;
        this.descrip=descrip;
        this.umedida=umedida;
        this.leyendas=leyendas;
        this.resultado=resultado;
        this.size=size;
        pdr=true;
        this.id=padre.check_id(id);
    }
    
    public void convert_ref(iors rs){
        leyendas=rs.get("leyenda");
    }
    
    protected String analize(String data){
        // retorna el texto del dato, y marca el campo ano si tiene /a
        ano=false;
        if(data.isEmpty())return "";
        String fdata=data;
        ano=data.contains("/a") || data.contains("/A");
        fdata=fdata.replace("/a","");
        fdata=fdata.replace("/A","");
        return fdata;
    }
    /**
     * Joins padre.codser and id with a hyphen, so codser X and id 7 give X-7.
     */
    protected String BuildId(){
        return padre.codser+"-"+id;
    }
    public machoRes getResultado(){
        machoRes tmp=new machoRes();
        tmp.id=id;
        tmp.resultado=resultado;
        return tmp;
    }
    public void setResultado(machoRes tmp){
        resultado=tmp.resultado;
        // analize is called only for its effect on ano. Its return is discarded, so resultado
        // keeps its marks.
        analize(resultado);
    }
    protected String cleanSimpleMarks(String xx){
        /**
         * remueve las marcas de formato del texto
         */
        int p1=xx.indexOf("[");
        int p2=xx.indexOf("/");
        int p3=xx.indexOf("<");
        
        // The token list is scanned only while the text still holds a [, / or <, and each token is
        // removed in both lower and upper case. For example, Peso/A [n]x[/n] becomes Peso x.
        if(p1>=0 || p2>=0 || p3>=0){
            String[] tmp={"/a","/b","/u","[it]","[/it]","[de]","[/de]","[n]","[/n]", "/i","<b>","<i>","<u>","<>"};
            
            for(int x=0;x<tmp.length && (p1>=0 || p2>=0 || p3>=0);x++)
            {
                String e1=tmp[x];
                String e2=e1.toUpperCase();

                int a1=xx.indexOf(e1);
                int a2=xx.indexOf(e2);

                if(a1>=0||a2>=0){
                    if(a1>=0)xx=xx.replace(e1,"");
                    if(a2>=0)xx=xx.replace(e2,"");
                    p1=xx.indexOf("[");
                    p2=xx.indexOf("/");
                    p3=xx.indexOf("<");
                }
            }
        }
        
        return xx;
        
    }    
    protected String cureLine(String xx){
        /**
         * convierte las marcas de formato en html
         * /a /A [it] [de] [n]
         */
        int p1=xx.indexOf("[");
        int p2=xx.indexOf("/");
        
        // Tokens map by position to sol, and /a and <> are dropped. Only [ or / start the scan, so
        // text holding neither is returned unchanged. For example, [n]7[/n] becomes
        // <strong>7</strong>.
        if(p1>=0 || p2>=0){
            String[] tmp={"/a","[it]","[/it]","[de]","[/de]","[n]","[/n]", "<>"};
            String[] sol={"","<i>","</i>","<span class='anormal'>","</span>","<strong>","</strong>", ""};
            
            for(int x=0;x<tmp.length && (p1>=0 || p2>=0);x++)
            {
                String e1=tmp[x];
                String e2=e1.toUpperCase();

                int a1=xx.indexOf(e1);
                int a2=xx.indexOf(e2);

                if(a1>=0||a2>=0){
                    if(a1>=0)xx=xx.replace(e1,sol[x]);
                    if(a2>=0)xx=xx.replace(e2,sol[x]);
                    p1=xx.indexOf("[");
                    p2=xx.indexOf("/");
                }
            }
        }
        return xx;
    }
    public String getPrintServicio(int nline){
        
        // analize must run first, because it strips /a and sets ano before the checks below read
        // it.
        String fdata=analize(resultado);
        // escapa los signos < y > del resultado
        fdata=fdata.replace("<","&#60;");
        fdata=fdata.replace(">","&#62;");
        // The span is added after escaping, so its own tags stay live HTML.
        if(ano) fdata="<span class='anormal'>" + fdata + "</span>";
        
        // Legends are escaped as well, while marks in the description are removed by
        // cleanSimpleMarks instead.
        String mleyendas=leyendas;
        mleyendas=mleyendas.replace("<","&#60;");
        mleyendas=mleyendas.replace(">","&#62;");
        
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
        
        
        // etiqueta2 shows the legends preformatted in the description cell and clears the legend
        // column.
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
        
        // Maps the short class names a and n in the result to anormal and normal.
        mres=mres.replace("class='a'","class='anormal'");
        mres=mres.replace("class='n'","class='normal'");
        
        
        
        // A flagged result fills _resa_ and any other fills _resn_, while _res_ gets it either
        // way.
        if(ano)resa=mres;
        else resn=mres;        
        
        // Picks the template. Non-empty legends give normal. Empty legends with unit mg give
        // unidad, and empty legends with an empty unit give resultado.
        String cual="normal";
        if(mleyendas.isEmpty()) cual="unidad";
        if(mumedida.isEmpty() && mleyendas.isEmpty()) cual="resultado";
        
        // With an empty result, the label types print, using descripcion except etiqueta4, which
        // keeps the template chosen above. Every other type prints nothing.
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
        if(tipo.equals("observaciones")) {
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
        
        /////////////////////////////////////////////////////////
        
        String linea=padre.es.getStyle(cual);
        // replace swaps every occurrence of each placeholder. _editmode_ and _res2_ are cleared,
        // and iclass becomes rc or rn.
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
            
        // cureLine also converts marks that arrived through legends or the template itself.
        return cureLine(linea);
    }
    /**
     * With contiene, a match needs valor1 inside resultado. cualquier valor matches any result,
     * even an empty one. A match returns descrip=resultado, and any other case returns an empty
     * string.
     */
    public String investigacion_filtro(String ope, String valor1, String valor2){
        String res="";
        if(ope.equals("contiene")) if( resultado.indexOf(valor1) >=0 ){ res=descrip+"="+resultado; }
        if(ope.equals("cualquier valor")){ res=descrip+"="+resultado; }
        
        return res;
    }
    public JSONObject getLineData(){
        // devuelve la linea del resultado en json
        
        JSONObject o = new JSONObject();
        o.put("codsername", BuildId());
        o.put("descrip", descrip );
        o.put("resultado", resultado );
        
        // ano reflects the last analize call, not a fresh scan of resultado.
        if(ano == true ){
            o.put("normal", 0 );
            o.put("anormal", 1 );
            
        }else { 
            o.put("normal", 1 );
            o.put("anormal", 0 );
        }
        
        o.put("uni", umedida );
        o.put("ley", leyendas );

        return o;
    }
    public void testAscii(){
        
         to_ascii(descrip);
         to_ascii(umedida);
         to_ascii(leyendas);
        
    } 
    /**
     * Copies xx one char at a time and maps codes of 255 and above. For example, 8211 becomes -,
     * 956 becomes mu_unit, 8805 becomes >=, and unlisted codes become ?. If any ? was produced,
     * the text is printed to standard output.
     */
    public String to_ascii(String xx){
        boolean fix=false;
        StringBuilder s=new StringBuilder();
        for(int x=0;x<xx.length();x++){
            
            char c=xx.charAt(x);
            int b=c;
            if(b >= 255 ){ 
                switch(b){
                    
                    case 8203: c=' ';break;
                    case 8211: c='-';break;
                      
                    case 956: s.append("mu_uni");c='t';break;
                    case 8805: s.append(">");c='=';break;
                    default: fix=true;c='?';  break;
                }
            }
            
            s.append(c);
        }
        
        if(fix){
            System.out.println("--------------\n");
            System.out.println(s);
        }
        
        return s.toString();
    }
    
}
