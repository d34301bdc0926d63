package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welvaria.app.App;
import com.welvaria.box.pages.BrowserPage;
import com.welvaria.box.pages.HomePage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The update check against a local HTTPS stand-in for updates.example, reached through the JVM's
 * proxy and trust-store settings; the address in the code stays as it is.
 */
public class UpdateCheckTest extends AppTestBase {

    private static final String[] PROPS = {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword"};
    private final Map<String, String> saved = new HashMap<>();
    private MockWebServer server;

    @Before
    public void startStandIn() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("updates", cert.certificate());
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "secret".toCharArray());
        }
        for (String p : PROPS) saved.put(p, System.getProperty(p));
        String[] values = {"127.0.0.1", String.valueOf(server.getPort()), file.getPath(), "secret"};
        for (int i = 0; i < PROPS.length; i++) System.setProperty(PROPS[i], values[i]);
    }

    @After
    public void stopStandIn() throws Exception {
        saved.forEach((p, v) -> {
            if (v == null) System.clearProperty(p);
            else System.setProperty(p, v);
        });
        server.shutdown();
    }

    @Test
    public void newerVersionFromTheButtonOpensTheFilledUpdatePage() throws Exception {
        HomePage home = homeWithoutAutoCheck();
        serve(11);
        click(home.getRootView(), null, R.id.button_update);
        View dialog = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
        });
        assertTrue(texts(dialog).containsAll(List.of("2.0", "Fixed <tabs> & more")));
        click(dialog, app.getString(R.string.go_to_update));
        Activity browser = startNext(home.getActivity());
        assertTrue(page(browser) instanceof BrowserPage);
        String html = shadowOf((WebView) page(browser).getContentView()).getLastLoadDataWithBaseURL().data;
        for (String part : new String[]{"1.0(10)", "2.0(11)", "href=\"https://dl.example/box.apk?v=2&amp;abi=arm\"",
                "<p>Fixed &lt;tabs&gt; &amp; more</p>"})
            assertTrue(part + " in " + html, html.contains(part));
        // "下载新版本" leads the WebView to a download, which is handed on.
        shadowOf((WebView) page(browser).getContentView()).getDownloadListener()
                .onDownloadStart("https://dl.example/box.apk?v=2&abi=arm", "", "", "application/vnd.android.package-archive", 0);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://dl.example/box.apk?v=2&abi=arm", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void sameVersionFromTheButtonNeedsNoUpdate() throws Exception {
        HomePage home = homeWithoutAutoCheck();
        serve(10);
        click(home.getRootView(), null, R.id.button_update);
        assertEquals(app.getString(R.string.no_need_to_update), await(ShadowToast::getTextOfLatestToast));
        assertEquals("CONNECT updates.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("/231518.json", server.takeRequest().getPath());
    }

    @Test
    public void automaticCheckWithTheSameVersionStaysSilent() throws Exception {
        serve(10);
        home();
        await(() -> server.getRequestCount() == 2 ? true : null);
        sleep(500);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private HomePage homeWithoutAutoCheck() {
        App.settingManager.put("AUTO_UPDATE", false);
        restartApp();
        return home();
    }

    private static <T> T await(Supplier<T> check) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(20)) {
            idle();
            T value = check.get();
            if (value != null) return value;
        }
        throw new AssertionError("the update check gave no answer");
    }

    private void serve(int versionCode) throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(new MockResponse().setBody(new JSONObject().put("versionName", "2.0").put("versionCode", versionCode)
                .put("url", "https://dl.example/box.apk?v=2&abi=arm").put("log", "Fixed <tabs> & more").toString()));
    }
}
