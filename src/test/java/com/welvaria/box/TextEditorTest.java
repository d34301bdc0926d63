package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.welvaria.R;
import com.welvaria.editor.data.CompletionItem;
import com.welvaria.editor.widget.CodeEditor;
import com.welvaria.pack.page.TextEditorPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The text editor tool, used through its page as a user would. */
public class TextEditorTest extends AppTestBase {

    private static final List<String> MARKUP = List.of("→", "<", ">", "/"), PLAIN = List.of("→", "(", ")", ".");

    private ActivityController<? extends Activity> controller;
    private TextEditorPage page;
    private File dir;

    private void openEditor() {
        Activity home = home().getActivity();
        click(home.getWindow().getDecorView(), "Text Editor");
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
        page = (TextEditorPage) page(controller.get());
        dir = app.getExternalFilesDir(null);
    }

    private File write(String name, String text) throws IOException {
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    private static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    private void type(String text) {
        page.current_editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private void menu(TextView button, String item) {
        button.performClick();
        idle();
        click(popup(), item);
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Plays the system picker: the document chosen for the last request is the file f. */
    private Intent answer(File f) {
        Activity a = controller.get();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).clearNextStartedActivities();
        Uri uri = Uri.fromFile(f);
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return request;
    }

    private void openFile(File f) {
        menu(page.button_file, "打开");
        assertEquals(Intent.ACTION_GET_CONTENT, answer(f).getAction());
    }

    private void tapTag(String name) {
        click(page.tag_bar, name);
    }

    private void assertTabs(String... names) {
        assertEquals(names.length, page.editors.size());
        assertEquals(names.length, page.languages.size());
        assertEquals(List.of(names), texts(page.tag_bar));
        for (int i = 0; i < names.length; i++) assertEquals(names[i], page.files.get(i).getName());
    }

    private List<String> symbols() {
        return texts(page.symbol_list).subList(0, 4);
    }

    /** The colour each word of the visible editor is painted with. */
    private Map<String, Integer> colours() {
        Map<String, Integer> out = new HashMap<>();
        CodeEditor editor = page.current_editor;
        editor.draw(new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                out.put(text.substring(start, end), paint.getColor());
            }
        });
        return out;
    }

