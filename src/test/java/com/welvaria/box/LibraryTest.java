/*
 * Exercises library widgets and helpers on a tool page that serves as host. Floating window views
 * fade in, centre or align to an anchor, drag and fade out. Popup and window menus place
 * themselves relative to the anchor and the screen. FontCache measures a surrogate pair as one
 * glyph, and BufferedDrawPoints sends each commit's points in one drawPoints call. PanDownloader
 * keeps the key it parses from a link or reports the failure. Timed animations are finished by
 * advancing the main looper with later(), and touches are built as MotionEvents.
 */
package com.welvaria.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.welvaria.box.pages.HomePage;
import com.welvaria.box.util.PanDownloader;
import com.welvaria.editor.graphics.BufferedDrawPoints;
import com.welvaria.editor.graphics.FontCache;
import com.welvaria.page.page.HxPage;
import com.welvaria.widget.menu.HxMenuItem;
import com.welvaria.widget.menu.HxPopupMenu;
import com.welvaria.widget.menu.HxWindowMenu;
import com.welvaria.widget.window.HxPopupWindow;
import com.welvaria.widget.window.HxWindowView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library widgets and helpers that no screen uses yet, each on a tool page as its host. */
public class LibraryTest extends AppTestBase {

    /**
     * Opens the UUID generator from home and returns its page, so each test gets a fresh host.
     */
    private HxPage host() {
        HomePage home = home();
        click(home.getActivity().getWindow().getDecorView(), "UUID Generator");
        return (HxPage) page(startNext(home.getActivity()));
    }

    private static void later(long ms) {
        // Advances the paused main looper by virtual time, so fades finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x, float y) {
        // A single-pointer event at view-local coordinates; recycle returns it to the pool once it
        // has been dispatched.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static int[] at(View v) {
        int[] xy = new int[2];
        // Screen position of the top-left corner, which lets views in different containers be
        // compared.
        v.getLocationOnScreen(xy);
        return xy;
    }

    @Test
    public void windowViewShowsDragsAndCloses() {
        HxPage page = host();
        FrameLayout content = page.getPageContentLayout();
        HxWindowView w = new HxWindowView(page);
        w.setTitle("Notes");
        w.setContentView(new TextView(page.getContext()), 200, 100);
        w.show();
        // The window is added as child 1 of the content layout, above the content at 0; it starts
        // transparent and reaches alpha 1 after 200 ms.
        View window = content.getChildAt(1);
        assertEquals(0f, window.getAlpha(), 0);
        later(200);
        assertEquals(1f, window.getAlpha(), 0);
        assertTrue(texts(window).contains("Notes"));
        // Centred with integer halves, e.g. a content width of 480 and a window width of 200 give
        // x = 240 - 100 = 140.
        assertEquals(content.getWidth() / 2 - window.getWidth() / 2, (int) window.getX());
        assertEquals(content.getHeight() / 2 - window.getHeight() / 2, (int) window.getY());

        // Child 5 of the page content serves as the anchor, and show(row) puts the second window
        // at the same screen spot.
        View row = ((ViewGroup) page.getContentView()).getChildAt(5);
        HxWindowView second = new HxWindowView(page);
        second.show(row);
        later(200);
        View secondWindow = content.getChildAt(2);
        assertArrayEquals(at(row), at(secondWindow));

        // A drag of (40, 30) from (100, 100) moves the window by exactly that amount.
        int x = w.getX(), y = w.getY();
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 140, 130);
        touch(window, MotionEvent.ACTION_UP, 140, 130);
        assertEquals(x + 40, (int) window.getX());
        assertEquals(y + 30, (int) window.getY());
        // The dragged window is now the last child at index 2, above the second window, so a touch
        // brings it to the front.
        assertEquals(window, content.getChildAt(2));

