// Stand-in for the data server (getAPPdata.php), not the real server: serves the latest meter reading of a user
// from stubs/meterdata.tsv as the JSON that getMeterData reads. Start: java stubs/DataServer.java [port] [data file]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DataServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/meterdata.tsv");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getAPPdata.php", exchange -> {
            // parameters come in the query (action, userID) and in the posted body (&hash=…&userID=…)
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            String answer = "{\"code\":403}";
            String[] user = null, latest = null;
            for (String line : Files.readAllLines(dataFile)) {
                String[] cols = line.split("\t");
                if (cols.length < 2 || !cols[1].equals(params.get("userID"))) continue;
                if (cols[0].equals("user")) user = cols;
                if (cols[0].equals("reading") && (latest == null || cols[2].compareTo(latest[2]) > 0)) latest = cols;
            }
            if ("getLast".equals(params.get("action")) && user != null && user[2].equals(params.get("hash"))) {
                String data = latest == null ? "" : String.format("{\"userDate\":\"%s\",\"serverDate\":\"%s\","
                        + "\"fromgrid\":%s,\"intogrid\":%s,\"ul1\":%s,\"ul2\":%s,\"ul3\":%s,"
                        + "\"il1\":%s,\"il2\":%s,\"il3\":%s,\"freq\":%s}", (Object[]) java.util.Arrays.copyOfRange(latest, 2, 13));
                answer = String.format("{\"code\":200,\"dtzip\":\"%s\",\"dtzname\":\"%s\",\"dtzid\":\"%s\",\"data\":[%s]}",
                        user[3], user[4], user[5], data);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Data server stand-in on http://localhost:" + port);
    }
}
