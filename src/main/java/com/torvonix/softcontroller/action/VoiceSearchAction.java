/*
 * Wraps one speech-recognition session in a CommandSet. execute requires API 21 or higher, an
 * activity for the recognize-speech intent and a recognizer from the application, and reports an
 * error code otherwise; when all three hold it runs the start commands and starts listening on a
 * fresh recognizer. The listener forwards top partial results. On final results it waits, stores
 * the top text, runs the end commands and reports completion; on error it tears the recognizer
 * down and reports code 2.
 */
package com.torvonix.softcontroller.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.torvonix.softcontroller.AppSettings;
import com.torvonix.softcontroller.MainApplication;
import com.torvonix.softcontroller.VendorProperties;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.CommandSet.Command;

import java.util.ArrayList;
import java.util.List;

public final class VoiceSearchAction implements Action {
	SpeechRecognizer recognizer;
	private Intent recognizerIntent;
	CommandSet commandSet;
	ActionListener callback;
	/**
	 * Top final result, stored by onResults before the end commands run; the send_search_result
	 * method command sends it.
	 */
	protected String recognizedText;
	private Context context;
	/**
	 * Error codes for onActionError: 1 when the API is below 21 or the application has no
	 * recognizer, 4 when no activity handles the intent.
	 */
	private int errorApiLevel = 1;
	private int errorUnavailable = 3; // unused in this class
	private int errorNoActivity = 4;
	private boolean listening;
	/**
	 * Interrupted and cleared when a session ends, in both onResults and onError.
	 */
	Thread worker;
	private boolean available;
	int errorRecognition = 2;


	public VoiceSearchAction(Context context, CommandSet commandSet2,
			ActionListener callback) {
		this.commandSet = commandSet2;
		this.callback = callback;
		this.context = context;
	}

