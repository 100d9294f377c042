/*
 * Tests MainActivity, the settings screen that starts LizardService. Each test puts values into
 * the LizardsInPhone preferences, launches the activity and acts on its views or dialogs. It then
 * checks stored preferences, started or stopped services, started activities and shown dialogs.
 * The static helpers are shared with LizardServiceTest, which builds the service from the intent
 * that pressStart makes MainActivity send. reset runs before every test and clears static state
 * that outlives a test in the same process.
 */
package com.tornemex.lizardinphone.ilizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import app.common.prefs.store.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name used to build the expected store links.
     */
    static final String PACKAGE = "com.tornemex.lizardinphone.ilizard";

    @Before
    public void reset() {
        // Static fields survive between tests in the same process; a kept AppPreferences could
        // still point at an earlier test's application preferences.
        AppPreferences.instance = null;
        LizardService.overlayLayout = null;
        LizardService.overlayThread = null;
        // Grants overlay access by default; the permission test turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
        // Marks the first run as done so the welcome dialog does not show on every launch;
        // welcomeShowsOnTheFirstRunOnly removes this key to test it.
        prefs().edit().putBoolean("LizardsInPhone.firstTimeAppRun", false).commit();
    }

    static SharedPreferences prefs() {
        // Same file name and mode as AppPreferences, so the tests read and write what the app
        // sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LizardsInPhone", Context.MODE_PRIVATE);
    }

    /** Saves the settings that the screen shows and Start sends. */
    static void saveSettings(int delay, int delayCustom, boolean transparentIcon, boolean sound, int size) {
        // delay is the index of the chosen delay option, where 2 is the custom one whose seconds
        // are delayCustom; commit writes synchronously, so a launch right after sees the values.
        prefs().edit().putInt("LizardsInPhone.delay", delay).putInt("LizardsInPhone.delayCustom", delayCustom)
            .putBoolean("LizardsInPhone.transparentIcon", transparentIcon).putBoolean("LizardsInPhone.soundOn", sound)
            .putInt("LizardsInPhone.lizardSize", size).commit();
    }

    static MainActivity launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible; a null intent gives the
        // activity a default launch intent.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Clicks the Start button, the last view of the settings column. */
    static void pressStart(Activity activity) {
        // Reaches the column through the radio group's parent and clicks its last child, so a view
        // added after Start would be clicked instead.
        ViewGroup column = (ViewGroup) activity.findViewById(R.id.rg_group).getParent();
        column.getChildAt(column.getChildCount() - 1).performClick();
    }

    static Intent startedService() {
        // getNextStartedService removes the intent it returns and gives null when none is left, so
        // each call sees only the starts made since the previous call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static AlertDialog shownDialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is still returned after it is dismissed, so isShowing is checked as
        // well.
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posts on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the Play Store app the handler of this link. */
    static void playStoreHandles(String uri) {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "StoreActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registers com.android.vending as the handler of a VIEW intent for this URI, so the
        // activity finds the store app for that link.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), store);
    }

    static Intent startedActivity(Activity activity) {
        // Also removes the intent it returns, so the next call sees only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savedSettingsAreShownAndEachChangeIsStored() {
        // Custom delay of 42 seconds, transparent icon on, sound off and size 30.
        saveSettings(2, 42, true, false, 30);
        MainActivity activity = launch(null);
        assertEquals(R.id.rg_custom, ((RadioGroup) activity.findViewById(R.id.rg_group)).getCheckedRadioButtonId());
        assertEquals("42", activity.customDelayInput.getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_noticon)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_sound)).isChecked());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.sb_animalZoom)).getProgress());

        activity.findViewById(R.id.rg_10sec).performClick();
        activity.findViewById(R.id.checkbox_noticon).performClick();
        activity.findViewById(R.id.checkbox_sound).performClick();
        SeekBar bar = activity.findViewById(R.id.sb_animalZoom);
        bar.setProgress(70);
        // setProgress alone does not save the size, as the next test shows; calling
        // onStopTrackingTouch does what a release of the bar would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // A fresh launch reads each stored change back from the preferences.
        MainActivity again = launch(null);
        assertEquals(R.id.rg_10sec, ((RadioGroup) again.findViewById(R.id.rg_group)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_noticon)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_sound)).isChecked());
        assertEquals(70, ((SeekBar) again.findViewById(R.id.sb_animalZoom)).getProgress());
    }

    @Test
    public void sizeBarZoomsThePreviewAtOnceAndSavesOnlyOnRelease() {
        MainActivity activity = launch(null);
        AnimalZoomPreview preview = activity.findViewById(R.id.iv_zoomPreview);
        ((SeekBar) activity.findViewById(R.id.sb_animalZoom)).setProgress(50);
        // Progress 50 zooms the preview to 1.5 times its base scale at once.
        assertEquals(preview.baseScale * 1.5f, preview.zoomScale, 1e-4f);
        RectF shown = new RectF(0, 0, preview.bitmapWidth, preview.bitmapHeight);
        preview.matrix.mapRect(shown);
        assertEquals(preview.bitmapWidth * preview.zoomScale, shown.width(), 0.5f);
        assertEquals(preview.getWidth() / 2f, shown.centerX(), 0.5f);
        assertEquals(preview.getHeight() / 2f, shown.centerY(), 0.5f);
        // Nothing is saved before release, and reset never writes the size key, so the key is
        // still absent.
        assertFalse(prefs().contains("LizardsInPhone.lizardSize"));
    }

    @Test
    public void startWithOverlayAccessSendsTheSettingsToTheServiceAndCloses() {
        saveSettings(1, 20, true, false, 40);
        MainActivity activity = launch(null);
        pressStart(activity);
        Intent sent = startedService();
        assertEquals(LizardService.class.getName(), sent.getComponent().getClassName());
        assertEquals(1, sent.getIntExtra("lizardinphone.delayIndex", -1));
        assertEquals(20, sent.getIntExtra("lizardinphone.delayTime", -1));
        assertTrue(sent.getBooleanExtra("lizardinphone.transparentIcon", false));
        assertEquals(40, sent.getIntExtra("lizardinphone.lizardSize", -1));
        assertFalse(sent.getBooleanExtra("lizardinphone.lizardSound", true));
        // pressedStart is what makes a later launch stop the service.
        assertTrue(prefs().getBoolean("LizardsInPhone.pressedStart", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithoutOverlayAccessAsksForItAndStartsOnceGranted() {
        // Without overlay access, Start asks for it with request code 546 instead of starting the
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch(null);
        pressStart(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(546, request.requestCode);

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // After the result comes back, no dialog appears within 499 ms; one more millisecond
        // reaches 500 ms and the permission dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The positive button asks for overlay access again with the same request code.
        click(shownDialog(R.string.permission_title), AlertDialog.BUTTON_POSITIVE);
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(546, request.requestCode);
        assertNull(startedService());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Once access is granted, the same result followed by 500 ms starts the service even
        // though the result code is RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(startedService());
    }

    @Test
    public void customDelayOutside0To600IsRefusedAndTheThirdWrongTryPuts15Back() {
        // Rated already, so the rate prompt does not come between the tries
        prefs().edit().putInt("LizardsInPhone.delay", 2).putInt("LizardsInPhone.delayCustom", 42)
            .putBoolean("LizardsInPhone.wasRated", true).commit();
        MainActivity activity = launch(null);
        // An empty, a non-numeric and a too-large value are each refused with a dialog; after the
        // third refusal the field is put back to 15 and 15 is saved.
        for (String wrong : new String[] {"", "lizard", "601"}) {
            activity.customDelayInput.setText(wrong);
            pressStart(activity);
            shownDialog(R.string.incorrect_customDelay).dismiss();
            assertNull(startedService());
        }
        assertEquals("15", activity.customDelayInput.getText().toString());
        assertEquals(15, prefs().getInt("LizardsInPhone.delayCustom", 0));

        // 600 is the upper bound and is accepted, sent and saved.
        activity.customDelayInput.setText("600");
        pressStart(activity);
        assertEquals(600, startedService().getIntExtra("lizardinphone.delayTime", -1));
        assertEquals(600, prefs().getInt("LizardsInPhone.delayCustom", 0));
    }

    @Test
    public void afterAFirstRunStartPromptsForARatingAtMostOnceIn5Minutes() {
        // This key marks an earlier run, after which Start shows the rate prompt instead of
        // starting the service.
        prefs().edit().putBoolean("antsonscreen.runsAtLeastOnce", true).commit();
        MainActivity activity = launch(null);
        pressStart(activity);
        // Declining closes the prompt without starting the service.
        click(shownDialog(R.string.rate_dialog_title), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(startedService());

        // A second Start right after declining starts the service with no prompt.
        pressStart(activity);
        assertNotNull(startedService());
    }

    @Test
    public void rateOpensThePlayStoreAppElseTheWebPageAndEndsThePrompt() {
        prefs().edit().putBoolean("antsonscreen.runsAtLeastOnce", true).commit();
        MainActivity activity = launch(null);
        pressStart(activity);
        AlertDialog rate = shownDialog(R.string.rate_dialog_title);
        click(rate, AlertDialog.BUTTON_POSITIVE);
        // With no app registered for the market link, the web page is opened and the app is marked
        // as rated.
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, startedActivity(activity).getDataString());
        assertTrue(prefs().getBoolean("LizardsInPhone.wasRated", false));

        playStoreHandles("market://details?id=" + PACKAGE);
        rate.show();
        click(rate, AlertDialog.BUTTON_POSITIVE);
        // With the store app registered for the market link, the link opens in that app.
        assertEquals("com.android.vending", startedActivity(activity).getComponent().getPackageName());

        // A ratedTime of 0 puts the rating far in the past; Start still starts the service without
        // prompting.
        prefs().edit().putLong("LizardsInPhone.ratedTime", 0).commit();
        pressStart(activity);
        assertNotNull(startedService());
    }

    @Test
    public void reopeningAfterStartStopsTheServiceThenPromptsRatingOrMoreApps() {
        prefs().edit().putBoolean("LizardsInPhone.pressedStart", true).commit();
        launch(null);
        // A plain launch after Start stops the service and shows the rate prompt.
        assertEquals(LizardService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        shownDialog(R.string.rate_dialog_title).dismiss();

        // The same extra that the notification's tap intent carries.
        Intent notificationTap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("bundle.removeLizards", true);
        MainActivity activity = launch(notificationTap);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // A launch from the notification stops the service and offers the more-apps dialog.
        AlertDialog more = shownDialog(R.string.more_title);
        click(more, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/developer?id=Sample Studio", startedActivity(activity).getDataString());
        // As with rating, the web page is used until the store app handles the market search link.
        playStoreHandles("market://search?q=pub:Sample Studio");
        more.show();
        click(more, AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.android.vending", startedActivity(activity).getComponent().getPackageName());

        int shown = ShadowDialog.getShownDialogs().size();
        launch(notificationTap);
        // A further launch from the notification shows no new dialog but still stops the service.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        launch(null);
        // A plain launch now stops no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void welcomeShowsOnTheFirstRunOnly() {
        // Without this key the launch counts as the first run.
        prefs().edit().remove("LizardsInPhone.firstTimeAppRun").commit();
        launch(null);
        shownDialog(R.string.dialog_info_welcome).dismiss();
        launch(null);
        // Only the first launch showed a dialog, so the welcome is not repeated.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
