package app.monitor.upload;

import app.monitor.core.PapmLog;
import app.monitor.log.CrashListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends crash reports to the crash server as a POST of the report JSON. The server's address is
 * the system property papm.crash.url, the key for encrypted reports papm.crash.key.
 */
public final class CrashReporter {

    private static final String TAG = "Papm.Crash.Reporter";
    public static final String URL_SETTING = "papm.crash.url";
    public static final String KEY_SETTING = "papm.crash.key";
    /**
     * Passed to onFailure when no answer came from the server.
     */
    public static final int NO_RESPONSE = -1;

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Sends nothing when not enabled; a release build's report is compressed and encrypted, a
     * debug build's goes as plain JSON.
     */
    public static void report(JSONObject json, CrashListener listener, boolean isRelease, boolean enable) {
        if (!enable) {
            PapmLog.info(TAG, "report disabled");
            return;
        }
        upload(json, listener, isRelease, isRelease);
    }

    /**
     * Gzips the body when compress, then encrypts it with AES/GCM (a random 12-byte IV ahead of
     * the cipher text, the key the SHA-256 of the key setting) when encrypt. The answer reaches
     * the listener on OkHttp's thread.
     */
    public static void upload(JSONObject json, final CrashListener listener, boolean compress, boolean encrypt) {
        Request.Builder builder;
        try {
            byte[] body = json.toString().getBytes("UTF-8");
            builder = new Request.Builder().url(System.getProperty(URL_SETTING, ""));
            if (compress) {
                body = gzip(body);
                builder.header("Content-Encoding", "gzip");
            }
            if (encrypt) {
                body = encrypt(body);
                builder.header("X-Papm-Encrypt", "AES/GCM");
            }
            builder.post(RequestBody.create(MediaType.get("application/json"), body));
        } catch (Exception e) {
            PapmLog.errorWithThrowable(TAG, "can not pack the report", e);
            listener.onFailure(NO_RESPONSE, String.valueOf(e));
            return;
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(NO_RESPONSE, String.valueOf(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String content = response.body().string();
                    if (response.isSuccessful()) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure(response.code(), content);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    private static byte[] encrypt(byte[] data) throws Exception {
        String key = System.getProperty(KEY_SETTING);
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException(KEY_SETTING + " is not set");
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] packed = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, packed, 0, iv.length);
        System.arraycopy(sealed, 0, packed, iv.length, sealed.length);
        return packed;
    }
}
