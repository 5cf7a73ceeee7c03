/*
 * fromCursor calls bindColumns when it is given a different cursor, then mapRow for the current
 * row; it never moves the cursor.
 */
package unnamed;

import android.database.Cursor;

/**
 * Turns the current row of a cursor into an object. Column positions are bound once per cursor,
 * so a mapper can be reused across cursors of the same shape.
 */
public abstract class CursorMapper {
    private static final String LOGTAG = CursorMapper.class.getCanonicalName();

    private Cursor boundCursor;

    protected abstract void bindColumns();

    protected abstract Object mapRow(Cursor cursor);

    /**
     * Maps the row the cursor is positioned on, binding the columns first when the cursor is new.
     */
    public Object fromCursor(Cursor cursor) {
        // Compared by reference, so a different cursor object rebinds even with the same columns,
        // while one reused cursor binds once.
        if (cursor != boundCursor) {
            boundCursor = cursor;
            bindColumns();
        }
        return mapRow(cursor);
    }
}
