/*
 * Callback interface that BaseTask.call uses to report a task's start, its result, and errors with
 * inline and retry flags.
 */
package com.valbedor.authplugin.other;

public interface AuthContext {

	public void onTaskStart(BaseTask task);

	public void onTaskResult(BaseTask task, Object result);

	public void onTaskError(BaseTask task, boolean inline, boolean retryable,
			Throwable error);

}
