/*
 * Base for work that can run as either a Runnable or a Callable. Subclasses supply compute, and
 * call wraps it with listener callbacks for start, result and error. run just calls call and
 * prints any exception.
 */
package com.valbedor.authplugin.other;

import java.util.concurrent.Callable;

public abstract class BaseTask implements Runnable, Callable {

	// Inline execution
	public static boolean runInline = true;

	// Retryable flag
	public boolean retryable;

	// Listener
	protected AuthContext listener;

	public BaseTask(AuthContext listener) {
		this.listener = listener;
	}

	// Override compute instead of call or run
	public abstract Object compute();

	// Runnable接口实现方法
	public void run() {
		try {
			call();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Callable接口实现方法
	public Object call() {
		Object result = null;
		try {
			// 开始回调
			if (listener != null) {
				listener.onTaskStart(this);
			}
			// 执行计算
			if (BaseTask.runInline) {
				// 内行执行
				result = compute();
			} else {
				// With runInline false, nothing is computed. The listener gets an error with a
				// null Throwable, and the result callback below is skipped, so call returns null.
				listener.onTaskError(this, BaseTask.runInline, retryable, null);
			}
		} catch (Throwable t) {
			if (listener != null) {
				// 错误回调
				listener.onTaskError(this, BaseTask.runInline, retryable, t);
			}
			return null;
		}
		// 完成回调 - 只适用内联方式
		if (listener != null && BaseTask.runInline) {
			listener.onTaskResult(this, result);
		}
		return result;
	}

}
