/*
 * Runs queued tasks one at a time on a single worker thread. addTask appends to a copy-on-write
 * list and starts or wakes the worker. run holds the list's monitor for its whole life and uses
 * wait and notifyAll on it, through lock and unlock, both to sleep on an empty queue and to wait
 * until an asynchronous task reports onStop or onCancel. close ends the loop and drops the
 * singleton, so getInstance then builds a new thread.
 */
package com.jieli.bluetooth_connect.tool.task;

import com.jieli.bluetooth_connect.util.ConnectUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 任务调度管理器
 *
 */
public class TaskManager extends Thread {
    private static final String TAG = TaskManager.class.getSimpleName();
    /**
     * Volatile so that double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TaskManager instance;
    private final List<TaskBase> taskList;
    private volatile TaskBase task;//当前任务
    private volatile boolean isRunning;
    /**
     * True only while the worker is parked inside lock(); unlock uses it to decide whether a
     * notify is needed.
     */
    private volatile boolean isLocked;
    /**
     * -1 while the current task is pending, -255 after a cancel, otherwise the stop code it
     * reported.
     */
    private volatile int taskResult;

    private TaskManager() {
        super(TAG);
        taskList = new CopyOnWriteArrayList<>();
        taskResult = -1;
    }

    public static TaskManager getInstance() {
        if (null == instance) {
            synchronized (TaskManager.class) {
                if (null == instance) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Called only by the worker while it holds the monitor; wait releases it so unlock and
     * observer callbacks can enter. There is a single wait and no loop, so any wake-up returns to
     * run, which rechecks its own conditions.
     */
    private void lock() {
        if (isLocked) return;
        synchronized (taskList) {
            try {
                isLocked = true;
                JL_Log.d(TAG, "lock", "Ready to lock thread.");
                taskList.wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; run then loops and re-evaluates.
                e.printStackTrace();
            }
            isLocked = false;
            JL_Log.d(TAG, "lock", "Release lock.");
        }
    }

    private void unlock() {
        // Checked inside the monitor: run() holds it from its checks until wait(), so a wake-up
        // sent meanwhile waits for the worker to wait instead of being skipped.
        synchronized (taskList) {
            if (!isLocked) return;
            try {
                taskList.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
                isLocked = false;
                JL_Log.d(TAG, "unlock", "occurred exception : " + e.getMessage());
            }
        }
    }

    /**
     * A null or empty name aborts the current task and empties the queue; otherwise only the
     * current and queued tasks with that name are dropped. Clearing task here does not wake the
     * worker; it resumes once the aborted task's observer calls onCancel or onStop.
     */
    public void abortTask(String name) {
        if (name == null || name.length() == 0) {
            if (null != task) {
                task.abort();
                task = null;
            }
            taskList.clear();
            return;
        }
        if (null != task && name.equals(task.getName())) {
            task.abort();
            task = null;
        }
        // Matches are collected first and then removed in one batch.
        List<TaskBase> removeTasks = new ArrayList<>();
        for (TaskBase taskBase : taskList) {
            if (name.equals(taskBase.getName())) {
                removeTasks.add(taskBase);
            }
        }
        if (removeTasks.size() > 0) {
            taskList.removeAll(removeTasks);
        }
    }

    public boolean addTask(TaskBase task) {
        return addTask(task, false);
    }

    /**
     * isFirst puts the task at the head so it runs next, ahead of anything already queued.
     */
    public boolean addTask(TaskBase task, boolean isFirst) {
        if (null == task) return false;
        boolean isAdded = false;
        try {
            if (isFirst) {
                taskList.add(0, task);
                isAdded = true;
            } else {
                isAdded = taskList.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isAdded) {
            // Only the transition from empty to one task needs a wake-up. With more tasks queued,
            // or with a current task, the worker is busy and will take them.
            if (taskList.size() == 1) {
                if (!isRunning) {
                    // The first task ever added starts the thread; after close a new instance is
                    // built, because a Thread can be started only once.
                    start();
                } else if (null == this.task) {
                    unlock();
                }
            }//End of if
        }//End of if
        return isAdded;
    }

    public void close() {
        isRunning = false;
        unlock();
        // Queued tasks are discarded by run once the loop ends.
        instance = null;
    }

    public TaskBase getCurrentTask() {
        return task;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void run() {
        isRunning = true;
        JL_Log.d(TAG, TAG, "start.");
        // The monitor is held for the whole loop and released only while waiting in lock().
        synchronized (taskList) {
            while (isRunning) {
                // Cleared each pass so getCurrentTask returns null while the queue is empty.
                task = null;
                if (taskList.isEmpty()) {
                    lock();
                    continue;
                }
                task = taskList.remove(0);
                if (null == task) continue;
                // Reset before execute because the observer may already fire synchronously inside
                // execute.
                taskResult = -1; //任务执行
                String taskName = task.getName();
                // Observer callbacks may come on another thread (a task can post them to the main
                // looper); they then block in unlock until the worker is waiting and release it.
                task.execute(new TaskObserver() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onCancel(int error) {
                        JL_Log.d(TAG, taskName, ConnectUtil.formatString("onCancel. reason = %d", error));
                        taskResult = -255; //将任务标记为取消状态
                        unlock();
                    }

                    @Override
                    public void onStop(int code, String message) {
                        JL_Log.d(TAG, taskName, ConnectUtil.formatString("onStop. code = %d, %s", code, message));
                        taskResult = code; //任务结束
                        unlock();
                    }
                });
                // If the task already finished during execute, the wait is skipped and the next
                // task is taken.
                if (taskResult == -1) { //等待当前任务完成
                    lock();
                }
            }
        }//End of synchronized
        // On close, any tasks still queued are discarded.
        isRunning = false;
        taskList.clear();
        JL_Log.d(TAG, TAG, "stop.");
    }
}
