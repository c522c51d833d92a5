/*
 * Process-wide singleton that runs tile-loading jobs on a thread pool fed by a queue of at most 25
 * waiting jobs. put skips a job whose point and zoom are already waiting. When the queue is full,
 * it drops the oldest waiting job to make room.
 */
package ru.lordera.sender.wt;

import com.google.android.maps.GeoPoint;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConcreteQueue {

	private static final String TAG = "ConcreteQueue";

	private static ConcreteQueue _instance = null;
	private boolean shutdown;
	private boolean waiting;
	private static final int CORE_POOL_SIZE = 0;
	private static final int MAXIMUM_POOL_SIZE = 25;
	private static final int KEEP_ALIVE = 0;
	private static final int MAXIMUM_QUEUE_SIZE = 25;

	private Vector tasks = new Vector();
	private final BlockingQueue<Runnable> worksQueue = new LinkedBlockingQueue<Runnable>(MAXIMUM_QUEUE_SIZE);

    public class TaskRejectedExecutionHandelerImpl implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        }
    }
	private final ThreadPoolExecutor executor;

	public ConcreteQueue() {
		new TaskRejectedExecutionHandelerImpl();
		// With a core size of zero, the executor starts a thread when none is running. It adds
		// more threads, up to 25, only when the queue refuses a task.
		executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
				MAXIMUM_POOL_SIZE,
				KEEP_ALIVE, TimeUnit.SECONDS, worksQueue);
	}

	public static ConcreteQueue getInstance() {
		if (null == _instance) {
			_instance = new ConcreteQueue();
		}

		return _instance;
	}

	/**
	 * Counts only jobs still waiting in the queue, not those already running.
	 */
	public int size(){
		return worksQueue.size();
	}

	public void put(GeoPoint tg_pointC, int zoom) {
		LoaderMapDraw loaderElement = new LoaderMapDraw(tg_pointC, zoom);

		Boolean found = false;
		// The key matches LoaderMapDraw.toString: latitude 55000000, longitude 37000000 and zoom
		// 12 give 550000003700000012.
		String newElement =
				String.valueOf(tg_pointC.getLatitudeE6()) +
						String.valueOf(tg_pointC.getLongitudeE6()) +
						String.valueOf(zoom);
		Iterator<Runnable> iter = worksQueue.iterator();
		while (iter.hasNext()) {
			Runnable urlElement = iter.next();
			if (urlElement.toString().equals(newElement)) {
				found = true;
				break;
			}
		}

		if (!found) {
			// Removes the head of the queue, the oldest waiting job, so the new one fits.
			if(worksQueue.size()>=MAXIMUM_QUEUE_SIZE){
				worksQueue.remove();
			}
			executor.execute(loaderElement);
		}
	}

}
