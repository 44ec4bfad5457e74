/*
 * Prints a result held as comma-separated text in the resultado template. The first part fills
 * _res_, and _resa_ gets the second part only when there are exactly two, so a,b gives a and b. An
 * empty result prints nothing.
 */
package belrerel;

public class belrerel_cultivo extends belrerel_caracter {
    
    public belrerel_cultivo(belrerel_2 p){
        super(p);
    }
    
    @Override
    public String getPrintServicio(int nline){
        if(resultado.isEmpty())return "";
        // split drops trailing empty parts, so 5, yields one part and _resa_ stays empty.
        String[] tmp=resultado.split(",");
        if(tmp.length==0) tmp=new String[]{""};//solo comas
        String fcss="rc";
        if(ubihori==2) fcss="rn";
        String linea=padre.es.getStyle("resultado");
        linea=linea.replace("_descrip_",descrip);
        linea=linea.replace("_aste_","");
        linea=linea.replace("_umedida_","");
        linea=linea.replace("_ley_","");
        linea=linea.replace("_res_",escapeMarks(tmp[0]));
        if(tmp.length==2) linea=linea.replace("_resa_",escapeMarks(tmp[1]));
        else linea=linea.replace("_resa_","");
        
        linea=linea.replace("iclass",fcss);
        linea=linea.replace("_res2_","");
            

        
        return cureLine(linea);
    
    }
    
    private String escapeMarks(String xx){
        // escapa los signos < y > del resultado
        return xx.replace("<","&#60;").replace(">","&#62;");
    }
    
    
    
}
