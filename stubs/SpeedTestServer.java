// Stand-in for the speed test server that the applets talk to, which can't be had: a small HTTP
// server on loopback. It serves the page's folder (src/main/web: myspeed.ini, the JNLP files) and
// the built jar (target), answers a download with fresh random bytes and an upload with the number
// of bytes it read.
// Start: java stubs/SpeedTestServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

public class SpeedTestServer
{
    private static final File[] FOLDERS = { new File("src/main/web"), new File("target") };

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Serving on http://localhost:" + server.getAddress().getPort() + "/");
    }

    // Port 0 picks a free port.
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/download", SpeedTestServer::download);
        server.createContext("/upload", SpeedTestServer::upload);
        server.createContext("/", SpeedTestServer::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    // GET /download?bytes=N: N random bytes.
    private static void download(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getQuery();
        long size = Long.parseLong(query.substring(query.indexOf('=') + 1));
        exchange.sendResponseHeaders(200, size);
        Random random = new Random();
        byte[] block = new byte[64 << 10];
        try (OutputStream out = exchange.getResponseBody())
        {
            for (long sent = 0; sent < size; sent += block.length)
            {
                random.nextBytes(block);
                out.write(block, 0, (int) Math.min(block.length, size - sent));
            }
        }
    }

    // POST /upload: reads the body whole and answers with its length.
    private static void upload(HttpExchange exchange) throws IOException
    {
        long count = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
        send(exchange, 200, Long.toString(count).getBytes(), "text/plain");
    }

    private static void file(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring(1);
        for (File folder : FOLDERS)
        {
            File file = new File(folder, name);
            if (file.isFile())
            {
                String type = name.endsWith(".jnlp") ? "application/x-java-jnlp-file" : name.endsWith(".jar") ? "application/java-archive" : "text/plain";
                send(exchange, 200, Files.readAllBytes(file.toPath()), type);
                return;
            }
        }
        send(exchange, 404, "Not found".getBytes(), "text/plain");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
