/*
 * Builds one gallery page as a vertical layout. The image view comes first, with a bitmap loaded
 * from the image file named by the image's src and the screen width in pixels. The caption
 * follows, rendered from the image's HTML description.
 */
package de.teldatix.android.kaiserpfalz.view;

import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.fragments.ImageViewPagerFragment;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

/**
 * One page of the gallery: the image scaled to the screen width with its caption under it.
 */
public class ImageView extends LinearLayout {

    public ImageView(Context context, ImageViewPagerFragment.Image image) {
        super(context);
        setOrientation(VERTICAL);

        android.widget.ImageView imageView = new android.widget.ImageView(context);
        // Adjusting the bounds keeps the bitmap's aspect ratio, so the view's height follows the
        // bitmap it was given.
        imageView.setAdjustViewBounds(true);
        // A failed load is only logged, and the page is still built with an empty image view above
        // the caption.
        try {
            imageView.setImageBitmap(Util.loadBitmap(SDCard.INSTANCE.getImageFile(image.src),
                    getResources().getDisplayMetrics().widthPixels));
        } catch (Exception e) {
            Logger.log(e);
        }
        addView(imageView);

        TextView caption = new TextView(context);
        // Eight density-independent pixels in device pixels, for example 16 at density 2; the cast
        // truncates any fraction.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        caption.setPadding(padding, padding, padding, padding);
        caption.setTextColor(ContextCompat.getColor(context, R.color.text_color));
        caption.setText(Html.fromHtml(image.desc));
        addView(caption);
    }
}
