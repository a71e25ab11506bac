package app.session;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the database an editor session works with.
 */
public class SessionState {

    private final SQLiteDatabase database;

    public SessionState(SQLiteDatabase database) {
        this.database = database;
    }
}
