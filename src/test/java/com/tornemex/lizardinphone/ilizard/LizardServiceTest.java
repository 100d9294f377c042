/*
 * Tests LizardService as the app runs it: each test saves settings, presses Start on MainActivity
 * and builds the service from the intent that MainActivity sent. The service's own looper is then
 * idled so its queued work has run. The tests check the foreground notification, the overlay
 * window and its flags, and the FieldSurfaceView settings, frame timing, scaling and sound. They
 * also cover removal of the overlay when the service stops and re-adding on rotation. Static
 * overlay state is cleared before each test by MainActivityTest's reset.
 */
package com.tornemex.lizardinphone.ilizard;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LizardServiceTest {

    @Before
    public void reset() {
        // Reuses MainActivityTest's reset so static AppPreferences and LizardService overlay
        // fields from an earlier test are cleared, overlay access is granted and no welcome dialog
        // appears.
        new MainActivityTest().reset();
    }

    /** Presses Start on MainActivity with these settings, then starts LizardService with what it sent. */
    private static ServiceController<LizardService> start(int delay, boolean transparentIcon, boolean sound, int size) {
        MainActivityTest.saveSettings(delay, 1, transparentIcon, sound, size);
        MainActivityTest.pressStart(MainActivityTest.launch(null));
        // startCommand(0, 1) means no flags and start id 1; the intent is the one MainActivity
        // really started, so its extras reach the service as in the app.
        ServiceController<LizardService> controller = Robolectric.buildService(LizardService.class, MainActivityTest.startedService()).create().startCommand(0, 1);
        // The checks that follow read state built by work on service.looper, so that looper is run
        // first.
        idle(controller.get());
        return controller;
    }

    /** Runs what is queued on the service's handler thread. */
    private static void idle(LizardService service) {
        shadowOf(service.looper).idle();
    }

    private static List<View> windows(Context context) {
        // The window manager shadow records added views, which is how the tests see the overlay
        // being added and removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void serviceShowsTheNotificationAndTheOverlayWithTheSettingsSent() {
        // Delay index 2 with a custom delay of 1 second, since start always saves 1 as the custom
        // delay; sound on and size 50.
        LizardService service = start(2, false, true, 50).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("lizard_channel", notification.getChannelId());
        assertEquals(service.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(service.getString(R.string.notification_msg), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // This extra is what makes MainActivity stop the service when the notification is tapped.
        assertTrue(tap.getBooleanExtra("bundle.removeLizards", false));

        assertTrue(windows(service).contains(LizardService.overlayLayout));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) LizardService.overlayLayout.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        int notFocusableNotTouchable = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Masks the flags so only these two bits are compared; other flags the service sets do not
        // affect the check.
        assertEquals(notFocusableNotTouchable, params.flags & notFocusableNotTouchable);
        FieldSurfaceView view = LizardService.overlayLayout.findViewById(R.id.view_lizard);
        assertEquals(2, view.delayIndex);
        assertEquals(1, view.delayTime);
        assertNotNull(view.soundPool);
        // The size setting 50 reaches the view as a scale factor of 1.5.
        assertEquals(1.5f, view.lizardSize, 0f);
    }

    @Test
    public void hiddenIconOptionPostsTheTransparentIcon() {
        LizardService service = start(0, true, false, 0).get();
        assertEquals(R.drawable.transparent_icon, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // With sound off no SoundPool is created.
        assertNull(service.surfaceView.soundPool);
    }

    /** The host's part: it creates the surface, then sizes it as the window was laid out. */
    private static ShadowSurfaceView.FakeSurfaceHolder createSurface(FieldSurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reports the view's laid-out size as the surface size, as the window host would after
        // layout.
        holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, view.getWidth(), view.getHeight());
        return holder;
    }

    private static void destroySurface(ShadowSurfaceView.FakeSurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Test
    public void lizardWaitsForTheChosenDelay() throws InterruptedException {
        FieldSurfaceView view = start(2, false, false, 0).get().surfaceView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        ShadowSurfaceView.FakeSurfaceHolder holder = createSurface(view);
        // The delay has not passed yet, so frameIndex stays at -1.
        view.drawFrame(canvas);
        assertEquals(-1, view.frameIndex);
        // A real sleep: the start time is wall-clock based, as the startTime check below shows, so
        // after 1 second the 1-second custom delay has passed.
        Thread.sleep(1000);
        view.drawFrame(canvas);
        assertEquals(0, view.frameIndex);
        destroySurface(holder);

        // Delay index 1 is a fixed 10-second wait, as the startTime check shows; it takes effect
        // when the surface is created again.
        view.delayIndex = 1;
        long created = System.currentTimeMillis();
        holder = createSurface(view);
        view.drawFrame(canvas);
        // Recreating the surface does not put frameIndex back to -1.
        assertEquals(0, view.frameIndex);
        // startTime is the surface's creation time plus 10000 ms, within 100 ms.
        assertEquals(created + 10000, view.startTime, 100);
        destroySurface(holder);
    }

    @Test
    public void lizardWalksThroughTheFramesWithStepsAndFlips() {
        FieldSurfaceView view = start(0, false, true, 50).get().surfaceView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        ShadowSurfaceView.FakeSurfaceHolder holder = createSurface(view);
        try {
            // Delay index 0 with size 50, so the first draw already shows frame 0.
            view.drawFrame(canvas);
            assertEquals(0, view.frameIndex);
            // Rotated in portrait: the frame's width runs down the view, and at size 50 it is
            // 1.5 times what covers the view, centred.
            RectF frame = new RectF(0, 0, view.currentBitmap.getWidth(), view.currentBitmap.getHeight());
            view.matrix.mapRect(frame);
            // The mapped height-to-width ratio equals the bitmap's width-to-height ratio, which
            // shows a 90-degree turn.
            assertEquals(view.currentBitmap.getWidth() / (float) view.currentBitmap.getHeight(), frame.height() / frame.width(), 0.01f);
            // The smaller coverage ratio would be 1.0 for a frame that just covers the view; 1.5
            // is the size-50 scale.
            assertEquals(1.5f, Math.min(frame.width() / view.getWidth(), frame.height() / view.getHeight()), 0.01f);
            assertEquals(view.getWidth() / 2f, frame.centerX(), 1f);
            assertEquals(view.getHeight() / 2f, frame.centerY(), 1f);

            // Fifty-one more draws bring frameIndex to 51 without a step sound; the 52nd draw
            // plays s1 or s2.
            for (int i = 1; i < 52; i++) {
                view.drawFrame(canvas);
            }
            assertFalse(shadowOf(view.soundPool).wasResourcePlayed(R.raw.s1) || shadowOf(view.soundPool).wasResourcePlayed(R.raw.s2));
            view.drawFrame(canvas);
            assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.s1) || shadowOf(view.soundPool).wasResourcePlayed(R.raw.s2));

            for (int i = 53; i <= 313; i++) {
                view.drawFrame(canvas);
                assertEquals(i, view.frameIndex);
            }
            view.drawFrame(canvas);
            // After frame 313 the walk wraps back to 0, so a pass is 314 frames, and
            // orientationMode changes to 1.
            assertEquals(0, view.frameIndex);
            assertEquals(1, view.orientationMode);
        } finally {
            // Runs surfaceDestroyed even when an assertion fails, so the surface callbacks always
            // see the end of the surface.
            destroySurface(holder);
        }
    }

    @Test
    public void landscapeCoversTheViewUnrotated() {
        FieldSurfaceView view = start(0, false, false, 0).get().surfaceView;
        view.layout(0, 0, 470, 320);
        // Lays the view out wider than tall and reports that size straight to the view, without
        // the createSurface helper.
        view.surfaceChanged(view.getHolder(), PixelFormat.TRANSLUCENT, 470, 320);
        view.drawFrame(new Canvas(Bitmap.createBitmap(470, 320, Bitmap.Config.ARGB_8888)));
        RectF frame = new RectF(0, 0, view.currentBitmap.getWidth(), view.currentBitmap.getHeight());
        view.matrix.mapRect(frame);
        // The width-to-height ratio matches the bitmap, so the frame is not rotated.
        assertEquals(view.currentBitmap.getWidth() / (float) view.currentBitmap.getHeight(), frame.width() / frame.height(), 0.01f);
        assertTrue(frame.left <= 0 && frame.top <= 0 && frame.right >= 470 && frame.bottom >= 320);
        // The frame covers all of 470 by 320 and fits one side within 1 pixel, so at size 0 it
        // just covers the view.
        assertTrue(Math.abs(frame.width() - 470) < 1 || Math.abs(frame.height() - 320) < 1);
    }

    @Test
    public void tappingTheNotificationStopsTheServiceWhichRemovesTheOverlay() throws InterruptedException {
        ServiceController<LizardService> controller = start(0, false, false, 0);
        LizardService service = controller.get();
        RelativeLayout overlay = LizardService.overlayLayout;
        // Launching MainActivity with the notification's saved intent does what a tap does, and
        // MainActivity then asks for the service to stop.
        MainActivityTest.launch(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
        assertEquals(LizardService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // stopService only records the request under Robolectric, so the service's destruction is
        // driven here.
        controller.destroy();
        // The handler thread runs the removal, then ends.
        service.looper.getThread().join(1000);
        // Destroying the service clears the static overlay reference.
        assertNull(LizardService.overlayLayout);
        assertFalse(windows(service).contains(overlay));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void rotationReaddsTheOverlayOnTheHandlerThread() {
        LizardService service = start(0, false, false, 0).get();
        RelativeLayout before = LizardService.overlayLayout;
        Configuration config = new Configuration(service.getResources().getConfiguration());
        // A copy of the current configuration with only the orientation changed to landscape.
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(config);
        // The re-add is queued on service.looper, so idling that looper performs it.
        idle(service);
        assertNotSame(before, LizardService.overlayLayout);
        assertFalse(windows(service).contains(before));
        assertTrue(windows(service).contains(LizardService.overlayLayout));
        // overlayThread is the thread of the service's looper, so the new overlay belongs to the
        // handler thread.
        assertSame(service.looper.getThread(), LizardService.overlayThread);
        // Rotation only re-adds the overlay; the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
