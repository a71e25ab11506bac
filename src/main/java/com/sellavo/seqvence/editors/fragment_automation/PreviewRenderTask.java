/*
 * Renders the automation preview off the UI thread: doInBackground scales the x, y pairs to pixels
 * and draws them as lines on a black bitmap. onPostExecute then hands the bitmap to the owner's
 * navigator on the UI thread.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;

class PreviewRenderTask extends AsyncTask<AutomationEditorFragment.PreviewParams, Void, Bitmap> {
    final AutomationEditorFragment owner;

    PreviewRenderTask(AutomationEditorFragment owner){
        this.owner = owner;
    }

    @Override
    protected Bitmap doInBackground(AutomationEditorFragment.PreviewParams... params) {
        AutomationEditorFragment.PreviewParams p = params[0];

        //normalize
        for (int i = 0; i < p.pointCount; i += 2){
            // The points are rescaled in place; for example, x 0.5 with width 200 becomes 100, and
            // y 48 of a yRange of 384 with height 400 becomes 50.
            p.points[i] = p.points[i]/p.xRange * p.width;
            p.points[i + 1] = p.points[i + 1]/p.yRange * p.height;
        }
        //create bitmap
        Bitmap bmp = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFF000000);
        Paint pnt = new Paint();
        pnt.setColor(p.color);
        pnt.setAntiAlias(true);
        pnt.setStyle(Paint.Style.STROKE);
        pnt.setStrokeWidth(6);
        // drawLines reads four floats per segment, so pointCount (a multiple of 4) limits drawing
        // to the filled entries.
        c.drawLines(p.points, 0, p.pointCount, pnt);

        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        owner.navigator.setPreview(result);
    }
}
