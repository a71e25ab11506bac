package app.config;

import app.util.Preconditions;
import app.event.ControlEvent;
import app.event.EventBase;
import app.event.NoteEvent;
import app.event.TempoEvent;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class EventList {
    private List<EventBase> events;
    private int length;
    private int loopStart = 0;

    public EventList() {
        events = new ArrayList<EventBase>();
        loopStart = 0;
    }

    public EventList(List<EventBase> events, int quantization) {
        this.events = events;
        loopStart = 0;
        updateLength(quantization);
    }

    public void updateLength(int quantization) {
        int old = events.size();
        if (old > 0) {
            length = (events.get(old - 1).ppq / quantization + 1) * quantization;
        } else {
            length = 0;
        }
    }

    public void setLength(int length) {
        this.length = length;
    }

    public List<EventBase> getEvents() {
        return events;
    }

    public int getLength() {
        return length;
    }

    public byte[] toBytes() {
        int maxSize = 16384;
        ByteBuffer container;
        while (true) {
            container = ByteBuffer.allocate(maxSize);
            container.order(ByteOrder.LITTLE_ENDIAN);
            try {
                writeTo(container);
                break;
            } catch (BufferOverflowException e) {
                maxSize *= 2;
            }
        }
        int endPosition = container.getInt(8);
        byte[] buffer = container.array();
        byte[] withLength = new byte[endPosition];
        System.arraycopy(buffer, 0, withLength, 0, endPosition);
        return withLength;
    }

    public void clear() {
        loopStart = 0;
        length = 0;
        events.clear();
    }

    public void readFrom(ByteBuffer buffer) {
        byte[] id = new byte[8];
        buffer.get(id);
        buffer.getInt(); //read data size
        loopStart = buffer.getInt();
        length = buffer.getInt();
        int total = buffer.getInt();
        for (int i = 0; i < total; i++) {
            int type = buffer.getInt();
            EventBase event = null;
            switch (type) {
                case 1:
                    event = new NoteEvent();
                    break;
                case 16:
                    event = new ControlEvent();
                    break;
                case 32:
                    event = new TempoEvent();
                    break;
                default:
                    Preconditions.check(false);
                    break;
            }
            event.readCompact(buffer);
            events.add(event);
        }
    }

    public void shiftTicks(int ticks) {
        for (EventBase event : events) {
            event.ppq += ticks;
        }
    }

    public void addEvent(EventBase event) {
        int index = 0;
        int offset = 0;
        for (; index < events.size(); index++) {
            if (event.ppq > events.get(index).ppq) {
                offset++;
            } else {
                break;
            }
        }
        events.add(offset, event);
        onUpdated();
    }

    public void addEvents(EventList other) {
        for (EventBase event : other.getEvents()) {
            addEvent(event);
        }
    }

    public void onUpdated() {
    }

    public void keepNoteOn() {
        List<EventBase> add = events;
        events = new ArrayList<>();
        for (EventBase event : add) {
            if (event.eventType == 1) {
                NoteEvent noteEvent = (NoteEvent) event;
                if (noteEvent.param == 144) {
                    events.add(noteEvent);
                }
            }
        }
    }

    public void writeTo(ByteBuffer buffer) {
        int notePosition = buffer.position();
        byte[] downloadTable = {(byte) '\u0073', (byte) '\u0065', (byte) '\u0071', (byte) '\u006e',
                (byte) '\u0030', (byte) '\u0031', (byte) '\u0000', (byte) '\u0000'};
        buffer.put(downloadTable);
        buffer.putInt(-1); // placeholder for length
        buffer.putInt(loopStart);
        buffer.putInt(length);
        buffer.putInt(events.size());
        for (EventBase type : events) {
            type.writeCompact(buffer);
        }
        buffer.putInt(notePosition + 8, buffer.position()); // put length field after
    }
}
