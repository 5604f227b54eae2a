/*
 * Robolectric tests drive the app through its settings screen, quick-settings tile and floating
 * speed window, then check the rules those jobs rest on. Each job test launches the app with
 * Phone.launch and builds the FloatService from the intent the activity started, keeping both in
 * fields. Helpers tap views by id or visible text, set the traffic counters through
 * ShadowTrafficStats, and advance the main looper one second so a speed sample runs. The speed
 * window is found among the views the shadow window manager holds, and stored state is read back
 * from the preference files "s" and "m".
 */
package com.elravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The app's jobs from its start, then the rules that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Set by launch; tap and tapText read it, so launch must run before either.
     */
    private Activity main;
    private FloatService service; // held: prefs keep their listeners only weakly

    // ---- the jobs ----

    @Test
    public void screenOpensWithSavedState() throws Exception {
        // "Current" 1 in "s" plus the four settings are expected to come back as the three
        // switches and two radio buttons checked below.
        state().edit().putInt("Current", 1).apply();
        settings().edit().putInt("m", 1).putInt("name", 1).putInt("u", 2).putInt("g", 1).apply();
        launch();
        // Without overlay permission, startup asks first for overlay access and then for the
        // battery exemption, popped here in that order.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());
        for (int id : new int[] {R.id.s, R.id.s1, R.id.s2, R.id.r7, R.id.r5}) {
            assertTrue(((CompoundButton) main.findViewById(id)).isChecked());
        }
    }

    @Test
    public void screenOpensWhereNoBatterySettingsExist() throws Exception {
        // With checkActivities on, starting an activity no installed app handles throws, so the
        // battery-settings request fails; the screen must still open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launchWithPermission();
        assertFalse(((CompoundButton) main.findViewById(R.id.s)).isChecked());
    }

    @Test
    public void switchTurnsWindowOnAndOff() throws Exception {
        launchWithPermission();
        tap(R.id.s);
        // Each getInt default is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertEquals(1, state().getInt("Current", 0));
        assertEquals(1, windows().size());
        tap(R.id.s);
        assertEquals(0, state().getInt("Current", 1));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void tileTurnsWindowOnAndOff() throws Exception {
        launchWithPermission();
        tileService tile = Robolectric.buildService(tileService.class).create().get();
        // Forcing the tile inactive makes the first click's effect known: it must turn the window
        // on.
        tile.getQsTile().setState(Tile.STATE_INACTIVE);
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(1, windows().size());
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void liveSpeedInEachFormat() throws Exception {
        launchWithPermission();
        // Zeroing the counters before switching on sets the first sample's baseline to 0.
        traffic(0, 0);
        tap(R.id.s);
        int[] formats = {R.id.r1, R.id.r2, R.id.r7, R.id.r8, R.id.r9};
        // Per format: up plus down, up and down on one line, up and down on two lines, up only,
        // down only.
        String[] shown = {"3kB/s", "1kB/s↑ 2kB/s↓", "1kB/s↑\n2kB/s↓", "1kB/s", "2kB/s"};
        for (int i = 0; i < formats.length; i++) {
            tap(formats[i]);
            // Counters grow by 2048 down and 1024 up on each pass, so every tick sees the same
            // rates: 2kB/s down, 1kB/s up, 3kB/s together.
            traffic(2048 * (i + 1), 1024 * (i + 1));
            tick();
            assertEquals(shown[i], speed().getText().toString());
        }
    }

    @Test
    public void hideWhenIdleBlanksUnder1000BytesPerSecond() throws Exception {
        launchWithPermission();
        tap(R.id.s2);
        traffic(0, 0);
        tap(R.id.s);
        // 500 + 499 = 999 bytes in the second, under 1000, so the text is a single space rather
        // than empty.
        traffic(500, 499);
        tick();
        assertEquals(" ", speed().getText().toString());
        // Totals go from 999 to 1999, a difference of exactly 1000, which is shown again.
        traffic(1000, 999);
        tick();
        assertEquals("1kB/s", speed().getText().toString());
    }

    @Test
    public void clickThroughLetsTouchesPass() throws Exception {
        launchWithPermission();
        tap(R.id.s1);
        tap(R.id.s);
        // Click-through was switched on before the window existed, so the window is created
        // without touch.
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        tap(R.id.s1);
        // Toggling while the window shows is checked only after a tick.
        tick();
        assertEquals(0, window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        tap(R.id.s1);
        tick();
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test
    public void draggedWindowReopensWhereItWasLeft() throws Exception {
        launchWithPermission();
        tap(R.id.s);
        drag(30, 50);
        assertEquals(30, window().x);
        assertEquals(50, window().y);
        // Switching off and on again creates a new window, which must read back the saved place.
        tap(R.id.s);
        tap(R.id.s);
        assertEquals(30, window().x);
        assertEquals(50, window().y);
    }

    @Test
    public void positionChangeTurnsOffAndPlacesNextWindow() throws Exception {
        launchWithPermission();
        settings().edit().putInt("c", 0xFFFF0000).apply();
        tap(R.id.s);
        drag(30, 0);
        // Choosing another position closes the window, turns the switch off and drops the saved
        // colour and place.
        tap(R.id.r6);
        assertTrue(windows().isEmpty());
        assertFalse(((CompoundButton) main.findViewById(R.id.s)).isChecked());
        assertFalse(settings().contains("c"));
        assertFalse(settings().contains("x"));
        tap(R.id.s);
        assertEquals(Gravity.TOP | Gravity.END, window().gravity);
        assertEquals(0, window().x);
        drag(30, 0); // under END, x counts in from the right edge
        // Dragging right by 30 under END stores -30.
        assertEquals(-30, window().x);
        tap(R.id.r4);
        tap(R.id.s);
        assertEquals(Gravity.TOP | Gravity.START, window().gravity);
        assertEquals(0, window().x);
    }

    @Test
    public void colourAndSizeGoToTheWindow() throws Exception {
        launchWithPermission();
        tap(R.id.s);
        // Clearing the queue makes the colour editor the next started activity.
        shadowOf(main).clearNextStartedActivities();
        tapText(R.string.colour_size);
        // The editor's bars are set to red 255, green 0, blue 0, alpha 255 and size 30, giving
        // 0xFFFF0000 at 30sp.
        ColorActivity editor = openColorEditor();
        TextView preview = editor.findViewById(R.id.t);
        assertEquals(0xFFFF0000, preview.getCurrentTextColor());
        assertEquals(sp(30), preview.getTextSize(), 0.01f);
        editor.findViewById(R.id.btn_ok).performClick();
        assertTrue(editor.isFinishing());
        // The window shows the new colour and size only after a tick.
        tick();
        assertEquals(0xFFFF0000, speed().getCurrentTextColor());
        assertEquals(sp(30), speed().getTextSize(), 0.01f);
    }

    @Test
    public void resetClearsAndSelectsDefaults() throws Exception {
        state().edit().putInt("Current", 1).apply();
        // These values select other choices than the defaults, so reset has to change every
        // control.
        settings().edit().putInt("m", 1).putInt("name", 1).putInt("u", 3).putInt("g", 2)
                .putInt("c", 0xFFFF0000).putInt("size", 30).apply();
        launchWithPermission();
        tapText(R.string.reset);
        assertTrue(windows().isEmpty());
        assertEquals(0, state().getInt("Current", 1));
        assertFalse(settings().contains("c"));
        assertFalse(settings().contains("size"));
        for (int id : new int[] {R.id.s, R.id.s1, R.id.s2}) {
            assertFalse(((CompoundButton) main.findViewById(id)).isChecked());
        }
        assertTrue(((CompoundButton) main.findViewById(R.id.r1)).isChecked());
        assertTrue(((CompoundButton) main.findViewById(R.id.r4)).isChecked());
        tap(R.id.s);
        drag(30, 50);
        tapText(R.string.reset); // start already picked: reset alone clears the place
        assertFalse(settings().contains("x"));
        // Destroying the service after reset must not write the place back.
        service.onDestroy();
        assertFalse(settings().contains("x"));
    }

    // ---- the rules ----

    @Test
    public void formatSpeedUnitsAtTheirBounds() {
        FloatService format = Robolectric.buildService(FloatService.class).get();
        // Units switch at 1000 bytes and at 1024000 bytes; just below the second bound reads
        // 1000kB/s, and mB/s carries one decimal.
        assertEquals("999B/s", format.formatSpeed(999));
        assertEquals("1kB/s", format.formatSpeed(1000));
        assertEquals("1000kB/s", format.formatSpeed(1023999));
        assertEquals("1.0mB/s", format.formatSpeed(1024000));
    }

    @Test
    public void firstTickAfterSwitchingOnCountsOneSecond() throws Exception {
        traffic(0, 0);
        launchWithPermission();
        // Counters stand at 60000 when switched on and 62000 after one tick: the 2000 byte
        // difference shows as 2kB/s, not 62kB/s from a baseline taken at launch.
        traffic(60000, 0);
        tap(R.id.s);
        traffic(62000, 0);
        tick();
        assertEquals("2kB/s", speed().getText().toString());
    }

    @Test
    public void stoppedServiceNeitherTicksNorShows() throws Exception {
        launchWithPermission();
        traffic(0, 0);
        tap(R.id.s);
        TextView shown = speed();
        service.onDestroy();
        traffic(5000, 0);
        tick();
        // A destroyed service leaves the text empty, not even the idle space.
        assertEquals("", shown.getText().toString());
        tap(R.id.s);
        // Switching off and on with the service destroyed adds no window.
        tap(R.id.s);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void switchWithoutOverlayPermissionOnlyOpensSettings() throws Exception {
        launch();
        shadowOf(main).clearNextStartedActivities();
        tap(R.id.s);
        // Without permission the switch only sends the user to the overlay settings, writing no
        // state and adding no window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(state().contains("Current"));
        assertTrue(windows().isEmpty());
    }

    /**
     * Makes TileService.getQsTile return null, for the case where no tile object is available.
     */
    @Implements(TileService.class)
    public static class ShadowNoTile {
        @Implementation
        protected final Tile getQsTile() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoTile.class)
    public void tileWithNoTileObjectOnlyStartsTheService() {
        // With no tile the click still starts FloatService but stores no on or off state.
        Robolectric.buildService(tileService.class).create().get().onClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatService.class.getName(), started.getComponent().getClassName());
        assertFalse(state().contains("Current"));
    }

    @Test
    public void cancelStoresNothing() {
        // Opened with no intent, the editor still lays out its bars and buttons.
        ColorActivity editor = Robolectric.buildActivity(ColorActivity.class).setup().get();
        ((SeekBar) editor.findViewById(R.id.seek_red)).setProgress(255);
        editor.findViewById(R.id.button_cancel).performClick();
        assertTrue(editor.isFinishing());
        // Cancel after moving a bar leaves the settings file empty.
        assertTrue(settings().getAll().isEmpty());
    }

    // ---- helpers ----

    private void launch() throws Exception {
        main = Phone.launch();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(FloatService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the activity started, so it gets whatever
        // extras startup put there.
        service = Robolectric.buildService(FloatService.class, started).create().get();
    }

    private void launchWithPermission() throws Exception {
        // With permission granted before launch, startup asks for overlay access no more and the
        // switch opens the window.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
    }

    private ColorActivity openColorEditor() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ColorActivity.class.getName(), intent.getComponent().getClassName());
        // Built with the started intent so the editor sees the values the screen passed to it.
        ColorActivity editor = Robolectric.buildActivity(ColorActivity.class, intent).setup().get();
        int[] bars = {R.id.seek_red, R.id.seek_green, R.id.seek_blue, R.id.seek_alpha, R.id.seek_size};
        // Same order as bars: red, green, blue, alpha, then text size.
        int[] values = {255, 0, 0, 255, 30};
        for (int i = 0; i < bars.length; i++) {
            ((SeekBar) editor.findViewById(bars[i])).setProgress(values[i]);
        }
        return editor;
    }

    private static SharedPreferences state() {
        // Preference file "s" holds the on or off state under "Current".
        return RuntimeEnvironment.getApplication().getSharedPreferences("s", Context.MODE_PRIVATE);
    }

    private static SharedPreferences settings() {
        // Preference file "m" holds the chosen settings, colour, size and place.
        return RuntimeEnvironment.getApplication().getSharedPreferences("m", Context.MODE_PRIVATE);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    private void tapText(int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window by the text of a string resource and clicks the first match,
        // for controls that have no id here.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The speed windows that FloatService has added. */
    private static List<View> windows() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = new ArrayList<>();
        for (View view : wm.getViews()) {
            // Only views holding R.id.float_id count, so other windows are left out.
            if (view.findViewById(R.id.float_id) != null) {
                windows.add(view);
            }
        }
        return windows;
    }

    private static WindowManager.LayoutParams window() {
        // Expects at least one speed window; get(0) throws when none is shown.
        return (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
    }

    private static TextView speed() {
        return windows().get(0).findViewById(R.id.float_id);
    }

    private static void drag(int dx, int dy) {
        // A press at (100,100) then a move by dx and dy, with no release, is enough for the window
        // to follow the finger.
        speed().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        speed().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
    }

    private static void traffic(int rx, int tx) {
        // Totals since boot, which FloatService turns into per-second rates by difference.
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
    }

    private static void tick() {
        // Moves the main looper's clock one second and runs what falls due, which fires one
        // sample.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static float sp(int size) {
        // Converts sp to pixels with the same display metrics as TextView.getTextSize, so the two
        // compare directly.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }
}
