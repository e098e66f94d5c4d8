/*
 * Runs posted Runnables one at a time, in posting order, on a worker thread started by loop. A
 * task that throws an Exception is logged and the loop moves on. An interrupt, which stopAllLooper
 * sends to every started looper, ends the loop. The static list tracks started loopers so they can
 * all be stopped together.
 */
package com.obvifen.commonsdk;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 后台任务队列: 一个工作线程按顺序执行投递的任务
 */
public class QdLooper {
	private static final String TAG = QdLooper.class.getName();
	private static final List<QdLooper> loopers = new CopyOnWriteArrayList<QdLooper>();

	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
	private Thread worker = null;

	public void loop() {
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// take blocks until a task arrives. An interrupt while waiting throws
						// InterruptedException and leaves the loop.
						Runnable task = tasks.take();
						try {
							task.run();
						} catch (Exception e) {
							QdLogger.e(TAG, "looper task got Exception : " + e);
						}
					}
				} catch (InterruptedException e) {
					QdLogger.i(TAG, "looper stopped");
				}
			}
		}, TAG);
		// Tasks appended before loop is called just wait in the queue and run once the worker
		// starts.
		loopers.add(this);
		worker.start();
	}

	public void appendInLoop(Runnable task) {
		tasks.add(task);
	}

	public static void stopAllLooper() {
		// worker is set before a looper joins the list, so it is non-null here. Queued tasks stay
		// in the queue and run only if loop is called again.
		for (QdLooper looper : loopers) {
			looper.worker.interrupt();
		}
		loopers.clear();
	}
}
