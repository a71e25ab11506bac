package com.sellavo.seqvence.editors.fragment_combinator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.config.AppConfig;
import app.config.Channel;
import app.config.Clip;
import app.config.EventList;
import app.config.Sequence;
import app.event.EventBase;
import app.event.NoteEvent;
import app.event.TempoEvent;

import co.seqvence.seqvence2.free.R;

import java.util.List;

/**
 * Draws the clip thumbnails inside the cells of ViewCombCells. Time runs from the top of the
 * rectangle (left, top, right, bottom) to its bottom, as the overlay's playhead does. Only note-on
 * events (param 144) count as notes.
 */
public class CombinatorRenderer
{
    private Paint bandPaint;
    private Paint notePaint;
    private Paint linePaint;

    public CombinatorRenderer(Context context) {
        bandPaint = new Paint();
        bandPaint.setStyle(Paint.Style.FILL);
        bandPaint.setColor(context.getResources().getColor(R.color.colorText25Perc));

        notePaint = new Paint();
        notePaint.setAntiAlias(true);
        notePaint.setStyle(Paint.Style.FILL);
        notePaint.setColor(context.getResources().getColor(R.color.colorTextSecondary));

        linePaint = new Paint(notePaint);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.onedp));
    }

    /**
     * Shades every second beat of a clip len ticks long.
     */
    public void drawBeatBands(int len, AppConfig config, Canvas canvas, float[] rect)
    {
        if(len <= 0)
            return;

        float bandHeight = (rect[3] - rect[1]) * config.ticksPerBeat / len;
        for(int beat = 1; beat * config.ticksPerBeat < len; beat += 2)
        {
            float top = rect[1] + beat * bandHeight;
            canvas.drawRect(rect[0], top, rect[2], Math.min(top + bandHeight, rect[3]), bandPaint);
        }
    }

    /**
     * One block per note, a grid step tall, in a column per note number from the lowest to the
     * highest note of the clip.
     */
    public void drawNoteBlocks(EventList events, AppConfig config, Canvas canvas, float[] rect, float density)
    {
        int len = events.getLength();
        int[] range = noteRange(events.getEvents());
        if(len <= 0 || range == null)
            return;

        float columnWidth = (rect[2] - rect[0]) / (range[1] - range[0] + 1);
        float height = rect[3] - rect[1];
        float blockHeight = Math.max(density, height * config.ticksPerBeat / config.subdivision / len);
        for(EventBase ev : events.getEvents())
        {
            if(isNoteOn(ev))
            {
                float left = rect[0] + (ev.track - range[0]) * columnWidth;
                float top = rect[1] + height * ev.ppq / len;
                canvas.drawRect(left + density * 0.5f, top, left + columnWidth - density * 0.5f,
                        Math.min(top + blockHeight, rect[3]), notePaint);
            }
        }
    }

    /**
     * A short dash per note, placed by note number across the width, with each note joined to the
     * next one in time.
     */
    public void drawNoteConnectors(EventList events, Canvas canvas, float[] rect)
    {
        int len = events.getLength();
        int[] range = noteRange(events.getEvents());
        if(len <= 0 || range == null)
            return;

        float columnWidth = (rect[2] - rect[0]) / (range[1] - range[0] + 1);
        float height = rect[3] - rect[1];
        boolean first = true;
        float lastX = 0, lastY = 0;
        for(EventBase ev : events.getEvents())
        {
            if(isNoteOn(ev))
            {
                float x = rect[0] + (ev.track - range[0] + 0.5f) * columnWidth;
                float y = rect[1] + height * ev.ppq / len;
                canvas.drawLine(x - columnWidth * 0.25f, y, x + columnWidth * 0.25f, y, linePaint);
                if(!first)
                    canvas.drawLine(lastX, lastY, x, y, linePaint);
                first = false;
                lastX = x;
                lastY = y;
            }
        }
    }

    /**
     * Sequence clips: each clip trigger (event type 32) is a bar as long as the clip it starts,
     * in a lane per track id.
     */
    public void drawTrackRows(EventList events, Sequence sequence, AppConfig config, Canvas canvas, float[] rect, float density)
    {
        int total = Math.max(sequence.getMaxEnd(events), config.ticksPerBar);
        int lanes = 0;
        for(EventBase ev : events.getEvents())
        {
            if(ev.eventType == 32)
                lanes = Math.max(lanes, ev.track + 1);
        }
        if(lanes == 0)
            return;

        float laneWidth = (rect[2] - rect[0]) / lanes;
        float height = rect[3] - rect[1];
        for(EventBase ev : events.getEvents())
        {
            if(ev.eventType != 32)
                continue;

            TempoEvent trigger = (TempoEvent) ev;
            Channel channel = sequence.getChannel(trigger.startValue);
            Clip clip = channel != null ? channel.getSlot(trigger.endValue) : null;
            int clipLen = clip != null ? clip.events.getLength() : 0;

            float left = rect[0] + trigger.track * laneWidth;
            float top = rect[1] + height * trigger.ppq / total;
            float bottom = rect[1] + height * (trigger.ppq + clipLen) / total;
            canvas.drawRect(left + density * 0.5f, top, left + laneWidth - density * 0.5f,
                    Math.max(top + density, bottom - density * 0.5f), notePaint);
        }
    }

    private static boolean isNoteOn(EventBase ev)
    {
        return ev.eventType == 1 && ((NoteEvent) ev).param == 144;
    }

    /**
     * Lowest and highest note number of the note-ons, or null when there is none.
     */
    private static int[] noteRange(List<EventBase> events)
    {
        int[] range = null;
        for(EventBase ev : events)
        {
            if(isNoteOn(ev))
            {
                if(range == null)
                    range = new int[]{ev.track, ev.track};
                range[0] = Math.min(range[0], ev.track);
                range[1] = Math.max(range[1], ev.track);
            }
        }
        return range;
    }
}
