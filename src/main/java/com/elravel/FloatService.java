/*
 * Shows a floating network-speed window, or hides it, whenever "Current" in the "s" preferences
 * changes, and styles and places it from the "m" preferences. While the window is shown, a Handler
 * runnable runs about once a second and turns TrafficStats byte-count deltas into text via
 * formatSpeed. The same tick re-applies color, size and touch flags, so edits made in the other
 * screens appear without a restart. Dragging changes the layout x/y, and removeFloatWindow saves
 * them so the next showing reopens in the same place.
 */
package com.elravel;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{

    SharedPreferences statePrefs = null;
    SharedPreferences settingsPrefs = null;
    LinearLayout mFloatLayout;
    private TextView mFloatView;
    private WindowManager.LayoutParams mParams;
    private WindowManager mWm;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        statePrefs = getSharedPreferences("s",MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("m",MODE_PRIVATE);

        // Any write to "s", from MainActivity's switch or the tile, reaches
        // onSharedPreferenceChanged, which re-reads "Current". No listener is placed on "m"; it is
        // polled on each tick instead.
        statePrefs.registerOnSharedPreferenceChangeListener(this);

        updateFloatWindow(statePrefs.getInt("Current",0));
    }

    private void updateFloatWindow(int currentState) {
        if( currentState == 1) {
            mParams = new WindowManager.LayoutParams();
            mWm = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //屏幕兼容性
                mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY; //全局显示
            } else {
                mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            mParams.format = PixelFormat.RGBA_8888;

            // With click-through ("m" is 1), touches pass to whatever lies beneath, so the drag
            // listener below receives nothing. Otherwise the window may also extend past the
            // screen edges.
            if(settingsPrefs.getInt("m",0) == 1) {  //点击穿透
                mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ;
            }else {
                mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            LayoutInflater inflater = LayoutInflater.from(getApplication());
            mFloatLayout = (LinearLayout) inflater.inflate(R.layout.f, null);

            mFloatView = mFloatLayout.findViewById(R.id.float_id);
            mFloatView.setTextColor(settingsPrefs.getInt("c",Color.BLACK));
            mFloatView.setTextSize(settingsPrefs.getInt("size",14));

            switch (settingsPrefs.getInt("g",0)) { //位置布局
                case 0:
                    mParams.gravity = Gravity.TOP | Gravity.START;
                    break;
                case 1:
                    mParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    mFloatView.setGravity(Gravity.CENTER);
                    break;
                default:
                    mParams.gravity = Gravity.TOP | Gravity.END;
                    mFloatView.setGravity(Gravity.END);
                    break;
            }
            // x and y are offsets from the edge the gravity chose, so with END gravity a larger x
            // sits further left.
            mParams.x = settingsPrefs.getInt("x", 0);
            mParams.y = settingsPrefs.getInt("y", 0);
            // If adding fails, for example without overlay permission, the exception is dropped.
            // The layout stays unattached while the ticks still run.
            try{
                mWm.addView(mFloatLayout, mParams);
            }catch (Exception e){
            }

            mFloatView.setOnTouchListener(new View.OnTouchListener() { //悬浮窗移动
                int lastX = 0;
                int lastY = 0;
                int paramX = 0;
                int paramY = 0;
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        // The down point and the params at that moment are kept, so each move sets
                        // the position from the total finger travel rather than by summing small
                        // steps.
                        case MotionEvent.ACTION_DOWN:
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            paramX = mParams.x;
                            paramY = mParams.y;

                            break;
                        case MotionEvent.ACTION_MOVE:
                            int dx;
                            // With END gravity x grows leftward, so the horizontal travel is
                            // negated. A finger moving 30 px right gives dx = -30, which shrinks x
                            // and moves the window right.
                            if (settingsPrefs.getInt("g",0) == 2){
                                dx = lastX - (int) event.getRawX();
                            }else {
                                dx = (int) event.getRawX() - lastX;
                            }
                            int dy = (int) event.getRawY() - lastY;
                            mParams.x = paramX + dx;
                            mParams.y = paramY + dy;
                            // 更新悬浮窗位置
                            mWm.updateViewLayout(mFloatLayout, mParams);
                            break;
                    }
                    return true;
                }
            });

            // Drops any pending tick first, so showing the window again never leaves two ticks
            // queued.
            handler.removeCallbacks(runnable);
            // Baselines, so the first tick of each showing counts only about one second of traffic.
            lastTotalRxBytes = TrafficStats.getTotalRxBytes();
            lastTotalTxBytes = TrafficStats.getTotalTxBytes();
            handler.postDelayed(runnable, 1000);
        }else {
            removeFloatWindow();
        }

    }

    private void removeFloatWindow(){
        // The null check makes a repeated call do nothing, as when onDestroy follows a switch to
        // 0. x/y are saved before removal so the window reopens where it was dragged.
        if (mFloatLayout != null) {
            try {
                settingsPrefs.edit().putInt("x", mParams.x).putInt("y", mParams.y).apply();
                mWm.removeView(mFloatLayout);
            } catch (Exception e) {
            }
            mFloatLayout = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statePrefs.unregisterOnSharedPreferenceChangeListener(this);
        handler.removeCallbacks(runnable);
        removeFloatWindow();
    }


    long lastTotalRxBytes; //总下载量
    long rxSpeed; //下载速度
    long lastTotalTxBytes; //总上传量
    long txSpeed = 0; //上传速度

    /**
     * Created along with the service on the main thread, so ticks run on the thread that may touch
     * the views.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each difference covers the time since the last baseline, about one second, so it is
            // used directly as bytes per second.
            rxSpeed = (TrafficStats.getTotalRxBytes() - lastTotalRxBytes);
            txSpeed = (TrafficStats.getTotalTxBytes() - lastTotalTxBytes);

            // With the hide option ("name" is 1), a total under 1000 bytes per second shows a
            // blank. A "u" outside 0..4 leaves the previous text in place.
            if(settingsPrefs.getInt("name",0) == 1 && (rxSpeed + txSpeed)<1000){
                mFloatView.setText(" ");
            }else {
                switch (settingsPrefs.getInt("u", 0)) {
                    case 0:
                        mFloatView.setText(formatSpeed(rxSpeed + txSpeed));
                        break;
                    case 1:
                        mFloatView.setText(formatSpeed(txSpeed) + "↑ " + formatSpeed(rxSpeed) + "↓");
                        break;
                    case 2:
                        mFloatView.setText(formatSpeed(txSpeed) + "↑\n" + formatSpeed(rxSpeed) + "↓");
                        break;
                    case 3:
                        mFloatView.setText(formatSpeed(txSpeed));
                        break;
                    case 4:
                        mFloatView.setText(formatSpeed(rxSpeed));
                        break;
                }
            }

            // New baselines are taken after the text is set, so the next tick measures the
            // following interval.
            lastTotalRxBytes = TrafficStats.getTotalRxBytes();
            lastTotalTxBytes = TrafficStats.getTotalTxBytes();

            mFloatView.setTextColor(settingsPrefs.getInt("c",Color.BLACK));////颜色
            mFloatView.setTextSize(settingsPrefs.getInt("size",14));////字号

            if(settingsPrefs.getInt("m",0) == 1) {  //点击穿透
                mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }else {
                mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            try{
                mWm.updateViewLayout(mFloatLayout,mParams);
            }catch (Exception e1){ }

            // Reposting only while the state is 1 ends the loop after hiding. A tick already
            // queued at that moment still runs once.
            if ( statePrefs.getInt("Current",0) == 1) {
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    public String formatSpeed(long bytePerSecond) {
        String s;
        // Below 1000 the value prints as whole bytes. From 1000 to 1023999 it is divided by 1024
        // and rounded, so both 1000 and 1500 give "1kB/s". Above that it is divided by 1048576
        // with one decimal, so 2000000 gives "1.9mB/s". String.format uses the default locale,
        // which may print a comma.
        if (bytePerSecond < 1000) {
            s = String.format("%.0f",bytePerSecond / (1.0)) + "B/s";
        } else if (bytePerSecond < 1024000)//不小于1000B/s且小于1024000B/s，则转为kB/s
            s = String.format("%.0f",bytePerSecond / (1024.0)) + "kB/s";
        else  {
            s = String.format("%.1f",bytePerSecond / (1048576.0) )+ "mB/s";
        }
        return s;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is not checked; "Current" is re-read whichever key in "s" was written.
        updateFloatWindow(sharedPreferences.getInt("Current",0));
    }
}
