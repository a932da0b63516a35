/*
 * STAND-IN for the SDK's more-games page, which cannot be had. The page would take over the
 * screen and come back to nextState; this one has nothing to show and returns at once.
 */
package unnamed;

public class AppState {
    public static int nextState;

    public static void changeState() {
        System.out.println("more-games page stand-in: back to state " + nextState);
    }
}
