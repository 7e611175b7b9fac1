/*
 * Plays a CommandSet as one action: signals start, runs the start list and then the end list, and
 * signals completion, all through the one listener. Each command becomes a sent character, a
 * numeric action code or a sleep in milliseconds; other command kinds are skipped.
 */
package com.torvonix.softcontroller.action;

import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.CommandSet.Command;

import java.util.List;

public final class CommandRunner implements Action {
	private CommandSet commands;
	private ActionListener sink;

	public CommandRunner(CommandSet commands, ActionListener sink) {
		this.commands = commands;
		this.sink = sink;
	}

	@Override
	public final void execute() {
		sink.onActionStarted(this);
		runCommands(this.commands.startCommands);
		runCommands(this.commands.endCommands);
		sink.onActionCompleted(this);
	}

	@SuppressWarnings("incomplete-switch")
	private void runCommands(List<Command> cmds2) {
		for (Command cmd : cmds2) {
			new StringBuilder("Command Name : ").append(cmd.name).append(" Code :").append(cmd.value);
			Command.CommandType type = Command.CommandType.fromKeyword(cmd.name);
			switch (type) {
			case CHAR_CODE:
				sink.sendChar(cmd.value.charAt(0));
				break;
			case CODE:
				sink.sendActionCode(Integer.parseInt(cmd.value));
				break;
			case DELAY:
				try {
					Thread.sleep(Integer.parseInt(cmd.value));
				} catch (Exception e) {
					// a failed delay aborts the rest of this command list
					sink.onActionError(this, 1);
					e.printStackTrace();
					// Returning leaves only this list, so execute still runs the end list and
					// reports completion.
					return;
				}
				break;
			}
		}

	}

}
