/*
 * Holds paging state for list requests. The caller advances pages with getNextPage, sets total
 * from each response, and stops loading when isLastPage is true.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * 分页信息：current 为当前页（从 1 开始），size 为每页条数，total 为总条数
 */
public class CommonPageBean {
    /**
     * Pages are counted from 1, so reset() and a new bean both start at the first page.
     */
    private int current = 1;
    private int size = 20;
    private int total;

    public CommonPageBean() {
    }

    public CommonPageBean(int size) {
        this.size = size;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * 翻到下一页，返回新的当前页
     */
    public int getNextPage() {
        // Pre-increments, so the first call returns 2 and the bean moves to the page it returns.
        return ++current;
    }

    /**
     * 已加载到的条数不少于总条数
     */
    public boolean isLastPage() {
        // For example, current 2, size 20, total 35 gives 40 >= 35, which is true. After reset()
        // the total is 0, so the result is true until setTotal is called.
        return current * size >= total;
    }

    public void reset() {
        current = 1;
        total = 0;
    }
}
