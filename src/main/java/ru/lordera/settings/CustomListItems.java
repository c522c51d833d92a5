/*
 * Subclass of ListItem that adds no members of its own.
 */
package ru.lordera.settings;

import ru.lordera.ListItem;

public class CustomListItems extends ListItem {
}
