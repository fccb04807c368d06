/*
 * Checks that BlinkTimer runs its Runnable every 500 ms on the main looper while started, that a
 * second start() does not add a second tick chain, and that stop() ends the ticks.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void ticksEvery500MillisUntilStoppedAndARepeatedStartDoesNotDoubleIt() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        // The screens call start() on every Paused broadcast.
        timer.start();
        timer.start();
        // 1500 ms at 500 ms per tick gives 3 ticks, whereas a doubled schedule would give 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());
        timer.stop();
        // After stop, another 1500 ms must add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());
    }
}
