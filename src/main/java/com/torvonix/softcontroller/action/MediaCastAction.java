/*
 * Turns a command set's media commands into numbered states sent to the listener: next 0, previous
 * 1, play/pause 2, stop 3. Only endCommands are read, and other command types are skipped.
 */
package com.torvonix.softcontroller.action;

import java.util.List;

import com.torvonix.softcontroller.model.CommandSet;

public final class MediaCastAction implements Action
{
	private CommandSet action;
	private ActionListener listener;

	public MediaCastAction(CommandSet action, ActionListener callback)
	{
		this.action = action;
		this.listener = callback;
	}

	@Override
	public void execute()
	{
		List<CommandSet.Command> commands = this.action.endCommands;
		CommandSet.Command.CommandType cmdName;
		try
		{
			for (CommandSet.Command command : commands)
			{
				cmdName = CommandSet.Command.CommandType.fromKeyword(command.name);
				new StringBuilder("CMDName :: ").append(cmdName);
				switch (cmdName)
				{
					case MEDIA_NEXT:
						this.listener.mediaCastAction(0);
						break;
					case MEDIA_PREVIOUS:
						this.listener.mediaCastAction(1);
						break;
					case MEDIA_PLAYPAUSE:
						this.listener.mediaCastAction(2);
						break;
					case MEDIA_STOP:
						this.listener.mediaCastAction(3);
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception stops the loop and reports error code 1. On success no completion call
			// is made; the processor's queue moves on from each mediaCastAction call instead.
			this.listener.onActionError(this, 1);
			e.printStackTrace();
		}
	}
}
