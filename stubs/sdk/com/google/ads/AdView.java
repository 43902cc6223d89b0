// Stand-in for the ads SDK's banner view (com.google.ads.AdView): draws a plain placeholder bar
// with the word "Ad" once an ad is loaded; loads nothing and sends nothing anywhere.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private final AdSize size;
    private boolean loaded = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.size = size;
    }

    /**
     * The request is ignored and nothing is fetched, whereas the SDK's loadAd requests an ad over
     * the network.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        invalidate();
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (size.width * density), widthMeasureSpec),
                resolveSize((int) (size.height * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) {
            return;
        }
        canvas.drawColor(Color.rgb(255, 213, 79));
        paint.setColor(Color.BLACK);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, paint);
    }
}
