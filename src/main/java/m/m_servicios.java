/*
 * Serves one service from iol_servicios with its group description and its component rows from
 * iol_servicios3, and maintains service configuration and ordering. get_data takes codser before
 * rs is reused for the related queries. Saving can add an iol_cnfs row, deleting a service removes
 * its iol_cnfs rows, and a service used by any order detail cannot be deleted. process runs the
 * inherited processing, then dispatches on msg to edit extra fields, renumber orden per group
 * automatically, or apply hand-set orders.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;

public class m_servicios extends m_base {

    public m_servicios(entorno env, JSONObject request) {
        super(env, request);
    }

    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
        iors rs=env.getIODB();

        // Because of the inner join, the default query returns no service whose grupo has no
        // matching iol_grupos row.
        String sql="Select iol_servicios.*,iol_grupos.descrip as dgrupo from iol_servicios inner join iol_grupos on iol_servicios.grupo=iol_grupos.id order by iol_servicios.id limit 1";

        if(request.has("sql"))
            sql=request.getString("sql");

        if(rs.sqlselect(sql)){
            JSONObject res=new JSONObject();

            String codser=rs.get("codser");
            JSONObject servicios=this.packResultQuery(rs);

            if(request.has("include_consulta")){
                rs.sqlselect("Select codser,descrip from iol_servicios order by id desc limit 20");
                JSONObject consulta=this.packResultQuery(rs);
                res.put("consulta", consulta);
            }



        /*1 a n->1*/
            rs.sqlselect("Select iol_servicios3.*,iol_servicios.descrip from iol_servicios3 inner join iol_servicios on iol_servicios3.codigo=iol_servicios.codser where iol_servicios3.codser=? order by id",codser);
            // Component rows are listed under this service's codser, and each is joined to the
            // service named by its codigo so that service's description comes along.
            JSONObject servicios3=this.packResultQuery(rs);



            res.put("iol_servicios", servicios);
            res.put("iol_servicios3",servicios3);


            this.answer.put("data", res);
        }
        else {
            this.answer.put("error", true);
            this.answer.put("alert_error", rs.lastError);
        }

        rs.close();
    }

    @Override
    protected boolean data_can_be_deleted() {

        boolean res=false;

        iors rs=env.getIODB();

        // A single order detail using this codser is enough to block deletion.
        rs.sqlselect("Select id from iol_ordenesdetalle where codser=? LIMIT 1",find_Master_Field("codser"));
        res=rs.eof;

        rs.close();

        return res;
    }
     /**
      * When the save request carries new_config, one configuration row of tipo servicio is
      * inserted into iol_cnfs from its codser, genero, descrip and cnf fields; the master result
      * set passed in is not used.
      */
     @Override
    protected void extra_save(iors master){
        if(this.request.has("new_config")){
            JSONObject o=request.getJSONObject("new_config");

            iors rs=env.getIODB();
            rs.BeginInsert("iol_cnfs");
            rs.fc("codser", o.getString("codser"));
            rs.fc("genero", o.getString("genero"));
            rs.fc("descrip", o.getString("descrip"));
            rs.fc("tipo", "servicio");
            rs.fcs("cnf", o.getString("cnf"));

            if(rs.EndInsert())
                this.queryList.add(rs.queryDone);


            rs.close();
        }

    }
    @Override
    protected void extra_delete(){

        // An empty codser skips the delete, so no iol_cnfs rows are touched; otherwise the code is
        // escaped with addSlashes before it is quoted.
        String codser=this.find_Master_Field("codser");
        if(!codser.isEmpty()){
            iors rs=env.getIODB();

            if(rs.delete("iol_cnfs", "where codser='"+rs.addSlashes(codser)+"'"))
                this.queryList.add(rs.queryDone);

            rs.close();

        }

    }
    /**
     * Updates extraxml and both alternate codes of the service named by codser; the success alert
     * appears only when the update ran.
     */
    private void update_extraxml() {
        String extraxml=request.getString("extraxml");
        String altercode1=request.getString("altercode1");
        String altercode2=request.getString("altercode2");
        String codser=request.getString("codser");

        iors rs=env.getIODB();

        rs.BeginUpdate("iol_servicios");
        rs.fcs("extraxml", extraxml);
        rs.fc("altercode1", altercode1);
        rs.fc("altercode2", altercode2);

        if(rs.EndUpdate("where codser='"+rs.addSlashes(codser)+"'")){
            this.queryList.add(rs.queryDone);
            this.alert_success("Hecho");
        }

        rs.close();

    }

    /**
     * Renumbers orden within each group as 100, 200, 300 and so on. With grupo_master true, rows
     * are ranked by codser; otherwise the existing orden sets the ranking. Example: a group whose
     * orden values are 5, 50 and 7 ends with 100 for 5, 200 for 7 and 300 for 50.
     */
    private void auto_orden() {
        boolean gmasser=request.getBoolean("grupo_master");

        iors rs=env.getIODB();
        if(gmasser)
            rs.sqlselect("Select id,grupo,orden from iol_servicios order by grupo,codser");
        else
            rs.sqlselect("Select id,grupo,orden from iol_servicios order by grupo,orden");

        int g;
        int ini;
        boolean res=true;

        // The outer loop starts each group and resets ini to 100, and the inner loop walks rows
        // while grupo stays the same, which relies on the select being sorted by grupo. Any failed
        // update sets res false, which stops both loops and suppresses the alert.
        while(!rs.eof && res){
            g=rs.getint("grupo");
            ini=100;

            while(g==rs.getint("grupo") && !rs.eof && res){
                rs.BeginUpdate("iol_servicios");
                rs.fn("orden", ini);
                if(rs.EndUpdate("where id="+rs.get("id"))){
                    this.queryList.add(rs.queryDone);
                }
                else{
                    res=false;
                }
               ini+=100;
               rs.movenext();
            }

        }

        rs.close();

        if(res)
            this.alert_success("Hecho");

    }

    /**
     * Applies hand-edited orden values from datos, then rewrites every service of the request's
     * grupo as 100, 200 and so on in the resulting order, closing gaps. Example: values 150, 100
     * and 120 end as 300, 100 and 200 respectively; tied values keep whatever order the database
     * returns.
     */
    private void a_mano() {

        iors rs=env.getIODB();
        int x;

        //aca grabo todo lo que viene del array "datos"
        JSONArray datos=request.getJSONArray("datos");
        for(x=0;x<datos.length();x++){
            JSONObject o=datos.getJSONObject(x);
            String codser=o.getString("codser");

            rs.BeginUpdate("iol_servicios");
            rs.fn("orden", o.getInt("orden"));
            // These first updates are not added to queryList; only the renumbering below is.
            rs.EndUpdate("where codser='"+rs.addSlashes(codser)+"'");
        }

                //luego renumero el orden de todo el grupo de 100 en 100
        int orden=100;
        rs.sqlselect("Select codser,orden from iol_servicios where grupo="+request.getInt("grupo")+" order by orden");
        while(!rs.eof){
            rs.BeginUpdate("iol_servicios");
            rs.fn("orden", orden);
            if(rs.EndUpdate("where codser='"+rs.addSlashes(rs.get("codser"))+"'") )
                this.queryList.add(rs.queryDone);

            orden+=100;
            rs.movenext();
        }

        rs.close();
        this.alert_success("Hecho");

    }

    @Override
    public JSONObject process() {
        // Inherited processing runs first; any msg other than the three below returns that result
        // unchanged.
        JSONObject res = super.process();
        String msg=request.getString("msg");

        switch(msg){
            case "update_extraxml":
                this.update_extraxml();
                break;
            case "auto_orden":
                this.auto_orden();
                break;
            case "a_mano":
                this.a_mano();
                break;
        }

        return res;

    }



}
