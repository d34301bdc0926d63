package com.welvaria.editor.data;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * 自动补全提示材料
 *
 */
public class CompletionItem {

    /**
     * 提示文本
     */
    public String label, commit, desc;

    /**
     * 文本图标
     */
    public Drawable icon;

    /**
     * 提示条目
     *
     * @param label 提示文本，同时作为提交文本
     * @param desc 描述
     */
    public CompletionItem(String label, String desc) {
    	// The cast picks the (label, desc, icon) overload; a bare null would be ambiguous with
    	// (label, commit, desc).
    	this(label, desc, (Drawable) null);
	}
	
	public CompletionItem(String label, String commit, String desc) {
    	this(label, commit, desc, null);
    }

    /**
     * 提示条目(固定图标)
     *
     * @param label 提示文本，同时作为提交文本
     * @param desc 描述
     * @param icon 图标
     */
    public CompletionItem(String label, String desc, Drawable icon) {
        this(label, label, desc, icon);
    }

	/**
	 * 提示条目(固定图标)
	 *
	 * @param label 提示文本
	 * @param commit 提交文本
	 * @param desc 描述
	 * @param icon 图标
	 */
	public CompletionItem(String label, String commit, String desc, Drawable icon) {
		this.label = label;
		this.commit = commit;
		this.desc = desc;
		this.icon = icon;
		// By default the cursor lands after the whole commit text; commit must not be null.
		this.cursorOffset= commit.length();
	}

	/**
	 * Places the cursor count chars before the end of commit, e.g. commit "foo()" with count 1
	 * gives offset 4, between the parentheses.
	 */
	public CompletionItem shiftCount(int count) {
		return cursorOffset(commit.length() - count);
	}

	/**
	 * 提交后移动光标
	 *
	 * @param cps 提交后光标在commit文本中的位置
	 * @return 当前对象
	 */
	public CompletionItem cursorOffset(int cps) {
		// Valid offsets run from 0 to commit.length() inclusive.
		if (cps < 0 || cps > commit.length()) throw new IllegalArgumentException();
		this.cursorOffset = cps;
		return this;
	}

	/**
	 * 提交后光标在commit文本中的位置
	 */
	public int cursorOffset;

	/**
	 * 按照标签排序
	 */
	public static final Comparator<CompletionItem> COMPARATOR_BY_NAME = (o1, o2) -> o1.label.compareTo(o2.label);

}
