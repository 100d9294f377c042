package lizard.app.res.values;

import com.tornemex.lizardinphone.ilizard.R;

/**
 * スタイル属性.
 */
public final class Styleable {
    /** AnimalZoomPreviewの属性(attrs.xmlからaaptが生成する). */
    public static final int[] AnimalZoomPreview = R.styleable.AnimalZoomPreview;
}
