/*
 * Renders a Content as a scrollable, zoomable code view and edits it from hardware keys and the
 * input method. Edits go to the Content, whose listener resets the cached tokenizer states, the
 * widest-line width and the composing range, then moves the Cursor and scrolls it into view;
 * cursor moves only trigger a redraw. onDraw paints, in order, the current-line or selection
 * background, runs of text coloured from the language's per-line slots, the composing underline,
 * the caret or handles, and a line-number gutter pinned to the left edge. Typing refreshes a
 * completion popup listing the language's words that match the word before the caret.
 */
package com.welvaria.editor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.OverScroller;
import android.widget.PopupWindow;

import com.welvaria.editor.data.CompletionItem;
import com.welvaria.editor.graphics.FontCache;
import com.welvaria.editor.interfaces.EditorLanguage;
import com.welvaria.editor.text.Content;
import com.welvaria.editor.text.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * An editable, scrollable code view: draws the Content line by line with the colour scheme and
 * the language's token colours, takes the keyboard and the input method, and lists completions
 * for the word before the caret.
 */
public class CodeEditor extends View {

    private Content mText;
    private Cursor mCursor;
    private EditorColorScheme mScheme;
    private EditorLanguage mLanguage;
    /**
     * Read once per setEditorLanguage call; empty when no language is set.
     */
    private List<CompletionItem> mWords = Collections.emptyList();
    /**
     * Supplied from outside; while it is null, updateCompletion only closes the popup.
     */
    private EditorCompletionAdapter mAdapter;
    /**
     * Created on the first showCompletion together with mList, then reused.
     */
    private PopupWindow mPopup;
    private ListView mList;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetricsInt mMetrics = new Paint.FontMetricsInt();
    private final FontCache mFontCache = new FontCache();
    private final OverScroller mScroller;
    private final GestureDetector mGesture;
    private final ScaleGestureDetector mScale;
    /** pinch zoom limits in pixels */
    private float mMinSize, mMaxSize;

    /** token slots of the line being drawn */
    private int[] mSlots = new int[256];
    /** language state at the start of each line; the first mStatesValid entries are current */
    private int[] mStates = new int[1];
    /**
     * Every edit, setText and setEditorLanguage reset this to 0, so line states are recomputed
     * from the first line on the next draw.
     */
    private int mStatesValid;
    /** widest line, -1 when stale */
    private float mMaxWidth = -1;
    /** the input method's composing text, mComposingLine -1 when none */
    private int mComposingLine = -1, mComposingColumn, mComposingEndLine, mComposingEndColumn;
    /** set while typing, so the completion list stays open over the edit */
    private boolean mTyping;

    /**
     * Handed to every Content this view creates; the identity check drops events from a Content
     * already replaced by setText.
     */
    private final Content.ContentListener mListener = new Content.ContentListener() {
        @Override
        public void onContentChanged(Content text, int caretLine, int caretColumn) {
            if (text != mText) return;
            // An edit ends the composing range; setComposing marks it again after its own type
            // call returns.
            mComposingLine = -1;
            mStatesValid = 0;
            mMaxWidth = -1;
            mCursor.set(caretLine, caretColumn);
            scrollToCaret();
            // While mTyping is set the popup stays open, because updateCompletion runs right after
            // the edit and refreshes it.
            if (!mTyping) dismissCompletion();
        }

        @Override
        public void onSelectionChanged() {
            invalidate();
        }
    };

