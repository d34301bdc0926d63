/*
 * Runs each Task on its own new thread, with static maps from task id to task and to thread shared
 * by all methods. startTask registers the task and starts the thread; when onRun returns, the
 * entries are dropped and onEnd plus a notification refresh are posted back to the starting
 * thread. removeTask and removeAll drop entries and ask tasks to stop, and updateNotification
 * shows the running count or cancels at zero.
 */
package com.welvaria.box.api.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.welvaria.box.R;
import com.welvaria.box.ui.TaskManagerActivity;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManager {
    public static final String CHANNEL_ID = "hengxtools.channel.taskmanager";
    public static final int NOTIFICATION_ID = 1;
    /**
     * Concurrent maps, because worker threads remove entries while the calling thread reads and
     * writes them.
     */
    private static final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private static final Map<String, Thread> threads = new ConcurrentHashMap<>();
    private static NotificationManager notificationManager;
    /**
     * Must be called on a thread with a Looper, since new Handler() binds to the calling thread's
     * looper; onEnd later runs on that thread.
     */
    public static void startTask(Task task){
        tasks.put(task.getId(), task);
        if (notificationManager == null){
            // Created only on the first call; removeTask, removeAll and updateNotification use it,
            // so a task must have been started once before they run.
            notificationManager = (NotificationManager) BasePage.CURRENT_ACTIVITY.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "TaskManager Channel";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Handler handler = new Handler();
        Thread thread = new Thread(() -> {
            // The thread is put in the map before start(), so this lookup finds it unless
            // removeTask has already dropped it, giving null.
            task.onRun(threads.get(task.getId()));
            tasks.remove(task.getId());
            threads.remove(task.getId());
            // Captured here because inside the posted lambda currentThread() would be the
            // handler's thread.
            final Thread self = Thread.currentThread();
            handler.post(() -> {
                task.onEnd(self);
                updateNotification();
            });
        });
        threads.put(task.getId(), thread);
        thread.start();
        updateNotification();
    }

    public static Task getTask(String id) {
        return tasks.get(id);
    }

    /**
     * Only a registered task is asked to stop; the thread still runs until onRun returns, and
     * onEnd still follows.
     */
    public static void removeTask(Task task){
        if(tasks.containsValue(task)){
            tasks.remove(task.getId());
            task.requestStop(threads.get(task.getId()));
            threads.remove(task.getId());
        }
        updateNotification();
    }

    public static void removeAll() {
        // iterate over a copy, entries are removed from the map inside the loop
        for (Task task : new ArrayList<>(tasks.values())){
            tasks.remove(task.getId());
            task.requestStop(threads.get(task.getId()));
            threads.remove(task.getId());
        }
        updateNotification();
    }

    public static List<Task> getTasks(){
        List<Task> ls = new ArrayList<>();
        for (Map.Entry<String, Task> en : tasks.entrySet()){
            ls.add(en.getValue());
        }
        return ls;
    }

    public static void updateNotification(){
        int cnt = tasks.size();
        if (cnt > 0){
            Intent intent = new Intent(BasePage.CURRENT_ACTIVITY, TaskManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(BasePage.CURRENT_ACTIVITY, 0, intent, 0);
            // The count replaces the %d placeholder, so three running tasks put 3 in the text.
            Notification n = new NotificationCompat.Builder(BasePage.CURRENT_ACTIVITY, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("正在执行后台任务")
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setSound(null)
                    .setContentText("当前有%d项后台任务正在执行".replace("%d", cnt + ""))
                    .setAutoCancel(false)
                    .build();
            notificationManager.notify(NOTIFICATION_ID, n);
            // Posted on every refresh while tasks remain, including when one of several tasks ends
            // or is removed.
            ViewUtils.postText(BasePage.CURRENT_ACTIVITY, BasePage.CURRENT_ACTIVITY.getString(R.string.new_task));
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
