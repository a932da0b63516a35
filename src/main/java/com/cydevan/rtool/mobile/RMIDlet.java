/*
 * Runs the application lifecycle and a per-item purchase flow on top of Billing and the game
 * engine. showConfirm pauses the game and shows a form built from the prices, confirmMessages and
 * priceUnits entries at priceIndex. Confirming starts a worker thread whose run sends the payment
 * and shows a result form, and confirming that form either applies or cancels the purchase. Static
 * fields are shared with GameCanvas and GameLoop: formShown suppresses resume, show and hide
 * events while a form is up, and priceIndex must be set before showConfirm because run,
 * applyPurchase and cancelPurchase all read it.
 */
package com.cydevan.rtool.mobile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import unnamed.Billing;
import unnamed.GameConfig;
import unnamed.GameLoop;
import unnamed.GameState;
import unnamed.GameView;

public class RMIDlet extends Billing implements CommandListener, Runnable {
    public static RMIDlet instance;
    public static Display display;
    public static boolean purchased = false;
    public static boolean hiddenCarUnlocked = false;
    public static boolean sendSucceeded = false;
    /**
     * Set by showConfirm and cleared by returnToGame; startApp, showNotify and hideNotify read it
     * and send nothing to GameLoop while it is true.
     */
    public static volatile boolean formShown = false;
    public static boolean busy = false;

    private Form confirmForm = null;
    private Form resultForm = null;
    private volatile Thread worker;

    public static boolean soundOn = true;
    public static boolean carAvailable = true;
    public static boolean cheatMode = false;

    /**
     * Read at priceIndex in step with confirmMessages, priceUnits, failMessages and
     * successMessages, so all five arrays must keep three entries in the same order.
     */
    public static final int[] prices = { 3, 3, 6 };
    private String[] failMessages = { "购买失败！", "购买失败！", "购买失败！" };
    private String[] successMessages = {
            "购买成功，玩家可选择隐藏赛车进行游戏。",
            "购买成功，玩家金钱数增加20000，继续游戏。",
            "购买成功，玩家可继续游戏。"
    };
    public static final String[] confirmMessages = {
            "您不满足使用隐藏赛车的条件，按确认键购买隐藏赛车，本次收费",
            "按确认键购买20000游戏币，本次收费",
            "敬爱的用户，游戏目前为试用版，按确认键将激活为正式版；收费"
    };
    public static final String[] priceUnits = {
            "元，不会产生其他费用。",
            "元，不会产生其他费用。",
            "元，不会产生其他费用。"
    };

    /**
     * Selects the purchase, 0 to 2, for every array here and for the switches in applyPurchase and
     * cancelPurchase.
     */
    public static int priceIndex = 0;
    public static boolean redrawPending = false;

    public static int screenWidth = 176;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getHeight();

    public static Display currentDisplay = null;
    public static Displayable currentDisplayable = null;
    public static RMIDlet midletInstance = null;

    public static Command confirmCommand;
    public static Command backCommand;

    public static String productCode = "0004";
    public static GameView gameView = null;
    public static GameConfig gameConfig = null;

