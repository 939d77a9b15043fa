/*
 * STAND-IN for the configuration server that "Import hardware" reads its preferences files from.
 * It answers a GET with the file of that name from this folder, whatever the host, and 404 for a
 * file it doesn't have. The program reaches it as its HTTP proxy:
 *   java stubs/PrefsServer.java 8080
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 ...
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PrefsServer {
  public static void main(String[] args) throws Exception {
    File folder = new File(PrefsServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String name = new File(exchange.getRequestURI().getPath()).getName();
      File file = new File(folder, name);
      if (!file.isFile()) {
        System.out.println("PrefsServer: 404 " + exchange.getRequestURI());
        exchange.sendResponseHeaders(404, -1);
      } else {
        System.out.println("PrefsServer: 200 " + exchange.getRequestURI());
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
          os.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    System.out.println("PrefsServer: serving " + folder + " on port " + args[0]);
  }
}
