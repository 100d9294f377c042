/*
 * Runs a foreground service that shows a FieldSurfaceView animation in a full-screen, untouchable
 * overlay window above other apps. Start and stop requests go to a ServiceHandler on a separate
 * HandlerThread. Message 1 posts the foreground notification and then adds the overlay, and any
 * other message removes it. The overlay and the thread that added it are kept in static fields
 * guarded by lock, so at most one overlay exists. The window takes the real display size, widened
 * by twice the status bar height along the navigation bar's axis. A layout listener then shifts
 * the surface back by the window's screen offset. A portrait or landscape configuration change
 * removes and re-adds the overlay on the handler thread.
 */
package com.tornemex.lizardinphone.ilizard;

import support.core.notification.NotificationAction;
import support.core.notification.NotificationActionHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * ヤモリ画面オーバーレイサービス.
 */
public class LizardService extends Service {
    /** オーバーレイレイアウト. */
    public static RelativeLayout overlayLayout;

    /** オーバーレイを表示しているスレッド. */
    public static Thread overlayThread;

    /** フォアグランドノーティフィケーション. */
    public Notification foregroundNotification = null;

    /** フレーム画像のSurfaceView. */
    public FieldSurfaceView surfaceView;

    /** 同期用のオブジェクト. */
    public final Object lock = new Object();

    /** ハンドラ. */
    public ServiceHandler handler;

    /** ルーパー. */
    public Looper looper;

    /** 遅延モード. */
    public int delayIndex = 1;

    /** 表示開始までの遅延時間[秒]. */
    public int delayTime = 5;

    /** トランスペアレントアイコンを使用する. */
    public boolean transparentIcon = false;

    /** ヤモリのサイズ. */
    public int lizardSize = 0;

    /** ヤモリの足音を使用する. */
    public boolean lizardSound = false;

