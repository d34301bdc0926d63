package com.welvaria.pack.component;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.R;
import com.welvaria.app.App;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.pack.page.TextEditorPage;

/**
 * Text-editor component: localized title and description from App.langs under "text_editor" keys,
 * a bundled icon, and a click that opens TextEditorPage; getIdentifier is inherited.
 */
public class TextEditor extends BaseComponent{


    @Override
    public String getTitle() {
        return App.langs.get("text_editor");
    }

    @Override
    public String getDescription() {
        return App.langs.get("text_editor_description");
    }

    @Override
    public Drawable getIcon() {
        return getResources().getDrawable(R.drawable.cic_text_editor);
    }

    @Override
    public void onClick(View v) {
        getPage().startPage(new TextEditorPage());
    }

    @Override
    public int[] getType() {
        // Two-element array, so the component is tagged with both TYPE_CODE and TYPE_TEXT.
        return new int[]{TYPE_CODE, TYPE_TEXT};
    }
}
