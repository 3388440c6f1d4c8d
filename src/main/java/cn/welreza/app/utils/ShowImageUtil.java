package cn.welreza.app.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ShowImageUtil {
    /**
     * Loads the image at url into the view, made round; the view's own drawable stays while it
     * loads and if it fails.
     */
    public static void displayRoundness(ImageView view, String url) {
        // Read before bind replaces it, so the placeholder is the image the view showed until now.
        Drawable placeholder = view.getDrawable();
        x.image().bind(view, url, new ImageOptions.Builder().setCircular(true)
                .setLoadingDrawable(placeholder).setFailureDrawable(placeholder).build());
    }
}
