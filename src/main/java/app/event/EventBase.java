/*
 * Base of the event types: it holds the position and timing fields every subclass shares, writes
 * them as a fixed header and orders events by frame or by ppq. Each subclass fixes eventType
 * through its constructor and extends write, writeCompact, readCompact and clone; the copy
 * constructor carries eventType over, so a clone keeps its kind.
 */
package app.event;

import java.nio.ByteBuffer;
import java.util.Comparator;

public abstract class EventBase {

    public int slot = -1;
    public long framePosition = 0;
    public long duration = 0;
    public int ppq = 0;
    public int track = 0;

    public int flags = 0;

    public final int eventType;

    /**
     * The header is 36 bytes: two ints, two longs, then ppq, track and flags as ints; subclasses
     * append their payload right after.
     */
    public void write(ByteBuffer buffer) {
        buffer.putInt(eventType);

        buffer.putInt(slot);

        buffer.putLong(framePosition);
        buffer.putLong(duration);

        buffer.putInt(ppq);
        buffer.putInt(track);
        buffer.putInt(flags);
    }


    public void writeCompact(ByteBuffer buffer) {
        buffer.putInt(eventType);

        buffer.putInt(ppq);
        buffer.put((byte)track);
    }

    /**
     * readCompact starts after the type int that writeCompact puts first, so the caller must have
     * consumed it already; track comes back sign-extended from one byte.
     */
    public void readCompact(ByteBuffer buffer) {
        ppq = buffer.getInt();
        track = buffer.get();
    }

    @Override
    public abstract EventBase clone();

    public EventBase(int eventType) {
        this.eventType = eventType;
    }

    public EventBase(EventBase source) {
        this.slot = source.slot;
        this.framePosition = source.framePosition;
        this.duration = source.duration;
        this.ppq = source.ppq;
        this.track = source.track;

        this.flags = source.flags;

        this.eventType = source.eventType;
    }

    public static final FrameComparator FRAME_COMPARATOR = new FrameComparator();
    public static final PpqComparator PPQ_COMPARATOR = new PpqComparator();

    public static class FrameComparator implements Comparator<EventBase> {

        @Override
        public int compare(EventBase a, EventBase b) {
            // Explicit comparisons keep the result at -1, 0 or 1 with no overflow on large
            // positions; equal positions give 0, so a stable sort keeps their existing order.
            return a.framePosition < b.framePosition ? -1
                    : a.framePosition > b.framePosition ? 1
                    : 0;
        }
    }

    public static class PpqComparator implements Comparator<EventBase> {

        @Override
        public int compare(EventBase a, EventBase b) {
            return a.ppq < b.ppq ? -1
                    : a.ppq > b.ppq ? 1
                    : 0;
        }
    }

    @Override
    public String toString() {

        return "EventBase{ " +
                "absFramePos=" + framePosition +
                ", ppq=" + ppq +
                ", track=" + track +
                ", eventType=" + eventType +
                '}';
    }
}
