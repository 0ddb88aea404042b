/*
 * Keeps check progress and messages in two static concurrent maps: page id to current run key, and
 * run key to a Batch with total, done count and pending text. startBatch creates the run, tasks
 * call addBatchResult, the page polls getPercent and getAndRemoveBatchMsg, and clearBatch ends it.
 * Each Batch is changed only while holding its own lock.
 */
package kd.bd.mpdm.common.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多线程核查的缓存：页面 -> 本次核查的操作时间；操作时间 -> 进度与待显示的问题信息。
 * 后台任务与页面的进度轮询不在同一请求中，所以放在进程共享的缓存里。
 */
public class MulTaskCache {
    private static final Map<String, String> PAGE_OP_TIMES = new ConcurrentHashMap<>();
    private static final Map<String, Batch> BATCHES = new ConcurrentHashMap<>();

    /** 操作时间或页面标识 */
    private final String key;

    public MulTaskCache() {
        this(null);
    }

    public MulTaskCache(String key) {
        this.key = key;
    }

    /**
     * 为页面开始一次核查：记下新的操作时间（替换页面上一次核查），返回以它为键的缓存
     */
    public static MulTaskCache startBatch(String pageId, int total) {
        // The nano time suffix gives each run of the same page a new key.
        String opTime = pageId + "_" + System.nanoTime();
        BATCHES.put(opTime, new Batch(pageId, total));
        String oldOpTime = PAGE_OP_TIMES.put(pageId, opTime);
        if (oldOpTime != null) {
            // Dropping the previous run means its late tasks find no Batch, and their results are
            // discarded.
            BATCHES.remove(oldOpTime);
        }
        return new MulTaskCache(opTime);
    }

    public String getPageOpTime(String pageId) {
        return PAGE_OP_TIMES.get(pageId);
    }

    /** 记下一批核查的结果：问题信息与核查完的条数 */
    public void addBatchResult(String msg, int count) {
        Batch batch = BATCHES.get(key);
        if (batch != null) {
            synchronized (batch) {
                batch.msg.append(msg);
                batch.done += count;
            }
        }
    }

    /**
     * Returns the messages gathered since the last call and empties the buffer, so each problem is
     * shown once.
     */
    public String getAndRemoveBatchMsg() {
        Batch batch = BATCHES.get(key);
        if (batch == null) {
            return "";
        }
        synchronized (batch) {
            String msg = batch.msg.toString();
            batch.msg.setLength(0);
            return msg;
        }
    }

    public int getPercent() {
        Batch batch = BATCHES.get(key);
        if (batch == null) {
            return 0;
        }
        synchronized (batch) {
            // Integer percent of rows checked; for example, 150 of 250 gives 60. An empty run
            // counts as finished.
            return batch.total <= 0 ? 100 : batch.done * 100 / batch.total;
        }
    }

    /**
     * 清除核查数据。键是操作时间或页面标识都可以：页面与操作时间的对应一并清除，轮询随之停止
     */
    public void clearBatch() {
        // If the key is a page id, this removal yields the run key; if it is a run key, it yields
        // null and the key itself is used below.
        String opTime = PAGE_OP_TIMES.remove(key);
        Batch batch = BATCHES.remove(opTime != null ? opTime : key);
        if (batch != null && opTime == null) {
            // The two-argument remove drops the page mapping only while it still points to this
            // run, so a newer run of the same page is kept.
            PAGE_OP_TIMES.remove(batch.pageId, key);
        }
    }

    private static class Batch {
        private final String pageId;
        private final int total;
        private final StringBuilder msg = new StringBuilder();
        private int done;

        Batch(String pageId, int total) {
            this.pageId = pageId;
            this.total = total;
        }
    }
}
