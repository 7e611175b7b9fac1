/*
 * Callbacks an action uses to report its progress and to send text, key codes, characters and
 * media-cast states back to its runner.
 */
package com.torvonix.softcontroller.action;

public interface ActionListener
{

	void onActionStarted(Action action);

	void onActionCompleted(Action action);

	void onActionError(Action action, int code);

	void onProgress(Action action, Object object);

	void onReady(Action action);

	void sendText(String text);

	void clearText();

	void sendActionCode(int code);

	void sendChar(char char_code);

	void mediaCastAction(int state);

}
