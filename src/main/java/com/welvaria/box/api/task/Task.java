/*
 * Unit of background work: each instance gets a random UUID id and its creation time in
 * milliseconds, and subclasses implement run, end and stop-request callbacks that receive the
 * running thread.
 */
package com.welvaria.box.api.task;

import java.util.UUID;

public abstract class Task {
    private final String id = UUID.randomUUID().toString();
    private long time = System.currentTimeMillis();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract void onRun(Thread thread);

    public abstract void onEnd(Thread thread);

    public abstract void requestStop(Thread thread);

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }
}
