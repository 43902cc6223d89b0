/*
 * Runs speech recognition as soon as it opens and acts on what was heard. onCreate checks that
 * some activity handles ACTION_RECOGNIZE_SPEECH, then starts it. onActivityResult lists the
 * candidate phrases and passes them to global.readVoiceInput, which reports whether they were
 * recognized. Tapping a listed phrase or the text button sends it over UDP as keyboard input,
 * followed by a separate <Enter> packet, and then closes the dialog. The result field carries the
 * matches from the callback to the command and text buttons.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class DialogSpeech extends Activity {
    //Globals
    GlobalClass global;
    private ListView mList;
    /**
     * Candidate phrases from the last result that readVoiceInput recognized; it stays null until
     * such a result arrives.
     */
    private ArrayList<String> result;
    private ImageButton btn_send_cmd;
    private ImageButton btn_send_txt;
    private LinearLayout layout_choose;
    
    // Voice variables
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    
    //Voice-Recognition
    private void startVoiceRecognitionActivity() {
        // If the recognizer cannot be started, the catch shows the speech-not-available message
        // and closes the dialog.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Remote Voice Input");
            // Request code 1 lets onActivityResult tell this result apart from any other.
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        } catch (Exception e) {
            UiHelper.showToast(getResources().getString(R.string.speech_na), DialogSpeech.this);
            finish();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fill the list view with the strings the recognizer thought it
        // could have heard
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
                && resultCode == RESULT_OK) {
            // EXTRA_RESULTS holds the recognizer's guesses, ordered most likely first.
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            mList.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, matches));
            
            // readVoiceInput returns true when the matches were recognized, and that value picks
            // the branch below.
            Boolean recognized = false;
            // read result
            recognized = global.readVoiceInput(matches, true);
            
            // Check result
            if (recognized) {
                finish();
            }
            // Keep the result and show the choice buttons
            if (recognized) {
                // When recognized, the list is hidden and the command/text choice layout is shown;
                // otherwise the choice layout stays hidden and the phrase list remains.
                mList.setVisibility(View.GONE);
                result = matches;
                layout_choose.setVisibility(View.VISIBLE);
            } else {
                layout_choose.setVisibility(View.GONE);
            }
        }

        // Forwarded to the superclass for every request, whether it matched or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	//Listener
    public void onClick(View v) {
		if (v == findViewById(R.id.btn_voice_start)) {
            startVoiceRecognitionActivity();
        } else if (v == findViewById(R.id.btn_voice_cmd)) {
            // Passes the matches saved by onActivityResult to readVoiceInput again.
            global.readVoiceInput(result, true);
        } else if (v == findViewById(R.id.btn_voice_txt)) {
            // Only the top-ranked phrase, result.get(0), is typed. It is sent as one
            // keyboard-string packet, then a second packet carries <Enter>.
            byte[] head = DataHelper.encodeUTF8(NetworkHelper.cmd_keyboard_string + result.get(0));
            global.network.sendUdp(head);
            byte[] enter = DataHelper.encodeUTF8(NetworkHelper.cmd_keyboard_string + "<Enter>");
            global.network.sendUdp(enter);
            UiHelper.showToast(result.get(0), DialogSpeech.this);
            finish();
        }
    }

    //Activity methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remotes_speech);
        
        //Get global
        global = ((GlobalClass) getApplicationContext());
        
        //Get UI
        btn_send_cmd = (ImageButton) findViewById(R.id.btn_voice_cmd);
        btn_send_txt = (ImageButton) findViewById(R.id.btn_voice_txt);
        layout_choose = (LinearLayout) findViewById(R.id.voice_layout_choose);
        // The choice buttons stay hidden until a recognized result arrives.
        layout_choose.setVisibility(View.GONE);
        mList = (ListView) findViewById(R.id.voice_list);
        mList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a TextView from simple_list_item_1, so its text is the chosen
                // phrase. It is sent and followed by <Enter>, like the text button.
                byte[] head = DataHelper.encodeUTF8(NetworkHelper.cmd_keyboard_string + ((TextView) view).getText().toString());
                global.network.sendUdp(head);
                byte[] enter = DataHelper.encodeUTF8(NetworkHelper.cmd_keyboard_string + "<Enter>");
                global.network.sendUdp(enter);
                finish();
            }
        });
        
        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        // An empty list means no installed activity answers the speech intent, so the
        // not-available toast is shown and onCreate returns before starting recognition.
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            UiHelper.showToast(getResources().getString(R.string.speech_na), DialogSpeech.this);
            finish();
            return;
        }
        
        startVoiceRecognitionActivity();
        
    }

}
