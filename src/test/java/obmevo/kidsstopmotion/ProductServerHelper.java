/*
 * Runs a product server as a separate Java process, serving files from a temporary folder. It
 * points the JVM's HTTP proxy at that server, so the app's absolute URLs reach it, and lets tests
 * write the product-list JSON it returns. start() must run first; serve() then writes the list
 * before each launch, and stop() clears the proxy settings, ends the process and deletes the
 * folder.
 */
package obmevo.kidsstopmotion;


import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;


/**
 * Runs the product-server stand-in (stubs/server/ProductServer.java) in its own process and
 * points the JVM's HTTP proxy at it, so the app's fixed URLs reach it.
 */
final class ProductServerHelper {
    private static Process process;
    private static File folder;

    static void start() throws Exception {
        folder = Files.createTempDirectory("product-server").toFile();
        int port;
        // Port 0 lets the OS pick a free port. The socket is closed so the child process can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server source file directly with this JVM's java launcher, passing the port and
        // folder. Its output is appended to a log file under target.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ProductServer.java", String.valueOf(port), folder.getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/product-server.log")))
                .start();
        // Polls every 100 ms, for up to 60 s, until a connection succeeds. The connection error is
        // rethrown if the process has died or time runs out.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Set only once the server accepts connections, so no request is sent to a proxy that is
        // not listening yet.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void stop() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (process != null) {
            process.destroy();
        }
        // Reverse path order deletes files before the folders that contain them.
        Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
    }

    /** Serves json as the product list. */
    static void serve(String json) throws IOException {
        // The file's path under the folder mirrors the product-list URL path the server answers.
        File file = new File(folder, "webcbrick/api/product/enable/all.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A product list with one product. */
    static String list(boolean sucess, int id, String name, int versionCode) {
        // name is inserted without escaping, so it must not contain quotes. For example,
        // list(true, 3, "X", 2) gives one product with id 3 and versionCode 2.
        return "{\"sucess\": " + sucess + ", \"data\": [{\"id\": " + id + ", \"name\": \"" + name
                + "\", \"versionCode\": " + versionCode
                + ", \"downloadUrl\": \"http://www.kidsapp.example/download/kidsstopmotion.apk\"}]}";
    }
}
