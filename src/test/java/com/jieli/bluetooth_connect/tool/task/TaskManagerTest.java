/*
 * Checks that TaskManager runs queued tasks one at a time on its own worker thread, and that its
 * shared instance can be closed and rebuilt. Each test queues RemoveHistoryTask objects and waits
 * with awaitWorker until the worker picks one up. It then releases that task by sending a
 * bond-none event for its device. The recorder's event list shows the order in which the tasks
 * finished.
 */
package com.jieli.bluetooth_connect.tool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.jieli.bluetooth_connect.BluetoothTestBase;
import com.jieli.bluetooth_connect.bean.history.HistoryRecord;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskManagerTest extends BluetoothTestBase {
    /**
     * A third device, so the task queued ahead has its own bond event.
     */
    private static final String AHEAD_ADDRESS = "11:22:33:44:55:03";

    // Each task waits for its device's bond event; the records have no mapped address.
    private RemoveHistoryTask newTask(String address) {
        bondedDevice(address);
        return new RemoveHistoryTask(0, new HistoryRecord().setAddress(address), recorder);
    }

    @Test
    public void runsTasksOneAtATimeWithTheFirstAhead() throws InterruptedException {
        TaskManager manager = TaskManager.getInstance();
        RemoveHistoryTask first = newTask(ADDRESS);
        RemoveHistoryTask second = newTask(MAPPED_ADDRESS);
        RemoveHistoryTask ahead = newTask(AHEAD_ADDRESS);
        manager.addTask(first);
        // Because first is already running, second and ahead both wait in the queue, and only the
        // ahead flag can put ahead before second.
        awaitWorker(first);
        manager.addTask(second);
        manager.addTask(ahead, true);

        // Each bond-none releases the running task, so the worker should move on to ahead next and
        // to second last.
        sendBondNone(adapter.getRemoteDevice(ADDRESS));
        awaitWorker(ahead);
        sendBondNone(adapter.getRemoteDevice(AHEAD_ADDRESS));
        awaitWorker(second);
        sendBondNone(adapter.getRemoteDevice(MAPPED_ADDRESS));
        assertEquals(List.of("success " + ADDRESS, "success " + AHEAD_ADDRESS, "success " + MAPPED_ADDRESS), recorder.events);
    }

    @Test
    public void closeEndsTheWorkerAndGetInstanceBuildsANewQueue() throws InterruptedException {
        TaskManager closed = TaskManager.getInstance();
        RemoveHistoryTask first = newTask(ADDRESS);
        closed.addTask(first);
        awaitWorker(first);
        // First is never released here, so close must end the worker even while a task is still
        // waiting for its bond event.
        closed.close();
        closed.join(5000);
        assertFalse(closed.isAlive());

        // Once the shared instance is closed, getInstance must build a new manager with a working
        // worker.
        TaskManager manager = TaskManager.getInstance();
        assertNotSame(closed, manager);
        RemoveHistoryTask second = newTask(MAPPED_ADDRESS);
        manager.addTask(second);
        awaitWorker(second);
        sendBondNone(adapter.getRemoteDevice(MAPPED_ADDRESS));
        assertEquals(List.of("success " + MAPPED_ADDRESS), recorder.events);
    }

    @Test
    public void taskAddedAsTheWorkerGoesIdleStillRuns() throws InterruptedException {
        TaskManager manager = TaskManager.getInstance();
        RemoveHistoryTask first = newTask(ADDRESS);
        RemoveHistoryTask second = newTask(MAPPED_ADDRESS);
        // The second task is added on another thread just after the worker finds the queue empty
        // and before it waits.
        ReflectionHelpers.setField(manager, "taskList", new CopyOnWriteArrayList<TaskBase>() {
            private boolean added;

            @Override
            public boolean isEmpty() {
                boolean empty = super.isEmpty();
                if (empty && !added) {
                    added = true;
                    // The added flag limits this to the first empty check, and the loop spins
                    // until the adder is blocked or done.
                    Thread adder = new Thread(() -> manager.addTask(second));
                    adder.start();
                    while (adder.isAlive() && adder.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
                }
                return empty;
            }
        });
        manager.addTask(first);
        awaitWorker(first);
        sendBondNone(adapter.getRemoteDevice(ADDRESS));
        // This wait ends only if the task added in that gap still woke the worker.
        awaitWorker(second);
        sendBondNone(adapter.getRemoteDevice(MAPPED_ADDRESS));
        assertEquals(List.of("success " + ADDRESS, "success " + MAPPED_ADDRESS), recorder.events);
    }
}
