package cn.sylatec.common.imageview.zoom;

import java.util.Observable;

/**
 * Where the zoom view looks: the centre point (x, y as fractions of the image, 0.5 the middle) and
 * the zoom (1 shows the whole image fitted to the view).
 */
public class ZoomState extends Observable {
    private float panX = 0.5f;
    private float panY = 0.5f;
    private float zoom = 1f;

    public float getX() {
        return panX;
    }

    public float getY() {
        return panY;
    }

    /** The horizontal zoom for a content/view aspect quotient: a wide image is fitted by its width. */
    public float getScaleX(float aspectQuotient) {
        return Math.min(zoom, zoom * aspectQuotient);
    }

    /** The vertical zoom for a content/view aspect quotient: a tall image is fitted by its height. */
    public float getScaleY(float aspectQuotient) {
        return Math.min(zoom, zoom / aspectQuotient);
    }
}
