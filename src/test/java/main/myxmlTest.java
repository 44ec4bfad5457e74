/*
 * Checks myxml traversal: foreach over an unclosed element still yields exactly two matches, with
 * a cap of five against endless looping. Nested elements of the same name come back whole, and a
 * missing attribute gives an empty string.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class myxmlTest {

    @Test
    void recorreElementosAnidadosSinCierreYAtributosAusentes() {
        myxml xml = new myxml();
        xml.set("<r><f>1</f><f>2</r>");
        xml.foreach("f");
        int n = 0;
        while (xml.hasnext() && n < 5) {
            xml.getnext();
            n++;
        }
        assertEquals(2, n);

        xml.set("<r><g><g>1</g></g><g>2</g></r>");
        xml.foreach("g");
        assertEquals("<g><g>1</g></g>", xml.getnextAnidation());
        assertEquals("<g>2</g>", xml.getnextAnidation());

        assertEquals("", xml.getAttribute("id", "nada"));
    }
}
