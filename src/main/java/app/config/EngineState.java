/*
 * Keeps the app's view of native generators in step with the audio engine. When the playback sync
 * notifier sends code 3, the TidTable in the packet is reconciled with the tracks list in two
 * passes. The first pass adds unseen generators of type 5 (voices) and type 3 (effects), refreshes
 * known ones whose update time is newer, and drops those whose type changed. The second pass drops
 * tracks the table no longer lists. Listeners hear code 1 for an added track, 2 for a changed one
 * and 3 for a removed one, each with the generator id. Each track also gets a ParamInfo in
 * modules, keyed by the same id, with a numbered default name drawn from stepCounts.
 */
package app.config;

import android.util.Log;
import android.util.SparseArray;

import com.sellavo.seqvence.audioprocess.EffectState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.audioprocess.TidTable;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import app.context.AudioEngine;
import app.base.Listener;
import app.base.Notifier;
import app.packet.ProcessorPacket;
import app.util.Preconditions;

public class EngineState extends Notifier implements Listener {

    private List<TimedItem> tracks = new ArrayList<>(); // текущие голоса

    private final int[] stepCounts = {1, 1, 1, 1}; // счётчики для имён модулей по умолчанию

    /**
     * Keyed by generator id. An entry is created the first time a voice or effect is seen, and it
     * is removed together with its track.
     */
    private final SparseArray<ParamInfo> modules = new SparseArray<>();

    private NameEvent activeVoice; // текущий голос

    /**
     * Used only by allocateSlot, once all five slots are taken.
     */
    Random random;

    public EngineState() {
        super.setIndex(1103461);
        random = new Random();
    }

    // модуль заведен?
    private boolean hasModuleOfType(int type) {
        // This is a linear scan over every module. Null values are skipped, and a hit is a module
        // whose colorIndex equals type.
        boolean found = false;

        for (int i = 0; i < modules.size(); i++) {
            ParamInfo module = modules.valueAt(i);
            if (module == null) {
                continue;
            }

            if (module.colorIndex == type) {
                found = true;
                break;
            }
        }
        return found;
    }

    // первый свободный слот из 5, иначе случайный
    private int allocateSlot() {
        // Tries slots 0 to 4 in order and takes the first one no module uses. For example, modules
        // with colorIndex 0 and 1 give 2. When all five are in use, a random slot from 0 to 4 is
        // returned, so slots can repeat.
        int slot = -1;
        for (int i = 0; i < 5; i++) {
            if (!hasModuleOfType(i)) {
                slot = i;
                break;
            }
        }

        if (slot == -1) {
            slot = random.nextInt(5);
            slot = Math.min(slot, 4);
        }

        return slot;
    }


    @Override
    public void onEvent(Notifier sender, int eventCode, Object data) {
        // The playback sync notifier is reached through the engine instance, so with no instance
        // there is nothing to match the sender against.
        if (AudioEngine.getInstance() == null) {
            return;
        }

        if (sender == AudioEngine.getInstance().playbackSync) {
            // Only code 3 carries a ProcessorPacket, and its TidTable drives syncGenerators.
            if (eventCode == 3) {
                ProcessorPacket packet =(ProcessorPacket)data;
                TidTable tidTable = packet.processor;
                syncGenerators(tidTable);
            }
        }
    }

    // поиск трека по идентификатору
    public TimedItem findTrackById(int id) {
        // Linear search by id that returns the first match, or null when no track has that id.
        TimedItem track = null;

        for (TimedItem timedItem : tracks) {
            track = timedItem;
            if (track.getId() == id) {
                return track;
            }
        }
        return null;
    }

    public int takeNextNumber(int prmItem) {
        // Returns the current counter for prmItem and then advances it. On fresh state
        // takeNextNumber(0) returns 1, and the next call returns 2. An index outside 0..3 returns
        // 1 and changes nothing.
        int cnt = 1;

        if (prmItem >= 0 && prmItem < stepCounts.length) {
            cnt = stepCounts[prmItem];
            stepCounts[prmItem]++;
        }

        return cnt;
    }

