package ForRoomDB;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import entity.FocusPoint;

/** The app's Room database (the focus points); writes go through databaseWriteExecutor. */
@Database(entities = {FocusPoint.class}, version = 1, exportSchema = false)
public abstract class AppRoomDB extends RoomDatabase {
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    public abstract FocusPointDao focusPointDao();
}
