/*
 * Holds a titled, indexed list of shortcuts with a command type that starts as CODE.
 */
package com.torvonix.softcontroller.model;

import com.torvonix.softcontroller.model.CommandSet.Command.CommandType;

import java.util.List;

public final class ButtonGroup {
	public String title;
	public List<Shortcut> shortcuts;
	public CommandType commandType;
	public int index;

	public ButtonGroup() {
		this.commandType = CommandType.CODE;
	}
}
