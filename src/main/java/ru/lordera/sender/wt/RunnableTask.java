/*
 * Single-method contract for work run through execute, implemented by HttpSender.
 */
package ru.lordera.sender.wt;

public interface RunnableTask {

	void execute();
	
}
