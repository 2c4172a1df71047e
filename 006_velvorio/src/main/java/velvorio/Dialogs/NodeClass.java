/*
 * String-labelled tree item whose subclasses build their children from a database connection.
 */
package velvorio.Dialogs;

import java.sql.Connection;

import javafx.scene.control.TreeItem;

abstract class NodeClass extends TreeItem<String> {
	public NodeClass(String arg) {
		super(arg);
	}
	
	public abstract void populate(Connection conn);
}
