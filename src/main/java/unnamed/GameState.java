package unnamed;

import com.cydevan.rtool.mobile.RMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The saved game, the level tables, the drawing helpers that menus share, and the game screen.
 * States: 1 race, 2 and 3 before a race, 5 result, 6 cutscene, 7 all levels done.
 */
public class GameState extends Widget {
    public static int state = 0;
    /** 0 career, 1 single race, 2 time trial. */
    public static int mode = 0;
    /** Career levels won so far; 12 means all done. */
    public static int progress = 0;
    public static int level = 0;
    /** The state that action 15 (continue) returns to, and the one kept by the in-game menu. */
    public static int resumeState = 0;
    public static int savedState = 0;
    public static int theme = 0;
    /** The car, 0 to 3. */
    public static int variant = 0;
    public static int trailType = 0;
    /** Metric units when set. */
    public static boolean optionFlag = false;
    public static int highScore = 0;
    public static int totalPoints = 0;
    public static int[] levelTimes = new int[12];
    public static short[][] cutscenes = new short[12][0];
    /** Time trial: the session's best time and the last time, -1 for none. */
    public static int[] marks = { -1, -1 };
    public static boolean dirty = true;
    public static int ticks = 0;
    /** 0 when the last race beat the level's time, else 1. */
    public static int outcome = 0;
    /** The level and theme entries loaded for the race, released by GameMidlet.clearAll. */
    public static int[] extraResources = { -1, -1 };
    public static boolean allUnlocked = false;
    /** Corner size of the boxes drawn by drawBox. */
    public static int boxStyle = 6;
    public static int[] timeParts = new int[3];
    public static int money = 0;
    public static boolean[] carUnlocked = { true, false, false, false };

    private static final int START_MONEY = 1000;
    private static final Font font = Font.getFont(32, 0, 0);

