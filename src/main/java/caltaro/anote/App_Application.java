package caltaro.anote;

import android.app.Application;

import androidx.room.Room;

import ForRoomDB.AppRoomDB;

/**
 * The app's Application: one object, reached by the other classes as App_Application.appContext.
 */
public class App_Application extends Application {
    public static App_Application appContext;
    private static AppRoomDB database;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Room opens the file on the first query.
        database = Room.databaseBuilder(this, AppRoomDB.class, "fire_notes.db").build();
    }

    /** The Room database (the focus points). */
    public static AppRoomDB getDatabase() {
        return database;
    }
}
