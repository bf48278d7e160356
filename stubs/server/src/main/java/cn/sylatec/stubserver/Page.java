package cn.sylatec.stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list. Pages count from 1; a page number below 1 is read as 1, a size below 1 as the
 * fallback size; a page past the end is empty.
 */
public final class Page<T> {
    public final List<T> items;
    public final int pageNum;
    public final int pageSize;
    public final int total;

    private Page(List<T> items, int pageNum, int pageSize, int total) {
        this.items = items;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.total = total;
    }

    public static <T> Page<T> of(List<T> all, int pageNum, int pageSize, int fallbackSize) {
        int size = pageSize < 1 ? fallbackSize : pageSize;
        int num = Math.max(1, pageNum);
        long from = (long) (num - 1) * size;
        List<T> items = new ArrayList<>();
        for (long i = from; i < Math.min(all.size(), from + size); i++) items.add(all.get((int) i));
        return new Page<>(items, num, size, all.size());
    }

    public boolean hasMore() {
        return (long) pageNum * pageSize < total;
    }
}
