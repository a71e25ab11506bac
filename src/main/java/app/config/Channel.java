/*
 * Keeps up to 48 clips for one channel, in slots 0 to 47, where a null entry marks a free slot.
 * createSlot and createSlotWith build a clip, label it with the channel label plus the 1-based
 * slot number, and store it in place, replacing whatever was there. findFreeSlot scans for the
 * lowest empty slot, and createInFreeSlot uses that scan to place a new clip. getSlotMap lists the
 * occupied slots, and retainSlots empties every occupied slot whose index is not in a given list.
 */
package app.config;

import android.util.SparseArray;

import app.base.Notifier;
import app.config.AppConfig;
import app.util.Preconditions;

import java.util.ArrayList;

public class Channel extends Notifier {
    /**
     * Fixed at 48 entries. Only createSlot and createSlotWith check the index, while getSlot,
     * removeSlot and getOrCreate index the array directly.
     */
    private Clip[] slots = new Clip[48];

    /**
     * Instances are built only through create, which sets the id and label.
     */
    private Channel() {
    }

    public static Channel create(int id, String label) {
        Channel channel = new Channel();
        channel.setIndex(id);
        channel.setLabel(label);
        return channel;
    }

    /**
     * Returns null when all 48 slots are taken and leaves the array unchanged.
     */
    public Clip createInFreeSlot(int beats) {
        int slotIndex = findFreeSlot();
        Clip clip = null;
        if (slotIndex != -1) {
            clip = createSlot(beats, slotIndex);
        }
        return clip;
    }

    public Clip getSlot(int slot) {
        return slots[slot];
    }

    public Clip removeSlot(int slot) {
        Clip clip = slots[slot];
        slots[slot] = null;
        return clip;
    }

    public int findFreeSlot() {
        int result = -1;
        for (int i = 0; i < 48; i++) {
            if (slots[i] == null) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a new map on each call, appending keys in ascending order.
     */
    public SparseArray<Clip> getSlotMap() {
        SparseArray<Clip> result = new SparseArray<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                result.append(i, slots[i]);
            }
        }
        return result;
    }

    /**
     * Keeps an existing clip. Otherwise it creates one whose length is one bar, grid.ticksPerBar.
     */
    public Clip getOrCreate(int endValue, AppConfig grid) {
        Clip part = slots[endValue];
        if (part == null) {
            part = createSlot(grid.ticksPerBar, endValue);
        }
        return part;
    }

    public Clip createSlot(int beats, int slot) {
        Preconditions.check(slot >= 0 && slot < 48);
        Clip pattern = new Clip();
        pattern.setIndex(slot);
        pattern.events.setLength(beats);
        // For example, channel "D" with slot 0 gives the label "D1".
        pattern.setLabel(getLabel() + (slot + 1));
        slots[slot] = pattern;
        return pattern;
    }

    public Clip createSlotWith(EventList events, int slot) {
        Preconditions.check(slot >= 0 && slot < 48);
        Clip pattern = new Clip();
        pattern.setIndex(slot);
        // The given list is assigned directly, so later changes to it also appear in the clip.
        pattern.events = events;
        pattern.setLabel(getLabel() + (slot + 1));
        slots[slot] = pattern;
        return pattern;
    }

    /**
     * The parameter hides the field. With an empty list, every clip of this channel is dropped.
     */
    public void retainSlots(ArrayList<Integer> slots) {
        for (int i = 0; i < 48; i++) {
            if (this.slots[i] != null) {
                if (!slots.contains(i)) {
                    this.slots[i] = null;
                }
            }
        }
    }
}
