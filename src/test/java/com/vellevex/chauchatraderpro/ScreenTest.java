package com.vellevex.chauchatraderpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellevex.replacements.Replacements;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up for the screen tests: the replacement servers up and freshly seeded, AsyncTasks
 * run on the calling thread (the looper is idled to deliver their results), and small helpers
 * to drive the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    @Before
    public void startReplacements() {
        Replacements.start();
        Replacements.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** Stores a session the way MainActivity does after good keys. */
    static void logIn(String apiKey, String secret) {
        prefs().edit().putString("apiKeyPublicOwne", apiKey).putString("apiKeyPrivateOwne", secret)
                .putString("IniciaSesion", "0").commit();
    }

    /** Picks the market as Configuraciones stores it: base 0 = BTC, 1 = CLP; coin = index in its list. */
    static void market(int base, int coin) {
        prefs().edit().putString("BaseCoin", String.valueOf(base)).putString("DefaultCoin", String.valueOf(coin)).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** Opens the home screen and selects one of its tabs (0 Market … 7 Canceladas). */
    static DisplayValues openTab(int tab) {
        DisplayValues home = open(DisplayValues.class);
        showTab(home, tab);
        return home;
    }

    static void showTab(DisplayValues home, int tab) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
    }

    /** The live fragment of a home screen tab (the pager keeps several alive, sharing view ids). */
    static <T extends Fragment> T tab(DisplayValues home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static View in(DisplayValues home, Class<? extends Fragment> type, int id) {
        return tab(home, type).getView().findViewById(id);
    }

    static String textIn(DisplayValues home, Class<? extends Fragment> type, int id) {
        return ((TextView) in(home, type, id)).getText().toString();
    }

    static void typeIn(DisplayValues home, Class<? extends Fragment> type, int id, String value) {
        ((EditText) in(home, type, id)).setText(value);
    }

    static void pressIn(DisplayValues home, Class<? extends Fragment> type, int id) {
        in(home, type, id).performClick();
        idle();
    }

    /** Moves a tab's slider as a finger would: progress changes, then the touch ends. */
    static void slide(DisplayValues home, Class<? extends Fragment> type, int steps) {
        SeekBar bar = (SeekBar) in(home, type, R.id.seekBar);
        bar.setProgress(steps);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Makes the ConnectivityManager report WIFI and MOBILE as connected or not (with their type names). */
    static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String[] names = {"MOBILE", "WIFI"};
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
            ReflectionHelpers.setField(info, "mTypeName", names[type]);
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the latest dialog's Ok button and lets the work it starts finish. */
    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
