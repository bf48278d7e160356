/*
 * Draws part of a bitmap, scaled to fill the view, according to a ZoomState that it observes; any
 * change in that state triggers a redraw. The AspectQuotient is refreshed from the view and image
 * sizes on layout and in setImage, and its observers are notified. onDraw passes it to the zoom
 * state to get the scales. Nothing is drawn until both an image and a zoom state are set.
 */
package cn.sylatec.common.imageview.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * A View that displays a zoomable image.
 */
public class ImageZoomView extends View implements Observer {
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Rect srcRect = new Rect();
  private final Rect dstRect = new Rect();
  private final AspectQuotient aspectQuotient = new AspectQuotient();
  private Bitmap image;
  private ZoomState zoomState;

  public ImageZoomView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AspectQuotient getAspectQuotient() {
    return aspectQuotient;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (image == null || zoomState == null)
      return;

    float aspectQuotient = this.aspectQuotient.get();
    int width = getWidth();
    int height = getHeight();
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    float x = zoomState.getX();
    float y = zoomState.getY();

    // Scales are screen pixels per image pixel: the zoom state's factor times view size over image
    // size. For example, a factor of 1 with a 400 px view and a 200 px image gives a scale of 2.
    float scaleX = zoomState.getScaleX(aspectQuotient) * width / imageWidth;
    float scaleY = zoomState.getScaleY(aspectQuotient) * height / imageHeight;

    // The zoom state's x and y are fractions of the image that mark the centre of the visible
    // window. With x at 0.25, the centre is image column 50 and the window is 400/2 = 200 columns
    // wide, so left is -50.
    srcRect.left = (int) (x * imageWidth - width / (scaleX * 2));
    srcRect.top = (int) (y * imageHeight - height / (scaleY * 2));
    // Right and bottom are derived from the not-yet-clamped left and top, which keeps the window
    // at full size before the edges are clipped: right = 200 + (-50) = 150.
    srcRect.right = (int) (width / scaleX + srcRect.left);
    srcRect.bottom = (int) (height / scaleY + srcRect.top);

    dstRect.left = 0;
    dstRect.top = 0;
    dstRect.right = width;
    dstRect.bottom = height;

    // Where the window runs past an image edge, the destination is pulled in by the overhang times
    // the scale, so the drawn pixels keep their place. For left -50 at scale 2, image columns 0 to
    // 150 land on screen x 100 to 400.
    if (srcRect.left < 0) {
      dstRect.left += -srcRect.left * scaleX;
      srcRect.left = 0;
    }

    if (srcRect.right > imageWidth) {
      dstRect.right -= (srcRect.right - imageWidth) * scaleX;
      srcRect.right = imageWidth;
    }

    if (srcRect.top < 0) {
      dstRect.top += -srcRect.top * scaleY;
      srcRect.top = 0;
    }

    if (srcRect.bottom > imageHeight) {
      dstRect.bottom -= (srcRect.bottom - imageHeight) * scaleY;
      srcRect.bottom = imageHeight;
    }

    canvas.drawBitmap(image, srcRect, dstRect, paint);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);

    if (image != null) {
      aspectQuotient.update(right - left, bottom - top,
                            image.getWidth(), image.getHeight());
      aspectQuotient.notifyObservers();
    }
  }

  public void setImage(Bitmap image) {
    this.image = image;

    /*
     * Notify the AspectQuotient of the available image dimensions so its
     * observers can update before the view is invalidated.
     */
    aspectQuotient.update(getWidth(), getHeight(), image.getWidth(), image.getHeight());
    aspectQuotient.notifyObservers();

    invalidate();
  }

  public void setZoomState(ZoomState zoomState) {
    // Detaching from the old state stops it from invalidating this view after it has been
    // replaced.
    if (this.zoomState != null) {
      this.zoomState.deleteObserver(this);
    }

    this.zoomState = zoomState;
    this.zoomState.addObserver(this);
    invalidate();
  }

  @Override
  public void update(Observable observable, Object data) {
    invalidate();
  }
}
