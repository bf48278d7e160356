/*
 * Supplies one PictureFragmentFactory fragment per image URL to a ViewPager;
 * FragmentStatePagerAdapter may destroy off-screen pages, and getItem rebuilds them from the URL
 * list.
 */
package cn.sylatec.medicinehelper.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.sylatec.medicinehelper.common.fragment.PictureFragmentFactory;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private List<String> imageUrls;
    private boolean showLoadMoreItem = false;

    public ImagePagerAdapter(FragmentManager fm, List<String> imageUrls) {
        super(fm);
        this.imageUrls = imageUrls;
        showLoadMoreItem = false;
    }

    @Override
    public int getCount() {
        if (showLoadMoreItem) {
            return imageUrls.size() + 1;
        }
        return imageUrls.size();
    }

    @Override
    public Fragment getItem(int i) {
        // With the flag false, every index below getCount() is inside the list, so each page gets
        // a fragment.
        if (i < imageUrls.size()) {
            return PictureFragmentFactory.newInstance(imageUrls.get(i));
        }
        return null;
    }

}
