/*
 * Room data access for the focus_points table: read every row, insert or delete one point.
 */
package ForRoomDB;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import entity.FocusPoint;

@Dao
public interface FocusPointDao {
    @Query("SELECT * FROM focus_points")
    List<FocusPoint> getAll();

    /**
     * A point whose primary key already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FocusPoint focusPoint);

    @Delete
    void delete(FocusPoint focusPoint);
}
