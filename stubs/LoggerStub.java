// Stand-in for a DTZ logger (a device), not the real one: on port 80 of a loopback address (127.0.0.x) it answers
// GET /searchLogger?<id> with {"DTZLOGGER":"<name>"}. Start (as root, for port 80): java stubs/LoggerStub.java 127.0.0.2 Keller
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LoggerStub {
    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[0]);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("only loopback addresses: " + args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
        server.createContext("/searchLogger", exchange -> {
            byte[] bytes = ("{\"DTZLOGGER\":\"" + args[1] + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Logger stand-in " + args[1] + " on http://" + args[0] + "/searchLogger");
    }
}
