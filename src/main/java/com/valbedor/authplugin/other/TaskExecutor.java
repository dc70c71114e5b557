package com.valbedor.authplugin.other;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a thread pool. AuthTask makes a new instance for each request and keeps it in
 * CPGlobaInfo.taskExecutor.
 */
public class TaskExecutor {
	//任务队列
	private BlockingQueue taskQueue;  
    private ThreadPoolExecutor executor; 
    protected Context context;
    
    /**
   	 * 构造方法，构造线程池
   	 * Param 多个参数依次是：指定核心池大小、最大线程池大小、线程存活时间、时间单位、线程池中用来保存执行任务的队列 、拒绝接收任务时采取的策略
   	 * */
    public TaskExecutor(Context context) {
    	this.taskQueue = new PriorityBlockingQueue(5);
    	// If the corePoolSize or more threads are running,
        // the Executor always prefers queuing a request rather than adding a new thread.
        // 核心3个线程，最多5个线程，队列满时丢弃最旧的任务
    	executor = new ThreadPoolExecutor(3, 5, 3, TimeUnit.SECONDS, taskQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
    	// 每次请求都新建线程池，空闲的核心线程也要回收
    	executor.allowCoreThreadTimeOut(true);
        this.context = context;
	}
    
    /**
	 * 执行任务
	 * */
	public void submitTask(BaseTask task) {
        // Returns without waiting for the task. AuthTask waits by polling CPGlobaInfo.responseXml.
        executor.execute(task);
	}
	
}
