package com.welvaria.editor.text;

/**
 * The selection of a Content: left and right ends, equal when only the caret shows.
 * Positions are clamped to the text.
 */
public class Cursor {

    private final Content content;
    private int leftLine, leftColumn, rightLine, rightColumn;

    public Cursor(Content content) {
        this.content = content;
    }

    public int getLeftLine() {
        return leftLine;
    }

    public int getLeftColumn() {
        return leftColumn;
    }

    public int getRightLine() {
        return rightLine;
    }

    public int getRightColumn() {
        return rightColumn;
    }

    public boolean isSelected() {
        return leftLine != rightLine || leftColumn != rightColumn;
    }

    public void setLeft(int line, int column) {
        leftLine = content.clampLine(line);
        leftColumn = content.clampColumn(leftLine, column);
        changed();
    }

    public void setRight(int line, int column) {
        rightLine = content.clampLine(line);
        rightColumn = content.clampColumn(rightLine, column);
        changed();
    }

    /**
     * Collapses the selection to a caret at (line, column).
     */
    public void set(int line, int column) {
        leftLine = rightLine = content.clampLine(line);
        leftColumn = rightColumn = content.clampColumn(leftLine, column);
        changed();
    }

    private void changed() {
        content.listener.onSelectionChanged();
    }
}
