/*
 * Queue contract: accepts HttpSender or RunnableTask items; take returns the next task.
 */
package ru.lordera.sender.wt;

public interface Queue {

	void put(HttpSender htmlExecutor);
	
	void put(RunnableTask task);
	
	RunnableTask take();
}
