/*
 * Runs command sets one at a time on a worker thread and keeps at most one more in a waiting slot.
 * process() refreshes the shared statics and either starts the set at once or stores it as the
 * waiting one. The worker asks ActionFactory for an action that matches the set's name, then
 * executes it with the single shared callback. That callback forwards text, keys and characters to
 * SoftController and media states to MediaCastController.
 */
package com.torvonix.softcontroller.action;

import android.content.Context;
import android.util.Log;

import com.torvonix.mediacast.controller.MediaCastController;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.SourceType;

public final class ActionProcessor
{
	/**
	 * Every process() call overwrites these statics, so the Context, controllers and outer
	 * listener of the most recent caller are the ones in use.
	 */
	private static SoftController coreState;
	private static MediaCastController mediaCast;
	/**
	 * A null currentAction means idle. Only one set can wait, so a process() call made while busy
	 * replaces any set already waiting.
	 */
	private static CommandSet currentAction;
	private static CommandSet nextAction;
	private static ActionListener listener;
	private static Thread worker;
	private static Context context;

	/**
	 * One shared callback is handed to every action. Completion, error and media-cast handling
	 * each advance the queue under the lock process() holds: they promote the waiting set or
	 * clear both slots.
	 */
	private static ActionListener callback = new ActionListener()
	{
		@Override
		public void onActionStarted(Action action)
		{
			Log.e("ActionProcessor", "Function :: onActionStarted()");
		}

		@Override
		public void onReady(Action action)
		{
			Log.e("ActionProcessor", "Function :: onReady()");
		}

		@Override
		public void onActionCompleted(Action action)
		{
			Log.e("ActionProcessor", "Function :: onActionCompleted()");
			Log.e("ActionProcessor", "Function :: processNextAction() ");
			synchronized (ActionProcessor.class)
			{
				// Example: with A running and B waiting, A's completion starts B and empties the
				// waiting slot. With nothing waiting, both slots clear and the next process()
				// starts at once.
				if (nextAction != null)
				{
					Log.e("ActionProcessor", "ActionProcessor : IN 4");
					currentAction = nextAction;
					nextAction = null;
					startCurrent();
				}
				else
				{
					Log.e("ActionProcessor", "ActionProcessor : IN 5");
					currentAction = nextAction = null;
				}
			}
		}

		@Override
		public void onActionError(Action action, int error)
		{
			Log.e("ActionProcessor", "Function :: onActionError()");
			Log.e("ActionProcessor", "Function :: processNextAction() ");
			synchronized (ActionProcessor.class)
			{
				// The error code is ignored; the queue moves on just as it does on completion.
				if (nextAction != null)
				{
					Log.e("ActionProcessor", "ActionProcessor : IN 4");
					currentAction = nextAction;
					nextAction = null;
					startCurrent();
				}
				else
				{
					Log.e("ActionProcessor", "ActionProcessor : IN 5");
					currentAction = nextAction = null;
				}
			}
		}

		@Override
		public void onProgress(Action action, Object progress)
		{
			Log.e("ActionProcessor", "Function :: onProgress()");

		}

		@Override
		public void clearText()
		{
			Log.e("ActionProcessor", "Function :: processClearText()");
			coreState.sendFlush();
		}

		@Override
		public void sendText(String text)
		{
			Log.e("ActionProcessor", "Function :: processActionSendText() text :: " + text);
			coreState.sendText(text);
		}

		@Override
		public void sendActionCode(int code)
		{
			Log.e("ActionProcessor", "Function :: processActionCode() " + code);
			// Each key is both sent to the device and recorded on the controller.
			coreState.sendKey(code);
			coreState.recordKey(code);
		}

		@Override
		public void sendChar(char char_code)
		{
			Log.e("ActionProcessor", "Function :: processActionCodeChar() char_code :: " + char_code);
			coreState.sendCharKey(char_code);
		}

		@Override
		public void mediaCastAction(int state)
		{
			Log.e("ActionProcessor", "Function :: processMediaCastAction()");

			// Without a media-cast controller no media command is sent, but the queue still
			// advances.
			if (mediaCast == null)
			{

				Log.e("ActionProcessor", "Function :: processNextAction() ");
				synchronized (ActionProcessor.class)
				{
					if (nextAction != null)
					{
						Log.e("ActionProcessor", "ActionProcessor : IN 4");
						currentAction = nextAction;
						nextAction = null;
						startCurrent();
					}
					else
					{
						Log.e("ActionProcessor", "ActionProcessor : IN 5");
						currentAction = nextAction = null;
					}
				}

				return;

			}

			// State numbers match MediaCastAction: 0 next, 1 previous, 2 play/pause, 3 stop. Any
			// other value sends nothing but still advances the queue.
			switch (state)
			{
				case 0:
				{
					Log.e("ActionProcessor", "playNext");
					mediaCast.nextItem();
					break;
				}
				case 1:
				{
					Log.e("ActionProcessor", "playPrevious");
					mediaCast.previousItem();
					break;
				}
				case 2:
				{
					Log.e("ActionProcessor", "playpause");
					// Play/pause is a toggle chosen by the controller's current paused state.
					if (mediaCast.isPaused())
					{
						Log.e("ActionProcessor", "resume()");
						mediaCast.resume();
					}
					else
					{
						Log.e("ActionProcessor", "pause()");
						mediaCast.pause();
					}
					break;
				}
				case 3:
				{
					Log.e("ActionProcessor", "stopSharing");
					mediaCast.stopPlayback(true);
					// Only stop is passed on to the outer listener given to process().
					if (listener != null)
					{
						listener.mediaCastAction(3);
					}
					break;
				}
			}

			Log.e("ActionProcessor", "Function :: processNextAction() ");
			// The queue advances after every state, so a set with several media commands advances
			// it once per command.
			synchronized (ActionProcessor.class)
			{
				if (nextAction != null)
				{
					Log.e("ActionProcessor", "ActionProcessor : IN 4");
					currentAction = nextAction;
					nextAction = null;
					startCurrent();
				}
				else
				{
					Log.e("ActionProcessor", "ActionProcessor : IN 5");
					currentAction = nextAction = null;
				}
			}
		}
	};

	private static void startCurrent()
	{
		Log.e("ActionProcessor", "ActionProcessor : IN 6");
		// Any earlier worker is interrupted and dropped before the new one starts.
		if (worker != null)
		{
			worker.interrupt();
			worker = null;
		}
		// The thread reads currentAction when it runs, not when it is created.
		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e("ActionProcessor", "ActionProcessor : IN 7");
				// The set's name selects the source type; the factory gets the caller's Context.
				ActionFactory.create(context, SourceType.fromValue(currentAction.name), currentAction, callback).execute();
			}
		});
		worker.start();
	}

	/**
	 * This holds the same class lock the callback takes, so queue changes from callers and from
	 * worker threads do not interleave.
	 */
	public static synchronized void process(Context context, CommandSet action, ActionListener listener)
	{
		Log.e("ActionProcessor", "Function :: processAction()");
		coreState = SoftController.getInstance(context);
		ActionProcessor.context = context;
		mediaCast = MediaCastController.getInstance(context);
		ActionProcessor.listener = listener;
		if (currentAction == null)
		{
			Log.e("ActionProcessor", "Function :: Current Action ");
			currentAction = action;
			nextAction = null;
			startCurrent();
		}
		else
		{
			Log.e("ActionProcessor", "Function :: Next Action ");
			nextAction = action;
		}

	}
}
