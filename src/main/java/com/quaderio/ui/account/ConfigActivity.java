/*
 * Shows the driver's app settings (a floating bubble button, an always-on radar, the notification
 * sound and the alert sound), reading them from and writing them to app.getSession(). The screen
 * starts in view mode. The update button switches to edit mode, which enables the check boxes and
 * swaps the sound label for a spinner, and switching back saves every field to the session and
 * reloads it. Picking a spinner entry plays a short preview through one MediaPlayer and one
 * CountDownTimer shared by playSound and stopSound. Checking the bubble box asks for the overlay
 * permission, and onActivityResult unchecks it if the permission is still missing.
 */
package com.quaderio.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.PromptSpinnerAdapter;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigActivity extends MasterActivity {

    private CheckBox bubbleCheckBox;
    private CheckBox radarCheckBox;
    private Button updateButton;
    private CheckBox notificationSoundCheckBox;
    private TextView soundLabel;
    private Spinner soundChooser;
    /**
     * Sound names from the alert-sounds asset folder with ".mp3" stripped; filled by
     * loadSoundOptions.
     */
    private String[] alertSoundNames;

    /**
     * Player for the current preview; null when nothing is playing, and released by stopSound
     * before a new one is created.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer timer;

    /**
     * True while the screen is in edit mode; toggleEditing flips it and saves when it goes from
     * true to false.
     */
    private boolean editing = false;
    /**
     * Request code that onActivityResult uses to recognise the return from the overlay settings
     * screen.
     */
    private final int overlayRequestCode = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.activity_config);
        setupToolbar();

        bubbleCheckBox = (CheckBox) findViewById(R.id.checkBubbleBt);
        radarCheckBox = (CheckBox) findViewById(R.id.checkAlwaysOnRadar);
        notificationSoundCheckBox = (CheckBox) findViewById(R.id.checkNotificationSound);
        soundLabel = (TextView) findViewById(R.id.sound);
        soundChooser = (Spinner) findViewById(R.id.soundChooser);
        updateButton = (Button) findViewById(R.id.btUpdateInfo);

        updateButton.setOnClickListener(updateClickListener);
        bubbleCheckBox.setOnCheckedChangeListener(bubbleCheckedListener);
        soundChooser.setOnItemSelectedListener(soundSelectedListener);

        // Runs after the listeners are attached, so restoring a checked bubble box can fire
        // bubbleCheckedListener and show the overlay permission dialog as the screen opens.
        loadSettings();

        // soundSelectedListener is already attached, so any selection the spinner reports for its
        // new adapter goes through playSound.
        loadSoundOptions();
    }

    private CompoundButton.OnCheckedChangeListener bubbleCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only checking triggers the request; unchecking does nothing, including the unchecks
            // made after a refused permission.
            if(isChecked) {
                requestOverlayPermission();
            }
        }
    };

    private AdapterView.OnItemSelectedListener soundSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The item text is a sound file name without its extension, or "Default"; a null item
            // only stops the current preview.
            playSound((String) soundChooser.getItemAtPosition(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Plays a preview of one alert sound. "Default" (in any case) maps to the bundled raw
     * resource, and any other name maps to alert-sounds/<name>.mp3 in the assets, so "chime" opens
     * alert-sounds/chime.mp3. The previous preview and its timer are stopped first, so only one
     * player exists at a time. An IOException from opening or preparing the asset is printed, and
     * nothing plays.
     */
    private void playSound(String soundName) {
        try {
            stopSound();

            if(soundName != null) {
                if(!soundName.equalsIgnoreCase("Default")) {
                    AssetFileDescriptor afd = getAssets().openFd("alert-sounds/" + soundName + ".mp3");

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor can be closed once setDataSource has taken its file, offset
                    // and length.
                    afd.close();
                    // Synchronous prepare, so start can follow straight away.
                    mediaPlayer.prepare();

                } else {
                    // MediaPlayer.create returns an already prepared player, so this branch needs
                    // no prepare call.
                    mediaPlayer = MediaPlayer.create(this, R.raw.alerta_nova_corrida);
                }

                mediaPlayer.setLooping(false);
                mediaPlayer.start();

                // Stops the preview after three seconds
                timer = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        stopSound();
                    }
                };
                timer.start();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops a playing preview and releases its player, and cancels the preview's timer, so an
     * earlier timer cannot cut the next preview short.
     */
    private void stopSound() {
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleEditing();
        }
    };


    /**
     * Switches between view and edit mode. Leaving edit mode disables the boxes, shows the label
     * again and calls saveSettings. Entering edit mode enables the boxes and shows the spinner in
     * place of the label.
     */
    private void toggleEditing() {
        if (editing) {
            bubbleCheckBox.setEnabled(false);
            radarCheckBox.setEnabled(false);
            notificationSoundCheckBox.setEnabled(false);
            soundChooser.setVisibility(View.GONE);
            soundLabel.setVisibility(View.VISIBLE);
            updateButton.setText(getString(R.string.bt_editar));
            saveSettings();
            editing = false;

        } else {
            bubbleCheckBox.setEnabled(true);
            radarCheckBox.setEnabled(true);
            notificationSoundCheckBox.setEnabled(true);
            soundChooser.setVisibility(View.VISIBLE);
            soundLabel.setVisibility(View.GONE);
            updateButton.setText(getString(R.string.bt_salvar));
            editing = true;
        }
    }

    private void saveSettings() {
        // Position 0 is skipped, so the stored alert sound changes only when a later spinner entry
        // is selected; the three check boxes are saved either way.
        if (soundChooser.getSelectedItemPosition() > 0) {
            app.getSession().setAlertSound((String) soundChooser.getSelectedItem());
        }

        app.getSession().setBubbleButtonEnabled(bubbleCheckBox.isChecked());
        app.getSession().setRadarAlwaysOn(radarCheckBox.isChecked());
        app.getSession().setNotificationSoundEnabled(notificationSoundCheckBox.isChecked());
        // Reloads from the session so the sound label shows the value just saved.
        loadSettings();
    }

    /**
     * Copies the session values into the views; a null alert sound shows the no-alert text
     * instead.
     */
    private void loadSettings() {

        String soundAlert = app.getSession().getAlertSound();

        if (soundAlert != null) {
            soundLabel.setText(soundAlert);
        } else {
            soundLabel.setText(getString(R.string.no_alert));
        }

        bubbleCheckBox.setChecked(app.getSession().isBubbleButtonEnabled());
        radarCheckBox.setChecked(app.getSession().isRadarAlwaysOn());
        notificationSoundCheckBox.setChecked(app.getSession().isNotificationSoundEnabled());
    }

    /**
     * Builds the spinner entries as "Default" followed by each asset file name with ".mp3"
     * removed, so files a.mp3 and b.mp3 give Default, a, b. The list is wrapped in
     * PromptSpinnerAdapter with its own layout. A null listing or an IOException leaves the
     * spinner without an adapter.
     */
    private void loadSoundOptions() {
        try {

            // Gets list of sounds from assets folder
            alertSoundNames = getAssets().list("alert-sounds");

            if (alertSoundNames != null) {
                ArrayList<String> soundNames = new ArrayList<>();
                // Default is the first option on the spinner list
                soundNames.add("Default");

                // Fills spinner with the sound names
                for (int i = 0; i < alertSoundNames.length; i++) {

                    // Removes file extension as we don't need it
                    alertSoundNames[i] = alertSoundNames[i].replace(".mp3", "");
                    soundNames.add(alertSoundNames[i]);
                }

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, soundNames);
                soundChooser.setAdapter(new PromptSpinnerAdapter(spinnerAdapter, R.layout.nenhum_estado_selecionado, getBaseContext()));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests permission to display over other apps on Android 6 and above
     */
    private void requestOverlayPermission() {
        // Below Android 6 the method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.give_overlay_permission))
                        .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The package: URI opens the overlay settings page for this app;
                                // the outcome is checked in onActivityResult under
                                // overlayRequestCode.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(settingsIntent, overlayRequestCode);
                            }
                        })
                        .setNegativeButton(getString(R.string.bt_cancelar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keeps the box in step with the refused permission; this uncheck
                                // does not start a new request.
                                bubbleCheckBox.setChecked(false);
                                dialog.dismiss();
                            }
                        }).create();

                alertDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings screen's result code is not read. The permission is queried again instead,
        // and the box is unchecked with a toast if it is still missing.
        if(requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                bubbleCheckBox.setChecked(false);
                Toast.makeText(this, getString(R.string.overlay_permission_not_given), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases any preview player and cancels its timer before the activity goes away.
        stopSound();
        super.onDestroy();
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}
