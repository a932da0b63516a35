/*
 * STAND-IN for the publisher's billing SDK, which cannot be had: the base MIDlet that RMIDlet
 * extends. It keeps the host's display and screen, formats prices and reports its status, and
 * answers every payment as unpaid by throwing. Only a test's own call to setPaying(true) makes
 * sendPayment return as paid.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class Billing extends MIDlet {

    /** The host's display and the screen it returns to after a payment. */
    public static class Host {
        public Display display;
        public Displayable screen;
    }

    private static boolean paying = false;

    public Host host = new Host();
    private boolean running = true;

    public Billing() {
        host.display = Display.getDisplay(this);
    }

    /** For tests only: the stand-in pays when set, and refuses otherwise. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String formatPrice(int price) {
        return String.valueOf(price);
    }

    public String getStatusText() {
        return "billing stand-in: " + (running ? "running" : "stopped") + ", " + (paying ? "paying" : "unpaid");
    }

    public void sendPayment(String productId, int price) throws Exception {
        if (!paying) {
            throw new Exception("billing stand-in: payment " + productId + " not made");
        }
    }
}
