/*
 * Shows the terms before MainActivity. onCreate reads the "TOSAccepted" flag from private
 * preferences; when it is set, MainActivity starts straight away. Otherwise a full-screen dialog
 * shows the HTML policy text. Accepting stores the flag and continues; declining, cancelling or
 * pressing back closes this activity.
 */
package com.valmerio.fakeGPS;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TOSActivity extends AppCompatActivity {


    /**
     * Name of the private preferences file that holds the "TOSAccepted" flag.
     */
    public static String prefsName="fakeGPSJOYSTICK";

    public void showTosDialog(final Context c, SharedPreferences pref) {

        // custom dialog
        final Dialog dialog = new Dialog(c, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        final SharedPreferences.Editor editor = pref.edit();
        if(pref.getBoolean("TOSAccepted",false)) {
            // finish removes this activity, so pressing back in MainActivity does not return to
            // it.
            startActivity(new Intent(TOSActivity.this, MainActivity.class));
            finish();
        }else{

            LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.privacy_policy, null);

            TextView ppText = v.findViewById(R.id.ppText);
            ppText.setText(Html.fromHtml(getString(R.string.pp_text)));
            // LinkMovementMethod makes the links in the HTML text tappable.
            ppText.setMovementMethod(LinkMovementMethod.getInstance());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);

            // set the custom dialog components - text and buttons
            TextView text = dialog.findViewById(R.id.ppText);
            text.setText(Html.fromHtml(getString(R.string.pp_text)));


            Button acceptButton = dialog.findViewById(R.id.acceptButton);
            // if button is clicked, close the custom dialog
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editor != null) {
                        // commit writes to disk synchronously, so the flag is stored before
                        // MainActivity starts; apply then queues the same change again.
                        editor.putBoolean("TOSAccepted", true);
                        editor.commit();
                        editor.apply();
                    }
                    dialog.dismiss();
                    startActivity(new Intent(TOSActivity.this, MainActivity.class));
                    finish();
                }
            });


            Button declineButton = dialog.findViewById(R.id.declineButton);
            // if button is clicked, close the custom dialog
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        // Cancelling the dialog, for example with back or a touch outside, closes the activity
        // just as declining does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();

            }
        });

        dialog.show();
    }

    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        SharedPreferences pref = getSharedPreferences(prefsName,MODE_PRIVATE);

        showTosDialog(this, pref);

    }
}
