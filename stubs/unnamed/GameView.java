/*
 * STAND-IN for the ad SDK's view, which cannot be had. It shows no ads: it is ready as soon as
 * it has a display and a configuration, and keeps the canvas that the game hands it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class GameView {
    private final Display display;
    private final GameConfig config;
    public Displayable canvas;

    public GameView(Display display, GameConfig config, Displayable canvas) {
        this.display = display;
        this.config = config;
        this.canvas = canvas;
    }

    public boolean isReady() {
        return display != null && config != null;
    }
}
