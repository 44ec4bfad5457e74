/*
 * Checks how iolab_cc.findPrecioProcedencia prices a dollar service whose only stored price, 100,
 * belongs to the base procedencia. The procedencia helper inserts one row and returns its
 * generated id. Three cases are checked: a child whose igual points at a master with a 10 percent
 * discount, a "fe_descuento" procedencia that reports its discount separately, and a procedencia
 * whose br script sets the price.
 */
package m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import main.entorno;
import main.iors;

import org.junit.jupiter.api.Test;

class iolab_ccTest {

    /**
     * descuento, igual, tipo and br are the only columns set; the returned id is read from lastid
     * after EndInsert.
     */
    private int procedencia(iors rs, double descuento, int igual, String tipo, String br) {
        rs.BeginInsert("iol_procedencias");
        rs.fn("descuento", descuento);
        rs.fn("igual", igual);
        rs.fc("tipo", tipo);
        rs.fc("br", br);
        assertTrue(rs.EndInsert());
        return rs.lastid;
    }

    @Test
    void preciosDeProcedenciaConMaestraDolarYRegla() {
        entorno env = new entorno();
        assertTrue(env.conectDB("127.0.0.1", "3306", "mp"));
        // findPrecioProcedencia is called with this entorno, so the owner is set before any
        // lookup.
        env.getInf().owner = "mp";
        String codser = "P" + System.nanoTime() % 100000;
        iors rs = env.getIODB();
        rs.BeginInsert("iol_servicios");
        rs.fc("codser", codser);
        rs.fc("dolar", "Si");
        assertTrue(rs.EndInsert());
        int base = procedencia(rs, 0, 0, "", "");
        rs.BeginInsert("iol_proce_precios");
        rs.fn("idp", base);
        rs.fc("codser", codser);
        rs.fn("precio", 100);
        assertTrue(rs.EndInsert());
        int maestra = procedencia(rs, 10, 0, "", "");
        int hija = procedencia(rs, 0, maestra, "", "");
        int fe = procedencia(rs, 10, 0, "fe_descuento", "");
        int regla = procedencia(rs, 10, 0, "", "function rule(codser,descrip,grupo,precio,isdolar,tc){return 80;}");
        rs.close();

        // The hija has no discount of its own but follows igual to the maestra, so 100 less 10
        // percent gives 90.
        assertEquals(90, new iolab_cc().findPrecioProcedencia(base, env, codser, hija, 1, 0), 0.001);
        iolab_cc cc = new iolab_cc();
        // With 500 as fifth argument the expected price is 100 times 500, and descuentoPorLinea is
        // asserted separately as 5000, which is 10 percent of that.
        assertEquals(50000, cc.findPrecioProcedencia(base, env, codser, fe, 500, 0), 0.001);
        assertEquals(5000, cc.descuentoPorLinea, 0.001);
        // The rule script returns 80, and that value wins over the base price and the
        // procedencia's 10 percent discount.
        assertEquals(80, new iolab_cc().findPrecioProcedencia(base, env, codser, regla, 1, 0), 0.001);
        env.close();
    }
}
