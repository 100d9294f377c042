/*
 * Settings screen that stores the delay choice, icon transparency, sound and lizard size in shared
 * preferences, then starts LizardService with those values as intent extras. Pressing Start on
 * Android M and later goes through requestOverlayPermission, and possibly the system overlay
 * settings page and onActivityResult, before startLizardService runs. That method validates the
 * custom delay, starts the service, sets the pressedStart flag and finishes. Reopening the screen
 * with that flag set, or with the remove extra, makes onCreate set removeLizardsRequested, so
 * onResume stops the service and may offer a rate or more-apps dialog. Dialogs are built by
 * integer id through showDialog and onCreateDialog.
 */
package com.tornemex.lizardinphone.ilizard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.List;

import app.common.prefs.store.AppPreferences;

public class MainActivity extends Activity {

    public AppPreferences prefs;
    public EditText customDelayInput;
    /**
     * The index saved under "LizardsInPhone.delay" is a position in this array, so it must stay in
     * 0..2; index 2 means the custom delay that startLizardService validates.
     */
    public static final int[] delayRadioIds = {R.id.rg_immediately, R.id.rg_10sec, R.id.rg_custom};
    /**
     * Set in onCreate and consumed once in onResume, which clears it before stopping the service.
     */
    public boolean removeLizardsRequested = false;
    /**
     * Counts consecutive failed custom-delay validations; the third failure resets the field to 15
     * and the counter to 0.
     */
    public int invalidDelayCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared instance created lazily by whichever caller reaches it first, then reused through
        // the static field.
        if (AppPreferences.instance == null) {
            AppPreferences.instance = new AppPreferences(this);
        }
        prefs = AppPreferences.instance;

