/*
 * Abstract base for a component: subclasses must supply a title and an icon, and may override the
 * description, type list, identifier, and the onInit and onClick hooks, which do nothing by
 * default.
 */
package com.welvaria.box.api.component;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.box.api.BaseObject;
import com.welvaria.page.base.BasePage;

public abstract class BaseComponent extends BaseObject{
    public static final int TYPE_CODE = 1;
    public static final int TYPE_SYSTEM = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_PICTURE = 4;
    public static final int TYPE_OTHER = 5;

    public static final String IDENTIFIER_HOME = "identifier.home";
    public static final String IDENTIFIER_LEFT_PAGE = "identifier.left.page";

    public abstract String getTitle();
    public String getDescription(){
        return "";
    }

    public abstract Drawable getIcon();

    /**
     * Returns an array so one component can report several TYPE_ values; the default single 0
     * matches none of the constants above.
     */
    public int[] getType(){
        return new int[]{0};
    }

    public String getIdentifier(){
        return IDENTIFIER_HOME;
    }

    public void onInit(BasePage page){

    }

    public void onClick(View view){

    }
}
