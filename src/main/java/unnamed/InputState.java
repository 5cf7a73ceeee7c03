/*
 * A mutable record of one text input's state: value, selection range, composing range and flags.
 * id and the composing bounds start at -1, the other fields at zero, false or empty.
 */
package unnamed;

public final class InputState {
    public long id = -1;
    public int type = 0;
    public int mode = 0;
    public int flags = 0;
    public String value = "";
    public int selectionStart = 0;
    public int selectionEnd = 0;
    public int composingStart = -1;
    public int composingEnd = -1;
    public boolean hasSelection = false;
    public boolean forceUpdate = false;

    @Override
    public final String toString() {
        // Joins the fields in declaration order with ranges as start-end, e.g. 5, 1, 0, 0, abc,
        // 3-3, -1--1, false, false.
        return ( id + ", "
                + type + ", "
                + mode + ", "
                + flags + ", "
                + value + ", "
                + selectionStart + "-" + selectionEnd + ", "
                + composingStart + "-" + composingEnd + ", "
                + hasSelection + ", "
                + forceUpdate );
    }
}
