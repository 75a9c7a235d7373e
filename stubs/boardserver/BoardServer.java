/*
 * Stand-in for the two message-board servers that NichMIDlet reads, which can't be reached here.
 * An HTTP server on this machine that the MIDlet reaches through the JVM's proxy settings
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT). It serves each request's path from a folder
 * of boards (BOARD/subject.txt, BOARD/dat/FILE, kept as UTF-8 text), sent as Shift_JIS with its
 * length, and answers 404 for a file it doesn't have.
 *
 * Start: java stubs/boardserver/BoardServer.java stubs/boards 8080
 */
package boardserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BoardServer implements HttpHandler {
    private final File boards;

    private BoardServer(File boards) {
        this.boards = boards;
    }

    /** Serves the boards under this folder on the port; 0 takes a free one. */
    public static HttpServer start(File boards, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new BoardServer(boards));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request names the whole URL: only its path is looked up.
        File file = new File(boards, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = new String(Files.readAllBytes(file.toPath()), "UTF-8")
                    .getBytes("Shift_JIS");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on localhost:" + args[1]);
    }
}
