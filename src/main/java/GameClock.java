import java.util.Random;

/**
 * The game's clock: milliseconds since it was started or reset, less the time it spent paused.
 * The main clock is ticked once per frame, so now() gives the same value for the whole frame;
 * a clock that is never ticked (the effects' time source) answers now() with the running time.
 */
final class GameClock {

    static private final Random random = new Random();

    private long start = System.currentTimeMillis();
    private long pausedAt = -1;
    private int frameTime;
    private boolean ticked;

    // Wall-clock milliseconds, for frame pacing and load budgets.
    static long currentTime() {
        return System.currentTimeMillis();
    }

    // Any int, negative ones included.
    static int nextRandom() {
        return random.nextInt();
    }

    int getTime() {
        return (int) ((pausedAt >= 0 ? pausedAt : System.currentTimeMillis()) - start);
    }

    void tick() {
        frameTime = getTime();
        ticked = true;
    }

    int now() {
        return ticked ? frameTime : getTime();
    }

    void pause() {
        if (pausedAt < 0) {
            pausedAt = System.currentTimeMillis();
        }
    }

    void resume() {
        if (pausedAt >= 0) {
            start += System.currentTimeMillis() - pausedAt;
            pausedAt = -1;
        }
    }

    void reset() {
        start = System.currentTimeMillis();
        pausedAt = -1;
        frameTime = 0;
    }
}
