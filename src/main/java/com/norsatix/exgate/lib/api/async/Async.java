/*
 * Chains callback-based tasks that each report a Boolean. waterfall starts task i+1 only from
 * inside task i's onResult(true), so tasks run strictly one after another even when they call back
 * on other threads. ifTask wraps a condition and a body into one such task. A false or null result
 * ends the chain with false, and an exception goes straight to the final callback, so later tasks
 * never run.
 */
package com.norsatix.exgate.lib.api.async;

/**
 * 非同期タスクを順番に実行する。
 */
public class Async {

    public interface Task {
        void run(AsyncCallback<Boolean> callback);
    }

    /**
     * タスクを順に実行する。false または例外で中断し、すべて true なら true を返す。
     */
    public static void waterfall(final Task[] tasks, final AsyncCallback<Boolean> callback) {
        runFrom(tasks, 0, callback);
    }

    private static void runFrom(final Task[] tasks, final int index, final AsyncCallback<Boolean> callback) {
        // This is reached after the last task, or at once for an empty array, and completes with
        // true.
        if (index >= tasks.length) {
            callback.onResult(true);
            return;
        }
        tasks[index].run(new AsyncCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                // Null counts as false here, and the null check keeps a null Boolean from being
                // unboxed.
                if (result != null && result) {
                    runFrom(tasks, index + 1, callback);
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * condition が true の場合のみ then を実行するタスク。実行しない場合は true を返す。
     */
    public static Task ifTask(final Task condition, final Task then) {
        return new Task() {
            @Override
            public void run(final AsyncCallback<Boolean> callback) {
                condition.run(new AsyncCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        if (result != null && result) {
                            then.run(callback);
                        } else {
                            callback.onResult(true);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        callback.onException(e);
                    }
                });
            }
        };
    }
}
