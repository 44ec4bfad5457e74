/*
 * Prices a service code for a given origin id in two ways: starting from the catalogue price in
 * iol_servicios, or from the row in iol_proce_precios belonging to a base price-list origin. Both
 * paths then read the origin row in iol_procedencias. They prefer an explicit price for that
 * origin (or for the origin named in its igual column), otherwise apply the origin's percentage
 * discount, and convert dollar prices with tc. For fe_descuento origins they record the discount
 * in descuentoPorLinea and return the undiscounted price. When the percentage discount was applied
 * and the origin has a script in br, that script's rule function decides the final price.
 */
package m;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import main.entorno;
import main.iors;

public class iolab_cc {

    /**
     * Written only by the fe_descuento branches below and never reset here, so a call that takes
     * another branch leaves the value from an earlier call in place.
     */
    public double descuentoPorLinea=0;

    public iolab_cc() {
    }

    /**
     * The catalogue-price path runs when precio_base is 0 or the environment owner is not "mp";
     * otherwise the base price-list path runs. In both paths current is returned unchanged for
     * services marked ask.
     */
    public double findPrecioProcedencia(int precio_base,entorno env,String codser, int codproce,double tc, double current) {
        if(precio_base==0 || !env.getInf().getOwner().equals("mp")) {
            return tradicional_findPrecioProcedencia(env, codser, codproce, tc, current);
        }
        return base_findPrecioProcedencia(env,precio_base, codser, codproce, tc, current);
    }

    private double tradicional_findPrecioProcedencia(entorno env, String codser, int codproce, double tc, double current) {
        double precio = 0;
        double particular=0;
        iors rs = env.getIODB();
        rs.sqlselect("Select id,precio,dolar,ask,descrip,grupo from iol_servicios where codser=?",codser);
        // With no catalogue row for codser, nothing below runs and the result is 0.
        if (!rs.eof) {
            String descrip=  rs.get("descrip");
            int grupo=rs.getint("grupo");
            if (rs.get("ask").equals("si")) {
                rs.close();
                return current;
            }
            precio = rs.getdouble("precio");
            // Keeps the undiscounted catalogue price; the fe_descuento branch and the script rule
            // both start from it rather than from the discounted value.
            particular=precio;
            boolean isdolar = rs.get("dolar").equals("Si");            
            rs.sqlselect("Select id,descuento,igual,tipo,br from iol_procedencias where id=" + codproce);
            if (!rs.eof) {
                String br=rs.get("br");                
                boolean isFeDescuento = rs.get("tipo").equals("fe_descuento");
                int mcodproce = codproce;
                double master_descuento = rs.getdouble("descuento");
                // An igual above 1 only redirects which origin's explicit price is looked up; the
                // discount, type and script still come from codproce's own row on this path.
                if (rs.getint("igual") > 1) {
                    mcodproce = rs.getint("igual");
                }
                boolean evalbr=false;
                rs.sqlselect("Select * from iol_proce_precios where idp=" + mcodproce + " and codser=?", codser);
                if (!rs.eof) {
                    precio = rs.getdouble("precio");
                } else {
                    if (master_descuento > 0) {
                        // Example: precio 200 with descuento 15 gives 200 - 200*0.15 = 170.
                        precio = precio - (precio * (master_descuento / 100.0));
                        evalbr=true;
                    }
                }
                if (isdolar) {
                    precio = precio * tc;
                }
                if (isFeDescuento) {
                    // Example: catalogue 100 in dollars, tc 3.5, 15% discount gives precio 297.5,
                    // so descuentoPorLinea = 350 - 297.5 = 52.5 and the returned price is 350.
                    descuentoPorLinea = (particular * (isdolar ? tc : 1) - precio);
                    precio = particular * (isdolar ? tc : 1);
                }
                // The script runs only when the percentage discount was used, not when an explicit
                // origin price was found, and it receives the undiscounted price.
                if(evalbr) {
                    if(!br.isEmpty()) {
                        return eval_bussinessRule(br,codser,descrip,grupo,particular,isdolar,tc);
                    }
                }
            }
        }
        rs.close();
        return precio;
    }
    /**
     * Exposes the values both as global bindings and as the six positional arguments of the
     * script's rule function. Any exception, including a missing JavaScript engine
     * (getEngineByName returns null), a script error, a missing rule or a non-numeric result, is
     * printed, and the undiscounted precio is returned.
     */
    private double eval_bussinessRule(String br,String codser,String descrip,int grupo,double precio,boolean isDolar,double tc) {
        double res=precio;
        ScriptEngineManager factory = new ScriptEngineManager();
        factory.put("codser",codser);
        // True when the lowercase description contains "usa cod".
        factory.put("isusa",descrip.toLowerCase().indexOf("usa cod")>=0);
        factory.put("descrip",descrip);
        factory.put("grupo",grupo);
        factory.put("precio",precio);
        factory.put("isdolar",isDolar);
        factory.put("tc",tc);
        
        // create a JavaScript engine
        ScriptEngine engine = factory.getEngineByName("JavaScript");
        Object[] args = {codser,descrip,grupo,precio,isDolar,tc};
        try {
            // evaluate JavaScript code from String
            engine.eval(br);
            // invoke the script 
            Invocable inv = (Invocable) engine;
            Object respuesta=inv.invokeFunction("rule",args);
            res=((Number)respuesta).doubleValue();
        }
        catch(Exception ex) {
            System.out.println(ex.toString());
        }                    
        return res;
    }
    
