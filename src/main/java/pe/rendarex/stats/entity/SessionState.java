package pe.rendarex.stats.entity;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * Activation state of the SDK on this device.
 */
public class SessionState {
    public final boolean active;

    public SessionState(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * @return the settings row, with column "is_active".
     */
    public Cursor toCursor() {
        // One row and one column: is_active holds 1 when active, 0 otherwise.
        final MatrixCursor cursor = new MatrixCursor(new String[]{"is_active"});
        cursor.addRow(new Object[]{active ? Account.DB_TRUE : Account.DB_FALSE});
        return cursor;
    }
}
