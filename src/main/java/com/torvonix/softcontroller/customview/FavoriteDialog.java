/*
 * Shows a dialog that offers to add the shortcut held in favourite. Its title is placed in the
 * message and in the add-selected button label, and an image for it is loaded with Glide from its
 * subtitle. Callers must set favourite and listener before the dialog is created. The two buttons
 * forward to listener.refresh or listener.setPlaylist.
 */
package com.torvonix.softcontroller.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.listener.SourceListener;
import com.torvonix.softcontroller.model.Shortcut;

public final class FavoriteDialog extends Dialog implements android.view.View.OnClickListener {
    

    private Button addSelectedButton,addAnotherButton;
    private TextView messageView;
    
    public  SourceListener listener;
    private String logTag = "FavCustomDialowg";

    public Shortcut favourite;
    private ImageView channelImage;

    public FavoriteDialog(Context context) {
        super(context);
    }



    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      
        // Any failure during setup, such as favourite still being null, is logged instead of
        // crashing, and the views after the failing step are left unset.
        try {
            setContentView(R.layout.fav_custom_dialog_view);
            channelImage = (ImageView) findViewById(R.id.channel_image);
            messageView = (TextView) findViewById(R.id.txt_msg);
            addAnotherButton = (Button) findViewById(R.id.btn_add_another);
            addSelectedButton = (Button) findViewById(R.id.btn_add_selected);

            messageView.setText(getContext().getString(R.string.msg_add_fav,favourite.title));
            addSelectedButton.setText(getContext().getString(R.string.btn_add_selected,favourite.title));
           
            // The shortcut's subtitle is used as the image source for the channel picture.
            Glide.with(getContext()).load(favourite.subtitle).into(channelImage);

            addSelectedButton.setOnClickListener(this);
            addAnotherButton.setOnClickListener(this);
        } catch (Exception e) {
            Log.e(logTag,"",e);
        }
    }

    @Override
    public final void onClick(View v) {
        // With no listener set, the click dismisses the dialog and then throws, so the missing
        // listener cannot pass unnoticed.
        if(listener == null){
            dismiss();
            throw new RuntimeException("Implement FavoriteUsrAction interface");
        }

        // Neither branch dismisses the dialog here; it stays open after refresh or setPlaylist is
        // called.
        if(v.getId() == R.id.btn_add_another){
            listener.refresh();
        }else if(v.getId() == R.id.btn_add_selected){
            listener.setPlaylist(favourite);
        }
    }
 }
