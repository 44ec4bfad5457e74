/*
 * One test stores a procedencia and moves its id to the generated id plus 100. It then stores an
 * order whose codproce is that new id. Finally it checks that an orden_servicios built for the
 * order number reports the procedencia's description under "_dprocedencia_".
 */
package belrerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import main.entorno;
import main.iors;

class orden_serviciosTest {

    @Test
    void laOrdenLlevaLaProcedencia() {
        entorno env = new entorno();
        assertTrue(env.conectDB("127.0.0.1", "3306", "mp"));
        // The nanoTime suffix keeps the order number and description distinct from rows left by
        // earlier runs.
        String numero = "99-" + System.nanoTime() % 100000000;
        iors rs = env.getIODB();
        rs.BeginInsert("iol_procedencias");
        rs.fc("descrip", "Clinica " + numero);
        assertTrue(rs.EndInsert());
        int codproce = rs.lastid + 100;
        // After this update the order's codproce matches no other generated id, so the assertion
        // holds only if the lookup uses the moved id.
        rs.commandQuery("update iol_procedencias set id=" + codproce + " where id=" + rs.lastid);
        rs.BeginInsert("iol_ordenes");
        rs.fc("numero", numero);
        rs.fn("codproce", codproce);
        assertTrue(rs.EndInsert());
        rs.close();

        orden_servicios os = new orden_servicios(env, numero);
        assertEquals("Clinica " + numero, os.gv("_dprocedencia_"));
        env.close();
    }
}