    public String getModuleName(int idx) {
        String hint;
        ParamInfo moduleInfo = modules.get(idx, null);
        // An unknown index gives an empty string, not null.
        hint = (moduleInfo != null) ? moduleInfo.currentName : "";

        return hint;
    }

    public ParamInfo getModule(int idx) {
        return modules.get(idx, null);
    }

    public int[] getStepCounts() {
        // Returns the live array, so a caller's writes change the numbering used for later default
        // names.
        return stepCounts;
    }

    public int[] getTrackIds() {
        // Ids come out in the tracks list order, one per track.
        final int[] trackList = new int[tracks.size()];

        for (int i = 0; i < tracks.size(); i++) {
            TimedItem track = tracks.get(i);
            int trackId = track.getId();
            trackList[i] = trackId;
        }

        return trackList;
    }

    public SparseArray<ParamInfo> getModules() {
        return modules;
    }

    public List<TimedItem> getTracks() {
        return tracks;
    }

    public void reset() {
        // Clears tracks and modules and sets every counter back to 1. No listener is notified.
        tracks.clear();

        for (int i = 0; i < stepCounts.length; i++) {
            stepCounts[i] = 1;
        }

        modules.clear();
    }

    private void createModuleIfAbsent(int genId, int effectCode) {
        // An existing entry keeps its name. Only a first sighting uses up a counter number.
        ParamInfo moduleInfo = modules.get(genId, null);

        if (moduleInfo == null) {
            String defaultName = defaultModuleName(genId, effectCode);
            int moduleIndex = allocateSlot();
            modules.put(genId, new ParamInfo(defaultName, false, defaultName, moduleIndex, 0));
        }
    }

    private void syncGenerators(TidTable tidTable) {
        // First pass, over every table entry. An id with no track may be added. A known id of the
        // same type is refreshed only when its update time is newer. A known id whose type changed
        // is dropped.
        for (TidTable.Tid tid : tidTable.entries) {
            TimedItem track = findTrackById(tid.genId);

            if (track == null) {
                // A voice only becomes a track once the native read returns a valid module.
                if (tid.genType == 5) {
                    SongFile module = new SongFile();
                    NativeApi.readVoice(tid.genId, module);

                    // -100: модуль не получен
                    if (module.loopStart == -100) {
                        Log.d("EngineState", "processGeneratorsUpdate: NULL Module 1");
                        continue;
                    }

                    if (module.tracks.size() > 0) {
                        // The module's loopStart must match the mode in its first track's header.
                        // The check is skipped when it has no tracks.
                        Preconditions.check(module.loopStart == module.tracks.get(0).header.mode);
                    }

                    NameEvent timedItem = null;

                    // loopStart 0 gives a Drums default name (code 0), and 1 or 2 gives a Sampler
                    // name (code 2). Any other value creates neither a module nor a track.
                    if (module.loopStart == 0) {
                        createModuleIfAbsent(tid.genId, 0);
                        timedItem = new NameEvent(tid.genId, tid.lastUpdateTime);
                    } else if (module.loopStart == 1 || module.loopStart == 2) {
                        createModuleIfAbsent(tid.genId, 2);
                        timedItem = new NameEvent(tid.genId, tid.lastUpdateTime);
                    }

                    if (timedItem != null) {
                        SongFile.transfer(timedItem.payload, module);
                        tracks.add(timedItem);
                        notifyListeners(1, tid.genId, null);
                    }
                } else if (tid.genType == 3) {
                    final int effectCode = 1;
                    createModuleIfAbsent(tid.genId, effectCode);

                    ValueEvent timedItem = new ValueEvent(tid.genId, tid.lastUpdateTime);
                    EffectState effect = new EffectState();
                    NativeApi.readEffectState(tid.genId, effect);
                    EffectState.copyState(timedItem.payload, effect);

                    tracks.add(timedItem);
                    notifyListeners(1, tid.genId, null);
                }
            } else {
                if (track.getType() == tid.genType) { // если тип сигнала совпадает с типом из массива
                    // The strict comparison means an entry with the same time is not read again.
                    if ((tid.lastUpdateTime - track.getTime()) > 0) { // если время обновления сигнала позже, чем записанное в списке сигналов
                        if (track.getType() == 5) { // если это голос
                            SongFile module = new SongFile();
                            NativeApi.readVoice(tid.genId, module); // получаем состояние голоса

                            // -100: модуль не получен
                            if (module.loopStart == -100) {
                                Log.d("EngineState", "processGeneratorsUpdate: NULL Module 2");
                                continue;
                            }

                            NameEvent timedItem = (NameEvent) track;
                            SongFile.transfer(timedItem.payload, module); // переносим состояние в сигнал
                            timedItem.setTime(tid.lastUpdateTime); // фиксируем время последнего обновления
                            notifyListeners(2, tid.genId, null); // рассылаем слушателям уведомление об изменении
                        } else if (track.getType() == 3) { // если это эффект
                            EffectState module = new EffectState();
                            NativeApi.readEffectState(tid.genId, module); // получаем состояние эффекта

                            ValueEvent timedItem = (ValueEvent) track;
                            EffectState.copyState(timedItem.payload, module); // переносим состояние в сигнал
                            timedItem.setTime(tid.lastUpdateTime); // фиксируем время последнего обновления
                            notifyListeners(2, tid.genId, null); // рассылаем слушателям уведомление об изменении
                        }
                    }
                } else { // если тип сигнала отличается от того, что был записан в списке сигналов
                    // The track is not re-added in this pass. The next sync finds no track for the
                    // id and creates it as new, with a fresh default name.
                    tracks.remove(track); // удаляем данный сигнал из массива
                    modules.remove(track.getId());
                    notifyListeners(3, track.getId(), null); // рассылаем слушателям уведомление об изменении
                }
            }
        }

        // Second pass: any track whose id is missing from the table is dropped. The iterator's
        // remove lets the list shrink during the walk without a ConcurrentModificationException.
        ListIterator<TimedItem> itr = tracks.listIterator();
        while (itr.hasNext()) {
            TimedItem track = itr.next();
            TidTable.Tid externalTrack = tidTable.findByGenId(track.getId());

            if (externalTrack == null) {
                modules.remove(track.getId());
                itr.remove();
                notifyListeners(3, track.getId(), null);
            }
        }
    }

