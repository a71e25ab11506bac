package app.config;

import android.util.SparseArray;

public class Section {
    public final int id; // идентификатор раздела
    public String name; // название раздела

    // длина и положение раздела на полотне
    public int start;
    /**
     * -1 until the sequencer lays out or builds this section.
     */
    public int length = -1;
    /**
     * Pattern id mapped to the selected clip index.
     */
    public final SparseArray<Integer> slotValues = new SparseArray<>();

    public Section(int id) {
        this.id = id;
        name = String.valueOf(this.id);
    }

    public Section(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
