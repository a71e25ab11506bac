/*
 * Draws a voice envelope as a polyline over the sample length. The line is flat at mid-height
 * until the start frame, rises to near the top during the attack, falls back during the decay,
 * then runs flat to the right edge. The owner sets the frame count, start point and rates through
 * the setters and calls invalidate; onDraw reads them on every draw.
 */
package com.sellavo.seqvence.editors.fragment_sample_drums;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import co.seqvence.seqvence2.free.R;

public class EnvelopeView extends View {
    /**
     * With these defaults the peak sits at 40% of the width and the line returns to mid-height at
     * 50%. That is 10000 frames each of attack and decay after a start at frame 30000 of 100000.
     */
    int numFrames = 100_000;
    int startPoint = 30_000;
    int endPoint = 90_000;
    float attackRate = 0.0001f;
    float decayRate = 0.0001f;
    /**
     * Four segments with four coordinates each, reused on every draw rather than allocated there.
     */
    float[] lines = new float[16];
    private float oneDp;
    private Paint paint;

    public EnvelopeView(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context) {
        oneDp = getResources().getDimensionPixelSize(R.dimen.onedp);
        int color = context.getResources().getColor(R.color.color3_500);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(oneDp * 1.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getAttackRate() {
        return attackRate;
    }

    public float getDecayRate() {
        return decayRate;
    }

    public int getEndPoint() {
        return endPoint;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getStartPoint() {
        return startPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Everything shifts right by 2dp, the same offset WaveformView gives its first sample
        // line, so the two drawings line up.
        canvas.translate(oneDp * 2f, 0);

        float w = getWidth();
        float h = getHeight();

        lines[0] = 0;
        lines[1] = h / 2;
        lines[2] = (float) startPoint / numFrames * w;
        lines[3] = h / 2;
        lines[4] = lines[2];
        lines[5] = lines[3];
        // 1 / attackRate is the attack length in frames, and the x position is that frame's share
        // of numFrames times the width. The peak sits 2dp below the top edge.
        lines[6] = ((float) startPoint + 1f / attackRate) / numFrames * w;
        lines[7] = oneDp * 2;
        lines[8] = lines[6];
        lines[9] = lines[7];
        // The decay adds 1 / decayRate frames after the peak and returns to mid-height, where the
        // last segment runs to the right edge.
        lines[10] = ((float) startPoint + 1f / attackRate + 1f / decayRate) / numFrames * w;
        lines[11] = h / 2;
        lines[12] = lines[10];
        lines[13] = lines[11];
        lines[14] = w;
        lines[15] = h / 2;

        canvas.drawLines(lines, paint);
        canvas.restore();
    }

    public void setAttackRate(float attackRate) {
        this.attackRate = attackRate;
    }

    public void setDecayRate(float decayRate) {
        this.decayRate = decayRate;
    }

    public void setEndPoint(int endPoint) {
        this.endPoint = endPoint;
    }

    public void setNumFrames(int numFrames) {
        this.numFrames = numFrames;
    }

    public void setStartPoint(int startPoint) {
        this.startPoint = startPoint;
    }
}
