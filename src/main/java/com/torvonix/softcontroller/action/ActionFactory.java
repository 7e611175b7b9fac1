package com.torvonix.softcontroller.action;

import android.content.Context;

import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.SourceType;

public final class ActionFactory
{
	/**
	 * Picks the action class for a source type; STREAM_VOICE gets an action that only reports
	 * completion, and any type not listed here gets null.
	 */
	public static Action create(Context context, SourceType type, CommandSet action, ActionListener listener)
	{
		switch (type)
		{
			case VANILLA:
			{
				return new CommandRunner(action, listener);
			}
			case VOICE_SEARCH:
			{
				return new VoiceSearchAction(context, action, listener);
			}
			case MEDIA_CAST:
			{
				return new MediaCastAction(action, listener);
			}
			case STREAM_VOICE:
			{
				return new NoOpAction(listener);
			}
			default:
			{
				return null;
			}
		}
	}
}
