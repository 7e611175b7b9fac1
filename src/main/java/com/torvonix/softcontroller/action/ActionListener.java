package com.torvonix.softcontroller.action;

/**
 * Lets actions call back into the processor. Besides lifecycle events, it carries the output
 * operations for text, keys, characters and media-cast commands.
 */
public interface ActionListener
{

	void onActionStarted(Action2 action);

	void onActionCompleted(Action2 action);

	void onActionError(Action2 action, int code);

	void onProgress(Action2 action, Object object);

	void onReady(Action2 action);

	void sendText(String text);

	void clearText();

	void sendActionCode(int code);

	void sendChar(char char_code);

	void mediaCastAction(int state);

}
