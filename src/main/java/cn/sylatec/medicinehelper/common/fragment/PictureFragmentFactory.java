/*
 * Builds the picture viewer's pages. newInstance stores the image URL under the "url" argument and
 * returns a PictureFragment. The fragment creates a full-size PhotoView, hands the URL to
 * ImageLoader and returns the view as its content. Both photo taps and view taps call close. close
 * notifies the hosting activity only when that activity implements OnCloseListener, so in any
 * other host a tap does nothing. The URL travels in the arguments rather than a field, so it is
 * still there when the fragment is re-created.
 */
package cn.sylatec.medicinehelper.common.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.image.ImageLoader;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pages of the picture viewer: one zoomable picture each. A tap on the picture or beside it asks
 * the hosting activity, if it is an OnCloseListener, to close.
 */
public class PictureFragmentFactory {

    private static final String ARG_URL = "url";

    private PictureFragmentFactory() {
    }

    public interface OnCloseListener {
        void onClose();
    }

    public static Fragment newInstance(String url) {
        PictureFragment fragment = new PictureFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public static class PictureFragment extends Fragment {

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            PhotoView photoView = new PhotoView(getActivity());
            photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Both tap listeners call close, so a single tap on the picture or on the area around
            // it ends the viewer the same way.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override public void onPhotoTap(View view, float x, float y) {
                    close();
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override public void onViewTap(View view, float x, float y) {
                    close();
                }
            });
            // With no arguments the URL is null and is still passed on to ImageLoader.load.
            String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
            ImageLoader.load(getActivity(), url, photoView);
            return photoView;
        }

        private void close() {
            // When the fragment is detached, getActivity gives null and instanceof is false, so a
            // late tap is ignored.
            if (getActivity() instanceof OnCloseListener) {
                ((OnCloseListener) getActivity()).onClose();
            }
        }
    }
}