        ((ViewGroup) ((ViewGroup) window).getChildAt(0)).getChildAt(1).performClick();
        // The close button starts a fade-out; the window still counts as showing until the 200 ms
        // pass, and then it is removed from the layout.
        assertTrue(w.isShowing());
        later(200);
        assertFalse(w.isShowing());
        assertEquals(-1, content.indexOfChild(window));
        // show(false) skips the fade, so alpha is 1 at once; the anchored show(row, false) does
        // the same.
        w.show(false);
        assertEquals(1f, window.getAlpha(), 0);
        second.dismiss();
        later(200);
        second.show(row, false);
        assertEquals(1f, secondWindow.getAlpha(), 0);
    }

    @Test
    public void popupMenuStaysAboveTheScreenBottom() {
        HxPage page = host();
        // Screen height in pixels, against which the menu's bottom edge is checked.
        int screen = page.getContext().getResources().getDisplayMetrics().heightPixels;
        // the menu fits under the anchor's top, not under its bottom
        View anchor = new View(page.getContext());
        page.addLayout(anchor, new FrameLayout.LayoutParams(100, 300));
        idle();
        // Puts the 300 px anchor's top 320 px above the screen bottom, converting a screen y to a
        // layout y by subtracting the content layout's screen y. With an 800 px screen the top is
        // at 480 and the bottom at 780, leaving only 20 px below it.
        anchor.setY(screen - 320 - at(page.getPageContentLayout())[1]);
        HxPopupMenu menu = new HxPopupMenu(page.getContext(), anchor).addItem(HxMenuItem.from("Copy"));
        menu.show();
        idle();
        View root = menu.getWindow().getContentView();
        int h = root.getHeight();
        assertTrue(h > 0 && at(anchor)[1] + h < screen);
        // The menu's window y is screen - h, so its bottom lines up with the screen bottom.
        assertEquals(screen - h, ((WindowManager.LayoutParams) root.getRootView().getLayoutParams()).y);
        menu.dismiss();
        // An explicit y 10 px above that spot still ends with the window at y = screen - h.
        menu.show(0, screen - h - 10);
        idle();
        assertEquals(screen - h, ((WindowManager.LayoutParams) root.getRootView().getLayoutParams()).y);
    }

    @Test
    public void windowMenuAndPopupWindow() {
        HxPage page = host();
        View anchor = page.getContentView();
        List<String> clicks = new ArrayList<>();
        HxWindowMenu menu = new HxWindowMenu(page.getContext(), anchor);
        // Each item has its own click handler, and the menu-wide listener is added after them.
        for (String t : List.of("Cut", "Copy", "Paste")) menu.addItem(HxMenuItem.from(t).click(i -> clicks.add("item " + i.title())));
        menu.setOnItemClickListener(i -> clicks.add("menu " + i.title()));
        menu.show();
        idle();
        View root = menu.getContentView();
        assertEquals(Gravity.CENTER, ((WindowManager.LayoutParams) root.getRootView().getLayoutParams()).gravity);
        // The items form a grid: Copy sits right of Cut on the same row, and Paste starts a new
        // row under Cut.
        int[] cut = at((View) find(root, "Cut").getParent()), copy = at((View) find(root, "Copy").getParent()),
                paste = at((View) find(root, "Paste").getParent());
        assertTrue(cut[1] == copy[1] && copy[0] > cut[0] && paste[0] == cut[0] && paste[1] > cut[1]);
        click(root, "Copy");
        // The item's handler runs before the menu's listener.
        assertEquals(List.of("item Copy", "menu Copy"), clicks);

        HxPopupWindow popup = new HxPopupWindow(page.getContext(), anchor);
        TextView text = new TextView(page.getContext());
        text.setText("popup");
        popup.setView(text);
        popup.show();
        idle();
        // The popup wraps the given view in a CardView and places it right under the anchor's
        // bottom edge.
        assertTrue(text.getParent() instanceof CardView);
        assertEquals(at(anchor)[1] + anchor.getHeight(), at(popup.getContentView())[1]);
        // An animated dismiss keeps the popup showing until its 300 ms run ends; show(false) and
        // dismiss(false) act at once.
        popup.dismiss(true);
        assertTrue(popup.isShowing());
        later(300);
        assertFalse(popup.isShowing());
        popup.show(false);
        popup.dismiss(false);
        assertFalse(popup.isShowing());
    }

    @Test
    public void fontCacheMeasuresAndPointsAreDrawnOnce() {
        // A char is 6 wide, an emoji pair 7 (12 if measured char by char).
        Paint font = new Paint() {
            @Override
            public float measureText(char[] text, int index, int count) {
                // Returns 7 only for a surrogate pair measured on its own and 6 per char
                // otherwise, so "a", the pair, "b" and "c" give 6 + 7 + 6 + 6 = 25.
                return count == 2 && Character.isSurrogatePair(text[index], text[index + 1]) ? 7 : 6 * count;
            }
        };
        FontCache cache = new FontCache();
        String text = "a\uD83D\uDE00bc";
        // The String and char[] overloads both give 25, so each measures the pair as one unit.
        assertEquals(25f, cache.measureText(text, 0, text.length(), font), 0);
        assertEquals(25f, cache.measureText(text.toCharArray(), 0, text.length(), font), 0);

        List<float[]> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawPoints(float[] pts, int offset, int count, Paint paint) {
                // Records each batch, copying just the range that was passed.
                drawn.add(Arrays.copyOfRange(pts, offset, offset + count));
            }
        };
        BufferedDrawPoints points = new BufferedDrawPoints();
        // 100 points give 200 floats, stored as x then y.
        for (int i = 0; i < 100; i++) points.drawPoint(i, -i);
        points.commitPoints(canvas, font);
        // A commit with no new points draws nothing, which is why two commits of fresh points add
        // up to only two batches.
        points.commitPoints(canvas, font);
        points.drawPoint(5, 6);
        points.commitPoints(canvas, font);
        assertEquals(2, drawn.size());
        assertEquals(200, drawn.get(0).length);
        // The last pair, at 198 and 199, is point 99, so the order is kept.
        assertArrayEquals(new float[]{99, -99}, Arrays.copyOfRange(drawn.get(0), 198, 200), 0);
        assertArrayEquals(new float[]{5, 6}, drawn.get(1), 0);
    }

    private static Object field(Object o, String name) throws Exception {
        // Reads a private PanDownloader field by name through reflection.
        Field f = PanDownloader.class.getDeclaredField(name); // no getter: read as stored
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void panDownloaderKeepsTheKeyOrReportsFailure() throws Exception {
        List<Throwable> failures = new ArrayList<>();
        PanDownloader downloader = new PanDownloader();
        downloader.setOnDownloadListener(new PanDownloader.OnDownloadListener() {
            @Override
            public void onDownLoadEnd(String absolutePath) {
                // Reaching the success callback fails the test, since no download is meant to
                // finish here.
                throw new AssertionError(absolutePath);
            }

            @Override
            public void onDownloadFailed(Throwable e) {
                failures.add(e);
            }
        });
        String address = "https://files.example.cn/i7kQ2x9.html";
        downloader.download(address);
        // The link is kept, and its key is the last path segment without ".html".
        assertEquals(address, field(downloader, "downloadUrl"));
        assertEquals("i7kQ2x9", field(downloader, "key"));
        assertTrue(failures.isEmpty());
        // A link without ".html" throws StringIndexOutOfBoundsException and null throws
        // NullPointerException; both reach onDownloadFailed instead of escaping, and the stored
        // link is cleared.
        downloader.download("https://files.example.cn/i7kQ2x9");
        downloader.download(null);
        assertEquals(2, failures.size());
        assertTrue(failures.get(0) instanceof StringIndexOutOfBoundsException);
        assertTrue(failures.get(1) instanceof NullPointerException);
        assertNull(field(downloader, "downloadUrl"));
    }
}