    public RMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        confirmCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 1);
    }

    /**
     * setRunning(false) and formShown are set before the display switches, so the canvas hide
     * callback that follows is ignored. For example, priceIndex 2 joins confirmMessages[2],
     * formatPrice(6) and priceUnits[2] into one text item.
     */
    public void showConfirm() {
        try {
            setRunning(false);
            formShown = true;
            // Drops any earlier form before allocating the new one, so the old form can be
            // collected first.
            if (confirmForm != null) {
                confirmForm = null;
                System.gc();
            }
            confirmForm = new Form("提示");
            confirmForm.append(confirmMessages[priceIndex]
                    + formatPrice(prices[priceIndex]) + priceUnits[priceIndex]);
            confirmForm.addCommand(confirmCommand);
            confirmForm.addCommand(backCommand);
            confirmForm.setCommandListener(this);
            display.setCurrent(confirmForm);
        } catch (Exception e) {
            System.out.println("this is a error:" + e.toString());
        }
    }

    /**
     * Dispatches on which form raised the command. On the confirm form, OK starts the payment
     * thread and Back cancels. On the result form only OK is handled: it sets host.screen back to
     * the canvas, and it applies the purchase only if the last run set sendSucceeded.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable.equals(confirmForm)) {
            if (command == confirmCommand) {
                startWorker();
            } else if (command == backCommand) {
                cancelPurchase();
            }
        } else if (displayable.equals(resultForm)) {
            if (command == confirmCommand) {
                host.screen = GameLoop.gameCanvas;
                if (sendSucceeded) {
                    applyPurchase(priceIndex);
                } else {
                    cancelPurchase();
                }
            }
        }
    }

    /**
     * Only clears the reference; the thread ends by returning from run, which calls this in its
     * finally block.
     */
    synchronized public void stopWorker() {
        if (worker != null) {
            worker = null;
        }
    }

    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Runs on the thread made by startWorker, keeping sendPayment off the thread that delivered
     * the command. sendSucceeded becomes true only after sendPayment returns without throwing; any
     * exception shows the fail message instead.
     */
    public void run() {
        sendSucceeded = false;
        try {
            String priceStr = formatPrice(prices[priceIndex]);
            String phoneInfo = getStatusText();
            System.out.println("price=" + priceStr);
            System.out.println(phoneInfo);
            // The item code is "000" plus priceIndex + 1, so index 2 sends "0003" with a price of
            // 6.
            sendPayment("000" + (priceIndex + 1), prices[priceIndex]);
            sendSucceeded = true;
            showResult(successMessages[priceIndex]);
        } catch (Exception e) {
            sendSucceeded = false;
            System.out.print("send fail");
            e.printStackTrace();
            showResult(failMessages[priceIndex]);
        } finally {
            stopWorker();
        }
    }

    /**
     * Called from the worker thread. It builds a fresh result form and makes it current through
     * host.display, then attaches this object as listener so its OK reaches commandAction.
     */
    private void showResult(String message) {
        if (resultForm != null) {
            resultForm = null;
            System.gc();
        }
        resultForm = new Form("发送结果");
        try {
            resultForm.deleteAll();
            resultForm.append(message);
            resultForm.addCommand(confirmCommand);
            host.display.setCurrent(resultForm);
            resultForm.setCommandListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call, with GameLoop.midlet still null, builds the engine and posts event 1.
     * Later calls are resumes and post event 3 only when no payment form is up.
     */
    public void startApp() {
        if (GameLoop.midlet == null) {
            GameLoop.midlet = this;
            midletInstance = this;
            currentDisplay = Display.getDisplay(this);
            initEngine();
            GameLoop.onCommand(1);
        } else if (!formShown) {
            GameLoop.onCommand(3);
        }
    }

    public void pauseApp() {
        GameLoop.onCommand(2);
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameLoop.shutdown();
    }

    /**
     * Each branch saves GameState immediately so the purchase survives a restart. Case 1 grants the
     * 20000 promised by its confirm text.
     */
    public void applyPurchase(int priceType) {
        // The switch reads priceIndex; commandAction passes priceIndex as priceType, so the two
        // agree.
        switch (priceIndex) {
            case 0:
                hiddenCarUnlocked = true;
                GameState.carUnlocked[3] = true;
                GameState.save();
                break;
            case 1:
                hiddenCarUnlocked = true;
                GameState.money += 20000;
                GameState.save();
                purchased = false;
                break;
            case 2:
                // Index 2 clears carAvailable when the purchase succeeds; cancelPurchase sets it
                // back to true for the same index.
                carAvailable = false;
                GameState.save();
                break;
        }
        returnToGame();
    }

    /**
     * Only index 2 changes state on cancel, by setting carAvailable to true; the other indexes
     * just return to the game.
     */
    public void cancelPurchase() {
        switch (priceIndex) {
            case 2:
                carAvailable = true;
                break;
        }
        returnToGame();
    }

    /**
     * Restores the canvas and drops both forms, then clears formShown so startApp and the canvas
     * show and hide callbacks reach GameLoop again.
     */
    private void returnToGame() {
        display.setCurrent(GameLoop.gameCanvas);
        confirmForm = null;
        resultForm = null;
        formShown = false;
    }

    public final void openWebsite() {
        try {
            platformRequest("http://wap.lewan.example");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs midletInstance and currentDisplay, which startApp sets just before calling it.
     */
    public void initEngine() {
        gameConfig = new GameConfig(midletInstance);
        gameConfig.setProductCode(productCode);
        gameConfig.configure(1, 1);
        gameView = new GameView(currentDisplay, gameConfig, currentDisplayable);
    }
}
