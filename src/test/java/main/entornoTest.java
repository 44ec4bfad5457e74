package main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class entornoTest {

    @Test
    void closeCierraLaConexion() throws Exception {
        // Each request opens its own connection; one left open per request exhausts the server's.
        entorno env = new entorno();
        assertTrue(env.conectDB("127.0.0.1", "3306", "mp"));
        Connection conn = env.getConection();
        env.close();
        assertTrue(conn.isClosed());
    }
}
