package com.torvonix.softcontroller.action;

/**
 * The action built for STREAM_VOICE sets; execute() neither sends commands nor calls back.
 */
public final class NoOpAction implements Action
{
	@Override
    public void execute()
	{
		//do nothing
	}
}
