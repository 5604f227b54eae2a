/*
 * Settings screen for the floating speed window. Each control writes one key: "Current" into the
 * "s" preferences, and the style keys into "m", which FloatService reacts to or polls. onCreate
 * starts the service and asks for battery-optimization exemption and overlay permission. It then
 * sets every control from the stored values before attaching its listener, so the setup writes
 * nothing. A position change or reset turns the window off and clears "m"; the controls are then
 * set back, so their own listeners write defaults again.
 */
package com.elravel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

public class MainActivity extends Activity {

    SharedPreferences statePrefs;
    SharedPreferences settingsPrefs;

    SharedPreferences.Editor stateEditor;
    SharedPreferences.Editor settingsEditor;

    Switch serviceSwitch;
    Switch idleHideSwitch;
    Switch clickThroughSwitch;

    RadioButton totalSpeedButton;
    RadioButton uploadDownloadButton;
    RadioButton stackedSpeedButton;
    RadioButton uploadOnlyButton;
    RadioButton downloadOnlyButton;

    RadioButton startGravityButton;
    RadioButton centerGravityButton;
    RadioButton endGravityButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m);

        // Started on each launch so the service exists, and is listening to "s", before any switch
        // is flipped.
        startService(new Intent(this, FloatService.class));

        statePrefs = getSharedPreferences("s", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("m", MODE_PRIVATE);

        // Editors are kept and reused; each apply writes whatever was put since the previous
        // apply.
        stateEditor = statePrefs.edit();
        settingsEditor = settingsPrefs.edit();

        // The battery-optimization request opens on every launch where the system has a screen
        // for it.
        Intent batteryIntent = new Intent();
        batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        batteryIntent.setData(Uri.parse("package:" + this.getPackageName()));
        try {
            startActivity(batteryIntent);
        } catch (ActivityNotFoundException e) {
        }

        // Overlay permission is a runtime setting only from API 23; its settings screen opens on
        // top when the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + this.getPackageName())));
            }
        }

        //显示隐藏
        serviceSwitch = findViewById(R.id.s);
        if (statePrefs.getInt("Current", 0) == 1) {
            // Set before the listener is attached, so restoring the switch writes nothing.
            serviceSwitch.setChecked(true);
        }
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // From API 23, without overlay permission only the system settings open, and
                // "Current" is left unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                    // The switch still shows the new position here, while the stored state stays
                    // as it was.
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + MainActivity.this.getPackageName())));
                } else {
                    if (isChecked) {
                        stateEditor.putInt("Current", 1);
                    } else {
                        stateEditor.putInt("Current", 0);
                    }
                    stateEditor.apply();
                    // Starts the service in case it is not running, in which case its onCreate
                    // reads the new state. A running service has already received the change
                    // through its preference listener.
                    startService(new Intent(MainActivity.this, FloatService.class));
                }
            }
        });

        //点击穿透
        clickThroughSwitch = findViewById(R.id.s1);
        idleHideSwitch = findViewById(R.id.s2);
        // "m" set to 1 makes touches pass through the window; FloatService applies it on its next
        // tick.
        if (settingsPrefs.getInt("m", 0) == 1) {
            clickThroughSwitch.setChecked(true);
        }
        // "name" set to 1 blanks the window while total traffic is under 1000 bytes per second.
        if (settingsPrefs.getInt("name", 0) == 1) {
            idleHideSwitch.setChecked(true);
        }
        clickThroughSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    settingsEditor.putInt("m", 1);
                } else {
                    settingsEditor.putInt("m", 0);
                }
                settingsEditor.apply();
            }
        });
        //实时网速
        idleHideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    settingsEditor.putInt("name", 1);
                } else {
                    settingsEditor.putInt("name", 0);
                }
                settingsEditor.apply();
            }
        });

        //显示方式
        RadioGroup speedModeRadioGroup = findViewById(R.id.r);
        totalSpeedButton = findViewById(R.id.r1);
        uploadDownloadButton = findViewById(R.id.r2);
        stackedSpeedButton = findViewById(R.id.r7);
        uploadOnlyButton = findViewById(R.id.r8);
        downloadOnlyButton = findViewById(R.id.r9);

        // A stored "u" outside 0..4 leaves every mode button unchecked.
        switch (settingsPrefs.getInt("u", 0)) {
            case 0:
                totalSpeedButton.setChecked(true);
                break;
            case 1:
                uploadDownloadButton.setChecked(true);
                break;
            case 2:
                stackedSpeedButton.setChecked(true);
                break;
            case 3:
                uploadOnlyButton.setChecked(true);
                break;
            case 4:
                downloadOnlyButton.setChecked(true);
                break;
        }
        speedModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == totalSpeedButton.getId()) {
                    settingsPrefs.edit().putInt("u", 0).apply();
                } else if (checkedId == uploadDownloadButton.getId()) {
                    settingsPrefs.edit().putInt("u", 1).apply();
                } else if (checkedId == stackedSpeedButton.getId()) {
                    settingsPrefs.edit().putInt("u", 2).apply();
                } else if (checkedId == uploadOnlyButton.getId()) {
                    settingsPrefs.edit().putInt("u", 3).apply();
                } else {
                    settingsPrefs.edit().putInt("u", 4).apply();
                }
            }
        });

        //位置布局
        RadioGroup gravityRadioGroup = findViewById(R.id.r3);
        startGravityButton = findViewById(R.id.r4);
        centerGravityButton = findViewById(R.id.r5);
        endGravityButton = findViewById(R.id.r6);

        switch (settingsPrefs.getInt("g", 0)) {
            case 0:
                startGravityButton.setChecked(true);
                break;
            case 1:
                centerGravityButton.setChecked(true);
                break;
            // Any "g" other than 0 or 1 is treated as end, matching FloatService's default branch.
            default:
                endGravityButton.setChecked(true);
                break;
        }
        gravityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing position turns the window off, which stores its x/y, and then clears all
                // of "m", including color, size and that x/y. An offset from another gravity would
                // measure from a different edge.
                stateEditor.putInt("Current", 0).apply();
                // Separate applies take effect in order, so the "g" written next survives this
                // clear.
                settingsPrefs.edit().clear().apply();
                if (checkedId == startGravityButton.getId()) {
                    settingsPrefs.edit().putInt("g", 0).apply();
                } else if (checkedId == centerGravityButton.getId()) {
                    settingsPrefs.edit().putInt("g", 1).apply();
                } else {
                    settingsPrefs.edit().putInt("g", 2).apply();
                }
                // Each setChecked call fires its widget's listener only when the state actually
                // changes. So these lines can also write "Current" 0, "m" 0, "name" 0 and "u" 0
                // back into the preferences.
                serviceSwitch.setChecked(false);
                clickThroughSwitch.setChecked(false);
                idleHideSwitch.setChecked(false);
                totalSpeedButton.setChecked(true);
            }
        });
    }


    /**
     * Has the View parameter that a layout onClick handler needs; it opens the color and size
     * screen.
     */
    public void save(View view) {
        startActivity(new Intent(this, ColorActivity.class));
    }

    public void reset(View view) {
        // Same steps as a position change, plus restoring the start position button.
        stateEditor.putInt("Current", 0).apply();
        settingsPrefs.edit().clear().apply();
        serviceSwitch.setChecked(false);
        clickThroughSwitch.setChecked(false);
        idleHideSwitch.setChecked(false);
        totalSpeedButton.setChecked(true);
        // If another position was selected, this fires the position listener, which clears "m"
        // again and writes "g" 0. If start was already checked, "g" stays absent and reads as 0 by
        // default.
        startGravityButton.setChecked(true);
    }
}