    /**
     * Reads the saved game from record store "G"; without one, the defaults of a new career.
     */
    public static void reset() {
        GameMidlet.moreGamesShown = false;
        clearSave();
        resetStats();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameLoop.readRecord("G")));
            GameMidlet.moreGamesShown = in.readBoolean();
            progress = in.readByte();
            level = in.readByte();
            resumeState = in.readByte();
            savedState = in.readByte();
            money = in.readInt();
            for (int i = 0; i < carUnlocked.length; i++) {
                carUnlocked[i] = in.readBoolean();
            }
            variant = in.readByte();
            RMIDlet.carAvailable = in.readBoolean();
            optionFlag = in.readBoolean();
            highScore = in.readInt();
            totalPoints = in.readInt();
            for (int i = 0; i < levelTimes.length; i++) {
                levelTimes[i] = in.readInt();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Saves the game; a saved game counts as a career from then on.
     */
    public static void save() {
        GameMidlet.moreGamesShown = true;
        saveRecord("G", false);
    }

    /**
     * Writes the game to record store name. A fresh record is written without the career mark.
     * A result or cutscene is saved as the screen that follows it.
     */
    public static void saveRecord(String name, boolean fresh) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(!fresh && GameMidlet.moreGamesShown);
            out.writeByte(progress);
            out.writeByte(level);
            int next = mode == 0 && progress >= GameMidlet.levelIds.length ? 7 : 2;
            out.writeByte(resumeState == 5 || resumeState == 6 ? next : resumeState);
            out.writeByte(savedState == 5 || savedState == 6 ? next : savedState);
            out.writeInt(money);
            for (int i = 0; i < carUnlocked.length; i++) {
                out.writeBoolean(carUnlocked[i]);
            }
            out.writeByte(variant);
            out.writeBoolean(RMIDlet.carAvailable);
            out.writeBoolean(optionFlag);
            out.writeInt(highScore);
            out.writeInt(totalPoints);
            for (int i = 0; i < levelTimes.length; i++) {
                out.writeInt(levelTimes[i]);
            }
            GameLoop.writeRecord(bytes.toByteArray(), name);
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the career: progress, the game to continue, money and the bought cars. The paid
     * car 3 stays.
     */
    public static void clearSave() {
        progress = 0;
        level = 0;
        resumeState = 0;
        savedState = 0;
        money = START_MONEY;
        variant = 0;
        carUnlocked[1] = false;
        carUnlocked[2] = false;
    }

    public static void resetStats() {
        highScore = 0;
        totalPoints = 0;
        for (int i = 0; i < levelTimes.length; i++) {
            levelTimes[i] = 0;
        }
    }

    /**
     * Clears every table: the scores, the best times and the time trial's marks.
     */
    public static void resetAll() {
        resetStats();
        marks[0] = -1;
        marks[1] = -1;
    }

    /**
     * Drops the race in progress.
     */
    public static void resetSession() {
    }

    /**
     * Reads the level table (entry 53): per level, its cutscene's text ids.
     */
    public static void init() {
        byte[] data = (byte[]) SpriteBank.get(53);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < cutscenes.length; i++) {
                cutscenes[i] = new short[in.readByte()];
                for (int j = 0; j < cutscenes[i].length; j++) {
                    cutscenes[i][j] = in.readShort();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void loadLevel(int entry, int index) {
    }

    public static void loadTheme(int entry) {
    }

    public static void cleanup() {
    }

    public static void begin() {
    }

    public void enterLevel(int index) {
    }

    public void rebuild() {
    }

    /**
     * Splits a time in milliseconds into minutes, seconds and hundredths.
     */
    public static void splitTime(int ms) {
        timeParts[0] = ms / 60000;
        timeParts[1] = ms / 1000 % 60;
        timeParts[2] = ms % 1000 / 10;
    }

    /**
     * The height above the soft-key bar.
     */
    public static int getScreenHeight() {
        return Widget.screenHeight - font.getHeight() - 4;
    }

    /**
     * Draws the parts of a box: 1 the body, 2 a shine over its upper half, 4 the outline, 8 a
     * shadow, 16 round corners of size style. The body and shine cover alpha percent of what lies
     * beneath; light brightens the colour and sunken puts the shine at the bottom.
     */
    public static void drawBox(int x, int y, int w, int h, byte parts, boolean light, int alpha, int color,
            boolean sunken, int style, Graphics g) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (light) {
            color = blend(color, 0xFFFFFF, 40);
        }
        int arc = (parts & 16) != 0 ? style : 0;
        if ((parts & 8) != 0) {
            g.setColor(0);
            g.fillRoundRect(x + 2, y + 2, w, h, arc, arc);
        }
        if ((parts & 1) != 0) {
            fillAlpha(g, x, y, w, h, color, alpha);
        }
        if ((parts & 2) != 0) {
            fillAlpha(g, x + 1, sunken ? y + h / 2 : y + 1, w - 2, h / 2 - 1, blend(color, 0xFFFFFF, 25), alpha);
        }
        if ((parts & 4) != 0) {
            g.setColor(blend(color, 0xFFFFFF, 60));
            g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
        }
    }

    private static void fillAlpha(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int argb = (alpha >= 100 ? 255 : alpha * 255 / 100) << 24 | color & 0xFFFFFF;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    /**
     * Mixes percent of b into a, channel by channel.
     */
    private static int blend(int a, int b, int percent) {
        int out = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = a >> shift & 255;
            int cb = b >> shift & 255;
            out |= (ca + (cb - ca) * percent / 100) << shift;
        }
        return out;
    }

    /**
     * The panel behind text screens.
     */
    public static void drawPanel(int x, int y, int w, int h, Graphics g) {
        g.setColor(0x1E2A42);
        g.fillRect(x, y, w, h);
        g.setColor(0x9CBFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws the labels of soft keys left and right (text 1 + id each, -1 for none) at the bottom
     * corners; a pressed key is drawn yellow.
     */
    public static void drawSoftKeys(Graphics g, boolean leftDown, boolean rightDown, int left, int right) {
        g.setFont(font);
        int y = Widget.screenHeight - 2;
        if (left != -1) {
            g.setColor(leftDown ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(SpriteBank.getString(1 + left), 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != -1) {
            g.setColor(rightDown ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(SpriteBank.getString(1 + right), Widget.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
