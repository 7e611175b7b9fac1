package com.torvonix.softcontroller.action;

/**
 * The action built for STREAM_VOICE sets; execute() sends no commands and only reports completion,
 * so the processor's queue moves on.
 */
public final class NoOpAction implements Action
{
	private ActionListener listener;

	public NoOpAction(ActionListener listener)
	{
		this.listener = listener;
	}

	@Override
    public void execute()
	{
		this.listener.onActionCompleted(this);
	}
}
