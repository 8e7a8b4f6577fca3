/*
 * Runs submitted commands one at a time, in submission order, on top of another Executor. execute
 * queues a wrapped Task and starts it only when no task is active. Each Task, once its command
 * finishes or throws, hands the next queued one to the executor. The queue and activeTask are
 * shared, and the shown code touches them only while holding lock.
 */
package app.work;

import app.taskexecutor.SerialTaskExecutor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * An implementation of {@link Executor} that adds each new task to the
 * {@link ArrayDeque} and also schedule the additions using an underlying {@link Executor}.
 */
public class SerialExecutor implements SerialTaskExecutor {

    private final Executor executor;
    private final ArrayDeque<Task> tasks;
    /**
     * The task last handed to the executor, or null if the queue was empty at that point; non-null
     * means a chain of tasks is running.
     */
    private Runnable activeTask;

    @SuppressWarnings("WeakerAccess")
    final Object lock;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
        tasks = new ArrayDeque<>();
        lock = new Object();
    }

    /**
     * Callers must hold lock, because this reads and writes both the queue and activeTask.
     */
    @SuppressWarnings("WeakerAccess")
    void scheduleNext() {
        if ((activeTask = tasks.poll()) != null) {
            executor.execute(activeTask);
        }
    }

    @Override
    public void execute(Runnable command) {
        synchronized (lock) {
            tasks.add(new Task(SerialExecutor.this, command));
            if (activeTask == null) {
                scheduleNext();
            }
        }
    }

    @Override
    public boolean hasPendingTasks() {
        synchronized (lock) {
            // Counts only waiting tasks; the running one has already been polled off the queue.
            return !tasks.isEmpty();
        }
    }

    static class Task implements Runnable {

        final SerialExecutor serialExecutor;
        final Runnable task;

        Task(SerialExecutor serialExecutor, Runnable task) {
            this.serialExecutor = serialExecutor;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // Runs in the finally block, so a command that throws still passes control to the
                // next task.
                synchronized (serialExecutor.lock) {
                    serialExecutor.scheduleNext();
                }
            }
        }
    }
}
