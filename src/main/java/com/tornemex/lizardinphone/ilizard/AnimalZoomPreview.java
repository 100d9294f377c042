/*
 * Shows one drawable, named by the image attribute, scaled and centered inside the view, with a
 * zoom that callers change through setZoom. The constructor decodes the bitmap and sets baseScale
 * so that the bitmap's width matches the longer side of the default display. onMeasure asks for
 * twice the bitmap's height at that scale, onLayout and setZoom rebuild the matrix, and onDraw
 * paints the bitmap through it.
 */
package com.tornemex.lizardinphone.ilizard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

/**
 * 拡大鏡プレビュー.
 */
public class AnimalZoomPreview extends View {
    /** ビットマップ. */
    public Bitmap bitmap;

    /** 単純拡大率. */
    public float baseScale = 1.0f;

    /** 現在倍率. */
    public float zoomScale = 1.0f;

    /** ビットマップの幅. */
    public int bitmapWidth;

    /** ビットマップの高さ. */
    public int bitmapHeight;

    /** スクリーンサイズ. */
    public int screenSize;

    /** マトリクス. */
    public Matrix matrix;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param attrs 属性
     */
    public AnimalZoomPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The image attribute must name a drawable, because its size is read right away.
        TypedArray ta= context.obtainStyledAttributes(attrs, R.styleable.AnimalZoomPreview, 0, 0);
        int resourceId = ta.getResourceId(R.styleable.AnimalZoomPreview_image, -1);

        bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        ta.recycle();

        // スクリーンサイズを取得する
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        // Taking the longer side gives the same baseScale in portrait and landscape; a 1080x2340
        // display gives 2340 either way.
        screenSize = Math.max(screenWidth, screenHeight);

        matrix = new Matrix();

        // ビットマップの幅が画面の長辺になるように拡大する
        baseScale = (float)screenSize / bitmapWidth;
        zoomScale = baseScale ;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The matrix centers on getWidth and getHeight, which are only known once layout has run,
        // so it is rebuilt here.
        updateMatrix();
    }

    /**
     * マトリクスを更新する.
     */
    public final void updateMatrix() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float scaledWidth = zoomScale * bitmapWidth;
        float scaledHeight = zoomScale * bitmapHeight;
        // Scaling comes first and translating second, so the offsets are in view pixels; a 1080
        // wide view with 600 px at zoom 3.9 (2340 px) gives dx = (1080 - 2340) / 2 = -630,
        // cropping both sides equally.
        float dx = (viewWidth - scaledWidth) / 2.0f;
        float dy = (viewHeight - scaledHeight) / 2.0f;
        matrix.setScale(zoomScale, zoomScale);
        matrix.postTranslate(dx, dy);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, matrix, null);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 単純拡大時の高さの2倍を設定値とする
        int height = (int) (bitmapHeight * baseScale * 2);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    /**
     * ズーム率を設定する.
     * @param zoom ズーム率
     */
    public void setZoom(float zoom) {
        // zoom is relative to baseScale, so setZoom(1) returns to the width-filling size;
        // invalidate is needed because the matrix changed after layout.
        zoomScale = baseScale * zoom;
        updateMatrix();
        invalidate();
    }
}
