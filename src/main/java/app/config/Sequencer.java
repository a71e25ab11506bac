/*
 * Turns sections and patterns into the event list the engine plays on track 301. Each section maps
 * a pattern id to the index of a selected clip in that pattern. A clip's type and value name a
 * channel slot whose length, in bars, sets how often the clip is triggered. updatePlayback picks
 * by clock mode: 21 builds the current section, 22 lays every section end to end, and any other
 * mode gives one empty bar. It then notifies with its code. Section edits notify 801 for a change,
 * 802 for an add, 803 for a removal and 804 for a move, and refreshes come as 701. The class also
 * listens to the engine (code 22) and to the clock (code 1 with a changed mode) so it can rebuild.
 */
package app.config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.context.AudioEngine;
import app.event.TempoEvent;
import app.base.Listener;
import app.base.Notifier;
import app.config.AppConfig;
import app.util.Preconditions;

public class Sequencer extends Notifier implements Listener {
    private final Sequence engine; // движок последовательностей
    private final List<Section> sections; // разрезы (разделы)
    private final List<Pattern> patterns = new ArrayList<>(); // список паттернов
    private int currentSectionId; // id текущего раздела

    public Sequencer(Sequence engine) {
        super.setIndex(4895439);
        this.engine = engine;
        // Registers for the engine's code 22, which onEvent turns into a refresh.
        this.engine.addListener(this);

        // The list must exist before nextSectionId runs, because that method iterates it. On an
        // empty list it returns 1, so the first section has id 1 and becomes current.
        sections = new LinkedList<>();
        sections.add(new Section(nextSectionId()));
        currentSectionId = sections.get(0).id;
    }

    /**
     * One pattern's selected clip for a build. It holds the pattern id and the clip's length in
     * steps.
     */
    public static class ScheduledNote {
        Event clip;   // клип
        int length;
        int trackId;
    }

    // получить секцию по индексу
    public Section getSection(int index) {
        // Looks up by position in the list, not by id, and returns null outside the range.
        if (index >= 0 && index < sections.size()) {
            return sections.get(index);
        } else {
            return null;
        }
    }

    // получить секцию, содержащую позицию
    public Section getSectionAt(int index) {
        // A section covers start up to, but not including, start + length. The default length of
        // -1 means a section never laid out matches no position.
        Section s = null;
        for (int i = 0; i < sections.size(); i++) {
            s = sections.get(i);
            if (s.start <= index && index < (s.start + s.length)) {
                return s;
            }
        }
        return null;
    }

    // получить паттерн по индексу
    public Pattern getPattern(int index) {
        if (index >= 0 && index < patterns.size()) {
            return patterns.get(index);
        } else {
            return null;
        }
    }

    // найти паттерн по идентификатору
    public Pattern findPatternById(int id) {
        Pattern p = null;
        for (Pattern value : patterns) {
            p = value;
            if (p.id == id) return p;
        }
        return null;
    }

