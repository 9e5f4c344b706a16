/*
 * Key codes of the phone: the arrows and the digit keys 2, 4, 6, 8 and 5 both steer, and either
 * soft key leaves the current screen. Codes are raw, as Canvas.keyPressed receives them.
 */
import javax.microedition.lcdui.Canvas;

public final class Keys {
    /**
     * Key state of the current screen; startGame and resumeGame clear it.
     */
    public static int keyState;

    public static boolean isLeft(int keyCode) {
        return keyCode == -3 || keyCode == Canvas.KEY_NUM4;
    }

    public static boolean isRight(int keyCode) {
        return keyCode == -4 || keyCode == Canvas.KEY_NUM6;
    }

    public static boolean isUp(int keyCode) {
        return keyCode == -1 || keyCode == Canvas.KEY_NUM2;
    }

    public static boolean isDown(int keyCode) {
        return keyCode == -2 || keyCode == Canvas.KEY_NUM8;
    }

    public static boolean isFire(int keyCode) {
        return keyCode == -5 || keyCode == Canvas.KEY_NUM5;
    }

    /**
     * The left and right soft keys.
     */
    public static boolean isExit(int keyCode) {
        return keyCode == -6 || keyCode == -7;
    }
}
