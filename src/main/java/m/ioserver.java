/*
 * Starts a local HTTP server that answers JSON requests and serves report files. Before binding,
 * it connects to the "mp" database and, only if that succeeds, runs s_server0's check_basic_files
 * and closes the connection again. The /io/s context passes each POST body to a new ioss and
 * returns its JSON text. The /clientes/ context maps the rest of the request path onto files under
 * /home/java/clientes.
 */
package m;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import main.entorno;

import com.sun.net.httpserver.HttpServer;

public class ioserver {

    public static void main(String[] args) throws Exception {
        int port = 8080;
        if (args.length > 0) {
            // A non-numeric argument throws NumberFormatException before anything starts.
            port = Integer.parseInt(args[0]);
        }
        entorno env = new entorno();
        // If the connection fails, the file check is skipped but the server still starts.
        if (env.conectDB("127.0.0.1", "3306", "mp")) {
            new s_server0(env).check_basic_files();
            env.close();
        }
        // The server is bound to loopback only; a backlog of 0 makes HttpServer use the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/io/s", ex -> {
            // Starts empty so the 405 branch writes no bytes to the shared close below.
            byte[] res = new byte[0];
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                res = new ioss().process(body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, res.length);
            } else {
                ex.sendResponseHeaders(405, -1);
            }
            // Closing the body stream ends the exchange for both the 200 and the 405 replies.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res);
            }
        });
        // the files of the owners' reports: /clientes/<owner>/tmps/... under /home/java/clientes
        Path clientes = Paths.get("/home/java/clientes");
        server.createContext("/clientes/", ex -> {
            // Normalizing folds ".." segments before the prefix check, so "/clientes/../etc/x"
            // becomes /home/java/etc/x and gets 404.
            Path f = clientes.resolve(ex.getRequestURI().getPath().substring("/clientes/".length())).normalize();
            if (f.startsWith(clientes) && Files.isRegularFile(f)) {
                // The file size is sent as Content-Length before the copy streams the bytes.
                ex.sendResponseHeaders(200, Files.size(f));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(f, out);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        });
        // start returns at once and handlers run on the server's own thread, so main returns while
        // the server keeps listening.
        server.start();
        System.out.println("ioserver: http://127.0.0.1:" + port + "/io/s");
    }
}
