/*
 * Stand-in for the radio's web site, https://sunsetwaves.example/, which can't be had here.
 * Serves a folder of data over HTTPS on 127.0.0.1:443: GET /api.php?route=<name> answers
 * <folder>/<name>.json as application/json, any other path the file of that path under the
 * folder, else 404. Files are read on each request. The self-signed certificate for
 * sunsetwaves.example is made by keytool into target/site.p12 when missing; the JVM settings in
 * pom.xml and README.md trust it and map the name to 127.0.0.1 (stubs/hosts).
 * Start: java stubs/Site.java stubs/site
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Site {
    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("Site stand-in on https://sunsetwaves.example/ serving " + args[0]);
    }

    public static HttpsServer start(Path folder) throws Exception {
        File store = new File("target/site.p12");
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=sunsetwaves.example", "-ext", "SAN=dns:sunsetwaves.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            Path file = path.equals("/api.php") && query != null && query.startsWith("route=")
                    ? folder.resolve(query.substring(6) + ".json") : folder.resolve(path.substring(1));
            if (!file.normalize().startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                String type = file.toString().endsWith(".json") ? "application/json"
                        : URLConnection.guessContentTypeFromName(file.toString());
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
