/*
 * Edits the automation points held in one clip slot of a channel. onCreateView resolves the
 * channel and slot from the arguments, takes colours from the ParamInfo, subscribes to the pattern
 * and the transport animator, computes gridStep and zoom levels, and configures the editor and
 * navigator views. Drags reported through onDrag write or erase FloatEvents in the pattern's event
 * list, then notify the pattern with key 105, which onEvent turns into a redraw. Transport events
 * move the editor's playback marker. Draw/erase mode and grid visibility are set from the options
 * menu, and grid visibility is kept in the activity's preferences.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.animation.TransportAnimator;
import app.base.Listener;
import app.base.Notifier;
import app.config.Channel;
import app.config.Clip;
import app.config.ParamInfo;
import app.config.Track;
import app.context.AudioEngine;
import app.event.TempoEvent;
import app.event.EventBase;
import app.event.FloatEvent;
import app.config.AppConfig;
import app.sequencer.ui.ColorPalette;
import app.sequencer.ui.SeqUtils;
import app.timeline.GridConfig;
import app.util.EventUtils;

import java.util.ArrayList;
import java.util.List;

public class AutomationEditorFragment extends Fragment
        implements Listener, ViewAutomationEditor.EditorListener, View.OnClickListener {
    /**
     * Message code posted to and removed from the handler by scheduleRedraw and cancelRedraw.
     */
    private static final int REDRAW_TIMER = 1;
    /**
     * Package-visible so PreviewRenderTask.onPostExecute can hand its bitmap to the navigator.
     */
    ViewNavigator navigator;
    private ViewAutomationEditor editor;
    /**
     * Visible lengths in ticks, ascending; zoomIndex selects the one in use.
     */
    private ArrayList<Integer> zoomLevels;
    private Clip pattern;
    /**
     * Colour index of the target parameter; picks which eraser icon is shown in erase mode.
     */
    private int eraserColorIndex = 0;
    private int gridStep;
    private int zoomIndex;
    /**
     * 0 means draw and 1 means erase, as read by onDrag and onPrepareOptionsMenu.
     */
    private int drawMode = 0;
    private int paramId;
    private int setId;
    private int mainColor;
    private TransportAnimator transportAnimator;
    private Handler handler;
    /**
     * Copy of the project grid whose tick counts drive gridStep and the zoom levels.
     */
    private AppConfig timeGrid;
    GridConfig metrics;

    public AutomationEditorFragment(){
        // The handler is made once per fragment, so scheduleRedraw and cancelRedraw always work on
        // the same queue.
        handler = new RedrawHandler(this);
    }

    /**
     * Example: ticksPerBeat 96, ticksPerBar 384 and a pattern 1000 ticks long give levels 96, 384,
     * 768, 1000, the last capped by Math.min. A missing pattern or one no longer than a bar leaves
     * just the beat and bar levels.
     */
    private void buildZoomLevels(){
        zoomLevels = new ArrayList<>();
        zoomLevels.add(timeGrid.ticksPerBeat);
        zoomLevels.add(timeGrid.ticksPerBar);

        int prev = timeGrid.ticksPerBar;
        int target = (pattern != null) ? pattern.events.getLength() : 0;

        //double until more or equal to sequence length
        while (prev < target){
            prev = prev * 2;
            zoomLevels.add(Math.min(prev, target));
        }
    }

    /**
     * Inverts the stored flag, saves it with a synchronous commit, then invalidates the options
     * menu so onPrepareOptionsMenu picks the matching grid icon.
     */
    private void toggleGrid(){
        boolean chk = ! getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("gridVisible", false);
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("gridVisible", chk).commit();
        editor.setGridVisible(chk);
        editor.postInvalidateOnAnimation();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        if (pattern != null){
            pattern.removeListener(this);
        }
        if (transportAnimator != null){
            transportAnimator.removeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pending redraw messages are dropped while paused; onResume schedules a fresh one.
        cancelRedraw();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        restartRedrawTimer();

        if (pattern != null){
            // Key 1 makes this fragment's onEvent invalidate the editor; a missing pattern means
            // there is nothing to edit, so the activity is closed.
            pattern.notifyListeners(1, null, null);
        }else{
            getActivity().finish();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem miDraw = menu.findItem(co.seqvence.seqvence2.free.R.id.action_automation_draw);
        if (miDraw != null) {
            // The draw icon carries the parameter colour while drawing is active and the primary
            // text colour otherwise.
            int tintDraw = (drawMode == 0) ? mainColor : getResources().getColor(co.seqvence.seqvence2.free.R.color.colorTextPrimary);
            miDraw.getIcon().setTint(tintDraw);
        }

        MenuItem miEraser = menu.findItem(co.seqvence.seqvence2.free.R.id.action_automation_erase);
        if (miEraser != null) {
            int drw = co.seqvence.seqvence2.free.R.drawable.ic_erase_rubber_white_24dp;
            // In erase mode the icon shows colour index 0 to 4, and other values fall back to the
            // first colour; outside erase mode the plain icon is used.
            if (drawMode == 1) {
                switch (eraserColorIndex) {
                    case 0:
                        drw = co.seqvence.seqvence2.free.R.drawable.ic_erase_rubber_1_500_24dp;
                        break;
                    case 1:
                        drw = co.seqvence.seqvence2.free.R.drawable.ic_erase_rubber_2_500_24dp;
                        break;
                    case 2:
                        drw = co.seqvence.seqvence2.free.R.drawable.ic_erase_rubber_3_500_24dp;
                        break;
                    case 3:
                        drw = co.seqvence.seqvence2.free.R.drawable.ic_erase_rubber_4_500_24dp;
                        break;
                    case 4:
                        drw = co.seqvence.seqvence2.free.R.drawable.ic_erase_rubber_5_500_24dp;
                        break;
                    default:
                        drw = co.seqvence.seqvence2.free.R.drawable.ic_erase_rubber_1_500_24dp;
                        break;
                }
            }
            miEraser.setIcon(drw);
        }

        MenuItem miGrid = menu.findItem(co.seqvence.seqvence2.free.R.id.action_toggle_automation_grid);
        if (miGrid != null) {
            int drw;
            int tint;

            // A visible grid shows the grid-on icon in the primary text colour; a hidden one shows
            // grid-off in the tertiary colour.
            if (getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("gridVisible", false)){
                drw = co.seqvence.seqvence2.free.R.drawable.ic_grid_on_white_svg_24dp;
                tint = getResources().getColor(co.seqvence.seqvence2.free.R.color.colorTextPrimary);
            }else{
                drw = co.seqvence.seqvence2.free.R.drawable.ic_grid_off_white_svg_24dp;
                tint = getResources().getColor(co.seqvence.seqvence2.free.R.color.colorTextTertiary);
            }

            miGrid.setIcon(drw);
            miGrid.getIcon().setTint(tint);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onEditCommitted() {
        navigator.requestRedraw();
    }

    /**
     * Each type-4 event takes four floats, so events.size() * 4 always has room and the count
     * check only guards the loop. x holds the value and y the tick, so xRange 1 and yRange equal
     * to the pattern length let PreviewRenderTask scale both into the navigator's drawing
     * rectangle. Example: an event at tick 48 with value 0.5 adds 0, 48, 0.5, 48.
     */
    void startPreviewRender(){
        PreviewRenderTask rt = new PreviewRenderTask(this);

        List<EventBase> events = pattern.events.getEvents();
        float[] points = new float[events.size() * 4 + 16];
        int count = 0;

        if (events.size() > 0){
            // one line per automation event: (0, ppq) -> (value, ppq)
            for (int i = 0; i < events.size() && count < points.length; i++){
                EventBase ev = events.get(i);
                if (ev.eventType == 4){
                    FloatEvent ae = (FloatEvent)ev;
                    points[count++] = 0;
                    points[count++] = ae.ppq;
                    points[count++] = ae.floatValue;
                    points[count++] = ae.ppq;
                }
            }
        }



        Rect rect = new Rect();
        navigator.getDrawingRect(rect);

        PreviewParams params = new PreviewParams();
        params.points = points;
        params.pointCount = count;
        params.color = mainColor;
        params.width = rect.width();
        params.height = rect.height();
        params.xRange = 1;
        params.yRange = pattern.events.getLength();

        rt.execute(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(co.seqvence.seqvence2.free.R.layout.fragment_automation_editor, container, false);
        editor = (ViewAutomationEditor) view.findViewById(co.seqvence.seqvence2.free.R.id.viewAutomationEditor);

        navigator = (ViewNavigator)view.findViewById(co.seqvence.seqvence2.free.R.id.viewNavigator);


        editor.setListener(this);

        // set_id picks the channel, pattern_id the slot within it, param_id becomes the intValue
        // of every drawn event, and dest_id looks up the ParamInfo used for colours.
        setId = getArguments().getInt("set_id");
        int patternId = getArguments().getInt("pattern_id");
        paramId = getArguments().getInt("param_id");
        int destId  = getArguments().getInt("dest_id");

        // Fallback colour and eraser index, kept when no ParamInfo exists for dest_id.
        mainColor = getResources().getColor(co.seqvence.seqvence2.free.R.color.color3_500);
        eraserColorIndex = 0;

        ParamInfo info = AudioEngine.getInstance().config.getEvents().getModule(destId);
        if (info != null){
            ColorPalette palette = new ColorPalette(getActivity());
            mainColor = palette.getColor(info.colorIndex, info.colorVariant);
            eraserColorIndex = info.colorIndex;
        }

        editor.setMainColor(mainColor);

        navigator.setMainColor(mainColor);
        navigator.setSource(editor);



        Channel channel = AudioEngine.getInstance().config.getChannel(setId);
        if (channel != null){
            // pattern stays null when the channel or slot is missing; onResume() then finishes the
            // activity.
            pattern = channel.getSlot(patternId);
            if (pattern != null){
                pattern.addListener(this);
                editor.setPatternSequence(pattern);
            }
        }

        transportAnimator = AudioEngine.getInstance().transportAnimator;
        transportAnimator.addListener(this);

        //common editor's parameters
        AppConfig config = AudioEngine.getInstance().config.getGrid();

        // gridStep uses integer division, e.g. ticksPerBeat 96 with 4 steps per beat gives 12
        // ticks between drawn points.
        timeGrid = new AppConfig(config.numerator, config.denominator, config.subdivision);
        gridStep = timeGrid.ticksPerBeat / timeGrid.subdivision / 2;

        buildZoomLevels();


        // Starting at the last level shows the widest span, which covers the whole pattern.
        zoomIndex = zoomLevels.size() - 1;

        // The viewport spans values 0 to 1 on x and ticks on y, matching onDrag, which clamps x to
        // 0..1 and uses y as the tick.
        editor.setViewport(0, 0, 1, zoomLevels.get(zoomIndex));
        editor.setResolution(gridStep);

        metrics = new GridConfig(AudioEngine.getInstance().config.getGrid(), 2);
        metrics.subIndex = 1;
        editor.setMetrics(metrics);


        view.findViewById(co.seqvence.seqvence2.free.R.id.btnZoomin).setOnClickListener(this);
        view.findViewById(co.seqvence.seqvence2.free.R.id.btnZoomout).setOnClickListener(this);

        // Grid visibility is restored from the same preference that toggleGrid writes.
        boolean chk = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("gridVisible", false);
        editor.setGridVisible(chk);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Draw and erase only switch drawMode and rebuild the menu so the icons reflect the active
        // mode.
        if (item.getItemId() == co.seqvence.seqvence2.free.R.id.action_automation_draw) {
            drawMode = 0;
            getActivity().invalidateOptionsMenu();
        }else if(item.getItemId() == co.seqvence.seqvence2.free.R.id.action_automation_erase){
            drawMode = 1;
            getActivity().invalidateOptionsMenu();
        }else if(item.getItemId() == co.seqvence.seqvence2.free.R.id.action_toggle_automation_grid){
            toggleGrid();
        }else if(item.getItemId() == co.seqvence.seqvence2.free.R.id.action_automation_clear){
            // Clearing empties the event list in place, then key 105 makes onEvent redraw the
            // editor.
            pattern.events.getEvents().clear();
            pattern.notifyListeners(105, null, null);
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(co.seqvence.seqvence2.free.R.menu.menu_fragment_automation_editor, menu);
    }

    void scheduleRedraw(){
        // Posts a single REDRAW_TIMER message to run one second later.
        handler.sendMessageDelayed(handler.obtainMessage(REDRAW_TIMER), 1000);
    }

    void cancelRedraw(){
        handler.removeMessages(REDRAW_TIMER);
    }

    void restartRedrawTimer(){
        // Cancelling first removes every pending REDRAW_TIMER message, so repeated restarts leave
        // only one queued.
        cancelRedraw();
        scheduleRedraw();
    }

    @Override
    public void onEvent(Notifier sender, int key, Object data) {
        // Pattern keys 1 and 105 both just invalidate the editor; transport key 1 carries a list
        // of events as its data.
        if (sender == pattern){
            if (key == 1){
                editor.postInvalidateOnAnimation();
            }else if (key == 105){
                editor.postInvalidateOnAnimation();
            }
        }else if (transportAnimator == sender){
            if (key == 1){
                updateMarkedTime((List<EventBase>)data);
            }
        }
    }



    /**
     * The marker is set for each type-32 event on track 301 whose startValue equals setId, whose
     * endValue equals this slot's index, and whose range [ppq, ppq + length) holds the transport
     * position; the last such match wins. Example: a start of 1536, length 384 and a transport
     * tick of 1600 give a marker at 64. With no match the marker is set to -1; a null first event
     * leaves it unchanged.
     */
    protected void updateMarkedTime(List<EventBase> data){
        if (pattern == null) return;
        int patternIndex = pattern.getIndex();
        int patternLength = pattern.events.getLength();

        boolean marked = false;
        EventBase ev = EventUtils.findFirst(data);

        if (ev != null){
            Track tc = AudioEngine.getInstance().config.getTrack(301);
            if (tc != null){
                List<EventBase> events = tc.events.getEvents();
                for (EventBase e : events){
                    if (32 == e.eventType){
                        TempoEvent se = (TempoEvent)e;
                        if (se.startValue == setId && se.endValue == patternIndex){
                            if (se.ppq <= ev.ppq && ev.ppq < (se.ppq + patternLength)){
                                editor.setMarkedTimeUnit(ev.ppq - se.ppq);
                                marked = true;
                            }
                        }
                    }
                }
            }
            if (! marked){
                editor.setMarkedTimeUnit(-1);
            }
        }
    }

    /**
     * points holds two (x, y) pairs. They are ordered so y1 <= y2, and k is the change of x per
     * tick. Drawing writes an interpolated value, clamped to 0..1, at each tick divisible by
     * gridStep and replaces any event already at that tick; erasing removes events at every tick
     * in the range. Example: (0.2, 0) to (0.6, 48) with gridStep 12 writes 0.2, 0.3, 0.4, 0.5, 0.6
     * at ticks 0 to 48. When dy is 0 nothing is written.
     */
    @Override
    public void onDrag(float[] points) {
        float x1, y1, x2, y2;

        if (points[1] <= points[3]){
            x1 = points[0];
            x2 = points[2];
            y1 = points[1];
            y2 = points[3];
        }else{
            x2 = points[0];
            x1 = points[2];
            y2 = points[1];
            y1 = points[3];
        }

        float dx = (x2 - x1);
        float dy = (y2 - y1);

        if (dy != 0){
            float k = dx/dy;
            int y1int = (int)y1;
            int y2int = (int) y2;

            if (drawMode == 0){
                for (int i = y1int; i <= y2int; i++){
                    if ((i % gridStep) == 0){
                        float xval = Math.max(Math.min(k * (i - y1int) + x1, 1.0F), 0.0F);
                        FloatEvent ev = new FloatEvent();
                        ev.floatValue = xval;
                        ev.intValue = paramId;
                        ev.ppq = i;

                        SeqUtils.removeAtPpq(pattern.events.getEvents(), ev.ppq);
                        pattern.events.addEvent(ev);
                    }
                }
            }else{
                for (int i = y1int; i <= y2int; i++){
                    SeqUtils.removeAtPpq(pattern.events.getEvents(), i);
                }
            }
        }

        // The list is marked updated and the pattern notified even when nothing changed, which
        // makes onEvent redraw the editor.
        pattern.events.onUpdated();
        pattern.notifyListeners(105, null, null);
    }

    @Override
    public void onClick(View v) {
        // Zooming in moves to a shorter span (lower index) and zooming out to a longer one; both
        // clamp to the ends of zoomLevels.
        if (v.getId() == co.seqvence.seqvence2.free.R.id.btnZoomin){
            zoomIndex--;
            if (zoomIndex < 0) zoomIndex = 0;
            editor.setZoom(1, zoomLevels.get(zoomIndex));
            editor.postInvalidateOnAnimation();
            editor.onViewportChanged();
        }else if (v.getId() == co.seqvence.seqvence2.free.R.id.btnZoomout){
            zoomIndex++;
            if (zoomIndex > zoomLevels.size() - 1) zoomIndex = zoomLevels.size() - 1;
            editor.setZoom(1, zoomLevels.get(zoomIndex));
            editor.postInvalidateOnAnimation();
            editor.onViewportChanged();
        }
    }

    /**
     * points holds x, y pairs and pointCount is the number of floats in use; xRange and yRange are
     * the divisors that map values and ticks to the width and height of the bitmap in pixels. The
     * private constructor limits creation to the enclosing fragment.
     */
    static class PreviewParams{
        float[] points;
        int pointCount;
        int width;
        int height;

        int xRange;
        int yRange;
        int color;

        private PreviewParams() {}
    }
}
