/*
 * STAND-IN for the ad SDK's configuration, which cannot be had. It only keeps what the game
 * hands it: the MIDlet, the product code and the two configure values.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameConfig {
    public final MIDlet midlet;
    public String productCode;
    public int mode;
    public int placement;

    public GameConfig(MIDlet midlet) {
        this.midlet = midlet;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void configure(int mode, int placement) {
        this.mode = mode;
        this.placement = placement;
    }
}
