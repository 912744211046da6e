/*
 * Checks how DualContext picks the result of one call sent to both an active and a standby side:
 * an active answer is taken at once, a single error makes it wait for the other side, and two
 * errors end in an IOException that carries both.
 */
package com.alibaba.hbase.haclient.dualservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class DualContextTest {

  /**
   * The context is started before any outcome is reported to it.
   */
  private static DualContext<String> context() {
    DualContext<String> context = new DualContext<String>(Bytes.toBytes("t1"), 50, 1000);
    context.start();
    return context;
  }

  @Test
  public void activeAnswerIsTakenAtOnce() throws IOException {
    DualContext<String> context = context();
    context.onActiveComplete("a");
    assertEquals("a", context.getResultInGlitchTimeout());
    assertTrue(context.usePrimaryAsResult());
    assertFalse(context.useStandbyAsResult());
  }

  @Test
  public void oneErrorWaitsForTheOtherSide() throws IOException {
    DualContext<String> context = context();
    context.onActiveError(new IOException("active down"));
    // One error alone does not release the waiters: the glitch timeout passes.
    assertNull(context.getResultInGlitchTimeout());
    context.onStandbyComplete("s");
    // Once the standby answers, its value is the result and the flags show the standby side was
    // used; getResult returns the same value.
    assertEquals("s", context.getResultInGlitchTimeout());
    assertTrue(context.useStandbyAsResult());
    assertEquals("s", context.getResult());
  }

  @Test
  public void bothErrorsFailWithTheActiveError() {
    DualContext<String> context = context();
    IOException activeError = new IOException("active down");
    context.onActiveError(activeError);
    context.onStandbyError(new IOException("standby down"));
    try {
      context.getResult();
      fail("no error");
    } catch (IOException e) {
      // The active error is kept as the cause while the standby error shows up only in the
      // message.
      assertSame(activeError, e.getCause());
      assertTrue(e.getMessage().contains("standby down"));
    }
  }
}
