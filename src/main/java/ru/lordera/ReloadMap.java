/*
 * Declares one callback, reloadMap, with no arguments and no result.
 */
package ru.lordera;

public interface ReloadMap{
	public void reloadMap();
}
