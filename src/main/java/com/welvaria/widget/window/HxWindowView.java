/*
 * Provides a draggable floating window drawn inside a page: a vertical layout with a title bar
 * (text plus close button) above a content frame that callers fill. Showing adds the layout to the
 * page, either centered in the parent or placed at another view's screen position, and dismissing
 * removes it, each optionally with a 100 ms linear alpha fade held in valueAnim. Being attached to
 * a parent is the showing state that isShowing, show and dismiss all test. Dragging moves the
 * window through setX and setY, which keep the stored x and y in step with the layout's position.
 */
package com.welvaria.widget.window;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaria.R;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.drawable.DrawableUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;

public class HxWindowView {

    private HxPage page;
    private LinearLayout layout;
    private LinearLayout titlelayout;
    private FrameLayout contentLayout;
    private TextView titleview;
    private ImageView button_close;
    private Context context;
    /**
     * Last position given to setX and setY; the drag listener reads them as the starting point of
     * a move.
     */
    private int x,y;
    /**
     * Fade in progress, or null before the first animated show or dismiss; every show and dismiss
     * cancels it before starting anew.
     */
    private ValueAnimator valueAnim;
    public HxWindowView(HxPage page){
        this.page=page;
        this.context=page.getContext();
        init();
    }

    private void init() {
        layout = new LinearLayout(getContext());
        titlelayout = new LinearLayout(getContext());
        contentLayout = new FrameLayout(getContext());
        titleview = new TextView(getContext());
        button_close = new ImageView(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the title take all the width left over after the fixed 24 dp close button.
        titlelayout.addView(titleview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titlelayout.addView(button_close, ViewUtils.dip2px(getContext(), 24), ViewUtils.dip2px(getContext(), 24));
        layout.addView(titlelayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(getContext(), 24));
        layout.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titlelayout.setGravity(Gravity.CENTER_VERTICAL);
        (new TextViewAttrTool(titleview)).singleLine(true).textColor(ColorUtils.getTextColorPrimary(getContext())).textSize(13).marginsDP(8, 0, 8, 0);
        button_close.setImageDrawable(DrawableUtils.setColorFilter(getContext().getDrawable(R.drawable.close), ColorUtils.getTextColorPrimary(getContext())));
        (new ViewAttrTool(button_close)).paddingDP(2, 2, 2, 2).circleWaterRippleBackground(true).click(()->{
            // Closing from the title bar uses the animated dismiss.
            dismiss();
        });
        // The 1 px padding keeps children inside the 1 px stroke drawn as the foreground, so the
        // border stays visible around the content.
        layout.setPadding(1, 1, 1, 1);
        GradientDrawable gd_stroke = new GradientDrawable();
        gd_stroke.setStroke(1, ColorUtils.getTextColorHint(getContext()));
        layout.setForeground(gd_stroke);
        layout.setBackgroundColor(ColorUtils.getWindowBackgroundColor(getContext()));
        titlelayout.setBackgroundColor(ColorUtils.getColorBackground(getContext()));
        //設置監聽器
        layout.setClickable(true);
        layout.setOnTouchListener(new View.OnTouchListener() {
            // Touch-down raw position and window position; each move offsets from these rather
            // than from the previous event, so int rounding does not build up over a drag.
            float downX, downY;
            int lastX, lastY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        // Raw screen coordinates are used because the layout itself moves under
                        // the finger, which would shift any view-relative coordinates.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        lastX = getX();
                        lastY = getY();
                        ViewGroup viewGroup = (ViewGroup) layout.getParent();
                        // Re-adding the layout as the parent's last child brings it in front of
                        // sibling windows; when it is already last, the detach is skipped.
                        if (viewGroup.indexOfChild(layout) != (viewGroup.getChildCount() - 1)) {
                            viewGroup.removeView(layout);
                            viewGroup.addView(layout);
                        }
                        // A 4 px primary-color border marks the window while it is held; up or
                        // cancel restores the 1 px hint-color border.
                        GradientDrawable gd_stroke = new GradientDrawable();
                        gd_stroke.setStroke(4, ColorUtils.getColorPrimary(getContext()));
                        layout.setForeground(gd_stroke);
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:{
                        GradientDrawable gd_stroke = new GradientDrawable();
                        gd_stroke.setStroke(1, ColorUtils.getTextColorHint(getContext()));
                        layout.setForeground(gd_stroke);
                    }break;
                    case MotionEvent.ACTION_MOVE:{
                        // Example: down at raw (100, 200) with the window at (50, 60), then a move
                        // to (130, 190), gives dx 30 and dy -10 and places the window at (80, 50).
                        float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                        setX((int) (lastX + dx));
                        setY((int) (lastY + dy));
                    }break;
                }
                // Returning true claims the gesture, so the later move and up events reach this
                // listener.
                return true;
            }
        });

    }

