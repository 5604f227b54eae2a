/*
 * Lets the user pick the floating text's color and size with five seek bars, previewing them live
 * on a sample TextView. onCreate loads "c" and "size" from the "m" preferences and splits the
 * color across the red, green, blue and alpha bars. Every bar change calls update_color, which
 * repacks the color and restyles the preview. Only OK writes both values back, and FloatService
 * applies them on its next one-second tick; Cancel leaves them untouched.
 */
package com.elravel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorActivity extends Activity {

    SharedPreferences prefs ;

    private  SeekBar seek_red;
    private  SeekBar seek_green;
    private  SeekBar seek_blue;
    private  SeekBar seek_alpha;
    private  SeekBar seek_size;

    private int mColor;
    private int size;
    private  TextView textView;
    private  boolean storedFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = getSharedPreferences("m",MODE_PRIVATE);
        mColor = prefs.getInt("c", Color.BLACK);
        size = prefs.getInt("size",14);
        storedFlag = prefs.getBoolean("d",false);

        setContentView(R.layout.c);

        textView = findViewById(R.id.t);
        Button okButton = findViewById(R.id.btn_ok);
        Button cancelButton = findViewById(R.id.button_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the size from the bar, not the field size, which only holds the value
                // loaded at start.
                prefs.edit().putInt("c", mColor).putInt("size", seek_size.getProgress()).apply();
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        seek_red = findViewById(R.id.seek_red) ;
        // Each bar gets its progress before its listener is attached. Otherwise a callback could
        // run update_color while later bars are still unassigned, and it would dereference a null
        // field.
        seek_red.setProgress(Color.red(mColor));
        seek_red.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                update_color();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seek_green = findViewById(R.id.seek_green) ;
        seek_green.setProgress(Color.green(mColor));

        SeekBar.OnSeekBarChangeListener seekbar_listener= new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                update_color();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seek_green.setOnSeekBarChangeListener(seekbar_listener);

        seek_blue = findViewById(R.id.seek_blue) ;
        seek_blue.setProgress(Color.blue(mColor));
        seek_blue.setOnSeekBarChangeListener(seekbar_listener);

        seek_alpha = findViewById(R.id.seek_alpha) ;
        // The unsigned shift yields the alpha byte as 0..255: for the default Color.BLACK,
        // 0xFF000000 >>> 24 is 255, where a signed shift would give -1.
        seek_alpha.setProgress(mColor >>> 24);
        seek_alpha.setOnSeekBarChangeListener(seekbar_listener);

        seek_size = findViewById(R.id.seek_size) ;
        seek_size.setProgress(size);
        seek_size.setOnSeekBarChangeListener(seekbar_listener);

        // Setting progress raised no callbacks, so this single call makes the preview show the
        // loaded color and size from the start.
        update_color();
    }

    public void update_color() {
        int r, g, b, a;
        r = seek_red.getProgress();
        g = seek_green.getProgress();
        b = seek_blue.getProgress();
        a = seek_alpha.getProgress();
        // Each progress must stay within 0..255, or its bits spill into the next channel. Example:
        // a=255, r=255, g=128, b=0 gives 0xFFFF8000.
        mColor = (a << 24) | (r << 16) | (g << 8) | b;
        textView.setTextColor(mColor);
        textView.setTextSize(seek_size.getProgress());
    }
}
