/*
 * Pooled upload result message. obtain takes the head of a linked free list guarded by sPoolLock,
 * or allocates a new one when the list is empty. recycle clears every field and pushes the message
 * back while fewer than MAX_POOL_SIZE are held; otherwise the message is left to the garbage
 * collector.
 */
package cn.sylatec.medicinehelper.common.network.upload;

public class Message2 {
    public int index;
    public int what;
    public int arg;
    public long startMillis;
    public long endMillis;
    public String message;


    private Message2 next;

    public static Message2 obtain() {
        synchronized (sPoolLock) {
            if (sPool != null) {
                Message2 m = sPool;
                sPool = m.next;
                m.next = null;
                sPoolSize--;
                return m;
            }
        }
        return new Message2();
    }

    /**
     * A message must not be recycled twice or used afterwards, because obtain may already have
     * handed it out again.
     */
    public static void recycle(Message2 msg) {
        msg.index = 0;
        msg.what = 0;
        msg.arg = 0;
        msg.startMillis = 0;
        msg.endMillis = 0;
        msg.message = null;

        synchronized (sPoolLock) {
            if (sPoolSize < MAX_POOL_SIZE) {
                msg.next = sPool;
                sPool = msg;
                sPoolSize++;
            }
        }
    }


    private static Message2 sPool;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 32;

    private static final Object sPoolLock = new Object();
}
