/*
 * One-based pager with a fixed page size of 20, checked against a total count.
 */
package cn.sylatec.medicinehelper.model;

/**
 * 分页
 */
public class PageBean {
    public static final int PAGE_COUNT = 20;
    public int count;
    public int pageIndex;

    public PageBean() {
        pageIndex = 1;
    }

    public boolean isFirstPage() {
        return pageIndex <= 1;
    }

    public boolean isLastPage() {
        // Example: with count 45 the last page is 3, since 3*20=60>=45; getNextPage stops there
        // because 60 is not below 45.
        return pageIndex > 0 && pageIndex * PAGE_COUNT >= count;
    }

    public int getNextPage() {
        if (pageIndex * PAGE_COUNT < count) {
            pageIndex += 1;
        }
        return pageIndex;
    }

    public int getPrevPage() {
        if (pageIndex>1){
            pageIndex -=1;
        }
        return pageIndex;
    }

    public int getPageStart() {
        // Gives a zero-based offset; for example, page 3 gives 40.
        return (pageIndex - 1) * PAGE_COUNT;
    }
}
