/*
 * Serves one user from uti_usuarios2 with the programs assigned through uti_usuarios3, never
 * allows a user to be deleted, and can copy one user's program assignments onto others. get_data
 * reads the user id before rs is reused for the assignment query, and process runs the inherited
 * processing before handling copyusr.
 */
package m;

import main.entorno;
import main.iors;

import org.json.JSONArray;
import org.json.JSONObject;

public class m_usuarios extends m_base {

    public m_usuarios(entorno env, JSONObject request) {
        super(env, request);
    }

    @Override
    protected boolean isValidData() {
        return true;
    }

    @Override
    protected void get_data() {
        iors rs=env.getIODB();

        String sql="Select * from uti_usuarios2 order by id desc limit 1";

         if(request.has("sql"))
            sql=request.getString("sql");

        if(rs.sqlselect(sql)){
            JSONObject res=new JSONObject();

            int id=rs.getint("id");

            JSONObject usuarios2=this.packResultQuery(rs);

            if(request.has("include_consulta")){
                rs.sqlselect("Select id,nombre from uti_usuarios2 order by id desc limit 20");
                JSONObject consulta=this.packResultQuery(rs);
                res.put("consulta", consulta);
            }

            {
                // Each assignment is joined to uti_programas to add the program name; only
                // idusuario, idprograma and that name are returned.
                rs.sqlselect("Select uti_usuarios3.idusuario,uti_usuarios3.idprograma,uti_programas.nombre from uti_usuarios3 inner join uti_programas on uti_usuarios3.idprograma=uti_programas.id where idusuario="+id+" order by uti_usuarios3.id");
                JSONObject usuarios3=this.packResultQuery(rs);
                res.put("uti_usuarios3",usuarios3);
            }

            res.put("uti_usuarios2", usuarios2);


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

        /*nunca puede ser borrado el usuario*/

        return false;

    }

    /**
     * For each target id in to, deletes all of that user's assignments and inserts a copy of every
     * row belonging to the user from, keeping idprograma and limitopcs. The first failed insert
     * raises an error alert and returns, and targets handled before it stay replaced. If from also
     * appears in to, its rows are deleted before they are read, so it ends with none.
     */
    private void copyusr() {
        int mid=request.getInt("from");
        JSONArray to=request.getJSONArray("to");

        iors rs=env.getIODB();
        int x;
        for(x=0; x<to.length();x++){
            int id=to.getInt(x);

            rs.delete("uti_usuarios3", "where idusuario="+id);
            rs.sqlselect("Select * from uti_usuarios3 where idusuario="+mid+" order by idprograma");
            while(!rs.eof){
                rs.BeginInsert("uti_usuarios3");
                rs.fn("idusuario",id );
                rs.fn("idprograma", rs.getint("idprograma"));
                rs.fc("limitopcs", rs.get("limitopcs"));

                if(!rs.EndInsert()){
                    this.alert_error(rs.lastError);
                    rs.close();
                    return;
                }

                rs.movenext();
            }

        }

        rs.close();
        this.alert_success("Ok");

    }

    @Override
    public JSONObject process() {
        JSONObject res = super.process();
        String msg=request.getString("msg");

        switch(msg){
            case "copyusr":
                this.copyusr();
                break;
        }

        return res;

    }



}
