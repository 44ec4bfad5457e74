/*
 * Entry point that takes a JSON request string, loads the environment settings from disk, connects
 * to the local database "mp" on port 3306 and hands the parsed request to s_server0. It returns
 * the reply as a JSON string.
 */
package m;

import main.entorno;

import org.json.JSONObject;

public class ioss {

    public ioss() {
    }
    public String process(String info) {
        JSONObject res = new JSONObject();
        // Malformed input throws here, outside the try below.
        JSONObject prc = new JSONObject(info);
        entorno env = new entorno();
        env.getInf().loadFromDisk(env);
        if (env.conectDB("127.0.0.1", "3306", "mp")) {
            if(env.isDeveloperSourcecode()) {
                System.out.println("direct process");
            }
            s_server0 s0 = new s_server0(env);
            // If processing throws, or the connection fails, the reply stays an empty JSON object.
            try {
                res = s0.process(prc);
            } catch (Exception e) {
                System.out.println(prc.toString());
                System.out.println("ioss.process:"+e.toString());
            }
        }
        return res.toString();
    }
}
