/*
 * Holds the one scale type ImageLoader applies to a view before loading into it; only the
 * centre-crop preset can be created.
 */
package unnamed;

import android.widget.ImageView;

/**
 * How ImageLoader shows a loaded image: card images fill their frame, cropped at the centre.
 */
public final class ImageOptions {
    private static final String LOGTAG = "ImageOptions";

    /**
     * Package-private so ImageLoader.into can read it.
     */
    final ImageView.ScaleType scaleType;

    private ImageOptions(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** The options the main-menu cards use. */
    public static ImageOptions createOptions() {
        return new ImageOptions(ImageView.ScaleType.CENTER_CROP);
    }
}
