package com.valbedor.authplugin.other;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private BlockingQueue taskQueue = new PriorityBlockingQueue<>(5);

    private ThreadPoolExecutor executor;

    protected Context context;

    public TaskExecutor(Context paramContext) {
        executor = new ThreadPoolExecutor(3, 5, 3L, TimeUnit.SECONDS, taskQueue,
                new ThreadPoolExecutor.DiscardOldestPolicy());
        this.context = paramContext;
    }

    /**
     * 将任务置入线程池
     */
    public void submitTask(BaseTask task) {
        executor.execute(task);
    }

}
