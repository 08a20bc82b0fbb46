/*
 * Builds the settings panel: it loads each control's starting state from the "AnimeRadio" shared
 * preferences and commits every user change straight back. Most controls are wired by hand in
 * bindUI, after ButterKnife.bind has filled the two annotated fields. The proxy checkbox instead
 * gets its handler through that binding. Volume skips preferences and reads and writes the music
 * stream through AudioManager. Equalizer sliders store their gain under "eq_param_" plus a band
 * index and, while "eq_enabled" is set, pass each change to the EQUpdateListener, which also hears
 * when the equalizer checkbox is toggled.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.garrorel.animeradio.adapters.EQUpdateListener;
import com.garrorel.kpopradio.R;

public class SettingsView extends RelativeLayout {
    @BindView(R.id.etProxyServer)
    EditText etProxyServer;
    @BindView(R.id.cbUseProxy)
    CheckBox cbUseProxy;

    EQUpdateListener eqUpdateListener;
    AudioManager audioManager;

    /**
     * Gains run from -15 to +15, so this span of 30 is what loadEQ and eqChangeListener use to map
     * slider progress 0..100 to gain and back.
     */
    private final float eqGainRange = 30.0f;

    SharedPreferences prefs;

    public SettingsView(Context context, EQUpdateListener eqUpdateListener) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_view, this);

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Must run before bindUI, which reads cbUseProxy and etProxyServer; both fields stay null
        // until the binding fills them.
        ButterKnife.bind(this, this);

        this.eqUpdateListener = eqUpdateListener;
        // prefs and audioManager are assigned before bindUI because every initial value and
        // listener set up there uses them.
        prefs = context.getSharedPreferences("AnimeRadio", Context.MODE_PRIVATE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        bindUI();

    }

    private void bindUI() {
        ((SeekBar) findViewById(R.id.sbReconnectAttempts)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) findViewById(R.id.tvReconnectAttempts)).setText(getContext().getString(R.string.reconnect_attempts) + " " + progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The count is saved only when the user lets go of the slider, so the programmatic
            // setProgress below updates the label without writing preferences.
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.edit().putInt("reconnect_attempts", seekBar.getProgress()).commit();
            }
        });

        ((SeekBar) findViewById(R.id.sbReconnectAttempts)).setProgress(prefs.getInt("reconnect_attempts", 5));

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar sbVolume = (SeekBar) findViewById(R.id.sbVolume);
        sbVolume.setMax(maxVolume);
        // Max and progress are set before the listener is attached, so syncing the slider to the
        // current volume does not call setStreamVolume.
        sbVolume.setProgress(curVolume);

        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider progress is used directly as the stream's volume index; flags 0 means no
                // system volume panel is shown.
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        progress,
                        0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CheckBox cbStopPlaybackUnplugged = (CheckBox) findViewById(R.id.cbStopPlaybackUnplugged);
        // Unplug-stop defaults to true and autostart below defaults to false; each state is loaded
        // before its listener is attached, so loading writes nothing back.
        cbStopPlaybackUnplugged.setChecked(prefs.getBoolean("stopIfUnplugged", true));
        cbStopPlaybackUnplugged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("stopIfUnplugged", isChecked).commit();
            }
        });

        CheckBox cbAutostartLastRadio = (CheckBox) findViewById(R.id.cbAutostartLastRadio);
        cbAutostartLastRadio.setChecked(prefs.getBoolean("autostart", false));
        cbAutostartLastRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("autostart", isChecked).commit();
            }
        });

        ((RadioButton) findViewById(R.id.rbBASS)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Callbacks with isChecked false are ignored, so only the button being selected
                // changes the panel and the stored flag.
                if (isChecked) {
                    showEQ();
                    prefs.edit().putBoolean("use_default_player", false).commit();
                }
            }
        });

        ((RadioButton) findViewById(R.id.rbDefaultPlayer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hideEQ();
                    prefs.edit().putBoolean("use_default_player", true).commit();
                }
            }
        });

        // The listeners above are attached first on purpose: checking a button here fires its
        // handler, which sets the equalizer panel's visibility to match the stored player choice
        // and re-commits the same flag.
        if (prefs.getBoolean("use_default_player", false))
            ((RadioButton) findViewById(R.id.rbDefaultPlayer)).setChecked(true);
        else
            ((RadioButton) findViewById(R.id.rbBASS)).setChecked(true);

        bindEQ();

        cbUseProxy.setChecked(prefs.getBoolean("use_proxy", false));
        // Text is restored before the watcher is added, so loading does not trigger a save; an
        // empty string is used when nothing is stored.
        etProxyServer.setText(prefs.getString("proxy_server", ""));

        etProxyServer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves after every edit, so each typed character causes its own commit.
                prefs.edit().putString("proxy_server", s.toString()).commit();
            }
        });
    }

    /**
     * Attached through the ButterKnife binding rather than in bindUI; the setChecked call in
     * bindUI can trigger it, which stores the same value again.
     */
    @OnCheckedChanged(R.id.cbUseProxy)
    public void onUseProxyChecked(CheckBox checkBox, boolean isChecked) {
        prefs.edit().putBoolean("use_proxy", isChecked).commit();
    }

    protected void hideEQ() {
        findViewById(R.id.llEqualizer).setVisibility(View.GONE);
    }

    protected void showEQ() {
        findViewById(R.id.llEqualizer).setVisibility(View.VISIBLE);
    }

    /**
     * Re-reads the music stream's range and level so the slider follows volume changes made
     * elsewhere; since the listener is attached by now, a changed progress also calls
     * setStreamVolume with that same level.
     */
    public void updateVolume() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar sbVolume = (SeekBar) findViewById(R.id.sbVolume);
        sbVolume.setMax(maxVolume);
        sbVolume.setProgress(curVolume);
    }

    private void bindEQ() {
        ((SeekBar) findViewById(R.id.sb32)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb64)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb125)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb250)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb500)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb1000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb2000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb4000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb8000)).setOnSeekBarChangeListener(eqChangeListener);
        ((SeekBar) findViewById(R.id.sb16000)).setOnSeekBarChangeListener(eqChangeListener);

        // The shared listener is attached before loadEQ runs, so every band whose progress changes
        // while loading goes through eqChangeListener, re-storing its gain and, if enabled,
        // sending it to eqUpdateListener.
        loadEQ();

        findViewById(R.id.btnReset).setOnClickListener(btnResetClickListener);

        ((CheckBox) findViewById(R.id.cbEqualizer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox is restored (default true) after this listener is attached, so a
                // stored state that differs from the layout's start is saved again and reported
                // through onEQEnabled.
                prefs.edit().putBoolean("eq_enabled", isChecked).commit();
                eqUpdateListener.onEQEnabled(isChecked);
            }
        });

        ((CheckBox) findViewById(R.id.cbEqualizer)).setChecked(prefs.getBoolean("eq_enabled", true));
    }

    /**
     * Inverts the slider mapping: progress = (gain + 15) / 30 * 100, truncated by the int cast, so
     * gain 0 gives 50, -15 gives 0 and +15 gives 100. Keys eq_param_0 to eq_param_9 go to sb32
     * through sb16000 in that order, with 0 as the default gain.
     */
    public void loadEQ() {
        ((SeekBar) findViewById(R.id.sb32)).setProgress((int) ((prefs.getFloat("eq_param_0", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb64)).setProgress((int) ((prefs.getFloat("eq_param_1", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb125)).setProgress((int) ((prefs.getFloat("eq_param_2", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb250)).setProgress((int) ((prefs.getFloat("eq_param_3", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb500)).setProgress((int) ((prefs.getFloat("eq_param_4", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb1000)).setProgress((int) ((prefs.getFloat("eq_param_5", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb2000)).setProgress((int) ((prefs.getFloat("eq_param_6", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb4000)).setProgress((int) ((prefs.getFloat("eq_param_7", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb8000)).setProgress((int) ((prefs.getFloat("eq_param_8", 0) + 15.0f) / eqGainRange * 100.0f));
        ((SeekBar) findViewById(R.id.sb16000)).setProgress((int) ((prefs.getFloat("eq_param_9", 0) + 15.0f) / eqGainRange * 100.0f));
    }

    View.OnClickListener btnResetClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            resetEQ();
        }
    };

    /**
     * Moves every band to 50, the neutral point; through eqChangeListener this stores gain 0 for
     * each band that was not already there and, when enabled, sends it on.
     */
    private void resetEQ() {
        ((SeekBar) findViewById(R.id.sb32)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb64)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb125)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb250)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb500)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb1000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb2000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb4000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb8000)).setProgress(50);
        ((SeekBar) findViewById(R.id.sb16000)).setProgress(50);
    }

    SeekBar.OnSeekBarChangeListener eqChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Fires for user drags and for programmatic setProgress alike, so loadEQ and resetEQ also
        // save through here; the tag must hold a decimal string or parseInt throws.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // the band index is stored in the seek bar's tag
            int line = Integer.parseInt((String) seekBar.getTag());

            // maps progress 0..100 to a gain of -15..15
            float gain = progress / 100.0f * eqGainRange - 15.0f;

            // Example: progress 75 gives 0.75 * 30 - 15 = 7.5, and progress 50 gives 0.
            prefs.edit().putFloat("eq_param_" + line, gain).commit();

            // The gain is stored even while the equalizer is off; only the forwarding depends on
            // eq_enabled, which defaults to true.
            if (prefs.getBoolean("eq_enabled", true))
                eqUpdateListener.onChangeEQ(line, gain);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
