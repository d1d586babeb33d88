/* Stand-in for the update server https://acme-vpn.example: its version file and the APK it offers, over TLS on port 443. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves /version.json with the text its caller gives and the APK bytes at the caller's path, on
 * 127.0.0.1:443 (the hosts file stubs/hosts names acme-vpn.example so). Its key is the PKCS12 store
 * that Maven makes and names in the system properties stub.tls.keystore and stub.tls.password,
 * which surefire also gives the tests as their trust store. Close it to free the port.
 */
public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;

    public UpdateServer(String versionJson, String apkPath, byte[] apk) throws IOException, GeneralSecurityException {
        server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/version.json", exchange -> reply(exchange, "application/json", versionJson.getBytes(StandardCharsets.UTF_8)));
        server.createContext(apkPath, exchange -> reply(exchange, "application/vnd.android.package-archive", apk));
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Binds port 443, waiting a little while another run still holds it. */
    private static HttpsServer bind() throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 443);
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(address, 0);
            } catch (BindException e) {
                if (attempt == 50) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * A TLS context of the first provider that offers one, with the stand-in's key: under Robolectric that is
     * Conscrypt, since the JDK's own TLS cannot start once Conscrypt handles EC parameters.
     */
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("stub.tls.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } finally {
            exchange.close();
        }
    }
}
