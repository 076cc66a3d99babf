/*
 * Unit tests for the minimap region resolver, the native mutation gate and the stream reader:
 * bounds and clamping, passing results and exceptions through, exclusive entry, and complete
 * reads.
 */
package com.misaza.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class CalculationsTest {

  private static void assertSameRegion(MinimapViewport expected, MinimapViewport actual) {
    assertArrayEquals(new int[] {expected.left, expected.top, expected.width, expected.height},
        new int[] {actual.left, actual.top, actual.width, actual.height});
  }

  @Test
  public void minimapRegionStaysInsideTheDisplay() {
    // Each pair is passed as the display's width and height. A zero, a negative or 10001 in either
    // position must throw.
    for (int[] bounds : new int[][] {{0, 1080}, {2400, -1}, {10001, 1080}, {2400, 10001}}) {
      assertThrows(IllegalArgumentException.class,
          () -> MinimapViewport.resolve(bounds[0], bounds[1], 0, 0, 100));
    }
    // A center far outside a 2400x1080 display with size 1000 must still be clamped into it. The
    // result must equal the region resolved from center (1200, 600) with size 250.
    MinimapViewport region = MinimapViewport.resolve(2400, 1080, 5000, 5000, 1000);
    assertTrue(region.left >= 0 && region.top >= 0 && region.width > 0 && region.height > 0);
    assertTrue(region.left + region.width <= 2400 && region.top + region.height <= 1080);
    assertSameRegion(MinimapViewport.resolve(2400, 1080, 1200, 600, 250), region);
    // NaN and infinite inputs must fall back to the same region as center (0, 0) with size 100.
    assertSameRegion(MinimapViewport.resolve(2400, 1080, 0, 0, 100),
        MinimapViewport.resolve(2400, 1080, Double.NaN, Double.POSITIVE_INFINITY, Double.NaN));
  }

  @Test
  public void mutationGateReturnsRethrowsAndReleases() throws Exception {
    assertEquals("done", NativeMutationGate.run(() -> "done"));
    IOException failure = new IOException("native");
    // assertSame requires the exact exception object to come back, not a wrapped copy.
    assertSame(failure, assertThrows(IOException.class,
        () -> NativeMutationGate.run(() -> { throw failure; })));
    // Calling the gate from a pool thread shows it works off the test thread. The 5 second timeout
    // turns a gate that never releases into a failure rather than a hang.
    assertEquals(Integer.valueOf(2), CompletableFuture.supplyAsync(() -> {
      try {
        return NativeMutationGate.run(() -> 2);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }).get(5, TimeUnit.SECONDS));
  }

  @Test
  public void mutationGateLetsOneThreadInAtATime() throws Exception {
    AtomicInteger inside = new AtomicInteger();
    AtomicInteger most = new AtomicInteger();
    Runnable work = () -> {
      for (int i = 0; i < 20; i++) {
        try {
          NativeMutationGate.run(() -> {
            // most records the highest count of callers inside at once. The 1 ms sleep widens the
            // chance of overlap, so a final value of 1 shows the two threads never ran inside
            // together.
            most.accumulateAndGet(inside.incrementAndGet(), Math::max);
            Thread.sleep(1);
            return inside.decrementAndGet();
          });
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    Thread other = new Thread(work);
    other.start();
    work.run();
    other.join();
    assertEquals(1, most.get());
  }

  @Test
  public void readAllReturnsEveryByteOfALongStream() throws IOException {
    byte[] data = new byte[20000];
    // The fixed seed makes the same bytes on every run.
    new Random(7).nextBytes(data);
    assertArrayEquals(data, CompatStreams.readAll(new ByteArrayInputStream(data)));
  }
}
