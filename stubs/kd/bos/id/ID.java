// Stand-in for the host platform: new ids, counting up.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1000000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