    public void renameModule(int moduleIndex, String newName) {
        // Only modules not marked defined take a rename. The new name joins the base name and the
        // argument, so "Drums 1" with "Kick" becomes "Drums 1 - Kick".
        ParamInfo module = modules.get(moduleIndex, null);

        if (module != null && !module.defined) {
            module.currentName = String.format("%s - %s", module.name, newName);
            notifyListeners(2, moduleIndex, null);
        }
    }



    private String defaultModuleName(int genId, int type) {
        String result;
        // Each type has its own counter. The first type 0 module is "Drums 1", and after it comes
        // "Drums 2". Type 1 uses counter 1 for "Synth N", and type 2 uses counter 2 for "Sampler
        // N". Any other type gives "unknown" and uses no counter.
        if (type == 0) {
            result = "Drums " + takeNextNumber(0);
        } else if (type == 1) {
            result = "Synth " + takeNextNumber(1);
        } else if (type == 2) {
            result = "Sampler " + takeNextNumber(2);
        } else {
            result = "unknown";
        }
        return result;
    }

    public void setModuleName(int index, String ret) {
        // Setting defined blocks any later renameModule on this module. No listener is notified.
        ParamInfo module = modules.get(index, null);
        if (module != null) {
            module.currentName = ret;
            module.defined = true;
        }
    }

    public void setActiveVoice(NameEvent voice) {
        // The voice is only stored; nothing in this class reads it.
        activeVoice = voice;
    }

    public void setStepCounts(int[] stepCounts) {
        // Copies only the overlap, so a shorter array leaves the remaining counters as they were,
        // and extra input values are ignored.
        int c = Math.min(stepCounts.length, this.stepCounts.length);
        for (int i = 0; i < c; i++) {
            this.stepCounts[i] = stepCounts[i];
        }
    }
}
