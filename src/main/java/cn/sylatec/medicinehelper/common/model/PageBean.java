/*
 * Tracks 1-based paging over count items, 20 per page, and moves pageIndex forward or back only
 * within that range.
 */
package cn.sylatec.medicinehelper.common.model;

public class PageBean {
    public int pageIndex = 1;
    public static final int PAGE_COUNT = 20;

    public int count;

    public boolean isFirstPage() {
        if (pageIndex > 1) {
            return false;
        }
        return true;
    }

    public boolean isLastPage() {
        if (pageIndex <= 0) {
            return false;
        }

        // Example: count 45 gives pages 1 to 3; at page 3, 3*20=60 >= 45, so it is the last page,
        // and getNextPage leaves it at 3. With count 0, page 1 is already the last.
        if (pageIndex * PAGE_COUNT >= count) {
            return true;
        } else {
            return false;
        }
    }

    public int getNextPage() {
        if (pageIndex * PAGE_COUNT < count) {
            pageIndex++;
        }
        return pageIndex;
    }

    public int getPrevPage() {
        if (pageIndex > 1) {
            pageIndex--;
        }
        return pageIndex;
    }

    /**
     * Offset of the current page's first item, for example 40 for page 3.
     */
    public int getPageStart() {
        return (pageIndex - 1) * PageBean.PAGE_COUNT;
    }
}
