/*
 * Holds a group code and loads its orden value from the matching iol_grupos row.
 */
package belrerel;

import main.iors;

public class aux_grupo {
    int codigo=0;
    int orden=0;
    public aux_grupo(int codigo) {
        this.codigo=codigo;
    }

    public void v0_resolveOrden(iors rs) {
        rs.sqlselect("Select * from iol_grupos where id="+codigo);
        orden=rs.getint("orden");
    }
}
