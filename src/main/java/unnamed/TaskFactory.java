/*
 * Creates download and upload tasks with a callback, retry count and connect timeout, and supplies
 * the transport Session, which may throw.
 */
package unnamed;

import tasks.AsyncTask2;
import tasks.TaskCallback;

public interface TaskFactory
{
	AsyncTask2 createDownloadTask(
		String path, String fileId, String name, String step, long size,
		TaskCallback callback, int retryCount, int connectTimeout);
	
	AsyncTask2 createUploadTask(
		String path, String fileId, String name, long size,
		TaskCallback callback, int retryCount, int connectTimeout);
	
	Session getTransportService() throws Throwable;
}
