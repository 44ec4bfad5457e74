/*
 * Fills an htable from a template whose row sits between macline markers, and checks that a cell
 * holding a dollar sign is printed literally.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class htableTest {

    @Test
    void laCeldaConSignoDeDolar() {
        htable h = new htable();
        h.setmac("<table><!--macline--><tr><td>%1</td></tr><!--macline--></table>");
        h.handreport();
        h.bl();
        h.d("$12.50");
        h.el();
        assertTrue(h.get().contains("<td>$12.50</td>"), h.get());
    }
}