    public void setTitle(CharSequence title){
        titleview.setText(title);
    }

    public String getTitle(){
        return titleview.getText().toString();
    }

    public void setContentView(View view){
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    public void setContentView(View view, int width, int height){
        contentLayout.removeAllViews();
        contentLayout.addView(view, width, height);
    }

    public void addContentView(View view){
        contentLayout.addView(view);
    }

    public void addContentView(View view, int width, int height){
        contentLayout.addView(view, width, height);
    }

    public void removeContentView(){
        contentLayout.removeAllViews();
    }

    public void show(boolean animation){
        try{
            // Null before the first fade; the catch lets show continue in that case.
            valueAnim.cancel();
        }catch (Throwable e){

        }
        // An already attached window is not re-added or moved.
        if(layout.getParent()==null){
            page.addLayout(layout);
            // Measuring with no limit gives the window's natural size before the parent has laid
            // it out.
            layout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
            int width=layout.getMeasuredWidth(),height=layout.getMeasuredHeight();
            ViewGroup viewGroup=(ViewGroup)layout.getParent();
            // Centers on each axis, or uses 0 where the window is at least as large as the parent;
            // a 300 px wide window in a 1000 px parent gets x = 500 - 150 = 350.
            setX(width>=viewGroup.getWidth()?0:(viewGroup.getWidth()/2-width/2));
            setY(height>=viewGroup.getHeight()?0:(viewGroup.getHeight()/2-height/2));
            if(animation){
                // Fades alpha from 0 to 1 over 100 ms.
                valueAnim=ValueAnimator.ofFloat(0,1);
                valueAnim.setDuration(100);
                valueAnim.setInterpolator(new LinearInterpolator());
                valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layout.setAlpha((float)animation.getAnimatedValue());
                    }
                });
                valueAnim.start();
            }else{
                // A fade-out may have left the window at alpha 0.
                layout.setAlpha(1);
            }
        }
    }

    public void show(View view,boolean animation){
        try{
            valueAnim.cancel();
        }catch (Throwable e){

        }
        if(layout.getParent()==null){
            page.addLayout(layout);
            layout.measure(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            int[] location=new int[2],screen=new int[2];
            ((ViewGroup)layout.getParent()).getLocationOnScreen(screen);
            view.getLocationOnScreen(location);
            // Anchor screen position minus parent screen position gives coordinates inside the
            // parent, so the window's top-left lands on the anchor's; an anchor at (400, 700) with
            // the parent at (0, 100) gives (400, 600).
            int x=location[0]-screen[0],y=location[1]-screen[1];
            setX(x);
            setY(y);
            if(animation){
                valueAnim=ValueAnimator.ofFloat(0,1);
                valueAnim.setDuration(100);
                valueAnim.setInterpolator(new LinearInterpolator());
                valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layout.setAlpha((float)animation.getAnimatedValue());
                    }
                });
                valueAnim.start();
            }else{
                layout.setAlpha(1);
            }
        }
    }

    public void dismiss(boolean animation){
        try{
            valueAnim.cancel();
        }catch (Throwable e){

        }
        // A window that is not attached is left alone; the cancel above still runs.
        if(layout.getParent()!=null){
            if(animation){
                // Fades alpha from 1 to 0 over 100 ms before the layout is removed.
                valueAnim=ValueAnimator.ofFloat(1,0);
                valueAnim.setDuration(100);
                valueAnim.setInterpolator(new LinearInterpolator());
                valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layout.setAlpha((float)animation.getAnimatedValue());
                    }
                });
                valueAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationStart(Animator animation, boolean isReverse) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        // Removal waits for the fade to end, so isShowing stays true during the
                        // fade. A cancelled animator also reports an end, so a later show that
                        // cancels this fade removes the window and then re-adds it.
                        page.removeLayout(layout);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                valueAnim.start();
            }
            else{
                // Without animation the layout leaves the page at once.
                page.removeLayout(layout);
            }
        }
    }

    public void show(){
        show(true);
    }
    public void show(View view){
        show(view,true);
    }
    public void dismiss(){
        dismiss(true);
    }

    public boolean isShowing(){
        // A window whose fade-out is still running is still attached, so it counts as showing.
        return layout.getParent()!=null;
    }

    public Context getContext(){
        return context;
    }

    public HxPage getPage() {
        return page;
    }

    /**
     * Only the page used by later show and dismiss calls changes; the context taken from the first
     * page stays.
     */
    public void setPage(HxPage page) {
        this.page = page;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Stores the value for getX and the drag listener, then moves the layout to it.
     */
    public void setX(int x) {
        this.x=x;
        layout.setX(x);
    }

    public void setY(int y) {
        this.y=y;
        layout.setY(y);
    }
}
