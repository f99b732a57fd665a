/*
 * Tests Async with synchronous tasks that record their name and answer with a fixed Boolean or
 * exception. Each test asserts both the final outcome and which tasks ran. Because every task
 * calls back at once, waterfall has finished before run returns, so outcome[0] already holds the
 * result.
 */
package com.norsatix.exgate.lib.api.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The task chain that setup and login rest on. */
public class AsyncTest {

  private final List<String> ran = new ArrayList<>();
  /**
   * A one-element array lets the anonymous callback store the outcome, which is either a Boolean
   * or the Exception.
   */
  private final Object[] outcome = new Object[1];

  private Async.Task task(String name, Object answer) {
    return callback -> {
      ran.add(name);
      if (answer instanceof Exception) {
        callback.onException((Exception) answer);
      } else {
        callback.onResult((Boolean) answer);
      }
    };
  }

  private Object run(Async.Task... tasks) {
    ran.clear();
    Async.waterfall(tasks, new AsyncCallback<Boolean>() {
      @Override
      public void onResult(Boolean result) {
        outcome[0] = result;
      }

      @Override
      public void onException(Exception e) {
        outcome[0] = e;
      }
    });
    return outcome[0];
  }

  @Test
  public void waterfallRunsInOrderAndStopsAtFalseOrAnError() {
    assertEquals(true, run(task("a", true), task("b", true)));
    assertEquals(List.of("a", "b"), ran);

    assertEquals(false, run(task("a", true), task("b", false), task("c", true)));
    assertEquals(List.of("a", "b"), ran);

    Exception error = new IllegalStateException();
    assertSame(error, run(task("a", error), task("b", true)));
    assertEquals(List.of("a"), ran);
  }

  @Test
  public void ifTaskRunsThenOnlyWhenTheConditionHolds() {
    // A true condition hands the callback to the body, so the body's false becomes the chain's
    // result.
    assertEquals(false, run(Async.ifTask(task("registered?", true), task("register", false))));
    assertEquals(List.of("registered?", "register"), ran);

    // A false condition skips the body and answers true, so the chain goes on to the next task.
    assertEquals(true, run(Async.ifTask(task("registered?", false), task("register", false)), task("next", true)));
    assertEquals(List.of("registered?", "next"), ran);
  }
}
