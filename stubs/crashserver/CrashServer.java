/*
 * Stand-in for the crash server, which can't be had: a small working replacement on the JDK's
 * HTTP server. It takes a report, undoes the encryption (AES/GCM, IV first, key the SHA-256 of
 * the key it is given) and the gzip, keeps each report as a file in the folder it is given, and
 * answers 413 to a report larger than the size it is given.
 */
package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CrashServer {

    private final File dir;
    private final int maxBytes;
    private final String key;
    private final HttpServer server;
    private int count;

    /** Listens on a free loopback port; reports go to dir, ones over maxBytes get 413. */
    public CrashServer(File dir, int maxBytes, String key) throws IOException {
        this.dir = dir;
        this.maxBytes = maxBytes;
        this.key = key;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/crash";
    }

    /** The reports kept so far, oldest first. */
    public File[] getReports() {
        File[] reports = dir.listFiles();
        Arrays.sort(reports);
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestHeaders().getFirst("X-Papm-Encrypt") != null) {
                body = decrypt(body);
            }
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = gunzip(body);
            }
            if (body.length > maxBytes) {
                code = 413;
            } else {
                synchronized (this) {
                    Files.write(new File(dir, String.format("report_%04d.json", ++count)).toPath(), body);
                }
                code = 200;
            }
        } catch (Exception e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private byte[] decrypt(byte[] packed) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"),
                new GCMParameterSpec(128, packed, 0, 12));
        return cipher.doFinal(packed, 12, packed.length - 12);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
