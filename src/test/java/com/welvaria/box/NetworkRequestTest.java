/*
 * Tests the network request tool against a local MockWebServer. It covers GET with headers and
 * query parameters, and POST with text, a picked file or nothing. It also covers empty, malformed,
 * failing, cut-off and unreachable requests, previewing and saving the response, and keeping the
 * request across recreation. @Before opens the tool from home and keeps its ActivityController so
 * a test can recreate it; @After shuts the server down. Replies arrive asynchronously, so the
 * helpers poll with awaitTrue while running the looper.
 */
package com.welvaria.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvaria.app.App;
import com.welvaria.box.pages.BrowserPage;
import com.welvaria.pack.page.NetworkRequestPage;
import com.welvaria.widget.text.HxTextInputItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class NetworkRequestTest extends AppTestBase {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<? extends Activity> controller;
    private NetworkRequestPage p;

    @Before
    public void openTool() throws Exception {
        // Port 0 binds a free loopback port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Activity home = home().getActivity();
        click(home.getWindow().getDecorView(), "Network Request");
        Intent next = shadowOf(home).getNextStartedActivity();
        // Builds the started activity from the intent's class name, so the controller is kept for
        // recreate().
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        idle();
        p = (NetworkRequestPage) page(controller.get());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void getSendsUrlHeadersAndParametersAndShowsTheResponse() throws Exception {
        p.edit_url.setText(url("/get"));
        // Adds two header rows with the default name: value and edits the first; deleting the
        // second leaves only X-Token, so no "name" header is sent.
        click(root(), "添加请求头");
        click(root(), "添加请求头");
        click(root(), "name: value");
        edit("X-Token", "abc", "OK");
        ((ViewGroup) p.list_header.getChildAt(2)).getChildAt(1).performClick(); // the second new row's delete icon
        click(root(), "请求参数");
        click(root(), "添加请求参数");
        click(root(), "name: value");
        // A space in the parameter value is sent as %20.
        edit("q", "a b", "OK");
        RecordedRequest r = send("GET调试", new MockResponse().setBody("<p>hi</p>"));
        assertEquals("/get?q=a%20b", r.getPath());
        // A browser-like User-Agent is added to the request.
        assertTrue(r.getHeader("User-Agent").startsWith("Mozilla/5.0"));
        assertEquals("abc", r.getHeader("X-Token"));
        assertNull(r.getHeader("name"));
        assertEquals("<p>hi</p>", p.respond_text.getText().toString());
        // The text view and the HTML view both show the raw body.
        assertEquals("<p>hi</p>", p.respond_html.getText().toString());

        // A real 3x2 PNG, which the image view must decode at the same size.
        Bitmap png = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        send("GET调试", new MockResponse().setBody(new Buffer().write(out.toByteArray())));
        Bitmap shown = ((BitmapDrawable) p.respond_image.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
    }

    @Test
    public void postSendsTextOrPickedFileOrNothing() throws Exception {
        p.edit_url.setText(url("/post"));
        choose("提交文本");
        edit("hello", app.getString(R.string.ok));
        RecordedRequest r = send("POST调试", new MockResponse());
        assertEquals("hello", r.getBody().readUtf8());
        assertTrue(r.getHeader("Content-Type").startsWith("text/plain"));

        File file = new File(app.getFilesDir(), "pic.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        choose("提交文件");
        Activity a = controller.get();
        // File mode asks for content through ACTION_GET_CONTENT; returning a file URI makes the
        // next POST send its bytes, typed from the .png name.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        r = send("POST调试", new MockResponse());
        assertArrayEquals(new byte[]{1, 2, 3}, r.getBody().readByteArray());
        assertEquals("image/png", r.getHeader("Content-Type"));

        // With no data chosen the press sends nothing: the count stays at 2 and no dialog shows.
        choose("不提交数据");
        click(root(), "POST调试");
        assertEquals(2, server.getRequestCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyInvalidFailedAndUnreachableRequests() throws Exception {
        // An empty URL sends no request and opens no dialog.
        click(root(), "GET调试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        p.edit_url.setText("not a url");
        click(root(), "GET调试");
        String toast = ShadowToast.getTextOfLatestToast();
        // A malformed URL fails before any request; the toast text after the full-width colon is
        // the log path relative to DIR_APP_DATA.
        File log = new File(App.DIR_APP_DATA + toast.substring(toast.indexOf('：') + 1));
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("NullPointerException"));
        assertEquals(0, server.getRequestCount());

        p.edit_url.setText(url("/"));
        send("GET调试", new MockResponse().setBody("first"));
        // send left the response tab selected, so the request tab is chosen again before the next
        // press.
        click(root(), "请求");
        server.enqueue(new MockResponse().setResponseCode(500).setBody("second"));
        click(root(), "GET调试");
        // A 500 reply toasts the failure and keeps the earlier response data.
        awaitTrue(() -> "Request failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("first", new String(p.respond_data));
        // Dropping the connection mid-body shows a dialog that names IOException; a shut-down
        // server does the same.
        server.enqueue(new MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        click(root(), "GET调试");
        awaitTrue(() -> ShadowDialog.getLatestDialog().isShowing() && texts(latestDialogView()).contains("IOException"));
        ShadowDialog.getLatestDialog().dismiss();

        server.shutdown();
        click(root(), "GET调试");
        awaitTrue(() -> ShadowDialog.getLatestDialog().isShowing() && texts(latestDialogView()).contains("IOException"));
    }

    @Test
    public void previewAndSaveTheResponse() throws Exception {
        ((ViewGroup) p.respond_html.getParent()).getChildAt(1).performClick(); // no response yet
        // With no response yet, the preview icon starts nothing.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        p.edit_url.setText(url("/page"));
        send("GET调试", new MockResponse().setBody("<h1>page</h1>"));
        click(root(), "File");
        click(root(), "保存文件");
        // The ok confirms the first dialog, which then opens the path dialog.
        click(latestDialogView(), app.getString(R.string.ok));
        assertTrue(texts(latestDialogView()).contains("保存文件"));
        edit("out/sub/page.html", app.getString(R.string.ok));
        // The path is relative to DIR_APP_DATA, and the write creates the missing out/sub folders.
        File saved = new File(App.DIR_APP_DATA, "out/sub/page.html");
        awaitTrue(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已写出文件至"));
        assertEquals("<h1>page</h1>", new String(Files.readAllBytes(saved.toPath())));

        click(root(), "Html");
        ((ViewGroup) p.respond_html.getParent()).getChildAt(1).performClick(); // the preview icon
        Activity browser = startNext(controller.get());
        assertTrue(page(browser) instanceof BrowserPage);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView(browser.getWindow().getDecorView())).getLastLoadDataWithBaseURL();
        // The preview loads the body with the request URL as its base.
        assertEquals(url("/page"), load.baseUrl);
        assertEquals("<h1>page</h1>", load.data);
    }

    @Test
    public void requestSurvivesRecreation() throws Exception {
        p.edit_url.setText(url("/again"));
        click(root(), "添加请求头");
        click(root(), "请求参数");
        click(root(), "添加请求参数");
        // The header and parameter added before recreation are still sent afterwards with their
        // default name and value.
        controller.recreate();
        idle();
        RecordedRequest r = send("GET调试", new MockResponse());
        assertEquals("/again?name=value", r.getPath());
        assertEquals("value", r.getHeader("name"));
        assertNotNull(r.getHeader("User-Agent"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private View root() {
        return p.getRootView();
    }

    /** From the request tab, presses the button and waits for the reply to show. */
    private RecordedRequest send(String button, MockResponse reply) throws InterruptedException {
        // The reply is queued before the press, so the server has it ready.
        server.enqueue(reply);
        click(root(), "请求");
        click(root(), button);
        // The response tab, at index 1, is selected only once the reply is shown; takeRequest then
        // waits up to 5 s and gives null on timeout.
        awaitTrue(() -> p.tab_root.getSelectedTabPosition() == 1);
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private void choose(String item) {
        click(root(), "请求");
        // Clicking post_data opens the dialog that picks the POST data mode.
        p.post_data.performClick();
        idle();
        click(latestDialogView(), item);
    }

    /** Fills the inputs of the shown dialog in order and presses the button named last. */
    private void edit(String... values) {
        View d = latestDialogView();
        List<HxTextInputItemView> in = new ArrayList<>();
        inputs(d, in);
        // Inputs are collected depth-first in view order and filled from values by index, so
        // values needs one entry per input plus the button label last.
        for (int i = 0; i < in.size(); i++) in.get(i).setText(values[i]);
        click(d, values[values.length - 1]);
    }

    private static void inputs(View v, List<HxTextInputItemView> out) {
        // Recursion collects the input views in depth-first child order.
        if (v instanceof HxTextInputItemView) out.add((HxTextInputItemView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) inputs(((ViewGroup) v).getChildAt(i), out);
    }

    private static WebView webView(View v) {
        // Depth-first search that returns the first WebView found, or null if there is none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    private static void awaitTrue(BooleanSupplier done) {
        // Polls every 20 ms for up to 10 s of wall time, running main-looper work each round
        // because replies post back to it, and throws AssertionError on timeout.
        for (long end = System.currentTimeMillis() + 10000; ; sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
