/*
 * Shows a simulated loading progress on a 0–1000 scale and then collapses away. startFakeProgress
 * runs a background thread that produces ever-slower progress values and posts each one to a
 * Handler. The Handler applies the value on the thread that built the view unless finish() has
 * already run. finish() jumps to 1000 and starts a 300 ms animator that fades the bar, shrinks its
 * height to zero and then hides it. The shared finished flag stops both the thread loop and the
 * Handler, and detaching from the window nulls the Handler, which also ends the thread.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class FakeProgressbar extends ProgressBar {

    private ValueAnimator alphaAnimator;
    private Handler handler;
    private boolean finished = false;
    private int fullHeight;

    public FakeProgressbar(Context context) {
        super(context);
        init();
    }

    public FakeProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FakeProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A 0–1000 range gives the simulated steps finer granularity than the default maximum of
        // 100.
        setMax(1000);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Values still queued when finish() runs are dropped, so a late value cannot
                // overwrite the 1000 set there.
                if (!finished) {
                    setProgress(msg.arg1);
                }
            }
        };
        alphaAnimator = ValueAnimator.ofFloat(1f, 0f);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                setAlpha(alpha);
                ViewGroup.LayoutParams params = getLayoutParams();
                // Height shrinks in step with alpha from the height recorded in finish(); for
                // example, 40 px at alpha 0.25 becomes 10 px.
                int height = (int) (fullHeight * alpha);
                params.height = height;
                requestLayout();
                // ofFloat(1f, 0f) ends on exactly 0, so the last frame hides the view.
                if (alpha == 0) {
                    setVisibility(GONE);
                }
            }
        });
        alphaAnimator.setDuration(300L);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // Drops pending progress messages; the null field tells the worker thread to stop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 显示一个模拟的进度，通过不同的权重分配完成整个进度
     */
    public void startFakeProgress() {
        new Thread() {
            @Override
            public void run() {
                // The loop has four phases. Below 333 the step starts at 29 and shrinks by one per
                // tick down to 10; up to 667 it is a flat 10; up to 876 a second step shrinks from
                // 19 to 10; beyond that a third step shrinks from 19 to 1. Traced, the values run
                // 29, 57, 84 … 344, then 354 … 674, then 693 … 879, then 898, 916, 933, 949, 964,
                // 978, 991. The next value, 1003, passes 998 and ends the loop, so the bar rests
                // at 991 until finish().
                int next = 0;
                int step = 30;
                int secondStep = 20;
                int thirdStep = 20;

                // If finish() has already run, the loop body never executes, so a later call
                // starts a thread that exits at once.
                while (!finished) {
                    if (next < 333) {
                        step = step > 10 ? step - 1 : 10;
                        next += step;
                    } else if (next < 667) {
                        next += 10;
                    } else if (next < 876) {
                        secondStep = secondStep > 10 ? secondStep - 1 : 10;
                        next += secondStep;
                    } else {
                        thirdStep = thirdStep > 1 ? thirdStep - 1 : 1;
                        next += thirdStep;
                    }
                    if (next > 998) {
                        break;
                    }

                    // Read once into a local, so the null check and the send use the same
                    // reference even if onDetachedFromWindow clears the field between them.
                    Handler h = handler;
                    Message message = Message.obtain(h);
                    message.arg1 = next;
                    if (h == null) {
                        break;
                    } else {
                        h.sendMessage(message);
                    }

                    try {
                        // Pauses grow as progress rises, from 50–100 ms early on to 2 s above 960,
                        // so the bar slows as it nears the end.
                        if (next < 101) {
                            Thread.sleep(100L);
                        } else if (next < 701) {
                            Thread.sleep(50L);
                        } else if (next < 801) {
                            Thread.sleep(100L);
                        } else if (next < 851) {
                            Thread.sleep(200L);
                        } else if (next < 901) {
                            Thread.sleep(500L);
                        } else if (next < 961) {
                            Thread.sleep(1000L);
                        } else {
                            Thread.sleep(2000L);
                        }

                    } catch (InterruptedException e1) {
                        // wait silently
                    }
                }
            }
        }.start();
    }

    /**
     * finish the fake progress, animate the view's alpha and height to 0.
     */
    public void finish() {
        // The guard keeps repeated calls from restarting the collapse animation.
        if (!finished) {
            finished = true;
            setProgress(1000);
            // The height is captured before the animator starts, because each animation frame
            // overwrites the layout height it is scaled from.
            fullHeight = getHeight();
            if (alphaAnimator != null) {
                alphaAnimator.start();
            }
        }

    }

}
