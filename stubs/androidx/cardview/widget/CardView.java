// Stand-in for AndroidX CardView: a FrameLayout on a rounded GradientDrawable card, with
// elevation, clipping its content to the rounded corners.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    private final GradientDrawable card = new GradientDrawable();

    // AndroidX defaults: 2dp corners and elevation, the theme's background colour
    public CardView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        TypedValue background = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        card.setColor(background.data);
        card.setCornerRadius(2 * dp);
        setBackground(card);
        setElevation(2 * dp);
        setClipToOutline(true);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }

    public void setRadius(float radius) {
        card.setCornerRadius(radius);
    }

    public void setCardBackgroundColor(int color) {
        card.setColor(color);
    }
}
