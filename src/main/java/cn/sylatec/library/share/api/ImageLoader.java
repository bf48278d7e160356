/*
 * Fetches an image from a URL on an RxJava I/O thread, decodes it to a Bitmap, and hands the
 * bitmap or a failure to a BitmapCallback on the Android main thread.
 */
package cn.sylatec.library.share.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader {
  public static void loadBitmap(String imageUrl, final BitmapCallback callback) {
    // subscribeOn moves the network read and the decode off the caller's thread, and observeOn
    // returns the results to the main thread.
    Observable.just(imageUrl)
        .subscribeOn(Schedulers.io())
        .map(new Function<String, Bitmap>() {
          @Override
          public Bitmap apply(String imageUrl) {
            InputStream in = null;
            try {
              in = new URL(imageUrl).openStream();
              // decodeStream returns null for undecodable data. RxJava 2 rejects a null from map
              // with NullPointerException, so that case also ends in onFailed.
              return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
              // Wraps the checked IOException in a runtime exception so it can leave apply and
              // reach onError.
              throw Exceptions.propagate(e);
            } finally {
              // Closes the stream on success and on failure; a close error is ignored because the
              // result is already decided.
              if (in != null) {
                try {
                  in.close();
                } catch (IOException ignored) {
                }
              }
            }
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Bitmap>() {
          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onNext(Bitmap bitmap) {
            deliver(bitmap);
          }

          public void deliver(Bitmap bitmap) {
            // A null callback is allowed, and the result is then simply dropped.
            if (callback != null) {
              callback.onLoaded(bitmap);
            }
          }

          @Override
          public void onError(Throwable e) {
            if (callback != null) {
              callback.onFailed();
            }
          }

          @Override
          public void onComplete() {

          }
        });
  }
}
