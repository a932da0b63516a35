/*
 * Builds the game's resource index and data file from a line-based list. main strips comments and
 * blank lines and hands each line's words to read. read either opens a new entry with start, after
 * closing the open one with finish, or adds bytes to the open entry's stream. The open entry is
 * shared static state: its stream, its definition array, and its frames and menu rows. finish
 * appends the entry's bytes to the data as a new resource and records that resource's number in
 * the definition. main then writes the resource and entry tables to /a and the data to /d.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes src/main/resources/a and /d from src/main/pack/resources.txt; the list's header tells
 * its format. Run from the project root: java src/main/pack/Pack.java
 */
public class Pack {
    /**
     * Resource table: each row is {name, offset, length}, and a row's position is the number that
     * entries use to refer to it.
     */
    static final List<Object[]> resources = new ArrayList<>();
    /**
     * Definitions indexed by numeric id: element 0 is the type and later elements are resource
     * numbers or values; ids never defined stay null.
     */
    static final List<int[]> entries = new ArrayList<>();
    static final ByteArrayOutputStream data = new ByteArrayOutputStream();

    static ByteArrayOutputStream blob;
    static DataOutputStream out;
    /**
     * The open entry's definition, the same array stored in entries, so finish can set element 1
     * in place.
     */
    static int[] current;
    static int frames;
    /**
     * Non-null only while a menu is open, which is how finish tells a menu from other entries.
     */
    static List<int[]> menuItems;
    static List<int[]> menuSofts;

    public static void main(String[] args) throws IOException {
        // Resource 0 is a zero-length "d" at offset 0. Because its offset is not -1, it is always
        // appended and never matched by name.
        resource("d", 0, 0);
        // Resource 1 is eleven zero bytes at the start of /d; index gaps are written as pointing
        // here.
        blob(new byte[11]);
        for (String raw : Files.readAllLines(Paths.get("src/main/pack/resources.txt"))) {
            // Cuts from the first '#' to the end, so a comment-only line becomes empty and is
            // skipped.
            String line = raw.replaceAll("#.*", "").trim();
            if (line.length() > 0) {
                read(line.split("\\s+"));
            }
        }
        // Closes the last entry, which no later keyword would close.
        finish();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ix = new DataOutputStream(index);
        ix.writeShort(resources.size());
        for (Object[] r : resources) {
            ix.writeUTF((String) r[0]);
            ix.writeInt((Integer) r[1]);
            ix.writeInt((Integer) r[2]);
        }
        ix.writeShort(entries.size());
        for (int[] e : entries) {
            // Each entry is a type byte, then a byte counting the shorts after the first, then
            // shorts for elements 1 onward. A finished sprite {-4, 5, 2} writes -4, 1, 5, 2. A gap
            // writes -4, 0 and one short 1, which refers to resource 1.
            ix.writeByte(e == null ? -4 : e[0]);
            ix.writeByte(e == null ? 0 : e.length - 2);
            for (int i = 1; i < (e == null ? 2 : e.length); i++) {
                ix.writeShort(e == null ? 1 : e[i]);
            }
        }
        ix.writeShort(0);
        write("src/main/resources/a", index.toByteArray());
        write("src/main/resources/d", data.toByteArray());
    }

    static void read(String[] w) throws IOException {
        switch (w[0]) {
            case "text":
                finish();
                // Text entry: a zero byte, the two numbers in reverse of their order on the line,
                // then a zero int.
                start(w[1], -5);
                out.writeByte(0);
                out.writeShort(n(w[3]));
                out.writeShort(n(w[2]));
                out.writeInt(0);
                break;
            case "sprite":
                finish();
                start(w[1], -4);
                // Replaces the {-4, 0} that start registered. Element 2 is the image file's
                // resource number, reused if that name is already listed. Element 3 is the base
                // image slot that finish moves into the header.
                current = new int[] { -4, 0, resource(w[3], -1, -1), n(w[2]) };
                entry(w[1], current);
                break;
            case "frame":
                // Each frame record is 12 bytes: the first number, the frame's offset of 15 times
                // its index into the frame data, then four numbers. finish splits each record
                // after byte 4.
                out.writeShort(n(w[1]));
                out.writeShort(15 * frames++);
                for (int i = 2; i < 6; i++) {
                    out.writeShort(n(w[i]));
                }
                break;
            case "sound":
                finish();
                // Opens no stream, so element 1 stays 0 (resource 0), and the next finish returns
                // at once.
                entry(w[1], new int[] { -6, 0, resource(w[2], -1, -1) });
                break;
            case "menu":
                finish();
                // start clears menuItems, so the lists must be created after it.
                start(w[1], 0);
                out.writeByte(n(w[2]));
                out.writeShort(n(w[3]));
                out.writeShort(-1);
                menuItems = new ArrayList<>();
                menuSofts = new ArrayList<>();
                break;
            case "item":
                // Row {text id, run code, target}. The target defaults to -1 and finish writes it
                // only for run codes 2 and 3.
                menuItems.add(new int[] { n(w[1]), run(w[2]), w.length > 3 ? n(w[3]) : -1 });
                break;
            case "soft":
                menuSofts.add(new int[] { n(w[1]), n(w[2]), w[3].equals("true") ? 1 : 0, run(w[4]), w.length > 5 ? n(w[5]) : -1 });
                break;
            case "cutscenes":
                finish();
                start(w[1], 0);
                break;
            case "level":
                finish();
                start(w[1], 0);
                out.writeShort(n(w[2]));
                out.writeInt(n(w[3]));
                out.writeInt(n(w[4]));
                out.writeByte(n(w[5]));
                out.writeByte(n(w[6]));
                // Counts the trailing numbers: a ten-word line writes 3, then three bytes.
                out.writeByte(w.length - 7);
                for (int i = 7; i < w.length; i++) {
                    out.writeByte(n(w[i]));
                }
                break;
            case "theme":
                finish();
                start(w[1], 0);
                for (int i = 2; i < 6; i++) {
                    out.writeInt(n(w[i]));
                }
                break;
            default:
                // a cutscene line: its text ids, or "-" for none
                out.writeByte(w[0].equals("-") ? 0 : w.length);
                // The count includes the first word because the loop starts at 0; "-" writes a
                // zero count and no ids.
                for (int i = 0; i < w.length && !w[0].equals("-"); i++) {
                    out.writeShort(n(w[i]));
                }
        }
    }

