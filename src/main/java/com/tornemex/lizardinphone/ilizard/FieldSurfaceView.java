/*
 * Plays a looping frame animation on a transparent surface, optionally with random sounds.
 * surfaceCreated sets a start time from the delay mode and starts a DrawThread, which locks the
 * canvas about every 50 ms and calls drawFrame. surfaceDestroyed stops and joins that thread and
 * releases the sound pool. drawFrame clears the canvas, advances frameIndex and decodes the
 * drawable named by resourcePrefix plus the index. It maps that drawable through a matrix that
 * mirrors it by orientationMode, scales it to cover the view times lizardSize and, in portrait,
 * rotates it 90 degrees. delayIndex, delayTime, the size and the sound are read once the surface
 * exists, so callers set them before attaching the view.
 */
package com.tornemex.lizardinphone.ilizard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

/**
 * フィールドSurfaceView.
 */
public class FieldSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /** 画面表示スレッド. */
    public DrawThread drawThread;
    /** サーフェスホルダー. */
    public SurfaceHolder surfaceHolder;
    /** 遅延モード. */
    public int delayIndex;
    /** コンテキスト. */
    public Context context;
    /** リソースファイルのプレフィックス. */
    public String resourcePrefix = "l_";
    /** 描画開始までの遅延時間[秒]. */
    public int delayTime;
    /** 描画開始時刻. */
    public long startTime;
    /** リソース. */
    public Resources resources;
    /** ランダムジェネレータ. */
    public Random random = new Random();
    /** ヤモリの拡大率. */
    public float lizardSize = 0.0f;
    /** 横画面か否か. */
    public boolean landscape;
    /** サウンドプール. */
    public SoundPool soundPool = null;
    /** サウンドID配列. */
    public int soundIds[];
    /** フレーム開始時間. */
    public long frameStartTime = -1;
    /** マトリクス. */
    public Matrix matrix;
    /** ビットマップ. */
    public Bitmap currentBitmap = null;
    /** フレームインデックス. */
    public int frameIndex = -1;
    /** 向きモード. */
    public int orientationMode = 0;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs 属性
     */
    public FieldSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        resources = context.getResources();

        // Keeping the surface on top with a translucent format lets the pixels that drawFrame
        // clears show whatever lies beneath.
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        matrix = new Matrix();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startTime = System.currentTimeMillis();
        // delayIndex 1 adds a fixed 10 s, and 2 adds delayTime seconds, so delayTime 5 moves the
        // start 5000 ms later; any other value starts at once.
        if (delayIndex == 1) {
            startTime += 10000;
        } else if (delayIndex == 2) {
            startTime += delayTime * 1000;
        }
        // A new thread is made on each surface creation, because a Java Thread cannot be started
        // twice.
        drawThread = new DrawThread();
        drawThread.running = true;
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        landscape = (width > height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        drawThread.running = false;
        try {
            // Joining waits until the loop has finished its last frame before the surface goes
            // away; an interrupt is ignored, and the reference is dropped anyway.
            drawThread.join();
        } catch (InterruptedException e) {
            // do nothing
        }
        drawThread = null;

        // With the pool released, later surfaces play no sound unless setSound is called again.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        System.gc();
    }

    /**
     * 画面を描画する.
     * @param canvas キャンバス
     */
    public void drawFrame(Canvas canvas) {
        // Each frame starts fully transparent; otherwise the previous frame would stay on the
        // surface.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // 開始時刻を過ぎるまではフレームを更新しない
        if (System.currentTimeMillis() >= startTime) {
            if (frameStartTime == -1) {
                frameStartTime = System.currentTimeMillis();
            }

            frameIndex++;
            // frameIndex starts at -1, so the first frame drawn is 0. Frames 0 through 313 play,
            // then the index wraps, and each wrap steps orientationMode through 0, 1, 2 and 3 and
            // back to 0.
            if (frameIndex > 313) {
                // enough animation
                frameIndex = 0;
                frameStartTime = System.currentTimeMillis();
                orientationMode++;
                if (orientationMode > 3) {
                    orientationMode = 0;
                }
            }
            if (frameIndex < 0) {
                frameIndex = 0;
            }
            // Sound plays at three fixed frames per pass, each time choosing one of the loaded
            // sounds at random.
            if (soundPool != null
                && (frameIndex == 52
                    || frameIndex == 135
                    || frameIndex == 240
                   )) {
                int soundIndex = random.nextInt(soundIds.length);
                soundPool.play(soundIds[soundIndex], 1.0f, 1.0f, 1, 0, 1.0f);
            }
            // The drawable is looked up by name for every frame; prefix l_ with index 12 looks up
            // l_12.
            final int id = resources.getIdentifier(resourcePrefix + frameIndex, "drawable", context.getPackageName());

            currentBitmap = BitmapFactory.decodeResource(resources, id);

            // A frame that decodes to null draws nothing, because currentBitmap has already been
            // overwritten.
            if (currentBitmap != null) {
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                float bitmapWidth = currentBitmap.getWidth();
                float bitmapHeight = currentBitmap.getHeight();

                // The mirror is applied first, about the bitmap's own center, so the scaling,
                // rotation and translation that follow work on the flipped image.
                matrix.reset();
                switch (orientationMode) {
                default:
                case 0:
                    break;
                case 1:
                    matrix.preScale(-1.0f, 1.0f, bitmapWidth / 2, bitmapHeight / 2);
                    break;
                case 2:
                    matrix.preScale(1.0f, -1.0f, bitmapWidth / 2, bitmapHeight / 2);
                    break;
                case 3:
                    matrix.preScale(-1.0f, -1.0f, bitmapWidth / 2, bitmapHeight / 2);
                    break;
                }

                float scaleX = bitmapWidth / viewWidth;
                float scaleY = bitmapHeight / viewHeight;
                float scale;
                int diffY;
                int diffX;
                // The view is covered, not fitted. For a 2340x1080 view and a 600x400 bitmap,
                // scaleX 0.256 < scaleY 0.370, so scale = 2340 / 600 = 3.9 and the height becomes
                // 1560. With lizardSize 1, diffY = (1560 - 1080) / 2 = 240 and the translation is
                // (0, -240), which centers the overflow.
                if (landscape) {
                    if (scaleX > scaleY) {
                        scale = viewHeight / bitmapHeight;
                    } else {
                        scale = viewWidth / bitmapWidth;
                    }
                    scale *= lizardSize;
                    // The cast truncates before the division by 2, so the offsets are whole pixels
                    // rounded toward zero.
                    diffX = (int)(bitmapWidth * scale - viewWidth) / 2;
                    diffY = (int)(bitmapHeight * scale - viewHeight) / 2;
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(-diffX, -diffY);
                } else {
                    // In portrait the bitmap is turned 90 degrees, so its width runs along the
                    // view height, and the ratios are compared crosswise. A 1080x2340 view and a
                    // 600x400 bitmap give 0.256 < 0.370, so scale = 2340 / 600 = 3.9. That is 2340
                    // along y and 1560 along x, so diffY = 0 and diffX = 240.
                    if (bitmapWidth / viewHeight > bitmapHeight / viewWidth) {
                        scale = viewWidth  / bitmapHeight;
                    } else {
                        scale = viewHeight / bitmapWidth;
                    }
                    scale *= lizardSize;
                    diffY = (int)(bitmapWidth * scale - viewHeight) / 2;
                    diffX = (int)(bitmapHeight * scale - viewWidth) / 2;
                    matrix.postScale(scale, scale);
                    matrix.postRotate(90);
                    // Rotating 90 degrees about the origin maps (x, y) to (-y, x), leaving the
                    // image left of x = 0, so adding viewWidth brings it back and diffX and diffY
                    // center the overflow. In the example above the translation is (1320, 0).
                    matrix.postTranslate(viewWidth + diffX, -diffY);
                }
            }
        }

        if (currentBitmap != null) {
            canvas.drawBitmap(currentBitmap, matrix, null);
        }
    }

    /**
     * 描画スレッド.
     */
    public class DrawThread extends Thread {
        /**
         * Long.MIN_VALUE marks the first pass, which does not sleep.
         */
        public long lastTime = Long.MIN_VALUE;
        /**
         * volatile makes the false written from another thread visible to this loop.
         */
        public volatile boolean running = false;

        @Override
        public void run() {
            while (running) {
                Canvas canvas = null;
                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    if (canvas != null) {
                        synchronized (surfaceHolder) {
                            drawFrame(canvas);
                        }
                    }
                } finally {
                    if (canvas != null) {
                        // Posting in finally releases the canvas lock even if drawFrame throws.
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                final long currTime = System.currentTimeMillis();
                if (lastTime == Long.MIN_VALUE) {
                    lastTime = currTime;
                } else {
                    final long elapsedTime = currTime - lastTime;
                    // lastTime is taken after the previous sleep, so elapsedTime is only this
                    // pass's drawing time; a 20 ms frame is followed by a 30 ms sleep, giving
                    // about 20 frames per second.
                    if (elapsedTime < 50L) { // 50ms間隔で描画する
                        try {
                            Thread.sleep(50L - elapsedTime);
                        } catch (InterruptedException e) {
                            // 処理なし
                        }
                    }
                }
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * サイズを設定する.
     * @param lizardSize ヤモリのサイズ
     */
    public void setLizardSize(int lizardSize) {
        // The argument is a percentage above full size, with 0 giving 1.0 and 50 giving 1.5;
        // dividing by 100.0f keeps the fraction.
        this.lizardSize = 1.0f + lizardSize / 100.0f;
    }

    /**
     * サウンドの有無を設定する.
     * @param enable サウンドを有効にするか否か
     */
    public void setSound(boolean enable) {
        // Passing false leaves any existing pool and sound IDs as they are.
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                // At most two sounds play at the same time.
                builder.setMaxStreams(2);
                soundPool = builder.build();
            } else {
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
            }

            soundIds = new int[2];
            soundIds[0] = soundPool.load(context, R.raw.s1, 1);
            soundIds[1] = soundPool.load(context, R.raw.s2, 1);
        }
    }
}
