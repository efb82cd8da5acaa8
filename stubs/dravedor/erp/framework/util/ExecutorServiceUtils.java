// Stand-in for the maker's dravedor.erp.framework.util.ExecutorServiceUtils: shared pools for fork/join and background tasks.
package dravedor.erp.framework.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;

/**
 * 线程池工具
 */
public final class ExecutorServiceUtils {

	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "ExecutorServiceUtils");
		thread.setDaemon(true);
		return thread;
	});

	private ExecutorServiceUtils() {
	}

	/**
	 * 在共享的ForkJoinPool中执行任务并等待其结果
	 */
	public static <T> T invoke(ForkJoinTask<T> task) {
		return ForkJoinPool.commonPool().invoke(task);
	}

	/**
	 * 在后台执行任务
	 */
	public static <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}
}
