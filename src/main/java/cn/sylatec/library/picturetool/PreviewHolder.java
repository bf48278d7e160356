package cn.sylatec.library.picturetool;

import java.util.ArrayList;

import cn.sylatec.library.picturetool.model.ImageItem;

/**
 * The images handed from the grid to the preview screen (too many for an Intent); the preview
 * clears it when it closes.
 */
public class PreviewHolder {
    public static ArrayList<ImageItem> imageItems;
}
