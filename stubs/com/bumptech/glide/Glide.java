// Stand-in for Glide: with(context).load(drawable resource id).into(imageView) shows that
// drawable, loaded at once through the context's resources.
package com.bumptech.glide;

import android.content.Context;
import android.widget.ImageView;

public final class Glide {

    private Glide() {
    }

    public static RequestBuilder with(Context context) {
        return new RequestBuilder(context);
    }

    public static final class RequestBuilder {

        private final Context context;
        private int resourceId;

        RequestBuilder(Context context) {
            this.context = context;
        }

        public RequestBuilder load(int resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public void into(ImageView view) {
            view.setImageDrawable(context.getDrawable(resourceId));
        }
    }
}
