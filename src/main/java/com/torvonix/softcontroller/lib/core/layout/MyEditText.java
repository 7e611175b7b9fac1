/*
 * Turns soft-keyboard edits into a stream of characters and key codes for a listener, instead of
 * relying on the field's own text. onCreateInputConnection wraps the default connection in
 * ImeInputConnection. That wrapper diffs each new composing or committed string against
 * composingText, the last composing string, and emits a backspace (char 8) for each removed
 * character followed by the new characters. commitText, finishComposingText and Enter reset
 * composingText to empty. setOnKeyGeneratedListener must be called before the keyboard sends
 * input, because the connection calls keyListener without a null check.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Random;

public class MyEditText extends EditText implements View.OnKeyListener {

    /**
     * Receives every generated character, with backspace as char 8, and key codes reported on key
     * release.
     */
    public interface OnKeyGeneratedListener {
        public void onCharGenerated(char c);
        public void onKeyGenerated(int keycode);
    }

    /**
     * Notified when Back reaches onKeyPreIme.
     */
    public interface OnImeDismissListener {
        public void onDismiss();
    }
    private OnKeyGeneratedListener keyListener;
    private OnImeDismissListener dismissListener;
    private Context   mContext = null;
    private Random rnd = new Random();
    /**
     * Baseline for diffing: the composing string already sent to the listener; empty means no
     * composition is in progress.
     */
    private String composingText="";

    private InputMethodManager getInputManager() {
        return ((InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE));
    }

    final class ImeInputConnection extends InputConnectionWrapper {

        public ImeInputConnection(InputConnection target) {

            // Passing true makes the wrapper mutable, so its target can later be replaced through
            // setTarget.
            super(target, true);
        }

        /**
         * Skips the common prefix, then sends backspaces and new characters. For example,
         * composingText "cat" and text "car" match up to i=j=2, so one backspace removes 't' and
         * 'r' follows; with an empty composingText all of text is sent.
         */
        private void sendDifference(CharSequence text) {
            int i=0,j=0;
            for(;i<composingText.length() && j<text.length();i++,j++){
                if(composingText.charAt(i)!=text.charAt(j)) break;
            }
            for(;i<composingText.length();i++){
                keyListener.onCharGenerated((char)8);
            }
            for(;j<text.length();j++){
                keyListener.onCharGenerated(text.charAt(j));
            }
        }

        @Override
        public final boolean clearMetaKeyStates(int states) {
            return super.clearMetaKeyStates(states);
        }

        @Override
        public final boolean commitText(CharSequence text, int newCursorPosition) {
            new StringBuilder("commitText:").append((Object) text).append(" newCursorPosition:")
                    .append(newCursorPosition);
            // An empty commit sends a single backspace, while commits of one or more characters
            // are diffed against the composition.
            int len = text.length();
            if(len==0){
                keyListener.onCharGenerated((char)8);
            }
            else if(len==1){
                new StringBuilder("commitText: len:").append(text.length()).append(" ").append(text.charAt(0));
                new StringBuilder("commitText: len:").append(text.length()).append(" ").append((int)text.charAt(0));
                sendDifference(text);
            } else{
                new StringBuilder("commitText: should not come here. check! ").append((Object) text).append("len:")
                        .append(text.length());
                // If composing was in progress, setComposingText already sent those characters, so
                // only the difference from the composed text is sent here.
                sendDifference(text);
            }
            // The commit ends the composition, so the next composing string is diffed from empty.
            composingText="";
            return false;
        }

        @Override
        public final boolean deleteSurroundingText(int beforeLength,
                                                   int afterLength) {
            new StringBuilder("deleteSurroundingText:").append(beforeLength).append(" to ").append(afterLength);
            new StringBuilder("android api level:").append(Build.VERSION.SDK_INT);
            // Sends one backspace per character before the cursor, and only when nothing after
            // the cursor is deleted.
            if (beforeLength>0 && afterLength==0) {
                // For example, beforeLength 3 sends three backspaces.
                for (int k=0;k<beforeLength;k++) {
                    keyListener.onCharGenerated((char)8);
                }
            }


            // The call is forwarded in every case, so the view's own text changes as well.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public final boolean finishComposingText() {
            // Nothing is sent here, because the composed characters already reached the listener
            // while composing.
            composingText="";

            return super.finishComposingText();
        }

        @Override
        public final ExtractedText getExtractedText(
                ExtractedTextRequest request, int flags) {

            // The keyboard is given no extracted text from this view.
            return null;
        }

        @Override
        public final boolean sendKeyEvent(KeyEvent event) {

            new StringBuilder("sendKeyEvent keyevent:").append(event);

            // Backspace is sent on release, and the event is still forwarded to the wrapped
            // connection.
            if(event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DEL){
                keyListener.onCharGenerated((char)8);
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP) {
                // Enter returns true without forwarding, so the view itself never receives it.
                keyListener.onKeyGenerated(KeyEvent.KEYCODE_ENTER);
                composingText="";
                return true;
            }
            else{
                // Other keys are reported by code only on release, while both down and up events
                // are forwarded.
                if(event.getAction()==KeyEvent.ACTION_UP){
                    keyListener.onKeyGenerated(event.getKeyCode());
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public final boolean setComposingText(CharSequence text,int newCursorPosition) {
            new StringBuilder("setComposingText:").append((Object) text).append(" newCursorPosition:")
                    .append(newCursorPosition);


            // Empty or unchanged text sends nothing and keeps the baseline. Typing "he" then "hel"
            // sends only 'l'. The method never calls super, so composing text does not reach the
            // view's editable.
            if (text.length()!=0 && !text.toString().equals(composingText)) {
                // Skip the common prefix, send backspaces for the removed tail, then the new characters
                int i=0,j=0;
                for(i=0,j=0;i<composingText.length() && j<text.length();i++,j++){
                    if(composingText.charAt(i)!=text.charAt(j)) break;
                }
                for(;i<composingText.length();i++){
                    keyListener.onCharGenerated((char)8);
                }
                for(;j<text.length();j++){
                    keyListener.onCharGenerated(text.charAt(j));
                }
                composingText=text.toString();
            }
            return true;
        }
    }


    public MyEditText(Context context) {
        super(context);
        mContext = context;
        // Passes private options to the input method; every constructor sets the same string.
        setPrivateImeOptions("nm,com.google.android.inputmethod.latin.noMicrophoneKey");
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setPrivateImeOptions("nm,com.google.android.inputmethod.latin.noMicrophoneKey");
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setPrivateImeOptions("nm,com.google.android.inputmethod.latin.noMicrophoneKey");
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The action label and IME options are set before super reads outAttrs, so the keyboard
        // shows no custom action; the resulting connection is then wrapped.
        outAttrs.actionLabel=null;
        outAttrs.imeOptions=EditorInfo.IME_ACTION_NONE;
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        return new ImeInputConnection(ic);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        new StringBuilder("onKey keyevent:").append(event);
        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // The action is not checked, so the listener fires on both down and up of Back; a null
        // listener is skipped and the event continues to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (dismissListener != null)
                dismissListener.onDismiss();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

    }

    public void setOnImeDismissListener(OnImeDismissListener listener){
        this.dismissListener=listener;
    }

    public void setOnKeyGeneratedListener(OnKeyGeneratedListener listener){
        keyListener = listener;
    }

}
