/*
 * Holds a header (a player name, a display name, an unread count and a note) plus a list of
 * three-column rows, read from and written to one NUL-separated UTF-8 record. parseRecords
 * replaces the rows, fills the header, tracks the newest and oldest column-0 times and sets
 * loaded. toBytes writes the header and rows back in the layout parseRecords reads.
 */
package defpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScoreBoard {
    public int maxRows;
    public int recordId;
    public String displayName;
    public String note;
    public boolean loaded;
    public int unreadCount;
    public String playerName;
    public Vector rows;
    public long newestTime;
    public long oldestTime;

    public ScoreBoard() {
        this.maxRows = 22;
        this.note = "";
    }

    // Fields are NUL-terminated: four header fields, then rows of three.
    public final boolean parseRecords(byte[] data, int recordId) throws Exception {
        int fieldStart = 0;
        this.recordId = recordId;
        this.rows = new Vector();
        String[] row = null;
        int field = 0;
        int i = 0;
        // Only NUL-terminated fields count; any bytes after the last NUL are ignored.
        while (i < data.length) {
            if (data[i] == 0) {
                byte[] fieldBytes = new byte[i - fieldStart];
                System.arraycopy(data, fieldStart, fieldBytes, 0, fieldBytes.length);
                String fieldStr = new String(fieldBytes, "UTF-8");
                // Fields 6, 7 and 8 fill columns 0, 1 and 2 of one row, field 9 starts the next
                // row, and so on. A final row cut short keeps null columns, and toBytes then
                // returns null.
                if (field >= 4) {
                    if (field % 3 == 0) {
                        if (row != null) {
                            this.rows.addElement(row);
                        }

                        row = new String[3];
                    }

                    row[field % 3] = fieldStr;
                    if (field % 3 == 0) {
                        // Column 0 must be a number; it updates oldestTime and newestTime, which
                        // start at 0 unless set beforehand, so oldestTime never rises above 0 here.
                        long time = Long.parseLong(row[0]);
                        if (time > this.newestTime) {
                            this.newestTime = time;
                        }

                        if (time < this.oldestTime) {
                            this.oldestTime = time;
                        }
                    }
                } else if (field == 0) {
                    this.playerName = fieldStr;
                } else if (field == 1) {
                    this.displayName = fieldStr;
                } else if (field == 2) {
                    // A non-numeric count, like a non-numeric time, throws out of parseRecords
                    // after rows has already been replaced. With fewer than four fields, the
                    // missing header fields keep their earlier values.
                    this.unreadCount = Integer.parseInt(fieldStr);
                } else if (field == 3) {
                    this.note = fieldStr;
                    // Row fields continue at index 6 so that field % 3 selects the column.
                    field = 5;
                }

                fieldStart = i + 1;
                ++field;
            }
            ++i;
        }
        if (row != null) {
            this.rows.addElement(row);
        }

        // Drops only the oldest row, so at most one row is trimmed per load even if more exceed
        // maxRows.
        if (this.rows.size() >= this.maxRows) {
            this.rows.removeElementAt(0);
        }

        this.loaded = true;
        return true;
    }

    /**
     * Returns null if any written field is null, such as the names before a load or a short row,
     * because the exception is caught here. Close failures are ignored.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            out.write(this.playerName.getBytes("UTF-8"));
            out.write(0);
            out.write(this.displayName.getBytes("UTF-8"));
            out.write(0);
            out.write(String.valueOf(this.unreadCount).getBytes("UTF-8"));
            out.write(0);
            out.write(this.note.getBytes("UTF-8"));
            out.write(0);

            for (int i = 0; i < this.rows.size(); ++i) {
                String[] row = (String[]) this.rows.elementAt(i);

                for (int j = 0; j < row.length; ++j) {
                    out.write(row[j].getBytes("UTF-8"));
                    out.write(0);
                }
            }

            byte[] bytes = out.toByteArray();
            try {
                out.close();
            } catch (IOException e) {
            }
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                }
            }
            return null;
        }
    }
}
