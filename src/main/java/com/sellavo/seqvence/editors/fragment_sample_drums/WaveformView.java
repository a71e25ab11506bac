/*
 * Draws a 1024-point sample preview as vertical lines from the centre line, or a centred "No data"
 * text when marked invalid. The owner supplies the array and the validity through setters and then
 * invalidates.
 */
package com.sellavo.seqvence.editors.fragment_sample_drums;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

public class WaveformView extends View {
    /**
     * Four coordinates per line for 1024 lines.
     */
    private float[] points = new float[4096];
    private short[] waveform;
    private float oneDp;
    private Paint paint;
    private boolean valid;

    public WaveformView(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context) {
        oneDp = getResources().getDimensionPixelSize(R.dimen.onedp);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int color = context.getResources().getColor(R.color.colorTextSecondary);
        paint.setColor(color);
        paint.setStrokeWidth(oneDp);
        float size = context.getResources().getDimensionPixelSize(R.dimen.text_size_14);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();

        if (valid) {
            // Each sample gets an equal slice of the width, starting 2dp in.
            float dx = w / 1024;
            float cy = h / 2;
            // Valid but with no array set, nothing is drawn.
            if (waveform != null) {
                // the waveform preview always holds 1024 samples
                Preconditions.check(waveform.length == 1024);
                for (int i = 0; i < 1024; i++) {
                    points[i * 4 + 0] = 2 * oneDp + i * dx;
                    points[i * 4 + 1] = cy;
                    points[i * 4 + 2] = points[i * 4 + 0];
                    // Full scale reaches the top or bottom edge: 16384 lands halfway between
                    // centre and top, and negative values go below the centre.
                    points[i * 4 + 3] = cy - waveform[i] * (1 / 32768f) * cy;
                }

                canvas.drawLines(points, paint);
            }
        } else {
            // Subtracting half of ascent plus descent centres the text vertically on h / 2.
            canvas.drawText("No data", w / 2, h / 2 - (paint.descent() + paint.ascent()) * .5f, paint);
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setWaveform(short[] waveform) {
        this.waveform = waveform;
    }
}