        // startLizardService sets this flag just before finishing, so a true value means the user
        // reopened the screen after starting the lizards. It is cleared here so a later launch
        // does not stop the service again.
        boolean pressedStart = prefs.sharedPrefs.getBoolean("LizardsInPhone.pressedStart", false);
        if (pressedStart) {
            SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
            editor.putBoolean("LizardsInPhone.pressedStart", false);
            editor.commit();
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Check if we have request to remove lizards
        removeLizardsRequested = pressedStart || bundle != null && bundle.getBoolean("bundle.removeLizards");

        setContentView(R.layout.activity_main);
        customDelayInput = findViewById(R.id.ed_delay_custom);

        // The default of 15 matches the fallback used when the extras are built in
        // startLizardService.
        customDelayInput.setText("" + prefs.sharedPrefs.getInt("LizardsInPhone.delayCustom", 15));

        RadioGroup rg = findViewById(R.id.rg_group);
        // The stored index is used directly as an array position, for example 2 checks rg_custom.
        rg.check(delayRadioIds[prefs.sharedPrefs.getInt("LizardsInPhone.delay", 0)]);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stays 1 when checkedId matches no entry, so a cleared group with id -1 would
                // save index 1.
                int delayId = 1;
                for (int i = 0; i < MainActivity.delayRadioIds.length; i++) {
                    if (checkedId == MainActivity.delayRadioIds[i]) {
                        delayId = i;
                        break;
                    }
                }

                SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                editor.putInt("LizardsInPhone.delay", delayId);
                editor.commit();
            }
        });


        CheckBox noticonCheck = findViewById(R.id.checkbox_noticon);
        noticonCheck.setChecked(prefs.sharedPrefs.getBoolean("LizardsInPhone.transparentIcon", false));
        noticonCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                editor.putBoolean("LizardsInPhone.transparentIcon", isChecked);
                editor.commit();
            }
        });

        CheckBox soundCheck = findViewById(R.id.checkbox_sound);
        soundCheck.setChecked(prefs.sharedPrefs.getBoolean("LizardsInPhone.soundOn", true));
        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                editor.putBoolean("LizardsInPhone.soundOn", isChecked);
                editor.commit();
            }
        });

        // Seekbar for lizard size
        final int start_zoom = prefs.sharedPrefs.getInt("LizardsInPhone.lizardSize", 0);
        final AnimalZoomPreview zoomPreview = findViewById(R.id.iv_zoomPreview);
        // Float division maps progress to scale, for example progress 50 gives 1.0 + 0.5 = 1.5.
        zoomPreview.setZoom(1.0f + start_zoom / 100.0f);

        SeekBar zoomBar = findViewById(R.id.sb_animalZoom);
        zoomBar.setProgress(start_zoom);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The size is persisted only when the finger lifts, while onProgressChanged updates
            // the preview on every step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Save it to Settings
                final int progress = seekBar.getProgress();
                SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                editor.putInt("LizardsInPhone.lizardSize", progress);
                editor.commit();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float zoom = 1.0f + seekBar.getProgress() / 100.0f;
                zoomPreview.setZoom(zoom);
            }
        });
    }


    /**
     * Ties the overlay settings launch in requestOverlayPermission to the check in
     * onActivityResult.
     */
    static private final int OVERLAY_PERMISSION_REQ_CODE = 546;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            //Check if the permission is granted or not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkOverlayPermission(MainActivity.this);
                    }
                }, 500);

            } else {
                // Denied permission shows the error dialog, whose retry button calls
                // requestOverlayPermission again.
                if (!Settings.canDrawOverlays(this)) {
                    // Error
                    showDialog(DIALOG_PERMISSION_ERROR);
                } else {
                    startLizardService();
                }
            }

        }
    }

    public void onClickStart(View view) {


        // Below M the overlay permission needs no runtime grant, so the service starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Need android SYSTEM_ALERT_WINDOW permission first
            requestOverlayPermission();

        } else {
            startLizardService();
        }

    }


    @TargetApi(Build.VERSION_CODES.M)
    public final void requestOverlayPermission() {
        // When permission is already granted, the settings page is skipped.
        if (!Settings.canDrawOverlays(this)) {
            // Launch the page to request permission

            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // The user's return from the settings page arrives in onActivityResult with
            // OVERLAY_PERMISSION_REQ_CODE.
            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
        } else {
            startLizardService();
        }
    }

    /**
     * Static so the delayed Runnable can call it with the captured activity.
     */
    public static void checkOverlayPermission(MainActivity activity) {

        //Check if the permission is granted or not.
        if (!Settings.canDrawOverlays(activity)) {
            // Error
            activity.showDialog(DIALOG_PERMISSION_ERROR);
        } else {
            activity.startLizardService();
        }

    }

    public final void startLizardService() {


        // The rate prompt replaces the start when the service has run before, the app is not
        // rated, and more than 300000 ms (5 minutes) have passed since the last prompt. A missing
        // ratedTime reads as 0, so the time test passes. The press then starts nothing, and
        // because ratedTime is refreshed, the next press within 5 minutes goes straight to the
        // start branch.
        if (prefs.sharedPrefs.getBoolean("antsonscreen.runsAtLeastOnce", false) && !prefs.sharedPrefs.getBoolean("LizardsInPhone.wasRated", false) && System.currentTimeMillis() - prefs.sharedPrefs.getLong("LizardsInPhone.ratedTime", 0) > 1000 * 60 * 5) {
            // It is not the first run and this user still didn't rate the app. Lets rate it from time to time
            SharedPreferences.Editor rateEditor = prefs.sharedPrefs.edit();
            rateEditor.putLong("LizardsInPhone.ratedTime", System.currentTimeMillis());
            rateEditor.commit();
            showDialog(DIALOG_RATE);
        } else {
            SharedPreferences.Editor runEditor = prefs.sharedPrefs.edit();
            // This flag is what allows the rate prompt above on later presses.
            runEditor.putBoolean("antsonscreen.runsAtLeastOnce", true);
            runEditor.commit();
            final int delay = prefs.sharedPrefs.getInt("LizardsInPhone.delay", 0);

			/* Validate input text */
            if (delay == 2) {
                // The text box is validated only when the custom option, index 2, is selected.
                String inputText = customDelayInput.getText().toString().trim();
                try {
                    // Non-numeric text raises NumberFormatException and values outside 0..600
                    // raise a plain Exception, so both reach the catch. For example " 30 " is
                    // trimmed and saved, while "700" or "abc" is rejected.
                    int customDelay = Integer.parseInt(inputText);
                    if (customDelay < 0 || customDelay > 600) {
                        throw new Exception();
                    }

                    // Save user input here
                    SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                    editor.putInt("LizardsInPhone.delayCustom", customDelay);
                    editor.commit();

                } catch (Exception e) {

                    // After three bad attempts in a row the box and the stored value are reset to
                    // 15.
                    invalidDelayCount++;
                    if (invalidDelayCount > 2) {
                        // Lets restore now your input, probably it will help
                        customDelayInput.setText("" + 15);
                        SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                        editor.putInt("LizardsInPhone.delayCustom", 15);
                        editor.commit();
                        invalidDelayCount = 0;
                    }
                    showDialog(DIALOG_INCORRECT_CUSTOM_DELAY);
                    // Returning leaves the activity open and the service unstarted until the input
                    // is corrected.
                    return;
                }
            }
            // A successful start clears any earlier failure count.
            invalidDelayCount = 0;

            final Intent launchIntent = new Intent(this, LizardService.class);
            launchIntent.putExtra("lizardinphone.delayIndex", delay);
            // The custom delay is sent whatever delay index is selected.
            launchIntent.putExtra("lizardinphone.delayTime", prefs.sharedPrefs.getInt("LizardsInPhone.delayCustom", 15));
            launchIntent.putExtra("lizardinphone.transparentIcon", prefs.sharedPrefs.getBoolean("LizardsInPhone.transparentIcon", false));
            launchIntent.putExtra("lizardinphone.lizardSize", prefs.sharedPrefs.getInt("LizardsInPhone.lizardSize", 0));
            launchIntent.putExtra("lizardinphone.lizardSound", prefs.sharedPrefs.getBoolean("LizardsInPhone.soundOn", true));
            startService(launchIntent);
            SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
            // Makes the next onCreate treat a reopened screen as a request to remove the lizards.
            editor.putBoolean("LizardsInPhone.pressedStart", true);
            editor.commit();
            finish();
        }
    }


    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; DIALOG_MOREAPPS is
     * declared further down.
     */
    final static int DIALOG_INCORRECT_CUSTOM_DELAY = 1;
    final static int DIALOG_RATE = 2;
    final static int DIALOG_PERMISSION_ERROR = 3;
    final static int DIALOG_INFO_PUBLISHER_MORE_APPS = 4;

    @Override
    public Dialog onCreateDialog(int id) {
        // An id that no case handles returns null.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_PERMISSION_ERROR:
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg);
                builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Lets try again
                        retryOverlayPermission(MainActivity.this);
                    }
                });
                // A null listener makes the button only dismiss the dialog.
                builder.setNegativeButton(R.string.permission_cancel, null);
                dialog = builder.create();
                break;
            case DIALOG_INCORRECT_CUSTOM_DELAY:
                builder.setTitle(R.string.incorrect_customDelay);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(R.string.incorrect_customDelay_msg);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case DIALOG_RATE:
                LayoutInflater factory = LayoutInflater.from(this);
                final View rateView = factory.inflate(R.layout.rate_layout, null);
                builder.setTitle(R.string.rate_dialog_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(rateView);
                builder.setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Marked as rated before the store opens, so the prompts in
                        // startLizardService and onResume stop even if no store or browser can be
                        // launched.
                        SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                        editor.putBoolean("LizardsInPhone.wasRated", true);
                        editor.commit();

                        final String appPackageName = getPackageName();
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        // Searches the handlers of the market URI for the Play Store package and,
                        // if found, makes the intent explicit to that activity and returns.
                        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(marketIntent, 0)) {
                            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                                ComponentName name = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                marketIntent.setComponent(name);
                                startActivity(marketIntent);
                                return;
                            }
                        }
                        // Fallback to the web page when no Play Store handler exists; if no
                        // browser exists either, the exception is swallowed and nothing opens.
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        try {
                            startActivity(webIntent);
                        } catch (ActivityNotFoundException anfe) {
                            // Also could not open browser
                        }
                    }
                });

                builder.setNegativeButton(R.string.more_later, null);

                dialog = builder.create();
                break;
            case DIALOG_INFO_PUBLISHER_MORE_APPS:
                // onResume calls showDialog before clearing firstTimeAppRun, so this title picks
                // the welcome string on the first run; the legacy dialog API keeps the built
                // dialog for later shows.
                builder.setTitle(prefs.sharedPrefs.getBoolean("LizardsInPhone.firstTimeAppRun", true) ? R.string.dialog_info_welcome : R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(R.string.dialog_info_msg);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case DIALOG_MOREAPPS:
                builder.setTitle(R.string.more_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(R.string.more_msg);
                builder.setPositiveButton(R.string.more_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The Activity is passed both as the activity and as the Context used for
                        // the lookup and launch.
                        openDeveloperStore(MainActivity.this, MainActivity.this, "Sample Studio");
                    }
                });
                builder.setNegativeButton(R.string.more_later, null);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Static entry point used by the permission error dialog's retry button.
     */
    public static void retryOverlayPermission(MainActivity mainActivity) {
        mainActivity.requestOverlayPermission();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs at most once per request because the flag is cleared at once.
        if (removeLizardsRequested) {
            removeLizardsRequested = false;

            final Intent launchIntent = new Intent(this, LizardService.class);
            // Stopping the service is how the lizards are removed.
            stopService(launchIntent);

            // 600000 ms (10 minutes) between rate prompts and 1200000 ms (20 minutes) between
            // more-apps prompts; the rate prompt has priority, and at most one of the two appears
            // per removal.
            final int rateInterval = 1000 * 60 * 10;
            final int moreappsInterval = 1000 * 60 * 20;

            // Each branch stores the current time before showing its dialog, which restarts that
            // interval.
            if (!prefs.sharedPrefs.getBoolean("LizardsInPhone.wasRated", false) && System.currentTimeMillis() - prefs.sharedPrefs.getLong("LizardsInPhone.ratedTime", 0) > rateInterval) {
                SharedPreferences.Editor rateEditor = prefs.sharedPrefs.edit();
                rateEditor.putLong("LizardsInPhone.ratedTime", System.currentTimeMillis());
                rateEditor.commit();
                showDialog(DIALOG_RATE);
            } else if (System.currentTimeMillis() - prefs.sharedPrefs.getLong("LizardsInPhone.moreappsLastTime", 0) > moreappsInterval) {
                SharedPreferences.Editor moreEditor = prefs.sharedPrefs.edit();
                moreEditor.putLong("LizardsInPhone.moreappsLastTime", System.currentTimeMillis());
                moreEditor.commit();

                showDialog(DIALOG_MOREAPPS);
            }
        }
        // The welcome dialog appears on the first resume only, because the flag is written false
        // right after.
        if (prefs.sharedPrefs.getBoolean("LizardsInPhone.firstTimeAppRun", true)) {
            showDialog(DIALOG_INFO_PUBLISHER_MORE_APPS);
            SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
            editor.putBoolean("LizardsInPhone.firstTimeAppRun", false);
            editor.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    final static int DIALOG_MOREAPPS = 5;


    /**
     * Returns true when either the Play Store app or the web fallback was launched. The search URI
     * filters by the given publisher id.
     */
    public static boolean openDeveloperStore(final MainActivity activity, final Context context, String developerId) {
        boolean error = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developerId));
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            // Only the Play Store package is accepted; other apps that handle market URIs are
            // skipped.
            if (packageName.equals("com.android.vending")) {
                ComponentName name = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                // Set the component to be explicit
                intent.setComponent(name);
                error = false;
                context.startActivity(intent);
                break;
            }
        }
        // Still true here means no Play Store handler was found, so the web developer page is
        // tried.
        if (error) {

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                context.startActivity(intent);
                error = false;
            } catch (ActivityNotFoundException anfe) {
                // Also could not open browser
            }
        }
        // Inverted because error tracks failure while callers expect success.
        return !error;
    }

}
