import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas. It hands painting, key presses and releases and being hidden or
 * shown on to the game's own statics.
 */
final class GameCanvas extends Canvas {

    GameCanvas() {
        setFullScreenMode(true);
    }

    // Called once per frame by the frame thread: paints the frame now.
    void tick() {
        repaint();
        serviceRepaints();
    }

    void refresh() {
        repaint();
    }

    protected void paint(Graphics g) {
        AppTHQPrison.render(g, 0, 0);
    }

    protected void keyPressed(int keyCode) {
        AppTHQPrison.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQPrison.keyReleased(keyCode);
    }

    // holdPause suspends the game on every other call: on hiding, not on the showing after it.
    // The first show, when the game starts, follows no hide, so it is not counted.
    private boolean hidden;

    protected void hideNotify() {
        hidden = true;
        AppTHQPrison.holdPause();
    }

    protected void showNotify() {
        if (hidden) {
            hidden = false;
            AppTHQPrison.holdPause();
        }
    }
}
