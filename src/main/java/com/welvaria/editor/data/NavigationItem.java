/*
 * Holds a line number and a label as public mutable fields.
 */
package com.welvaria.editor.data;

public class NavigationItem {
	public int line;
	public String label;

	public NavigationItem(int line,String label) {
		this.line = line;
		this.label = label;
	}
}
