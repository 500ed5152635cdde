/*
 * Runs submitted tasks one at a time, in submission order, on a shared thread pool. execute wraps
 * each task and queues it in taskQueue, and scheduleNext hands the head of that queue to the
 * executor. Each wrapped task calls scheduleNext when it ends, so a task starts only after the one
 * before it finishes. shutdown stops the pool and clears the singleton so that getInstance builds
 * a new one.
 */
package com.ixmeto.xs_gprinter.printer;

import java.util.ArrayDeque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
	private static ThreadPoolManager instance;
	private ThreadPoolExecutor executor;

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int MAX_POOL_SIZE = 2*CPU_COUNT+1;
	/**
	 * With 4 processors the pool keeps 5 core threads, may grow to 9, and its bounded work queue
	 * holds 5.
	 */
	private static final int CORE_POOL_SIZE = 1+CPU_COUNT;

	private BlockingQueue<Runnable> workQueue;
	private ArrayDeque<Runnable> taskQueue;
	private ThreadFactory threadFactory;

	private Runnable activeTask;

	private ThreadPoolManager(){
		workQueue = new ArrayBlockingQueue<>(CORE_POOL_SIZE);
		taskQueue = new ArrayDeque<>();
		threadFactory = new NamedThreadFactory("ThreadPool");
		// 线程池构建
		executor = new ThreadPoolExecutor(
				CORE_POOL_SIZE, // 初始核心线程数
				MAX_POOL_SIZE, // 最大可创建的线程数
				1, // 线程存活时间
				TimeUnit.SECONDS, // 存活时间的时间单位
				workQueue, // 工作队列
				threadFactory // 线程工厂
		);
	}

	public static ThreadPoolManager getInstance(){
		if(instance == null)
			instance = new ThreadPoolManager();
		return instance;
	}

	private synchronized void scheduleNext(){
		activeTask = taskQueue.poll();
		// After shutdown the queued tasks are not started.
		if(activeTask != null && executor != null)
			executor.execute(activeTask);
	}
	
	/**
	 * 提交任务到线程池中
	 * @param task
	 */
	public synchronized void execute(final Runnable task){
		if(task == null){
			throw new NullPointerException("addTask(Runnable runnable)传入参数为空");
		}
		// 入队列
		taskQueue.offer(new Runnable(){
			@Override
			public void run() {
				try{
					task.run();
				}finally{
					// In finally so that the next queued task still starts when this one throws.
					scheduleNext();
				}
			}				
		});
		// A null activeTask means the chain has run dry, so nothing will call scheduleNext and the
		// new task must be started here.
		if(activeTask == null){
			scheduleNext();
		}
	}

	public synchronized void shutdown(){
		if(executor != null) {
			executor.shutdown();
			executor = null;
			instance = null;
		}
	}
}
