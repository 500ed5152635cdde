package com.ixmeto.xs_gprinter.printer;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

	private String poolName;

	private int threadNumber;

	public NamedThreadFactory(String poolName){
		this.poolName = poolName;
		this.threadNumber = 1;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The name given here is replaced by setName below, which numbers the threads from 1.
		Thread thread = new Thread(r, poolName);
		thread.setName("ThreadFactoryBuilder_" + poolName + "_" + threadNumber++);
		return thread;
	}

}
