/*
 * Shows a dropdown popup below a given view. The popup holds a caller-supplied view inside a
 * rounded, bordered, elevated card, wrapped in a transparent outer layout. The constructor builds
 * that layout and card once, and setView swaps the card's single child. show and dismiss then
 * reveal or hide the popup, optionally with a 100 ms scale animation about the layout's measured
 * center. The width and height overrides keep local copies that show and dismiss pass to the
 * measure step before the pivot is computed, and an animated dismiss holds off the real dismiss
 * until the shrink ends.
 */
package com.welvaria.widget.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.cardview.widget.CardView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;

public class HxPopupWindow extends PopupWindow {

    /**
     * Outer layout set as the popup's content; it surrounds the card with the 16 dp margin applied
     * at the end of the constructor.
     */
    private LinearLayout layout;
    private FrameLayout frameLayout;
    /**
     * Copies of the sizes given to setWidth and setHeight, starting as WRAP_CONTENT, read by the
     * measure calls in show and dismiss.
     */
    private int width=ViewGroup.LayoutParams.WRAP_CONTENT, height=ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Current scale animation, null until the first animated show or dismiss; each later show or
     * dismiss cancels it before doing anything else.
     */
    private ScaleAnimation scaleAnim;
    private View toView;
    private View contentView;
    public HxPopupWindow(Context context, View toView){
        super(context);
        this.toView=toView;
        this.layout=new LinearLayout(context);
        this.frameLayout=new CardView(context);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setContentView(layout);
        frameLayout.setElevation(ViewUtils.dip2px(context,8));
        GradientDrawable gradientDrawable=new GradientDrawable();
        gradientDrawable.setColor(ColorUtils.getColorBackground(context));
        gradientDrawable.setStroke(1,ColorUtils.getTextColorHint(context));
        gradientDrawable.setCornerRadius(5);
        frameLayout.setBackground(gradientDrawable);
        // A transparent window background means only the card's own rounded, stroked background is
        // drawn behind the content.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        layout.addView(frameLayout);
        (new ViewAttrTool(frameLayout)).marginsDP(16,16,16,16);
    }
    public void setView(View view){
        this.contentView=view;
        frameLayout.removeAllViews();
        // The view is sized after it is attached.
        frameLayout.addView(view);
        (new ViewAttrTool(view)).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void show(boolean animation){
        try{
            // Before any animation has run this field is null, and the catch lets that first call
            // continue.
            scaleAnim.cancel();
        }catch (Throwable throwable){

        }
        layout.measure(width,height);
        // The popup is attached before the animation starts, so the layout it animates is already
        // on screen.
        showAsDropDown(toView);
        if(animation) {
            // Pivot at half the measured size, so a 200 by 100 layout grows out from (100, 50).
            scaleAnim = new ScaleAnimation(0, 1, 0, 1, layout.getMeasuredWidth()/2, layout.getMeasuredHeight()/2);
            scaleAnim.setDuration(100);
            scaleAnim.setFillAfter(true);
            layout.startAnimation(scaleAnim);
        }
    }

    public void dismiss(boolean animation){
        if(!animation){
            dismiss();
        }
        else{
            try{
                // Null before the first animation; the catch lets the dismiss continue in that
                // case.
                scaleAnim.cancel();
            }catch (Throwable throwable){

            }
            layout.measure(width,height);
            scaleAnim=new ScaleAnimation(1,0,1,0,layout.getMeasuredWidth()/2,layout.getMeasuredHeight()/2);
            scaleAnim.setDuration(100);
            scaleAnim.setFillAfter(true);
            scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The real dismiss runs only once the shrink finishes, so the popup stays
                    // visible while it animates.
                    dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(scaleAnim);
        }
    }
    public void show(){
        show(true);
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        // Kept so show and dismiss measure with the same size the popup was given.
        this.width = width;
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        this.height = height;
    }

    public LinearLayout getLayout() {
        return layout;
    }
}
