/*
 * Backs an image preview pager with one fragment per ImageItem. getItem builds a PageFragment that
 * carries only the item's path in its arguments, and that fragment loads the file into a zoomable
 * PhotoView with Glide when its view is created. Because the adapter is a
 * FragmentStatePagerAdapter, pages that scroll away can be destroyed and later rebuilt from their
 * saved arguments, so the path in the Bundle is a page's only state.
 */
package cn.sylatec.library.picturetool.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import cn.sylatec.library.picturetool.model.ImageItem;
import uk.co.senab.photoview.PhotoView;

/**
 * One zoomable page per image of the preview.
 */
public class PreviewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The list is kept by reference. A null list shows zero pages.
     */
    private final List<ImageItem> items;

    public PreviewPagerAdapter(FragmentManager fm, List<ImageItem> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the path is handed to the page, and the selected flag is not shown.
        return PageFragment.newInstance(items.get(position).path);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public static class PageFragment extends Fragment {
        /**
         * The path goes in the arguments Bundle rather than a field, so the system can recreate
         * the page with it.
         */
        static PageFragment newInstance(String path) {
            Bundle args = new Bundle();
            args.putString("path", path);
            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            PhotoView photoView = new PhotoView(inflater.getContext());
            // Glide.with(this) ties the load to this fragment's lifecycle. getArguments() is set
            // only when the fragment was built through newInstance.
            Glide.with(this).load(new File(getArguments().getString("path"))).into(photoView);
            return photoView;
        }
    }
}
