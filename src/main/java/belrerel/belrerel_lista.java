/*
 * A choice field whose allowed values sit in opciones, each with an alarma flag. analize sets ano
 * from the option equal to the whole result, so flagging comes from the list rather than /a marks.
 * Options are saved as a JSON array of opcion and alarma objects and rebuilt in order by load.
 * portabil_lista builds them from comma lists.
 */
package belrerel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class belrerel_lista extends belrerel_caracter {
    protected ArrayList<aux_belrerel_lista> opciones;
    
    public belrerel_lista(belrerel_2 p){
        super(p);
        opciones=new ArrayList<>();
    }
    
    @Override
    public void save(JSONObject o){
        super.save(o);
        JSONArray r=new JSONArray();
        for(int x=0;x<opciones.size();x++){
            JSONObject tmp=new JSONObject();
            tmp.put("opcion",opciones.get(x).opcion);
            tmp.put("alarma",opciones.get(x).alarma);
            r.put(r.length(), tmp);
            
        }
        o.put("opciones", r);
    }
    @Override    
    public void load(JSONObject o){
        super.load(o);
        // Cleared so loading into a reused object does not append to old options.
        opciones.clear();
        JSONArray r=o.getJSONArray("opciones");
        for(int x=0;x<r.length();x++){
            JSONObject z=r.getJSONObject(x);
            aux_belrerel_lista tmp=new aux_belrerel_lista();
            tmp.opcion=z.getString("opcion");
            tmp.alarma=z.getBoolean("alarma");
            opciones.add(tmp);
        }
    }
    
    /**
     * Joins every option with commas, and an empty list gives an empty string.
     */
    private String getLista(){
        String res="";
        for(int x=0;x<opciones.size();x++){
            if(!res.isEmpty())res+=",";
            res+=opciones.get(x).opcion;
        }
        return res;
    }
    /**
     * Same join, but only over options whose alarma is true.
     */
    private String getListaMalas(){
        String res="";
        for(int x=0;x<opciones.size();x++){
            if(opciones.get(x).alarma)
            {
                if(!res.isEmpty())res+=",";
                res+=opciones.get(x).opcion;
            }
        }
        return res;
    }
    
    @Override
    protected String analize(String data){
        String res=data;
        ano=false;
        
        if(!data.isEmpty()){
            for(int x=0;x<opciones.size();x++){
                if(opciones.get(x).opcion.equals(data)){
                    ano=opciones.get(x).alarma;
                    return res;
                }
            }
        }
        return res;
    }
    
    public void portabil_lista(int id,String descrip, String umedida, String leyendas, String resultado, int size, String xopciones, String badopc){
        //data con opciones separadas por coma y las malas tambien
        
        portabil_std(id,descrip, umedida, leyendas, resultado, size);
        tipo="lista";
        
        // For example, xopciones Pos,Neg with badopc Pos gives Pos flagged and Neg not. An empty
        // xopciones still splits into one empty option, and new options append to existing ones.
        String[] lista=xopciones.split(",");
        String[] malas=badopc.split(",");
        for(int x=0;x<lista.length;x++){
            aux_belrerel_lista o=new aux_belrerel_lista();
            o.opcion=lista[x];
            boolean found=false;
            for(int i=0;i<malas.length && !found;i++)found=( lista[x].equals(malas[i]) );
            if(found)o.alarma=true;
            
            opciones.add(o);
        }
        
    }
    
    @Override
    public String investigacion_filtro(String ope, String valor, String valor2){
        String res="";
        // = needs exact equality with valor. contiene is not handled here, so it yields an empty
        // string.
        switch(ope){
            case "cualquier valor": res=descrip+"="+resultado; break;
            case "=":
                if(resultado.equals(valor)){
                    res=descrip+"="+resultado; 
                }
                break;
        }
        return res;
    }    
    
    
}