    @Test
    public void untitledBufferSavesToANewDocumentThenToItsFile() throws IOException {
        openEditor();
        type("hello");
        menu(page.button_file, "保存");
        File doc = new File(dir, "note.txt");
        Intent request = answer(doc);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("hello", read(doc));
        assertTabs("note.txt");
        type(" world");
        menu(page.button_file, "保存");
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("hello world", read(doc));
        // After closing its tab, a new buffer asks for a document of its own.
        tapTag("note.txt");
        click(popup(), "关闭全部");
        type("new");
        menu(page.button_file, "保存");
        File other = new File(dir, "other.txt");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(other).getAction());
        assertEquals("new", read(other));
        assertEquals("hello world", read(doc));
    }

    @Test
    public void openedFilesBecomeTabsThatSwitchAndClose() throws IOException {
        openEditor();
        File a = write("A.java", "public class A"), b = write("b.txt", "public bee");
        openFile(a);
        openFile(b);
        assertTabs("A.java", "b.txt");
        assertEquals(List.of("java", "text"), page.languages);
        // A picked document with no file path opens no tab.
        menu(page.button_file, "打开");
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.docs/document/1")));
        assertTabs("A.java", "b.txt");
        assertEquals("public bee", page.current_editor.getText().toString());
        menu(page.button_language, "Html");
        assertEquals(MARKUP, symbols());
        tapTag("A.java");
        assertEquals("public class A", page.current_editor.getText().toString());
        assertEquals(PLAIN, symbols());
        assertNotEquals(colours().get("public"), colours().get("A"));
        tapTag("b.txt");
        assertEquals(MARKUP, symbols());
        tapTag("A.java");
        type("//");
        tapTag("A.java");
        assertEquals(List.of("保存", "关闭", "关闭其他", "关闭全部"), texts(popup()));
        click(popup(), "保存");
        assertEquals("//public class A", read(a));
        tapTag("A.java");
        click(popup(), "关闭其他");
        assertTabs("A.java");
        openFile(b);
        tapTag("b.txt");
        click(popup(), "关闭");
        assertTabs("A.java");
        assertEquals("//public class A", page.current_editor.getText().toString());
        tapTag("A.java");
        click(popup(), "关闭");
        assertTabs();
        type("public");
        assertEquals(List.of("public"), List.copyOf(colours().keySet()));
        openFile(a);
        openFile(b);
        tapTag("b.txt");
        click(popup(), "关闭全部");
        assertTabs();
        assertEquals("", page.current_editor.getText().toString());
    }

    @Test
    public void saveWritesEveryTabAndSaveAsWritesACopyOfTheCurrentOne() throws IOException {
        openEditor();
        File a = write("A.java", "a"), b = write("b.txt", "b");
        openFile(a);
        type("1");
        openFile(b);
        type("2");
        menu(page.button_file, "保存");
        assertEquals("1a", read(a));
        assertEquals("2b", read(b));
        menu(page.button_file, "另存为");
        File copy = new File(dir, "copy.txt");
        assertEquals("b.txt", answer(copy).getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("2b", read(copy));
        assertTabs("A.java", "b.txt");
    }

    @Test
    public void languageMenuSetsHighlightingAndSymbolBar() {
        openEditor();
        type("<item name=\"x\"/> public");
        menu(page.button_language, "Xml");
        assertEquals(MARKUP, symbols());
        assertEquals(0xff3f8ad8, (int) colours().get("item"));
        menu(page.button_language, "Html");
        assertEquals(MARKUP, symbols());
        menu(page.button_language, "Java");
        assertEquals(PLAIN, symbols());
        assertEquals(0xff263e6c, (int) colours().get("public"));
        menu(page.button_language, "Text");
        assertEquals(PLAIN, symbols());
        assertEquals(1, colours().size());
        assertEquals("text", page.temp_lang);
    }

    @Test
    public void symbolsReplaceTheSelectionAndGetTheirClosingPartner() {
        openEditor();
        type("f x");
        page.current_editor.getCursor().setLeft(0, 1);
        click(page.symbol_list, "(");
        type("y");
        click(page.symbol_list, ".");
        assertEquals("f(y.)", page.current_editor.getText().toString());
        for (String open : new String[]{"{", "[", "<", "\"", "'"}) click(page.symbol_list, open);
        assertEquals("f(y.{[<\"''\">]})", page.current_editor.getText().toString());
    }

    @Test
    public void undoAndRedoStepThroughTheEdits() {
        openEditor();
        type("a");
        type("b");
        click(page.symbol_list, ";");
        click(controller.get().getWindow().getDecorView(), "撤销");
        assertEquals("ab", page.current_editor.getText().toString());
        click(controller.get().getWindow().getDecorView(), "撤销");
        assertEquals("a", page.current_editor.getText().toString());
        click(controller.get().getWindow().getDecorView(), "重做");
        click(controller.get().getWindow().getDecorView(), "重做");
        assertEquals("ab;", page.current_editor.getText().toString());
    }

    @Test
    public void completionsListMatchingWordsAndCommitTheChosenOne() {
        openEditor();
        menu(page.button_language, "Java");
        type("int x = ");
        type("pu");
        ListView list = (ListView) popup();
        assertEquals(List.of("public"), labels(list));
        View row = list.getAdapter().getView(0, null, list);
        Spanned label = (Spanned) ((TextView) row.findViewById(R.id.result_item_label)).getText();
        assertEquals(0, label.getSpanStart(label.getSpans(0, label.length(), ForegroundColorSpan.class)[0]));
        list.performItemClick(row, 0, 0);
        assertEquals("int x = public", page.current_editor.getText().toString());
    }

    private static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((CompletionItem) list.getAdapter().getItem(i)).label);
        return out;
    }

    @Test
    public void stateSurvivesRecreation() throws IOException {
        openEditor();
        type("draft");
        menu(page.button_language, "Xml");
        controller.recreate();
        idle();
        assertEquals("draft", page.current_editor.getText().toString());
        assertEquals(MARKUP, symbols());
        File a = write("A.java", "a"), b = write("b.txt", "b");
        openFile(a);
        openFile(b);
        tapTag("A.java");
        type("x");
        controller.recreate();
        idle();
        assertTabs("A.java", "b.txt");
        assertEquals("xa", page.current_editor.getText().toString());
        assertEquals(List.of("java", "text"), page.languages);
    }
}
