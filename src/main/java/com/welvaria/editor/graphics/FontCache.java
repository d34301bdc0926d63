/*
 * Measures text widths with a Paint and caches each single char's width in a table indexed by its
 * char value. Chars that TextUtils.isEmoji flags bypass the cache. A run of four counts as one
 * glyph when only the first has a nonzero width; otherwise up to two chars are measured together.
 * Entries are not keyed by Paint, so clearCache is needed after the paint changes. Calls share the
 * buffer and widths arrays.
 */
package com.welvaria.editor.graphics;

import android.graphics.Paint;

import com.welvaria.editor.text.TextUtils;

import java.util.Arrays;

public class FontCache{
	private final float[] mCache = new float[Character.MAX_VALUE - Character.MIN_VALUE + 1];
	
	public void clearCache(){
		Arrays.fill(mCache, 0);
	}
	
	public float measureChar(char ch, Paint p){
		float w = mCache[ch];
		// Zero marks an unmeasured slot, so a char whose real width is zero is measured again on
		// every call.
		if(w == 0){
			//  如果没有被换算过
			buffer[0] = ch;
			w = p.measureText(buffer, 0, 1);
			mCache[ch] = w;
		}
		return w;
	}
	
	public float measureText(char[] text, int start, int end, Paint p){
		float w=0;
		char ch;
		for(int i=start; i < end; i++){
			ch = text[i];
			if(TextUtils.isEmoji(ch)){
				//  确认是否是一个整体Emoji
				if(i + 4 <= end){
					p.getTextWidths(text, i, 4, widths);
					if(widths[0] > 0 && widths[1] == 0 && widths[2] == 0 && widths[3] == 0){
						//  这四个字符组成一个整体Emoji
						w += widths[0];
						i += 3;
						continue;
						}
					}
				
				//  此Emoji由两个字符组成，直接渲染
				int count = Math.min(i + 2, end) - i;
				if(count >= 0){
					System.arraycopy(text, i, buffer, 0, count);
				}
				w += p.measureText(buffer, 0, count);
				--count;
				// i moves ahead by count minus one and the loop adds one more, so a two-char emoji
				// skips its second char. With only one char left before end, i stays put.
				i += count;
				continue;
			}
			//  非Emoji
			w += measureChar(ch, p);
		}
		return w;
	}
	
	public float measureText(CharSequence text, int start, int end, Paint p){
		float w=0;
		char ch;
		for(int i=start; i < end; i++){
			ch = text.charAt(i);
			if(TextUtils.isEmoji(ch)){
				//  确认是否是一个整体Emoji
				if(i + 4 <= end){
					// This overload takes an end index rather than a count, hence i + 4 here but 4
					// in the char[] version.
					p.getTextWidths(text, i, i + 4, widths);
					if(widths[0] > 0 && widths[1] == 0 && widths[2] == 0 && widths[3] == 0){
						//  这四个字符组成一个整体Emoji
						w += widths[0];
						i += 3;
						continue;
					}
				}
			
				//  此Emoji由两个字符组成，直接渲染
				int count = Math.min(i + 2, end) - i;
				for (int k = 0; k<count; k++) {
					buffer[k ] = text.charAt(i + k);
				}
				w += p.measureText(buffer, 0, count);
				--count;
				i += count;
				continue;
			}
			//  非Emoji
			w += measureChar(ch, p);
		}
		return w;
	}
	
	public final char[] buffer = new char[5];
	public final float[] widths = new float[10];
	
}
