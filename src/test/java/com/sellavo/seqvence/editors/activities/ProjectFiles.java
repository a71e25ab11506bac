package com.sellavo.seqvence.editors.activities;

import org.robolectric.Robolectric;

/**
 * The project load and save of MainActivityBase, for tests that start the engine themselves: the
 * activity is attached but never created, so it starts nothing and works on the running
 * app.context.AudioEngine.
 */
public final class ProjectFiles {

    public static final String TUTORIAL = MainActivityBase.tutorialProjectPath;
    public static final String EMPTY = MainActivityBase.emptyProjectPath;

    private final MainActivityBase activity = Robolectric.buildActivity(ActivityMain.class).get();

    /** New project from a template or project folder, as the start-up and New Project do. */
    public void create(String projectPath) {
        activity.createProject(projectPath);
    }

    /** Writes the project folder, engine.dat included, as save and autosave do. */
    public void save(String projectPath) {
        activity.saveProjectFiles(projectPath, null, true);
    }
}
