/*
 * Checks the URL signatures SignatureFactory builds: applicator 0 gives an HMAC-SHA1 auth, 1 an
 * Inter360cnSignature, 2 an auth from the app's manifest meta-data, and 3 returns null. getUrlAuth
 * appends time, md5 and auth parameters to the configured URL; params splits them back out, and
 * hmacAuth recomputes the expected auth from the same time and md5.
 */
package com.qihoo.speech.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    private static final String URL = "http://localhost:18080/voice?method=vr&nocheckmd5=1";
    private final Context context = RuntimeEnvironment.getApplication();

    private Signature create(int applicator) {
        return create(applicator, URL);
    }

    private Signature create(int applicator, String url) {
        SignatureConfiger c = new SignatureConfiger();
        c.setmApplicator(applicator);
        c.setmAppid("id");
        c.setmSecuretKey("key");
        c.setmUrl(url);
        c.setmContext(context);
        c.setmHttpContentType("application/octet-stream");
        c.setmHttpMethod("POST");
        return SignatureFactory.create(c);
    }

    private static Map<String, String> params(String authUrl) {
        return params(URL, authUrl);
    }

    /** The time, md5 and auth parameters that getUrlAuth appends to url. */
    private static Map<String, String> params(String url, String authUrl) {
        // The parameters follow the URL after & when it already has a query and after ? otherwise,
        // and time= comes first.
        assertTrue(authUrl, authUrl.startsWith(url + (url.contains("?") ? "&" : "?") + "time="));
        Map<String, String> params = new HashMap<String, String>();
        // Skips the URL and its single separator; each part is split at its first =, so a value
        // may itself contain =, as a Base64 auth can.
        for (String p : authUrl.substring(url.length() + 1).split("&")) {
            params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        return params;
    }

    @Test
    public void hmacSignatureCoversMd5TimeAndThePathWithParametersInReverseOrder() throws Exception {
        Map<String, String> p = params(create(0).getUrlAuth());
        // The signed path lists the query's parameters in reverse order: method=vr&nocheckmd5=1
        // becomes nocheckmd5=1&method=vr.
        assertEquals(hmacAuth(p, "/voice?nocheckmd5=1&method=vr"), p.get("auth"));
        assertTrue(create(1) instanceof Inter360cnSignature);
        assertNull(create(3));

        // A URL without a scheme: one that starts with its path, and one with no path.
        p = params("/voice?method=vr&nocheckmd5=1", create(0, "/voice?method=vr&nocheckmd5=1").getUrlAuth());
        assertEquals(hmacAuth(p, "/voice?nocheckmd5=1&method=vr"), p.get("auth"));
        // With nothing after the host and port, the signed path is empty.
        p = params("localhost:18080", create(0, "localhost:18080").getUrlAuth());
        assertEquals(hmacAuth(p, ""), p.get("auth"));
    }

    private static String hmacAuth(Map<String, String> p, String path) throws Exception {
        // Method, md5, content type, time and path, one per line in that order, are signed with
        // the secret key, and the auth is 360STOR_, the appid, a colon and the Base64 of the HMAC.
        String signed = "POST\n" + p.get("md5") + "\napplication/octet-stream\n" + p.get("time") + "\n" + path;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return "360STOR_id:" + java.util.Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void developerSignatureComesFromTheManifestMetaData() throws Exception {
        // Without the meta-data the developer signature gives no auth URL.
        assertNull(create(2).getUrlAuth());
        Bundle metaData = new Bundle();
        metaData.putInt("QHOPENSDK_APPID", 123);
        metaData.putString("QHOPENSDK_APPKEY", "appkey");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        // The expected auth is 360STOR_123: followed by the MD5 of appid=123&appkey=appkey as 32
        // zero-padded lowercase hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("appid=123&appkey=appkey".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("360STOR_123:%032x", new BigInteger(1, md5)), params(create(2).getUrlAuth()).get("auth"));
    }
}