    // индекс паттерна по идентификатору
    public int indexOfPattern(int id) {
        int index = -1;
        for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i).id == id) {
                return i;
            }
        }
        return index;
    }

    // возвращает новый идентификатор раздела
    public int nextSectionId() {
        // Returns one more than the largest id in use, so ids 1 and 3 give 4. A removed id can
        // come back only if it was the largest.
        int max = 0;
        for (Section s : sections) {
            if (s.id > max) {
                max = s.id;
            }
        }
        return max + 1;
    }

    // добавить паттерн
    public void addPattern(final Pattern pattern) {
        // Nothing is rebuilt here; callers refresh when they need to.
        patterns.add(pattern);
    }

    // удалить паттерн
    public Pattern removePattern(int index) {
        // Before the pattern is dropped, each of its clips frees its slot in the channel named by
        // the clip's type.
        Pattern result = null;
        if (index >= 0 && index < patterns.size()) {
            result = patterns.remove(index);
            for (Event p : result.clips) {
                final Channel channel = engine.getChannel(p.type);
                if (channel != null) {
                    channel.removeSlot(p.value);
                }
            }
        }
        // Runs even when the index was out of range.
        requestRefresh();
        return result;
    }

    public Sequence getEngine() {
        return engine;
    }

    public int getSectionCount() {
        return sections.size();
    }

    public int getPatternCount() {
        return patterns.size();
    }

    public void setSections(List<Section> sections) {
        // Replaces the contents in place. currentSectionId is not changed.
        this.sections.clear();
        this.sections.addAll(sections);
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setPatterns(List<Pattern> patterns) {
        this.patterns.clear();
        this.patterns.addAll(patterns);
    }

    public List<Pattern> getPatterns() {
        return patterns;
    }

    public void clearPatterns() {
        // No refresh is sent.
        this.patterns.clear();
    }

    public void requestRefresh() {
        updatePlayback(701); // рассылаем слушателям уведомление об изменении
    }

    public int getParamValue(int sectionId, int slotIdx) {
        // Gives -1 when the section does not exist or has no value for the slot. Callers treat -1
        // as no clip.
        int paramValue = -1;

        Section section = findSectionById(sectionId);
        if (section != null) {
            Integer val = section.slotValues.get(slotIdx);
            if (val != null) {
                paramValue = val;
            }
        }
        return paramValue;
    }

    public int getParam(int slotIdx) {
        // Reads from whichever section is current.
        return getParamValue(currentSectionId, slotIdx);
    }

    // вычисляем длину секции (не меньше 1)
    private int computeSectionLength(int sectionId) {
        // The length is the longest selected clip among all patterns. Clips of 2 and 4 bars give
        // 4. With nothing selected the result is 1, so a section never has zero length.
        int sectionLen = 0;
        for (Pattern p : patterns) {
            int selectedIndex = getParamValue(sectionId, p.id);
            if (selectedIndex >= 0 && selectedIndex < p.clips.size()) {
                Event clip = p.clips.get(selectedIndex);
                if (clip != null) {
                    int clipLen = getClipSteps(clip.type, clip.value);
                    if (clipLen > sectionLen) {
                        sectionLen = clipLen;
                    }
                }
            }
        }

        return (sectionLen == 0) ? 1 : sectionLen;
    }


    /**
     * Steps are bars: ticks / ticksPerBar, truncated, so 1000 ticks in 4/4 (384) give 2. Type 203
     * measures up to the latest event end and may return 0. Other types return at least 1. A
     * missing channel or slot gives 0.
     */
    public int getClipSteps(int type, int index) {
        AppConfig config = engine.getGrid();
        Channel channel = engine.getChannel(type);

        if (channel != null) {
            Track trackRef = channel.getSlot(index);
            if (trackRef != null) {
	            if (type == 203) {
		            return engine.getMaxEnd(trackRef.events) / config.ticksPerBar;
	            }

                int bars = trackRef.events.getLength() / config.ticksPerBar;
                return (bars == 0) ? 1 : bars;
            }
        }

        return 0;
    }

    public void setParam(int slotIdx, int value) {
        // Writes only into the current section and does not rebuild playback.
        setSlotValue(currentSectionId, slotIdx, value);
    }

    public void setCurrentSectionId(int index) {
        // Unlike changeSection, this tells no listener.
        currentSectionId = index;
    }

    public void changeSection(int sectionId) {
        int oldSectionId = currentSectionId;
        currentSectionId = sectionId;
        // Listeners get the previous id. Playback is not rebuilt here.
        notifyListeners(801, oldSectionId, null);
    }

    /**
     * Any other clock mode yields an empty list one bar (ticksPerBar ticks) long. The list
     * replaces track 301's events before listeners are told.
     */
    public void updatePlayback(int eventCode) {
        // This requires the AudioEngine instance, because its clock's mode picks how the schedule
        // is built.
        Settings clockSettings = AudioEngine.getInstance().clock;

        // 21: текущий раздел, 22: все разделы подряд
        EventList newSequence;
        if (clockSettings.getMode() == 21) {
            newSequence = buildTrackNotes(currentSectionId);
        } else if (clockSettings.getMode() == 22) {
            newSequence = buildSectionSchedule();
        } else {
            newSequence = new EventList();
            newSequence.setLength(engine.getGrid().ticksPerBar);
        }

        // The whole event list of track 301 is swapped out, not merged.
        engine.getTrack(301).events = newSequence;
        notifyListeners(eventCode, null, null);
    }

    // ищем раздел по Id
    public Section findSectionById(int sectionId) {
        Section s = null;
        for (int i = 0; i < sections.size(); i++) {
            s = sections.get(i);
            if (s.id == sectionId) return s;
        }
        return null;
    }

    public int indexOfSection(int sectionId) {
        int index = -1;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).id == sectionId) {
                return i;
            }
        }
        return index;
    }

    // Формируем MIDI-массив
    private EventList buildTrackNotes(int sectionIndex) {
        // Slots for all clips are made sure to exist first, so getClipSteps can measure them.
        // sectionIndex holds a section id.
        applyAllClips();

        AppConfig config = engine.getGrid();

        // 1. Список активных нот
        List<ScheduledNote> notes = new ArrayList<>();

        // Collects each pattern's selected clip for this section. Patterns with no value, or with
        // an index outside their clip list, are skipped.
        for (Pattern p : patterns) {
            int selectedIndex = getParamValue(sectionIndex, p.id);
            if (selectedIndex >= 0 && selectedIndex < p.clips.size()) {
                Event clip = p.clips.get(selectedIndex);
                if (clip != null) {
                    ScheduledNote note = new ScheduledNote();
                    note.trackId = p.id;
                    note.clip = clip;
                    note.length = getClipSteps(clip.type, clip.value);
                    notes.add(note);
                }
            }
        }

        // The computed length is also written back onto the section, and the output spans that
        // many bars.
        int sectionLen = computeSectionLength(sectionIndex);
        Section currentSection = findSectionById(sectionIndex);
        currentSection.length = sectionLen;

        EventList output = new EventList();
        output.setLength(sectionLen * config.ticksPerBar);

        for (int i = 0; i < notes.size(); i++) {
            ScheduledNote note = notes.get(i);

            // Repeats the clip every note.length bars. A 2-bar clip in a 4-bar section is
            // triggered at shifts 0 and 2, which are ticks 0 and 768 at 384 ticks per bar.
            for (int shift = 0; shift < sectionLen; shift += note.length) {
                // Type 203 clips contribute copies of their slot's events once, instead of a
                // trigger event.
                if (note.clip.type == 203) {
                    Channel channel = engine.getChannel(note.clip.type);
                    Track slot = channel.getSlot(note.clip.value);
                    EventList source = slot.events;

                    for (app.event.EventBase event : source.getEvents()) output.addEvent(event.clone());

                    // The copy is added once, whatever the section length.
                    break;
                }

                TempoEvent ev = new TempoEvent();
                ev.track = note.trackId;
                // Tick = step * ticksPerBar; shift 4 in 4/4 (384 ticks per bar) gives 1536.
                ev.ppq = shift * config.ticksPerBar;
                ev.startValue = note.clip.type;
                ev.endValue = note.clip.value;
                output.addEvent(ev);

                // clip params
                for (int k = 0; k < note.clip.params.size(); k++) {
                    AutomationRef param = note.clip.params.get(k);
                    // Each automation param adds an event at the same tick as its clip's trigger.
                    // It carries destId as track, setId as startValue and patternId as endValue.
                    TempoEvent evv = new TempoEvent();
                    evv.track = param.destId;
                    evv.ppq = shift * config.ticksPerBar;
                    evv.startValue = param.setId;
                    evv.endValue = param.patternId;
                    output.addEvent(evv);
                }
            }
        }

        return output;
    }


    private void applyAllClips() {
        // getOrCreate runs for each clip whose channel exists. Clips with no channel are skipped.
        AppConfig config = engine.getGrid();
        for (Pattern p : patterns) {
            for (Event clip : p.clips) {
                Channel channel = engine.getChannel(clip.type);

                if (channel != null) {
                    channel.getOrCreate(clip.value, config);
                }
            }
        }
    }

    // Формируем MIDI-массив для полного полотна
    private EventList buildSectionSchedule() {
        // Starts are set first, because each section's events are shifted by its start.
        layoutSections();

        AppConfig config = engine.getGrid();
        EventList output = new EventList();

        int numSlots = sections.size();
        // removeSection never leaves fewer than one section, and the last section's end sets the
        // length below.
        Preconditions.check(numSlots > 0);

        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);

            // Each section is built by id and then moved to its start. With lengths 2 and 4 at 384
            // ticks per bar, the second section's events move by 768.
            EventList musicPiece = buildTrackNotes(section.id);

            musicPiece.shiftTicks(section.start * config.ticksPerBar); // сдвигаем время нот на начало раздела

            output.addEvents(musicPiece);
        }

        // The total runs to the end of the last section. In the example above that is (2 + 4) ×
        // 384 = 2304 ticks.
        Section last = sections.get(sections.size() - 1);
        output.setLength((last.start + last.length) * config.ticksPerBar);

        return output;
    }

    public void setSlotValue(int sectionIndex, int slotIndex, int sampleIndex) {
        // An unknown section id drops the value silently.
        Section section = findSectionById(sectionIndex);
        if (section != null) {
            section.slotValues.put(slotIndex, sampleIndex);
        }
    }

    private void layoutSections() {
        // Places sections back to back in list order. Lengths 2, 1 and 3 give starts 0, 2 and 3.
        int pos = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            section.start = pos;
            section.length = computeSectionLength(section.id);
            pos = pos + section.length;
        }
    }


    public int getCurrentSectionId() {
        return currentSectionId;
    }

    public void addSection() {
        // At most 32 sections. The new one is appended, does not become current and does not
        // trigger a rebuild.
        if (sections.size() < 32) {
            int sectionId = nextSectionId();
            Section section = new Section(sectionId);
            sections.add(section);
            notifyListeners(802, null, null);
        }
    }

    // обрабатываем сообщения
    @Override
    public void onEvent(Notifier sender, int eventCode, Object data) {
        if (sender == engine) { // если сообщение от последовательности
            if (eventCode == 22) {
                requestRefresh(); // рассылаем слушателям уведомление об изменении
            }
        } else if (sender == AudioEngine.getInstance().clock) { // если сообщение от тактов
            if (eventCode == 1) {
                // A rebuild is needed only when the mode changed, since the mode alone picks the
                // kind of schedule.
                if (AudioEngine.getInstance().clock.getMode() != AudioEngine.getInstance().clock.getLastMode()) {
                    requestRefresh(); // рассылаем слушателям уведомление об изменении
                }
            }
        }
    }

    // удаление раздела
    public void removeSection(int index) {
        // At least one section must remain. Listeners get the removed position first, then an 801
        // if the current section moved to the new first one, and finally a refresh.
        if (sections.size() > 1 && index >= 0 && index < sections.size()) {
            Section section = sections.remove(index);
            notifyListeners(803, index, null);

            // если удалили текущий раздел, переходим на первый раздел
            if (section.id == currentSectionId) {
                changeSection(sections.get(0).id);
            }

            requestRefresh();
        }
    }

    public void moveSection(int from, int to) {
        // Проверка границ
        if (from < 0 || from >= sections.size() || to < 0 || to >= sections.size()) {
            return;
        }

        // Извлекаем элемент
        Section section = sections.remove(from);

        // После удаления элемент встаёт ровно на позицию to
        int insertPos = to;

        // Вставляем в новую позицию
        sections.add(insertPos, section);

        // Listeners get {from, to}, and no rebuild follows. Moving from 0 to 2 turns [A, B, C]
        // into [B, C, A].
        notifyListeners(804, new int[]{from, to}, null);
    }

    /**
     * Collects the values of type 201 and type 202 clips, plus the patternId of every automation
     * param on every clip, and passes them to the engine.
     */
    public void syncEngineParams() {
        // Values are gathered in pattern order and then clip order, and duplicates are kept.
        ArrayList<Integer> filter1List = new ArrayList<>();
        ArrayList<Integer> filter2List = new ArrayList<>();
        ArrayList<Integer> volumesList = new ArrayList<>();

        for (Pattern p : patterns) {
            for (Event clip : p.clips) {
                if (clip.type == 201) {
                    filter1List.add(clip.value);
                } else if (clip.type == 202) {
                    filter2List.add(clip.value);
                }

                // clip params
                for (int k = 0; k < clip.params.size(); k++) {
                    AutomationRef param = clip.params.get(k);
                    volumesList.add(param.patternId);
                }
            }
        }

        engine.setChannelFilters(filter1List, filter2List, volumesList);

    }
}
