/*
 * The phone's SystemClock.sleep for Robolectric: it waits for real, as on a phone, instead of
 * moving Robolectric's clock on at once (the Wi-Fi check SDK polls its network results with it).
 * Robolectric's clock, which instrumented classes read for System.currentTimeMillis, has moved on
 * by at least as much when it returns.
 */
package shadows;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
    /** Like the phone's: not cut short by an interrupt, which is kept for later. */
    @Implementation
    protected static void sleep(long ms) {
        long wake = SystemClock.uptimeMillis() + ms;
        long end = System.nanoTime() + ms * 1000000L;
        boolean interrupted = false;
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            try {
                Thread.sleep(left / 1000000L, (int) (left % 1000000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        synchronized (ShadowSleepingSystemClock.class) {
            long behind = wake - SystemClock.uptimeMillis();
            if (behind > 0) {
                ShadowPausedSystemClock.sleep(behind);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
