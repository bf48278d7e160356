package cn.sylatec.common.imageview.zoom;

import java.util.Observable;

/**
 * The content's aspect ratio divided by the view's: above 1 the content is wider than the view.
 * Observers are told when an update changes it.
 */
public class AspectQuotient extends Observable {
    private float aspectQuotient;

    public float get() {
        return aspectQuotient;
    }

    public void update(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        float quotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        if (quotient != aspectQuotient) {
            aspectQuotient = quotient;
            setChanged();
        }
    }
}
