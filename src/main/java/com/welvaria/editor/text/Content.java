package com.welvaria.editor.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's text, addressed by line and column. Every edit is recorded for undo/redo and
 * reported to the listener with the caret position it leaves.
 */
public class Content {

    /**
     * Told about edits (caret at the end of the inserted text) and cursor moves.
     */
    public interface ContentListener {
        void onContentChanged(Content text, int caretLine, int caretColumn);

        void onSelectionChanged();
    }

    /**
     * One edit: at (line, column) the text removed was replaced by the text inserted.
     */
    private static class Edit {
        final int line, column;
        final String removed, inserted;

        Edit(int line, int column, String removed, String inserted) {
            this.line = line;
            this.column = column;
            this.removed = removed;
            this.inserted = inserted;
        }
    }

    private static final int MAX_UNDO = 1000;

    private final List<StringBuilder> lines = new ArrayList<>();
    private final List<Edit> edits = new ArrayList<>();
    /**
     * Edits before this index are done; those from it on can be redone.
     */
    private int editIndex;
    final ContentListener listener;

    public Content(CharSequence text, ContentListener listener) {
        this.listener = listener;
        lines.add(new StringBuilder());
        apply(0, 0, 0, 0, normalize(text));
    }

    public int getLineCount() {
        return lines.size();
    }

    public String getLine(int line) {
        return lines.get(line).toString();
    }

    public int getColumnCount(int line) {
        return lines.get(line).length();
    }

    public void insert(int line, int column, CharSequence text) {
        replace(line, column, line, column, text);
    }

    public void delete(int startLine, int startColumn, int endLine, int endColumn) {
        replace(startLine, startColumn, endLine, endColumn, "");
    }

    /**
     * Replaces the range with text; the caret goes to the end of the inserted text.
     */
    public void replace(int startLine, int startColumn, int endLine, int endColumn, CharSequence text) {
        startLine = clampLine(startLine);
        startColumn = clampColumn(startLine, startColumn);
        endLine = clampLine(endLine);
        endColumn = clampColumn(endLine, endColumn);
        // Ends given in reverse order are swapped
        if (endLine < startLine || (endLine == startLine && endColumn < startColumn)) {
            int l = startLine, c = startColumn;
            startLine = endLine;
            startColumn = endColumn;
            endLine = l;
            endColumn = c;
        }
        String inserted = normalize(text);
        String removed = apply(startLine, startColumn, endLine, endColumn, inserted);
        if (removed.isEmpty() && inserted.isEmpty()) return;
        // A new edit drops the redo steps
        while (edits.size() > editIndex) edits.remove(edits.size() - 1);
        edits.add(new Edit(startLine, startColumn, removed, inserted));
        if (edits.size() > MAX_UNDO) edits.remove(0);
        editIndex = edits.size();
        notifyChanged(startLine, startColumn, inserted);
    }

    public void undo() {
        if (editIndex == 0) return;
        Edit e = edits.get(--editIndex);
        int[] end = endOf(e.line, e.column, e.inserted);
        apply(e.line, e.column, end[0], end[1], e.removed);
        notifyChanged(e.line, e.column, e.removed);
    }

    public void redo() {
        if (editIndex == edits.size()) return;
        Edit e = edits.get(editIndex++);
        int[] end = endOf(e.line, e.column, e.removed);
        apply(e.line, e.column, end[0], end[1], e.inserted);
        notifyChanged(e.line, e.column, e.inserted);
    }

    /**
     * The position reached after text is written from (line, column).
     */
    public static int[] endOf(int line, int column, String text) {
        int nl = text.lastIndexOf('\n');
        if (nl < 0) return new int[]{line, column + text.length()};
        int count = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') count++;
        return new int[]{line + count, text.length() - nl - 1};
    }

    /**
     * Swaps the range for text without recording; returns the removed text.
     */
    private String apply(int startLine, int startColumn, int endLine, int endColumn, String text) {
        StringBuilder removed = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            StringBuilder l = lines.get(i);
            removed.append(l, i == startLine ? startColumn : 0, i == endLine ? endColumn : l.length());
            if (i != endLine) removed.append('\n');
        }
        String joined = lines.get(startLine).substring(0, startColumn) + text + lines.get(endLine).substring(endColumn);
        lines.subList(startLine, endLine + 1).clear();
        String[] parts = joined.split("\n", -1);
        for (int i = 0; i < parts.length; i++) lines.add(startLine + i, new StringBuilder(parts[i]));
        return removed.toString();
    }

    /** line breaks become \n */
    private static String normalize(CharSequence text) {
        return text.toString().replace("\r\n", "\n").replace('\r', '\n');
    }

    private void notifyChanged(int line, int column, String inserted) {
        int[] end = endOf(line, column, inserted);
        listener.onContentChanged(this, end[0], end[1]);
    }

    int clampLine(int line) {
        return Math.max(0, Math.min(line, lines.size() - 1));
    }

    int clampColumn(int line, int column) {
        return Math.max(0, Math.min(column, lines.get(line).length()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(lines.get(i));
        }
        return sb.toString();
    }
}