	@Override
	public final void execute() {
		PackageManager packageManager = this.context.getPackageManager();
		boolean success = false;
		if (Build.VERSION.SDK_INT >= 21) {
			if (packageManager.queryIntentActivities(new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0) {
				this.available = true;
				this.recognizer = MainApplication.getSpeechRecognizer();
				// The application's recognizer only decides availability here; it is cancelled,
				// destroyed and replaced before listening starts.
				if (this.recognizer == null) {
					this.available = false;
					new StringBuilder(
							"Speech Recognizer not supported on api level : ")
							.append(Build.VERSION.SDK_INT);
					this.callback.onActionError(this, this.errorApiLevel);
				} else {
					this.available = true;
					this.recognizerIntent = new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					// Asks for free-form English with partial results on and up to 3 alternatives;
					// the listener only ever reads the first entry of each list.
					this.recognizerIntent.putExtra(
							RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
					this.recognizerIntent.putExtra(
							RecognizerIntent.EXTRA_CALLING_PACKAGE,
							context.getPackageName());
					this.recognizerIntent.putExtra(
							RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					this.recognizerIntent.putExtra(
							RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
					this.recognizerIntent.putExtra(
							RecognizerIntent.EXTRA_MAX_RESULTS, 3);
					success = true;
				}
			} else {
				this.available = false;
				this.callback.onActionError(this, this.errorNoActivity);
			}
		} else {
			this.available = false;
			new StringBuilder(
					"Speech Recognizer not supported on api level : ")
					.append(Build.VERSION.SDK_INT);
			this.callback.onActionError(this, this.errorApiLevel);
		}
		if (success) {
			this.callback.onActionStarted(this);
			try {
				this.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!this.available) {
				this.callback.onActionError(this, this.errorApiLevel);
			} else {
				this.executeCommands(this.commandSet.startCommands);
				this.listening = true;
				// The application's recognizer is cancelled and destroyed and a new one is created
				// from this context; the listener is set before startListening so that callbacks
				// from this session reach it.
				this.recognizer.cancel();
				this.recognizer.destroy();
				this.recognizer = SpeechRecognizer.createSpeechRecognizer(this.context);
				this.recognizer.setRecognitionListener(this.listener);
				this.recognizer.startListening(this.recognizerIntent);
			}
		}
	}

	private RecognitionListener listener = new RecognitionListener() {
		private long speechStartMillis;

		@Override
		public final void onBeginningOfSpeech() {
		}

		@Override
		public final void onBufferReceived(byte[] arg0) {
			new StringBuilder("onBufferReceived: ").append(arg0);
		}

		@Override
		public final void onEndOfSpeech() {
		}

		@Override
		public final void onError(int i) {
			stop();

			if (worker != null) {
				worker.interrupt();
				worker = null;
			}

			recognizer.stopListening();
			recognizer.cancel();
			recognizer.destroy();
			recognizer.setRecognitionListener(null);
			callback.onActionError(VoiceSearchAction.this, errorRecognition);
		}

		@Override
		public final void onEvent(int i, Bundle bundle) {
		}

		@Override
		public final void onPartialResults(Bundle bundle) {
			ArrayList<String> results = bundle
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (results.size() > 0) {
				callback.onProgress(VoiceSearchAction.this, results.get(0));
			}
		}

		@Override
		public final void onReadyForSpeech(Bundle bundle) {
			callback.onReady(VoiceSearchAction.this);
			this.speechStartMillis = System.currentTimeMillis();
		}

		@Override
		public final void onResults(Bundle bundle) {
			// wait out what is left of the configured delay, plus one second,
			// counted from when the recognizer became ready
			long delay = 0;
			// Example: description "3000" with 2500 ms since ready gives 3000 - 2500 + 1000 = 1500
			// ms; after 5000 ms the result is -1000, which is clamped to 0. The delay text comes
			// from commandSet.description, and the vendor value only switches the wait on.
			if (VendorProperties.getVoiceSearchDelay() != 0) {
				delay = Integer.parseInt(commandSet.description)
						- (System.currentTimeMillis() - this.speechStartMillis)
						+ 1000L;
				if (delay < 0) {
					delay = 0;
				}
			}

			try {
				// voiceNoDelay skips the wait. Otherwise the sleep blocks the thread delivering
				// this callback, and an interrupt just ends it early.
				if (!AppSettings.voiceNoDelay && delay > 0) {
					Thread.sleep(delay);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			ArrayList<String> results = bundle
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			if (results.size() > 0) {
				recognizedText = results.get(0);
				callback.onProgress(VoiceSearchAction.this, recognizedText);
				new StringBuilder("Result text : ").append(recognizedText);
			}

			if (worker != null) {
				worker.interrupt();
				worker = null;
			}

			recognizer.setRecognitionListener(null);
			executeCommands(commandSet.endCommands);

			callback.onActionCompleted(VoiceSearchAction.this);
		}

		@Override
		public final void onRmsChanged(float arg0) {
		}
	};

	@SuppressWarnings("incomplete-switch")
	public final void executeCommands(List<CommandSet.Command> list) {
		for (CommandSet.Command cmd : list) {
			new StringBuilder("Command Name : ").append(cmd.name)
					.append(" Code :").append(cmd.value);
			Command.CommandType type = Command.CommandType.fromKeyword(cmd.name);
			switch (type) {
			case CHAR_CODE:
				this.callback.sendChar(cmd.value.charAt(0));
				break;
			case CODE:
				this.callback.sendActionCode(Integer.parseInt(cmd.value));
				break;
			case DELAY:
				try {
					Thread.sleep(Integer.parseInt(cmd.value));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CLEAR_TEXT:
				this.callback.clearText();
				break;
			case METHOD:
				new StringBuilder("Send-1 ").append(cmd.value);
				if (cmd.value.equals("send_search_result")) {
					new StringBuilder("Send ").append(cmd.value);
					this.callback.sendText(this.recognizedText);
				}
				break;
			}
		}
	}

	/**
	 * Clears listening and, when a recognizer is held, detaches the listener before stopping it,
	 * so that session's results reach no listener.
	 */
	public final void stop() {
		this.listening = false;
		if (this.recognizer != null) {
			this.recognizer.setRecognitionListener(null);
			this.recognizer.stopListening();
		}
	}
	

}