    /**
     * Same steps as the catalogue path, but the starting price is this service's row for origin
     * precio_base. The result is 0 when that row is missing.
     */
    private double base_findPrecioProcedencia(entorno env,int precio_base,String codser, int codproce,double tc, double current) {
        double base = 0;
        iors rs = env.getIODB();
        rs.sqlselect("Select id,dolar,ask,descrip,grupo from iol_servicios where codser=?",codser);
        String descrip=  rs.get("descrip");
        int grupo=rs.getint("grupo");
        boolean ask=rs.get("ask").equals("si");
        if (ask) {
            rs.close();
            return current;
        }
        boolean isdolar = rs.get("dolar").equals("Si");
        rs.sqlselect("Select * from iol_proce_precios  where idp="+precio_base+" and codser=?", codser);
        if (rs.eof) return 0;
        base = rs.getdouble("precio");
        // Undiscounted base price, used for fe_descuento and passed to the script rule.
        double original=base;
        if (!rs.eof) {
            rs.sqlselect("Select id,descuento,igual,tipo,br from iol_procedencias where id=" + codproce);
            if (!rs.eof) {                
                String br=rs.get("br");
                boolean isFeDescuento = rs.get("tipo").equals("fe_descuento");
                int mcodproce = codproce;
                double master_descuento = rs.getdouble("descuento");
                if (rs.getint("igual") > 1) {
                    mcodproce = rs.getint("igual");
                    // Unlike the catalogue path, a redirected origin also supplies the discount
                    // percentage and the fe_descuento type here.
                    rs.sqlselect("Select id,descuento,tipo from iol_procedencias where id=" + mcodproce);
                    master_descuento = rs.getdouble("descuento");
                    isFeDescuento = rs.get("tipo").equals("fe_descuento");
                }
                boolean evalbr=false;
                rs.sqlselect("Select * from iol_proce_precios where idp=" + mcodproce + " and codser=?", codser);
                if (!rs.eof) {
                    base = rs.getdouble("precio");
                } else {
                    if (master_descuento > 0) {
                        base = base - (base * (master_descuento / 100.0));
                        evalbr=true;
                    }
                }
                if (isdolar) {
                    base= base*tc;
                }
                if (isFeDescuento) {
                    descuentoPorLinea = (original * (isdolar ? tc : 1) - base);
                    base = original * (isdolar ? tc : 1);
                }
                if(evalbr) {
                    if(!br.isEmpty()) return eval_bussinessRule(br,codser,descrip,grupo,original,isdolar,tc);
                }
            }
        }
        rs.close();
        return base;
    }
}
