/*
 * Room entity for the focus_points table. Room fills a row through the public no-argument
 * constructor. The @Ignore'd name constructor is for code and leaves x, y, nz and hemi at 0.
 */
package entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A named focus (aiming) point: X, zone and Y, and the UTM hemisphere (0 N, 1 S). The name is the
 * key, so inserting a point under a stored name replaces it.
 */
@Entity(tableName = "focus_points")
public class FocusPoint {
    @PrimaryKey
    @NonNull
    public String name = "";
    public int x;
    public int y;
    public int nz;
    public int hemi;

    public FocusPoint() {
    }

    @Ignore
    public FocusPoint(@NonNull String name) {
        this.name = name;
    }
}