    public CodeEditor(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mPaint.setTypeface(Typeface.MONOSPACE);
        mScroller = new OverScroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // a tap puts the caret and brings up the keyboard
                requestFocus();
                int[] pos = positionAt(e.getX(), e.getY());
                dismissCompletion();
                setSelection(pos[0], pos[1]);
                // The input method is restarted so it drops its view of the text around the old
                // caret.
                restartInput();
                InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
                if (imm != null) imm.showSoftInput(CodeEditor.this, 0);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                dismissCompletion();
                // dx and dy are the distance moved since the last event; the new offsets are
                // clamped to 0..max on each axis.
                scrollTo(clamp(getScrollX() + (int) dx, maxScrollX()), clamp(getScrollY() + (int) dy, maxScrollY()));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocities are negated because scroll offsets grow against the finger's motion;
                // computeScroll then steps the scroller each frame.
                mScroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }
        });
        mScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // E.g. a 20px size at scale factor 1.1 becomes 22px, then is held within
                // mMinSize..mMaxSize.
                float size = mPaint.getTextSize() * detector.getScaleFactor();
                applyTextSize(Math.max(mMinSize, Math.min(mMaxSize, size)));
                return true;
            }
        });
        // The default pinch range is 10sp to 40sp, converted to pixels.
        mMinSize = sp(10);
        mMaxSize = sp(40);
        setColorScheme(new EditorColorScheme());
        setText("");
        // Must follow setText, since applyTextSize measures the text through maxScrollX and
        // maxScrollY.
        setTextSize(16);
    }

    // ---------------- public members ----------------

    public void setText(CharSequence text) {
        // A fresh Content starts with no undo history; the Cursor is rebuilt because it is bound
        // to one Content.
        mText = new Content(text, mListener);
        mCursor = new Cursor(mText);
        mComposingLine = -1;
        mStatesValid = 0;
        mMaxWidth = -1;
        dismissCompletion();
        scrollTo(0, 0);
        restartInput();
        invalidate();
    }

    public Content getText() {
        return mText;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Collapses the selection to a caret at (line, column) and scrolls it into view.
     */
    public void setSelection(int line, int column) {
        mComposingLine = -1;
        mCursor.set(line, column);
        scrollToCaret();
    }

    /**
     * Text size in sp.
     */
    public void setTextSize(float size) {
        applyTextSize(sp(size));
    }

    /**
     * The pinch zoom range, in pixels.
     */
    public void setScaleTextSizes(float min, float max) {
        // Unlike setTextSize these are pixels, compared directly with the paint size in onScale.
        mMinSize = min;
        mMaxSize = max;
    }

    public void undo() {
        // The caret move, rescan and redraw come back through the Content listener.
        mText.undo();
    }

    public void redo() {
        mText.redo();
    }

    public void hideSoftInput() {
        dismissCompletion();
        InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
        if (imm != null && getWindowToken() != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * @param language null for plain text
     */
    public void setEditorLanguage(EditorLanguage language) {
        mLanguage = language;
        mWords = language == null ? Collections.emptyList() : language.getCompletionItems();
        mStatesValid = 0;
        dismissCompletion();
        invalidate();
    }

    public void setColorScheme(EditorColorScheme scheme) {
        mScheme = scheme;
        invalidate();
    }

    public void setAutoCompletionItemAdapter(EditorCompletionAdapter adapter) {
        mAdapter = adapter;
    }

    // ---------------- keyboard ----------------

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Multi-line text without suggestions; the extract UI and fullscreen flags are turned off.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return new EditorInputConnection();
    }

    /**
     * Edits from the input method go straight to the Content.
     */
    private class EditorInputConnection extends BaseInputConnection {

        EditorInputConnection() {
            // fullEditor is false; text changes reach the Content only through the overrides
            // below.
            super(CodeEditor.this, false);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            type(text);
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            setComposing(text);
            return true;
        }

        @Override
        public boolean finishComposingText() {
            mComposingLine = -1;
            invalidate();
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            deleteAround(beforeLength, afterLength);
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Key events from the input method take the same path as hardware keys, through
            // onKeyDown.
            return dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // listing means the popup is up with entries, so Enter and up/down act on the list instead
        // of the text.
        boolean listing = mPopup != null && mPopup.isShowing() && mAdapter.getCount() > 0;
        int line = mCursor.getRightLine(), column = mCursor.getRightColumn();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                // mTyping around the delete keeps the popup open so updateCompletion can refresh
                // it for the shorter prefix.
                mTyping = true;
                deleteAround(1, 0);
                mTyping = false;
                updateCompletion();
                return true;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                // Not wrapped in mTyping, so the edit's listener closes the popup.
                deleteAround(0, 1);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Enter takes the highlighted completion while the list shows
                if (listing) commitCompletion(mAdapter.getItem(mAdapter.current));
                else type("\n");
                return true;
            case KeyEvent.KEYCODE_TAB:
                // Tab inserts four spaces.
                type("    ");
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                int step = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                if (listing) {
                    // The highlight moves within 0..count-1 and the list scrolls to show it.
                    mAdapter.current = clamp(mAdapter.current + step, mAdapter.getCount() - 1);
                    mAdapter.notifyDataSetChanged();
                    mList.setSelection(mAdapter.current);
                } else {
                    // The column is kept and clamped by the Cursor to the target line's length;
                    // above the first or below the last line the line is clamped too.
                    setSelection(line + step, column);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // moveBy steps one char, crossing line breaks.
                int[] pos = moveBy(line, column, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                dismissCompletion();
                setSelection(pos[0], pos[1]);
                return true;
        }
        // Other keys insert their Unicode char; 0 (no char) and control chars fall through to the
        // default handling.
        int c = event.getUnicodeChar(event.getMetaState());
        if (c != 0 && !Character.isISOControl(c)) {
            type(String.valueOf((char) c));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Typed text replaces the composing text, else the selection.
     */
    private void type(CharSequence text) {
        mTyping = true;
        // The composing range, when present, is what gets replaced, so each new composing string
        // overwrites the last.
        if (mComposingLine >= 0) {
            mText.replace(mComposingLine, mComposingColumn, mComposingEndLine, mComposingEndColumn, text);
        } else {
            mText.replace(mCursor.getLeftLine(), mCursor.getLeftColumn(), mCursor.getRightLine(), mCursor.getRightColumn(), text);
        }
        mComposingLine = -1;
        mTyping = false;
        updateCompletion();
    }

    private void setComposing(CharSequence text) {
        // The region starts where the previous composing text started, or at the caret when there
        // is none; type then overwrites that range.
        int line = mComposingLine >= 0 ? mComposingLine : mCursor.getLeftLine();
        int column = mComposingLine >= 0 ? mComposingColumn : mCursor.getLeftColumn();
        type(text);
        // the new region ends at the caret
        if (text.length() > 0) {
            mComposingLine = line;
            mComposingColumn = column;
            mComposingEndLine = mCursor.getRightLine();
            mComposingEndColumn = mCursor.getRightColumn();
        }
    }

    /**
     * Deletes the selection, else before chars before the caret and after chars after it.
     */
    private void deleteAround(int before, int after) {
        mComposingLine = -1;
        // With a selection the counts are ignored and only the selection is removed.
        if (mCursor.isSelected()) {
            mText.delete(mCursor.getLeftLine(), mCursor.getLeftColumn(), mCursor.getRightLine(), mCursor.getRightColumn());
            return;
        }
        int line = mCursor.getLeftLine(), column = mCursor.getLeftColumn();
        // a surrogate pair goes as one char
        String text = mText.getLine(line);
        // Backspace after a low surrogate takes two chars, so a pair goes whole; e.g. "ab" plus a
        // two-char emoji with the caret at column 4 deletes columns 2 to 4.
        if (before == 1 && column >= 2 && Character.isLowSurrogate(text.charAt(column - 1))) before = 2;
        // moveBy stops at the text's ends, so deleting at the very start or end gives an empty
        // range and Content records no edit.
        int[] start = moveBy(line, column, -before), end = moveBy(line, column, after);
        mText.delete(start[0], start[1], end[0], end[1]);
    }

    /**
     * The position n chars after (line, column), or before for n below 0; a line break counts one.
     */
    private int[] moveBy(int line, int column, int n) {
        while (n < 0) {
            if (column > 0) {
                int step = Math.min(column, -n);
                column -= step;
                n += step;
            } else if (line > 0) {
                column = mText.getColumnCount(--line);
                n++;
            } else break;
        }
        while (n > 0) {
            int count = mText.getColumnCount(line);
            if (column < count) {
                int step = Math.min(count - column, n);
                column += step;
                n -= step;
            } else if (line < mText.getLineCount() - 1) {
                line++;
                column = 0;
                n--;
            } else break;
        }
        // Reaching the start or end of the text leaves the rest of n unspent.
        return new int[]{line, column};
    }

    private void restartInput() {
        InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
        // Skipped until the view has a window.
        if (imm != null && getWindowToken() != null) imm.restartInput(this);
    }

    // ---------------- completion ----------------

    /**
     * Lists the language's words containing the word before the caret, those starting with it first.
     */
    private void updateCompletion() {
        // With a selection, no adapter or no language there is nothing to complete, so the popup
        // closes.
        if (mAdapter == null || mLanguage == null || mCursor.isSelected()) {
            dismissCompletion();
            return;
        }
        int column = mCursor.getLeftColumn();
        String text = mText.getLine(mCursor.getLeftLine());
        int start = column;
        while (start > 0 && mLanguage.isWordPart(text.charAt(start - 1))) start--;
        String prefix = text.substring(start, column);
        String p = prefix.toLowerCase(Locale.ROOT);
        List<CompletionItem> items = new ArrayList<>();
        if (!prefix.isEmpty()) {
            for (CompletionItem item : mWords) {
                // Case-insensitive substring match; an item exactly equal to the typed word is
                // left out, since committing it would change nothing.
                if (item.label.toLowerCase(Locale.ROOT).contains(p) && !item.label.equals(prefix)) items.add(item);
            }
            // false sorts before true, so items starting with the prefix come first, then by
            // COMPARATOR_BY_NAME; e.g. with prefix "in", "int" comes before "continue".
            items.sort(Comparator.comparing((CompletionItem item) -> !item.label.toLowerCase(Locale.ROOT).startsWith(p))
                    .thenComparing(CompletionItem.COMPARATOR_BY_NAME));
        }
        // The adapter keeps the prefix so commitCompletion knows how many chars to replace.
        mAdapter.setItems(prefix, items);
        if (items.isEmpty()) dismissCompletion();
        else showCompletion();
    }

    private void showCompletion() {
        // A popup cannot be shown before the view is attached to a window.
        if (getWindowToken() == null) return;
        if (mPopup == null) {
            mList = new ListView(getContext());
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener((parent, view, position, id) -> commitCompletion(mAdapter.getItem(position)));
            mPopup = new PopupWindow(mList);
            mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopup.setElevation(dp(4));
        }
        mPopup.setBackgroundDrawable(new ColorDrawable(mScheme.getColor(EditorColorScheme.WHOLE_BACKGROUND)));
        int width = getWidth() > 0 ? Math.min(getWidth(), dp(280)) : dp(280);
        // At most five rows tall; e.g. 8 items of 40px rows give 200px.
        int height = Math.min(mAdapter.getCount(), 5) * mAdapter.getItemHeight();
        int lh = lineHeight();
        int[] loc = new int[2];
        getLocationInWindow(loc);
        int line = mCursor.getRightLine();
        // Starts at the caret's on-screen x, held between 0 and the view width minus the popup
        // width so the popup stays inside the view.
        int x = loc[0] + Math.max(0, Math.min((int) xOf(line, mCursor.getRightColumn()) - getScrollX(), getWidth() - width));
        // The top of the row below the caret line, in window coordinates.
        int y = loc[1] + (line + 1) * lh - getScrollY();
        // above the caret line when there is no room below it
        if (y + height > loc[1] + getHeight()) y -= height + lh;
        if (mPopup.isShowing()) {
            mPopup.update(x, y, width, height);
        } else {
            mPopup.setWidth(width);
            mPopup.setHeight(height);
            mPopup.showAtLocation(this, Gravity.START | Gravity.TOP, x, y);
        }
    }

    private void dismissCompletion() {
        if (mPopup != null && mPopup.isShowing()) mPopup.dismiss();
    }

    /**
     * Replaces the prefix with the item's commit text; the caret goes to its cursorOffset.
     */
    private void commitCompletion(CompletionItem item) {
        dismissCompletion();
        int line = mCursor.getLeftLine(), column = mCursor.getLeftColumn();
        // The prefix length from the last updateCompletion decides how far back to replace; max
        // keeps the start at column 0 or later.
        int start = Math.max(0, column - mAdapter.getPrefix().length());
        mText.replace(line, start, line, column, item.commit);
        // The caret is placed by measuring the commit text up to cursorOffset from the replace
        // start; e.g. offset 4 into id="" from column 10 lands at column 14, between the quotes.
        int[] pos = Content.endOf(line, start, item.commit.substring(0, item.cursorOffset));
        setSelection(pos[0], pos[1]);
        restartInput();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is closed so it does not outlive the view's window.
        dismissCompletion();
        super.onDetachedFromWindow();
    }

    // ---------------- touch and scroll ----------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScale.onTouchEvent(event);
        // While a pinch is in progress it takes the touch stream, so pinching neither scrolls nor
        // taps.
        if (!mScale.isInProgress()) mGesture.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame of a fling moves the scroll and asks for the next frame until the scroller
        // finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    private int maxScrollX() {
        // The widest line plus the gutter and two text sizes of margin, minus the view width; 0
        // when everything fits.
        return Math.max(0, (int) (textLeft() + maxWidth() + mPaint.getTextSize() * 2) - getWidth());
    }

    /**
     * E.g. 100 lines of 30px in a 1000px-high view give 3000 - 500 = 2500.
     */
    private int maxScrollY() {
        // half a screen may scroll past the last line
        return Math.max(0, lineHeight() * mText.getLineCount() - getHeight() / 2);
    }

    private void scrollToCaret() {
        // Before layout the view has no size to scroll against.
        if (getWidth() == 0 || getHeight() == 0) return;
        int lh = lineHeight();
        int line = mCursor.getRightLine();
        float x = xOf(line, mCursor.getRightColumn());
        int sx = getScrollX(), sy = getScrollY();
        // Scrolls just enough to make the caret's row fully visible at the top or bottom.
        if (line * lh < sy) sy = line * lh;
        else if ((line + 1) * lh > sy + getHeight()) sy = (line + 1) * lh - getHeight();
        // Keeps the caret right of the gutter and at least one text size from the right edge.
        if (x < sx + textLeft()) sx = (int) (x - textLeft());
        else if (x > sx + getWidth() - mPaint.getTextSize()) sx = (int) (x - getWidth() + mPaint.getTextSize());
        scrollTo(Math.max(0, sx), Math.max(0, sy));
    }

    /**
     * The (line, column) nearest to a point in view coordinates.
     */
    private int[] positionAt(float x, float y) {
        // The row comes from the y offset, clamped to the last line for taps below the text.
        int line = clamp((int) ((y + getScrollY()) / lineHeight()), mText.getLineCount() - 1);
        String text = mText.getLine(line);
        float cx = x + getScrollX(), left = textLeft();
        int column = 0;
        while (column < text.length()) {
            // A surrogate pair is measured and stepped as one char, so the caret never lands
            // between its halves.
            int n = Character.isHighSurrogate(text.charAt(column)) && column + 1 < text.length() ? 2 : 1;
            float w = mFontCache.measureText(text, column, column + n, mPaint);
            // Stops when the point is left of the char's middle, so a tap rounds to the nearer
            // edge; e.g. a 10px char starting at x 100 gives the column before it for any x below
            // 105.
            if (left + w / 2 > cx) break;
            left += w;
            column += n;
        }
        return new int[]{line, column};
    }

    // ---------------- drawing ----------------

    private void applyTextSize(float px) {
        mPaint.setTextSize(px);
        mPaint.getFontMetricsInt(mMetrics);
        // Cached widths depend on the size, so they and the widest line are dropped.
        mFontCache.clearCache();
        mMaxWidth = -1;
        // The scroll is pulled back inside the limits for the new size.
        scrollTo(Math.min(getScrollX(), maxScrollX()), Math.min(getScrollY(), maxScrollY()));
        invalidate();
    }

    private int lineHeight() {
        // At least 1, since onDraw and positionAt divide by it.
        return Math.max(1, mMetrics.descent - mMetrics.ascent);
    }

    /** width of the line number column */
    private float gutterWidth() {
        int digits = String.valueOf(mText.getLineCount()).length();
        // Room for the digits of the highest line number plus one text size of padding; e.g. 120
        // lines need three digit widths.
        return mFontCache.measureChar('0', mPaint) * digits + mPaint.getTextSize();
    }

    /** x where text starts */
    private float textLeft() {
        return gutterWidth() + mPaint.getTextSize() / 3;
    }

    /** x of a column, in content coordinates */
    private float xOf(int line, int column) {
        String text = mText.getLine(line);
        return textLeft() + mFontCache.measureText(text, 0, Math.min(column, text.length()), mPaint);
    }

    private float maxWidth() {
        // Measured over every line on first use and cached until an edit or size change sets it
        // back to -1.
        if (mMaxWidth < 0) {
            mMaxWidth = 0;
            for (int i = 0; i < mText.getLineCount(); i++) {
                String text = mText.getLine(i);
                mMaxWidth = Math.max(mMaxWidth, mFontCache.measureText(text, 0, text.length(), mPaint));
            }
        }
        return mMaxWidth;
    }

    /**
     * Slot ids for each char of a line: the language's tokens, or plain text.
     */
    private int[] slotsOf(int line, String text) {
        // Grown to twice the need so slightly longer lines do not reallocate each time.
        if (mSlots.length < text.length()) mSlots = new int[text.length() * 2];
        if (mLanguage == null) {
            Arrays.fill(mSlots, 0, text.length(), EditorColorScheme.TEXT_NORMAL);
            return mSlots;
        }
        // language states are carried line by line from the first
        if (mStates.length < mText.getLineCount()) mStates = new int[mText.getLineCount() * 2];
        // mStates[0] is never written and stays 0 from allocation, so the first line's state is
        // always valid.
        if (mStatesValid == 0) mStatesValid = 1;
        // Each missing start state comes from tokenizing the line before it; mSlots is scratch
        // here and is overwritten below.
        while (mStatesValid <= line) {
            String prev = mText.getLine(mStatesValid - 1);
            if (mSlots.length < prev.length()) mSlots = new int[prev.length() * 2];
            mStates[mStatesValid] = mLanguage.tokenize(prev, mStates[mStatesValid - 1], mSlots);
            mStatesValid++;
        }
        // The line's own tokens are computed last so mSlots holds them on return.
        mLanguage.tokenize(text, mStates[line], mSlots);
        return mSlots;
    }

    private void fill(Canvas canvas, int color, float l, float t, float r, float b) {
        // Fully transparent colours are skipped.
        if (Color.alpha(color) == 0) return;
        mRectPaint.setColor(color);
        canvas.drawRect(l, t, r, b, mRectPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        EditorColorScheme s = mScheme;
        int lh = lineHeight();
        int sx = getScrollX(), sy = getScrollY(), w = getWidth(), h = getHeight();
        // Only rows that meet the visible area are drawn.
        int first = Math.max(0, sy / lh), last = Math.min(mText.getLineCount() - 1, (sy + h) / lh);
        float left = textLeft();
        canvas.drawColor(s.getColor(EditorColorScheme.WHOLE_BACKGROUND));

        int ll = mCursor.getLeftLine(), lc = mCursor.getLeftColumn();
        int rl = mCursor.getRightLine(), rc = mCursor.getRightColumn();
        // Ends are ordered so (ll, lc) is the earlier position, whichever end was set last.
        if (ll > rl || (ll == rl && lc > rc)) {
            int t = ll; ll = rl; rl = t;
            t = lc; lc = rc; rc = t;
        }
        boolean selected = mCursor.isSelected();
        if (!selected) fill(canvas, s.getColor(EditorColorScheme.CURRENT_LINE), sx, rl * lh, sx + w, (rl + 1) * lh);
        else {
            // selection at a third of its alpha so the text shows through
            int c = s.getColor(EditorColorScheme.SELECTED_TEXT_BACKGROUND);
            // E.g. alpha 0xCC becomes 0x44 with the RGB kept.
            c = (c & 0xffffff) | ((Color.alpha(c) / 3) << 24);
            for (int i = Math.max(first, ll); i <= Math.min(last, rl); i++) {
                float from = i == ll ? xOf(i, lc) : left;
                // Lines that continue into the next get a third of a text size past their end,
                // marking the selected line break.
                float to = i == rl ? xOf(i, rc) : xOf(i, mText.getColumnCount(i)) + mPaint.getTextSize() / 3;
                fill(canvas, c, from, i * lh, to, (i + 1) * lh);
            }
        }

        // text, run by run of equal colour
        for (int i = first; i <= last; i++) {
            String text = mText.getLine(i);
            int[] slots = slotsOf(i, text);
            float x = left, baseline = i * lh - mMetrics.ascent;
            int start = 0;
            // Runs starting past the right edge of the visible area are not drawn.
            while (start < text.length() && x < sx + w) {
                int end = start + 1;
                while (end < text.length() && slots[end] == slots[start]) end++;
                mPaint.setColor(s.getColor(slots[start]));
                canvas.drawText(text, start, end, x, baseline, mPaint);
                x += mFontCache.measureText(text, start, end, mPaint);
                start = end;
            }
        }

        // Only composing text on a single line is underlined.
        if (mComposingLine >= 0 && mComposingLine == mComposingEndLine) {
            float bottom = (mComposingLine + 1) * lh;
            fill(canvas, s.getColor(EditorColorScheme.COMPOSING_UNDERLINE), xOf(mComposingLine, mComposingColumn), bottom - dp(1),
                    xOf(mComposingLine, mComposingEndColumn), bottom);
        }
        if (selected) {
            // handles below both ends
            mRectPaint.setColor(s.getColor(EditorColorScheme.SELECTION_HANDLE));
            float r = lh / 4f;
            canvas.drawCircle(xOf(ll, lc), (ll + 1) * lh + r, r, mRectPaint);
            canvas.drawCircle(xOf(rl, rc), (rl + 1) * lh + r, r, mRectPaint);
        } else if (isFocused()) {
            float x = xOf(rl, rc);
            fill(canvas, s.getColor(EditorColorScheme.SELECTION_INSERT), x - dp(1), rl * lh, x + dp(1), (rl + 1) * lh);
        }

        // line numbers stay at the left edge over the text scrolled under them
        float gutter = gutterWidth();
        // The background goes first so a translucent gutter colour does not show the text scrolled
        // under it.
        fill(canvas, s.getColor(EditorColorScheme.WHOLE_BACKGROUND), sx, sy, sx + gutter, sy + h);
        fill(canvas, s.getColor(EditorColorScheme.LINE_NUMBER_BACKGROUND), sx, sy, sx + gutter, sy + h);
        fill(canvas, s.getColor(EditorColorScheme.LINE_DIVIDER), sx + gutter - dp(1), sy, sx + gutter, sy + h);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = first; i <= last; i++) {
            mPaint.setColor(s.getColor(i == rl ? EditorColorScheme.LINE_NUMBER_CURRENT : EditorColorScheme.LINE_NUMBER));
            // Numbers are right-aligned half a text size left of the divider.
            canvas.drawText(String.valueOf(i + 1), sx + gutter - mPaint.getTextSize() / 2, i * lh - mMetrics.ascent, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    // ---------------- units ----------------

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    private int dp(float value) {
        // Rounded to the nearest pixel.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int clamp(int value, int max) {
        // A negative max gives 0.
        return Math.max(0, Math.min(value, max));
    }
}