    /**
     * オーバーレイレイアウトを表示する.
     * @param service サービス
     */
    public static void showOverlay(final LizardService service) {
        // removeOverlay is a synchronized instance method, so locking the service here keeps
        // adding and removing from interleaving.
        synchronized (service) {
            // ウインドウの種類
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }

            // It starts at -1, so the fallback always takes 24 dp on Android M and later and 25 dp
            // before.
            int defaultStatusBarHeight = -1;

            WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            Resources resources = service.getResources();
            // The platform status bar height is looked up by name; a result of 0 means it was not
            // found and the dp fallback is used.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

            int statusBarHeight;
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
            } else {
                if (defaultStatusBarHeight < 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        defaultStatusBarHeight = 24;
                    } else {
                        defaultStatusBarHeight = 25;
                    }
                }
                float density = resources.getDisplayMetrics().density;
                // For example, 24 dp at density 2.75 gives ceil(66.0) = 66 px.
                statusBarHeight = (int) Math.ceil(defaultStatusBarHeight * density);
            }

            // ナビゲーションバーの情報を取得する
            Point naviInfo = getNavigationBarInset(windowManager);
            // 画面サイズを取得する
            Point display = getRealDisplaySize(windowManager);

            // ナビゲーションバーの位置から追加する方向を調べる
            boolean additionalHeight = false;
            boolean additionalWidth = false;
            // getNavigationBarInset returns (bar width, display height) for a side bar and
            // (display width, bar height) for a bottom bar, so the smaller part is the bar's
            // thickness. A bottom bar (1080, 126) has y < x, so height is added; equal parts fall
            // to width.
            if (naviInfo.y > 0 || naviInfo.x > 0) {
                // どちらかが0より大きい場合はナビゲーションバーがある
                if (naviInfo.y < naviInfo.x) {
                    // 高さを追加する
                    additionalHeight = true;
                    additionalWidth = false;
                } else {
                    // 幅を追加する
                    additionalHeight = false;
                    additionalWidth = true;
                }
            }

            // 実際に使用するウインドウのレイアウトパラメータ
            WindowManager.LayoutParams realParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN   // 画面全体に配置
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS // 画面外も描画
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE    // キー取得なし
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,   // タッチ座標取得なし
                PixelFormat.TRANSLUCENT);                          // 半透明
            // For example, a 1080x2340 display with a bottom bar and a 66 px status bar gives a
            // 1080x2472 window. The padding comes from the status bar height, not the navigation
            // bar's size.
            realParams.width  = display.x;
            realParams.width += additionalWidth  ? statusBarHeight * 2 : 0;
            realParams.height = display.y;
            realParams.height += additionalHeight ? statusBarHeight * 2 : 0;
            // SCREEN_ORIENTATION_BEHIND makes the window follow the orientation of the activity
            // beneath it.
            realParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

            synchronized (service.lock) {
                // This is recorded before the layout is created, because the layout listener below
                // must be added only for a new overlay.
                boolean newOverlay = overlayLayout == null;
                if (overlayLayout == null) {
                    // オーバーレイレイアウトを追加する
                    LayoutInflater layoutInflater = (LayoutInflater) service.getSystemService(LAYOUT_INFLATER_SERVICE);
                    overlayLayout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_lizard, null);

                    // ヤモリ画面のアニメーションSurfaceViewを取得する
                    service.surfaceView = overlayLayout.findViewById(R.id.view_lizard);
                    // The settings are copied before addView, because surfaceCreated and drawFrame
                    // read them once the window creates the surface.
                    service.surfaceView.delayIndex = service.delayIndex;
                    service.surfaceView.delayTime = service.delayTime;
                    service.surfaceView.setSound(service.lizardSound);
                    service.surfaceView.setLizardSize(service.lizardSize);

                    // レイアウトをウインドウに追加する
                    try {
                        // On BadTokenException the half-built overlay is removed, which also stops
                        // the foreground notification, and an error toast is shown. A toast needs
                        // a looper thread, so off the main looper it is posted to the main thread.
                        windowManager.addView(overlayLayout, realParams);
                    } catch(WindowManager.BadTokenException e) {
                        service.removeOverlay();
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            Toast.makeText(service, service.getString(R.string.lizards_service_error), Toast.LENGTH_SHORT).show();
                        } else {
                            new Handler(Looper.getMainLooper()).post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(service, service.getString(R.string.lizards_service_error), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                    }
                    // This is set even after a failed add, when removeOverlay has already cleared
                    // overlayLayout.
                    overlayThread = Thread.currentThread();
                } else {
                    // オーバレイレイアウト処理を行っていたスレッドが同じか又は初めてかを調べる
                    if (overlayThread == Thread.currentThread() && service.surfaceView != null) {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) service.surfaceView.getLayoutParams();
                        p.topMargin = 0;
                        p.leftMargin = 0;
                        service.surfaceView.setLayoutParams(p);
                        // レイアウトパラメータを設定し直す
                        windowManager.updateViewLayout(overlayLayout, realParams);
                    }
                }
                // The listener stays on the overlay, so it is added once, when the overlay is new.
                if (overlayLayout != null && newOverlay && (additionalHeight || additionalWidth)) {
                    // バーの分だけ表示位置を調整する
                    final boolean heightExtended = additionalHeight;
                    // heightExtended is a final copy, so the anonymous listener can capture it.
                    ViewTreeObserver vto = overlayLayout.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Layout callbacks can still arrive after removeOverlay has cleared
                            // the static layout or the view.
                            if (overlayLayout == null || service.surfaceView == null) {
                                return;
                            }

                            // オーバーレイの画面上の位置を打ち消すように余白を設定する
                            int[] location = new int[2];
                            // The margin is the negative of the window's screen offset along the
                            // extended axis; a window top at y = -66 gives topMargin 66, putting
                            // the surface at the screen's top edge.
                            overlayLayout.getLocationOnScreen(location);
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) service.surfaceView.getLayoutParams();
                            int top = heightExtended ? -location[1] : 0;
                            int left = heightExtended ? 0 : -location[0];
                            // Setting layout params triggers another layout pass and so this
                            // listener again, so they are set only when a value changes, which
                            // stops the loop.
                            if (p.topMargin != top || p.leftMargin != left) {
                                p.topMargin = top;
                                p.leftMargin = left;
                                service.surfaceView.setLayoutParams(p);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * オーバーレイレイアウトを削除する.
     */
    public synchronized void removeOverlay() {
        // Both this monitor and lock are held, matching showOverlay, so removal cannot overlap an
        // add.
        synchronized (lock) {
            if (overlayLayout != null) {
                // オーバーレイレイアウト内のViewを取得して処理をやめさせる
                surfaceView = overlayLayout.findViewById(R.id.view_lizard);
                if (surfaceView != null) {
                    FieldSurfaceView.DrawThread drawThread = surfaceView.drawThread;
                    if (drawThread != null) {
                        // Only the flag is set here, without a join; the loop stops after its
                        // current pass.
                        drawThread.running = false;
                    }
                }
                // A layout that isn't shown is not removed from the window manager; its reference
                // is just dropped below.
                if (overlayLayout.isShown()) {
                    // オーバレイレイアウト処理を行っていたスレッドが同じか又は初めてかを調べる
                    if (overlayThread != null) {
                        // レイアウト内Viewの追加を行ったスレッドと削除処理を行うスレッドが異なる場合削除処理を行わないでおく
                        if (overlayThread == Thread.currentThread()) {
                            overlayLayout.removeAllViews();
                        }
                    } else {
                        overlayLayout.removeAllViews();
                    }
                    // オーバーレイレイアウトをWindowManagerから削除する
                    WindowManager wm = (WindowManager) LizardService.this.getSystemService(Context.WINDOW_SERVICE);
                    try {
                        wm.removeView(overlayLayout);
                    } catch (Exception e) {
                        overlayLayout = null;
                    }
                }
                overlayLayout = null;
            }
        }
        // This runs even when no overlay existed, so each call also removes the foreground
        // notification.
        overlayThread = null;
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // バインドなし
        return null;
    }


    /**
     * 原寸大で取得できるようにして表示サイズを取得する.
     * @param window ウインドウマネージャー
     * @return 原寸大のポイント情報
     */
    public static Point getRealDisplaySize(WindowManager window) {
        Point point = new Point();
        Display display = window.getDefaultDisplay();
        // getRealSize includes the system bars and exists from API 17. Earlier, getRawWidth and
        // getRawHeight are looked up by reflection, and if that fails the point stays (0, 0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            try {
                final Method rawWidth = Display.class.getMethod("getRawWidth");
                point.x = (Integer) rawWidth.invoke(display);
                final Method rawHeight = Display.class.getMethod("getRawHeight");
                point.y = (Integer) rawHeight.invoke(display);
             } catch (IllegalAccessException e) {
                 // do nothing
             } catch (InvocationTargetException e) {
                 // do nothing
             } catch (NoSuchMethodException e) {
                 // do nothing
             }
        }

        return point;
    }

    /**
     * ナビゲーションバーの領域情報を取得する.
     * @param window ウインドウ
     * @return ナビゲーションバーの大きさ(画面のどこにナビバーが配置されているかで情報が変わる）
     */
    public static Point getNavigationBarInset(WindowManager window) {
        Display display = window.getDefaultDisplay();

        Point real = getRealDisplaySize(window);
        Point point = new Point();
        // getSize leaves out the system decoration area while the real size includes it. Their
        // difference is the bar, for example real 1080x2340 and size 1080x2214 give (1080, 126).
        display.getSize(point);

        // Width is checked first, so a side bar is reported even if the height also differs.
        if (point.x < real.x) {
            // 横にナビバーが配置されている
            return new Point(real.x - point.x, point.y);
        } else if (point.y < real.y) {
            // 下にナビバーが配置されている
            return new Point(point.x, real.y - point.y);
        }

        // (0, 0) means no bar was found, so showOverlay adds no extra size and no layout listener.
        return new Point();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        synchronized (lock) {
            // オーバーレイ表示されている場合に処理を行う
            if (overlayLayout != null) {
                // Only portrait and landscape trigger a rebuild; any other orientation value
                // leaves the overlay as it is.
                switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                case Configuration.ORIENTATION_PORTRAIT:
                    // 回転したことを検知してオーバーレイレイアウトを一旦削除してナビバーの位置に合わせたサイズで再表示する
                    new Handler(looper).post(new Runnable() {
                        @Override
                        public void run() {
                            removeOverlay();
                            // removeOverlay also stops the foreground notification, so it is posted again
                            startForegroundNotification(LizardService.this);
                            // showOverlay reads the display and navigation bar again, so the
                            // window takes the size and bar side of the new orientation.
                            showOverlay(LizardService.this);
                        }
                    });
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ServiceはUIスレッドで実行されるため、時間のかかる処理をする場合は別途スレッドで呼び出す
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_DEFAULT);
        // The HandlerThread is started before getLooper, which waits until the thread's looper
        // exists.
        thread.start();

        // 作成したスレッドのルーパーでハンドラを作成する
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle;
        // With no extras the previous values remain, so sound stays off by the field default. With
        // extras but no sound key, sound defaults to on.
        if (intent != null && (bundle = intent.getExtras()) != null) {
            delayIndex = bundle.getInt("lizardinphone.delayIndex", 1);
            delayTime = bundle.getInt("lizardinphone.delayTime", 5);
            transparentIcon = bundle.getBoolean("lizardinphone.transparentIcon", false);
            lizardSize = bundle.getInt("lizardinphone.lizardSize", 0);
            lizardSound = bundle.getBoolean("lizardinphone.lizardSound", true);
        }
        // 表示処理をハンドラのスレッドで行う
        handler.sendEmptyMessage(1);
        // START_STICKY lets the system restart the service with a null intent, which keeps the
        // field values.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // 削除処理をハンドラのスレッドで行う
        handler.sendEmptyMessage(0);
        // The removal already queued still runs; then the handler thread ends.
        looper.quitSafely();
        super.onDestroy();
    }

    /**
     * フォアグランドノーティフィケーションを開始する.
     * @param service サービス
     */
    public static void startForegroundNotification(LizardService service) {
        // The notification is posted only while no overlay exists, so the handler calls this
        // before showOverlay, and rotation calls it after removeOverlay.
        if (overlayLayout == null) {
            String channelId = "miscellaneous";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second channel, so
                // repeated calls are harmless.
                NotificationChannel channel = new NotificationChannel("lizard_channel", "LizardInPhone", NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                channelId = channel.getId();
            }
            // Nothing adds to these lists here, so the action, person and car-extension blocks
            // below contribute nothing.
            ArrayList<NotificationAction> actions = new ArrayList<>();
            ArrayList<NotificationAction> invisibleActions = new ArrayList<>();
            ArrayList<String> people = new ArrayList<>();

            // n serves only as a holder of default values, such as null views, zero lights and no
            // flags, that are copied into the builder below.
            Notification n = new Notification();
            n.when = System.currentTimeMillis();
            n.audioStreamType = Notification.STREAM_DEFAULT;
            if (service.transparentIcon) {
                n.icon = R.drawable.transparent_icon;
            } else {
                boolean useNotificationIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                n.icon = useNotificationIcon ? R.drawable.icon_notification : R.mipmap.ic_launcher;
            }

            // タイトルとメッセージを設定する
            CharSequence contentTitle = service.getResources().getString(R.string.app_name);
            // Title and text are cut to at most 5120 characters.
            if (contentTitle != null && contentTitle.length() > 5120) {
                contentTitle = contentTitle.subSequence(0, 5120);
            }
            CharSequence contentText = service.getResources().getString(R.string.notification_msg);
            if (contentText != null && contentText.length() > 5120) {
                contentText = contentText.subSequence(0, 5120);
            }

            // 通知タップ時に起動する画面を設定する
            Intent intent = new Intent(service, MainActivity.class);
            intent.setAction("fix_lizards");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("bundle.removeLizards", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets
            // this intent's extras instead of a new one being made.
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            n.flags |= Notification.FLAG_ONGOING_EVENT;

            ArrayList<Bundle> allExtras = new ArrayList<>();
            Bundle extras = new Bundle();

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(service, channelId);
            } else {
                b = new Notification.Builder(service);
            }

            // フォアグランドサービスは通知領域にアイコン表示する
            b.setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setContent(n.contentView)
                .setTicker(n.tickerText, null)
                .setVibrate(n.vibrate)
                .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(n.defaults)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentInfo(null)
                .setContentIntent(contentIntent)
                .setDeleteIntent(n.deleteIntent)
                .setFullScreenIntent(null, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(0, 0, false);

            // Before Lollipop the sound uses a stream type; from Lollipop on, audio attributes are
            // passed below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                b.setSound(n.sound, n.audioStreamType);
            }

            b.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_DEFAULT);

            for (NotificationAction action : actions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    IconCompat icon = action.icon;
                    Notification.Action.Builder actionBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        actionBuilder = new Notification.Action.Builder(icon != null ? icon.toIcon() : null, null, null);
                    } else {
                        actionBuilder = new Notification.Action.Builder(icon != null ? icon.getResId() : 0, null, null);
                    }

                    Bundle actionExtras = new Bundle();
                    actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        actionBuilder.setAllowGeneratedReplies(false);
                    }

                    actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        actionBuilder.setContextual(false);
                    }

                    actionExtras.putBoolean("android.support.action.showsUserInterface", false);
                    actionBuilder.addExtras(actionExtras);
                    b.addAction(actionBuilder.build());
                } else {
                    allExtras.add(NotificationActionHelper.writeAction(b, action));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                b.setShowWhen(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !people.isEmpty()) {
                    extras.putStringArray(Notification.EXTRA_PEOPLE, people.toArray(new String[people.size()]));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                b.setLocalOnly(false)
                    .setGroup(null)
                    .setGroupSummary(false)
                    .setSortKey(null);
            }
            Bundle carExtras = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                b.setCategory(null)
                    .setColor(Notification.COLOR_DEFAULT)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(null)
                    .setSound(n.sound, n.audioAttributes);
                for (String person : people) {
                    b.addPerson(person);
                }
                if (invisibleActions.size() > 0) {
                    carExtras = new Bundle();
                    Bundle topExtras = carExtras.getBundle("android.car.EXTENSIONS");
                    if (topExtras == null) {
                        topExtras = new Bundle();
                    }
                    Bundle invisibleActionsExtras = new Bundle();
                    for (int i = 0; i < invisibleActions.size(); i++) {
                        invisibleActionsExtras.putBundle(Integer.toString(i), NotificationActionHelper.toBundle(invisibleActions.get(i)));
                    }
                    topExtras.putBundle("invisible_actions", invisibleActionsExtras);
                    carExtras.putBundle("android.car.EXTENSIONS", topExtras);
                    extras.putBundle("android.car.EXTENSIONS", topExtras);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                b.setExtras(carExtras)
                    .setRemoteInputHistory((CharSequence[]) null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b.setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setShortcutId(null)
                    .setTimeoutAfter(0)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
                // channelId is always set on O and later, so sound, defaults, lights and vibration
                // are cleared here, and alerting follows the channel.
                if (!TextUtils.isEmpty(channelId)) {
                    b.setSound(null)
                        .setDefaults(0)
                        .setLights(0, 0, 0)
                        .setVibrate(null);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b.setAllowSystemGeneratedContextualActions(true);
                b.setBubbleMetadata(null);
            }

            Notification n2;
            // On N and later the builder is built as is. API 20 to 23 attach extras first. API 19
            // also adds the action extras map. Older versions merge the extras into the built
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                n2 = b.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                b.setExtras(extras);
                n2 = b.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SparseArray<Bundle> actionExtrasMap = NotificationActionHelper.buildActionExtras(allExtras);
                if (actionExtrasMap != null) {
                    extras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
                b.setExtras(extras);
                n2 = b.build();
            } else {
                n2 = b.build();
                Bundle bundle = NotificationCompat.getExtras(n2);
                Bundle newBundle = new Bundle(extras);
                // Keys already in the built notification are kept; only keys it lacks are copied
                // from extras.
                for (String key : extras.keySet()) {
                    if (bundle.containsKey(key)) {
                        newBundle.remove(key);
                    }
                }
                bundle.putAll(newBundle);
                SparseArray<Bundle> actionExtrasMap = NotificationActionHelper.buildActionExtras(allExtras);
                if (actionExtrasMap != null) {
                    bundle = NotificationCompat.getExtras(n2);
                    bundle.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
            }
            // フォアグランド通知
            service.foregroundNotification = n2;
            // フォアグラウンドサービスのフラグを付ける
            service.foregroundNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // The same fixed id is used on every call, so a later call replaces the earlier
            // foreground notification.
            service.startForeground(5096, service.foregroundNotification);
        }
    }

    /**
     * サービスのハンドラ.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 shows the overlay, and any other value, such as the 0 sent by onDestroy,
            // removes it. The notification is started first because it is only posted while
            // overlayLayout is still null.
            if (msg.what == 1) {
                startForegroundNotification(LizardService.this);
                showOverlay(LizardService.this);
            } else {
                removeOverlay();
            }
        }
    }
}
