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
    public static boolean metricUnits = false;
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

    private static final int startMoney = 1000;
    private static final int[] prices = { 0, 2000, 5000, 0 };
    /** Top speeds in mm/s. */
    private static final int[] topSpeeds = { 55000, 62000, 70000, 80000 };
    private static final int[] carColors = { 0xD02020, 0x2040D0, 0x20A040, 0xE0B000 };
    private static int trackLength = 0;
    private static int parTime = 0;
    private static int prize = 0;
    private static byte[] curves = new byte[0];
    private static int[] colors = new int[4];
    /** The race: metres times 1000 driven, the car's place across the road (+-1000 on it), mm/s. */
    static int distance;
    private static int position;
    private static int speed;
    static int raceTime;
    private static int points;
    private static int keys;
    static boolean menuOpen;
    private static int menuChoice;
    private static int frame;
    private static ItemLayout screen;
    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Reads the saved game from record store "G"; without one, the defaults of a new career.
     */
    public static void reset() {
        GameMidlet.careerSaved = false;
        clearSave();
        resetStats();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameLoop.readRecord("G")));
            GameMidlet.careerSaved = in.readBoolean();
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
            metricUnits = in.readBoolean();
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
        GameMidlet.careerSaved = true;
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
            out.writeBoolean(!fresh && GameMidlet.careerSaved);
            out.writeByte(progress);
            boolean shown = resumeState == 5 || resumeState == 6;
            out.writeByte(shown && mode == 0 ? Math.min(progress, GameMidlet.levelIds.length - 1) : level);
            int next = afterResult();
            out.writeByte(shown ? next : resumeState);
            out.writeByte(savedState == 5 || savedState == 6 ? next : savedState);
            out.writeInt(money);
            for (int i = 0; i < carUnlocked.length; i++) {
                out.writeBoolean(carUnlocked[i]);
            }
            out.writeByte(variant);
            out.writeBoolean(RMIDlet.carAvailable);
            out.writeBoolean(metricUnits);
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
        money = startMoney;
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
     * Drops the race in progress: the next race starts from its beginning.
     */
    public static void resetSession() {
        GameMidlet.levelLoaded = false;
        menuOpen = false;
        raceTime = 0;
        distance = 0;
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

    /**
     * Reads a level entry: its length in metres, the time to beat, the prize, its theme, its
     * trail type and one curve (-3 to 3) per 100 metres.
     */
    public static void loadLevel(int entry, int index) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) SpriteBank.get(entry)));
            trackLength = in.readShort();
            parTime = in.readInt();
            prize = in.readInt();
            theme = in.readByte();
            trailType = in.readByte();
            curves = new byte[in.readByte()];
            in.readFully(curves);
            extraResources[0] = entry;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads a theme entry: the colours of the sky, the grass, the road and its stripes.
     */
    public static void loadTheme(int entry) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) SpriteBank.get(entry)));
            for (int i = 0; i < colors.length; i++) {
                colors[i] = in.readInt();
            }
            extraResources[1] = entry;
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the laid-out text of the screen.
     */
    public static void cleanup() {
        screen = null;
    }

    /**
     * Starts the state just entered: a fresh screen, the first cutscene frame, the in-game menu
     * closed. Continue comes back to a screen before a race, to the ending, or to the race.
     */
    public static void begin() {
        dirty = true;
        frame = 0;
        menuOpen = false;
        keys = 0;
        if (state == 5) {
            // a result entered afresh, from the career menu, goes on to what follows it
            state = afterResult();
        }
        resumeState = state == 6 ? 2 : state;
    }

    /**
     * The screen that follows a result: the ending once the career is won, else the next race.
     */
    private static int afterResult() {
        return mode == 0 && progress >= GameMidlet.levelIds.length ? 7 : 2;
    }

    /**
     * The curve of the 100 metres the car is on.
     */
    private static int curve() {
        return curves.length == 0 ? 0 : curves[Math.min(distance / 100000, curves.length - 1)];
    }

    /**
     * Puts the car at the start of the level.
     */
    public void enterLevel(int index) {
        distance = 0;
        position = 0;
        speed = 0;
        raceTime = 0;
    }

    /**
     * Lays out the text of the current screen.
     */
    public void rebuild() {
        dirty = false;
        StringBuffer text = new StringBuffer();
        switch (state) {
            case 2:
            case 3:
                text.append(SpriteBank.getString(GameMidlet.levelIds[level])).append('#');
                text.append(SpriteBank.formatString(60, new String[] { "" + money })).append('#');
                text.append(SpriteBank.formatString(61, new String[] { SpriteBank.getString(62 + variant) })).append('#');
                if (carUnlocked[variant]) {
                    text.append(SpriteBank.getString(67));
                } else if (variant == 3) {
                    text.append(SpriteBank.getString(68));
                } else {
                    text.append(SpriteBank.formatString(66, new String[] { "" + prices[variant] }));
                }
                if (RMIDlet.purchased) {
                    text.append('#').append(SpriteBank.getString(69));
                    if (state == 2) {
                        text.append('#').append(SpriteBank.getString(70));
                    }
                }
                text.append("##").append(SpriteBank.getString(71));
                break;
            case 5:
                // the race's texts, released when the result was left for the menu
                SpriteBank.get(74);
                text.append(SpriteBank.getString(outcome == 0 ? 88 : 89)).append('#');
                text.append(SpriteBank.formatString(90, new String[] { time(raceTime) })).append('#');
                text.append(SpriteBank.formatString(91, new String[] { time(parTime) })).append('#');
                text.append(SpriteBank.formatString(92, new String[] { "" + points })).append('#');
                if (outcome == 0) {
                    text.append(SpriteBank.formatString(93, new String[] { "" + prize })).append('#');
                }
                text.append(SpriteBank.formatString(94, new String[] { time(levelTimes[level]) }));
                if (mode == 2) {
                    text.append('#').append(SpriteBank.formatString(95, new String[] { time(marks[0]) }));
                }
                break;
            case 6:
                text.append(SpriteBank.getString(cutscenes[level][frame]));
                break;
            case 7:
                text.append(SpriteBank.getString(72));
                break;
        }
        screen = new ItemLayout(text.toString(), Widget.screenWidth - 20, 0);
    }

    private static String time(int ms) {
        splitTime(ms);
        return timeParts[0] + ":" + (timeParts[1] < 10 ? "0" : "") + timeParts[1] + "." + (timeParts[2] < 10 ? "0" : "") + timeParts[2];
    }

    public void paint(Graphics g) {
        int w = Widget.screenWidth;
        int h = Widget.screenHeight;
        g.setClip(0, 0, w, h);
        if (state == 1) {
            paintRace(g, w, h);
            return;
        }
        if (dirty || screen == null || state == 2 || state == 3) {
            rebuild();
        }
        drawPanel(0, 0, w, h, g);
        screen.draw(g, w - screen.width >> 1, getScreenHeight() - screen.height >> 1, 0xFFFFFF, 0);
        drawSoftKeys(g, false, false, 4, state == 2 || state == 3 || state == 6 ? 6 : -1);
    }

    private void paintRace(Graphics g, int w, int h) {
        int horizon = h / 3;
        g.setColor(colors[0]);
        g.fillRect(0, 0, w, horizon);
        g.setColor(colors[1]);
        g.fillRect(0, horizon, w, h - horizon);
        int curve = curve();
        for (int y = horizon; y < h; y += 4) {
            // near rows are wide and follow the car; far rows bend with the curve
            int near = (y - horizon) * 1000 / (h - horizon);
            int half = 8 + near * w * 45 / 100000;
            int far = 1000 - near;
            int centre = w / 2 - position * half / 1000 + curve * far * far / 1000 * w / 8000;
            g.setColor(colors[2]);
            g.fillRect(centre - half, y, 2 * half, 4);
            if ((distance / 4000 + 20000 / (near + 40) & 1) == 0) {
                g.setColor(colors[3]);
                g.fillRect(centre - half / 20, y, half / 10 + 1, 4);
            }
        }
        g.setColor(carColors[variant]);
        g.fillRect(w / 2 - 16, h - 60, 32, 22);
        g.setColor(0);
        g.fillRect(w / 2 - 18, h - 42, 8, 6);
        g.fillRect(w / 2 + 10, h - 42, 8, 6);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(SpriteBank.getString(87) + " " + time(raceTime), 2, 2, Graphics.TOP | Graphics.LEFT);
        int shown = metricUnits ? speed * 36 / 10000 : speed * 2237 / 1000000;
        g.drawString(shown + " " + SpriteBank.getString(metricUnits ? 85 : 86), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawRect(2, 20, w - 5, 4);
        g.fillRect(2, 20, (w - 5) * Math.min(distance / 1000, trackLength) / Math.max(trackLength, 1), 4);
        if (menuOpen) {
            drawBox(w / 2 - 60, h / 2 - 40, 120, 80, (byte) 31, false, 100, 0x1E2A42, false, boxStyle, g);
            for (int i = 0; i < 3; i++) {
                g.setColor(i == menuChoice + 1 ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(SpriteBank.getString(82 + i), w / 2, h / 2 - 34 + 24 * i, Graphics.TOP | Graphics.HCENTER);
            }
            drawSoftKeys(g, false, false, 4, 6);
        } else {
            drawSoftKeys(g, false, false, -1, 10);
        }
    }

    /**
     * Keys: 1 up, 2 down, 3 left, 4 right, 5 and 6 the soft keys, 7 select.
     */
    public void onPressed(int key) {
        if (key >= 1 && key <= 4) {
            keys |= 1 << key;
        }
        boolean select = key == 5 || key == 7;
        switch (state) {
            case 1:
                if (!menuOpen) {
                    if (key == 6) {
                        menuOpen = true;
                        menuChoice = 0;
                        savedState = 1;
                    }
                } else if (key == 1 || key == 2) {
                    menuChoice = 1 - menuChoice;
                } else if (key == 6 || select && menuChoice == 0) {
                    GameLoop.postEvent(15, this);
                } else if (select) {
                    leave();
                }
                break;
            case 2:
            case 3:
                if (key == 3 || key == 4) {
                    variant = (variant + (key == 4 ? 1 : 3)) % 4;
                } else if (select) {
                    start();
                } else if (key == 6) {
                    leave();
                }
                break;
            case 5:
                if (select && ticks > 300) {
                    if (mode == 0) {
                        state = 0;
                        GameLoop.postEvent(21, this);
                    } else {
                        state = mode == 2 ? 3 : 2;
                        GameLoop.postEvent(12, this);
                    }
                }
                break;
            case 6:
                if ((select || key == 6) && ticks > 300) {
                    dirty = true;
                    if (key == 6 || ++frame >= cutscenes[level].length) {
                        frame = cutscenes[level].length - 1;
                        resumeState = 2;
                        GameLoop.postEvent(15, this);
                    }
                }
                break;
            case 7:
                if (select && ticks > 300) {
                    GameLoop.postEvent(8, this);
                }
                break;
        }
    }

    public void onReleased(int key) {
        if (key >= 1 && key <= 4) {
            keys &= ~(1 << key);
        }
    }

    /**
     * Before a race: a locked hidden car, a car that costs more than the money, or a level past
     * the first three in the trial stops the start; each but the second asks for a payment.
     */
    private void start() {
        if (variant == 3 && !carUnlocked[3]) {
            pay(0);
            return;
        }
        if (!carUnlocked[variant]) {
            if (money < prices[variant]) {
                RMIDlet.purchased = true;
                return;
            }
            money -= prices[variant];
            carUnlocked[variant] = true;
            save();
        }
        if (level >= 3 && RMIDlet.carAvailable) {
            pay(2);
            return;
        }
        resumeState = 1;
        GameLoop.postEvent(15, this);
    }

    private static void pay(int item) {
        RMIDlet.priceIndex = item;
        RMIDlet.cheatMode = true;
    }

    /**
     * Back to the main menu; continue returns to this screen, also after a restart.
     */
    private void leave() {
        savedState = state;
        state = 0;
        save();
        GameLoop.postEvent(8, this);
    }

    /**
     * The race: up speeds up, down brakes, left and right steer, and the curve pushes the car
     * outwards. Off the road the car keeps at most half its top speed.
     */
    public void advance(int dt) {
        ticks += dt;
        if (state != 1 || menuOpen || !GameMidlet.levelLoaded) {
            return;
        }
        raceTime += dt;
        int top = topSpeeds[variant];
        if ((keys & 2) != 0) {
            speed += 18 * dt;
        } else if ((keys & 4) != 0) {
            speed -= 40 * dt;
        } else {
            speed -= 6 * dt;
        }
        if (Math.abs(position) > 1000) {
            top /= 2;
        }
        speed = Math.max(0, Math.min(speed, Math.max(top, speed - 40 * dt)));
        if ((keys & 8) != 0) {
            position -= 2 * dt;
        }
        if ((keys & 16) != 0) {
            position += 2 * dt;
        }
        int curve = curve();
        position += curve * speed / 1000 * 6 * dt / 1000;
        position = Math.max(-1600, Math.min(position, 1600));
        distance += speed * dt / 1000;
        if (distance >= trackLength * 1000) {
            finish(raceTime);
        }
    }

    /**
     * Ends the race in time ms: the outcome, the best time, the points and, on a win, the prize and
     * in the career the next level. The result follows through action 15.
     */
    static void finish(int ms) {
        raceTime = ms;
        outcome = ms < parTime ? 0 : 1;
        points = Math.max(0, (2 * parTime - ms) / 10);
        totalPoints += points;
        highScore = Math.max(highScore, points);
        if (levelTimes[level] == 0 || ms < levelTimes[level]) {
            levelTimes[level] = ms;
        }
        if (outcome == 0) {
            money += prize;
            if (mode == 0 && level == progress) {
                progress++;
            }
        }
        if (mode == 2) {
            marks[1] = ms;
            if (marks[0] < 0 || ms < marks[0]) {
                marks[0] = ms;
            }
        }
        GameMidlet.levelLoaded = false;
        dirty = true;
        resumeState = 5;
        savedState = 0;
        GameLoop.postEvent(27, null);
        GameLoop.postEvent(15, null);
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
     * The height of the canvas.
     */
    public static int getScreenHeight() {
        return Widget.screenHeight;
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
        if (alpha >= 100) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        int[] row = new int[w];
        int argb = alpha * 255 / 100 << 24 | color & 0xFFFFFF;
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
