// Stand-in for the product server (www.kidsapp.example), which can't be reached here.
// A plain HTTP server on this machine's loopback address that answers GET with the file
// at the request's path under <folder>, 404 otherwise. The app's fixed URLs reach it through
// the JVM's http.proxyHost/http.proxyPort settings.
// Run: java stubs/server/ProductServer.java <port> <folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ProductServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java ProductServer.java <port> <folder>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        final Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.start();
        System.out.println("ProductServer serving " + root + " on port " + port);
    }

    private static void answer(HttpExchange exchange, Path root) throws IOException {
        // Through a proxy the request line holds the whole URL; only its path counts
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve("." + path).normalize();
        byte[] body;
        int code;
        if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            code = 200;
        } else {
            body = "Not Found".getBytes("UTF-8");
            code = 404;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + code);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