    static int run(String word) {
        return word.equals("focus") ? 1 : word.equals("action") ? 2 : word.equals("menu") ? 3 : 0;
    }

    static int n(String word) {
        // Hexadecimal after "0x", otherwise decimal; any other word throws NumberFormatException.
        return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
    }

    static void start(String id, int type) {
        blob = new ByteArrayOutputStream();
        out = new DataOutputStream(blob);
        current = new int[] { type, 0 };
        frames = 0;
        // Cleared so that an entry following a menu is not written as a menu.
        menuItems = null;
        entry(id, current);
    }

    /** Closes the entry being written: its bytes become a resource in /d. */
    static void finish() throws IOException {
        if (blob == null) {
            return;
        }
        byte[] bytes = blob.toByteArray();
        // The header is 11 bytes (1 + 2 + 2 + 2 + 4). Each frame's data record is 15 bytes (1 + 8
        // + 4 + 2), which is why frame offsets step by 15.
        if (current[0] == -4) {
            // header: image count, base image slot, frame count, frame data size, two unused
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(head);
            h.writeByte(1);
            h.writeShort(current[3]);
            h.writeShort(frames);
            h.writeShort(15 * frames);
            h.writeInt(0);
            for (int f = 0; f < frames; f++) {
                h.write(bytes, f * 12, 4);
            }
            for (int f = 0; f < frames; f++) {
                h.writeByte(4);
                h.write(bytes, f * 12 + 4, 8);
                h.writeInt(0);
                h.writeShort(current[3]);
            }
            bytes = head.toByteArray();
            // indexOf finds the very array that was registered, because arrays compare by
            // identity. The replacement drops the base slot, which is now in the header, and
            // becomes {-4, blob, image} once element 1 is set below.
            entries.set(entries.indexOf(current), current = new int[] { -4, 0, current[2] });
        } else if (menuItems != null) {
            out.writeShort(menuItems.size());
            out.writeShort(menuSofts.size());
            out.writeInt(0);
            out.writeInt(0);
            for (int[] item : menuItems) {
                out.writeShort(item[0]);
                out.writeShort(-1);
                out.writeInt(0);
                out.writeByte(item[1]);
                if (item[1] >= 2) {
                    out.writeShort(item[2]);
                }
            }
            for (int[] soft : menuSofts) {
                out.writeByte(soft[0]);
                out.writeShort(soft[1]);
                out.writeBoolean(soft[2] == 1);
                out.writeByte(soft[3]);
                if (soft[3] >= 2) {
                    out.writeShort(soft[4]);
                }
            }
            // Taken again because the counts and rows were written after the first snapshot.
            bytes = blob.toByteArray();
        }
        // The bytes become the next resource; setting blob to null makes a second finish do
        // nothing.
        current[1] = blob(bytes);
        blob = null;
    }

    static int blob(byte[] bytes) throws IOException {
        // The offset is the current data size, so blobs lie back to back in /d in the order
        // entries finish.
        int r = resource("d", data.size(), bytes.length);
        data.write(bytes);
        return r;
    }

    static int resource(String name, int offset, int length) {
        for (int i = 0; i < resources.size(); i++) {
            Object[] r = resources.get(i);
            // Only a file reference (offset -1) is looked up by name; a new one is added with
            // offset and length -1.
            if (offset == -1 && r[0].equals(name)) {
                return i;
            }
        }
        resources.add(new Object[] { name, offset, length });
        return resources.size() - 1;
    }

    static void entry(String id, int[] def) {
        int i = n(id);
        // Pads with nulls up to the id; a repeated id overwrites the earlier definition.
        while (entries.size() <= i) {
            entries.add(null);
        }
        entries.set(i, def);
    }

    static void write(String path, byte[] bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(path)) {
            f.write(bytes);
        }
    }
}
