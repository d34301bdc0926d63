/*
 * Drives TaskManager and its list screen together. Two Job tasks are started, and one notification
 * reports their count. The screen shows each task's title and description, refreshed as looper
 * time advances. A task that ends leaves the list and the count, and confirming a row's dialog
 * asks a task to stop, which clears the notification. After the screen is destroyed, the test
 * checks that nothing reads task descriptions any more.
 */
package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;

import com.welvaria.box.api.task.Task;
import com.welvaria.box.api.task.TaskManager;
import com.welvaria.box.ui.TaskManagerActivity;
import com.welvaria.util.time.TimeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TaskManagerTest extends AppTestBase {

    /** A task that runs until it is let go or asked to stop. */
    static class Job extends Task {
        /**
         * onRun blocks on this latch; a countDown from the test or from requestStop lets the task
         * end.
         */
        final CountDownLatch go = new CountDownLatch(1);
        final String title;
        volatile String description = "waiting";
        volatile Thread ranOn, endedOn;
        volatile boolean stopAsked;
        /**
         * Each getDescription call counts here, so the test can tell whether anything still polls
         * the task.
         */
        volatile int descriptionsRead;

        Job(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            descriptionsRead++;
            return description;
        }

        /**
         * Records the worker thread so the test can show that onEnd runs on a different thread.
         */
        public void onRun(Thread thread) {
            ranOn = Thread.currentThread();
            try {
                go.await();
            } catch (InterruptedException ignored) {
            }
        }

        public void onEnd(Thread thread) {
            endedOn = Thread.currentThread();
        }

        /**
         * Sets the flag before releasing the latch, so the flag is already set when onRun returns.
         */
        public void requestStop(Thread thread) {
            stopAsked = true;
            go.countDown();
        }
    }

    @Test
    public void tasksRunListedCountedAndClosedFromTheList() throws Exception {
        // A new process: the manager looks its notification service up again on the first start.
        java.lang.reflect.Field f = TaskManager.class.getDeclaredField("notificationManager");
        f.setAccessible(true);
        // The null receiver works because the field is static; this clears the cached service for
        // every later start.
        f.set(null, null);
        Activity home = home().getActivity();
        // Opens the side page first, because the task manager entry is found only among shown
        // views.
        click(home.getWindow().getDecorView(), null, R.id.left_page);
        click(home.getWindow().getDecorView(), app.getString(R.string.task_manager));
        Activity tm = startNext(home);
        assertTrue(tm instanceof TaskManagerActivity);
        View screen = tm.getWindow().getDecorView();

        Job one = new Job("one"), two = new Job("two");
        TaskManager.startTask(one);
        TaskManager.startTask(two);
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        // Both tasks share one channel and one notification, whose text carries the count.
        assertEquals(1, notes.getNotificationChannels().size());
        assertEquals(1, notes.getAllNotifications().size());
        assertEquals("当前有2项后台任务正在执行", text(notes.getNotification(TaskManager.NOTIFICATION_ID)));
        // One second of looper time lets the screen run its refresh before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A row title is the bracketed start time and then the title, built from the same getTime
        // value so the strings match exactly.
        String time = "[" + TimeUtils.getTimeInfo(one.getTime()) + "] ";
        assertTrue(texts(screen).containsAll(List.of(time + "one", "waiting", "[" + TimeUtils.getTimeInfo(two.getTime()) + "] two")));

        one.description = "halfway";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(screen).contains("halfway"));

        one.go.countDown();
        // Waits up to 500 rounds of 10 ms, about 5 s, idling the main looper each round, since
        // onEnd is expected on the main thread.
        for (int i = 0; i < 500 && one.endedOn == null; i++) {
            sleep(10);
            idle();
        }
        assertSame(Looper.getMainLooper().getThread(), one.endedOn);
        assertTrue(one.ranOn != null && one.ranOn != one.endedOn);
        assertEquals(List.of(two), TaskManager.getTasks());
        assertEquals("当前有1项后台任务正在执行", text(notes.getNotification(TaskManager.NOTIFICATION_ID)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!texts(screen).contains(time + "one"));

        // Clicking a row opens a confirmation dialog; OK calls requestStop and removes the task.
        click(screen, "[" + TimeUtils.getTimeInfo(two.getTime()) + "] two");
        click(latestDialogView(), app.getString(R.string.ok));
        assertTrue(two.stopAsked);
        assertTrue(TaskManager.getTasks().isEmpty());
        // With no tasks, only the back text and the title remain on the screen.
        assertEquals(List.of("返回", app.getString(R.string.task_manager)), texts(screen));
        assertEquals(0, notes.getAllNotifications().size());

        // Once the screen is closed and destroyed, it no longer reads the tasks every second.
        Job three = new Job("three");
        TaskManager.startTask(three);
        click(screen, "返回");
        // The back click only starts finishing; these calls take the activity through pause, stop
        // and destroy.
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(tm);
        host.callActivityOnStop(tm);
        host.callActivityOnDestroy(tm);
        int read = three.descriptionsRead;
        // Three seconds of looper time would raise the count if a refresh were still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(read, three.descriptionsRead);
        // Releases the last job so its worker thread ends.
        three.go.countDown();
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so the assertion reports a mismatch
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
