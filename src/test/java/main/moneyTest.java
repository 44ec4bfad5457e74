/*
 * Checks that money multiplication rounds to two decimals: 1.25 times 1.10 is 1.375, expected as
 * "1.38".
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class moneyTest {

    @Test
    void elProductoQuedaEnDosDecimales() {
        assertEquals("1.38", new money("1.25").multiply(new money("1.10")).s);
    }
}
