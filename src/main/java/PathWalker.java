import java.util.Random;

/**
 * Moves a point toward each waypoint in turn, pausing for 20 updates after every waitFrames moving
 * updates.
 */
public final class PathWalker {

    int startX;
    int x, y; //current point
    int stepX;
    int height, width;
    int offsetX, offsetY;
    int speed;
    int step = 1;    // Distance moved per update on each axis
    int frameCount = 0;
    boolean running = true;
    boolean pausing = false; // To pause a walker for a short time
    int pauseTicks = 0;
    int waitFrames = 0; // How many frames to walk until the next pause

    int hitCount;

    int lastX;
    int lastY;


    int pointsLeft;  // Number of waypoints left on the path.
    int[] path = null;    // Waypoints as x,y pairs.
    int[] pathBackup = null;
    int framesElapsed = 0;
    int pathIndexX = 0;
    int pathIndexY = 1;

    private Random random = new Random(System.currentTimeMillis());

    PathWalker(int startX, int x, int y, int speed) {
        this.startX = startX;
        this.x = x;
        this.y = y;
        this.speed = speed;
        // Walking frames before each pause, 15 to 40 inclusive.
        this.waitFrames = randomInRange(15, 40);


    }


    final int getAnchorY() {
        // The shift halves and rounds down: y 50 with height 21 gives 40.
        return y - (height >> 1);
    }

    final void setPath(int[] path) {
        this.path = path;
        // Two ints per waypoint, so a 6-element array gives 3 points. Waypoint indices are reset
        // only by clearPath.
        this.pointsLeft = this.path.length >> 1;
        this.framesElapsed = 0;
    }

    final void setPauseTicks(int ticks) {
        pausing = true;
        pauseTicks = ticks;
    }

    final void update() {
        if (pausing) {
            // A pause lasts pauseTicks updates, including this one.
            pauseTicks--;
            if (pauseTicks == 0) {
                pausing = false;
            }
            return;
        }

        // framesElapsed grows only on updates with a path, so without a path no pause is
        // triggered.
        if (framesElapsed == waitFrames) {
            setPauseTicks(20);
            framesElapsed = 0;
            return;
        }

        if (path != null) {
            framesElapsed++;

            //Advance the walker along the x-axis
            if (x > path[pathIndexX]) {
                x = x - step;
            } else if (x < path[pathIndexX]) {
                x = x + step;
            }

            // Prevents ping-pong effect
            if (Math.abs(x - path[pathIndexX]) < 2) {
                // Snapping within 1 unit stops overshoot: with step 2, x 11 toward 10 moves to 9,
                // then snaps to 10.
                x = path[pathIndexX];
            }

            //Advance the walker along the y-axis
            if (y > path[pathIndexY]) {
                y = y - step;
            } else if (y < path[pathIndexY]) {
                y = y + step;
            }

            // prevents ping-pong effect
            if (Math.abs(y - path[pathIndexY]) < 2) {
                y = path[pathIndexY];
            }

            // Check if my current coordinates == destination point
            if (x == path[pathIndexX] && y == path[pathIndexY]) {
                // Both axes must match before advancing; each waypoint takes two slots.
                pathIndexX += 2;  // point to next x point
                pathIndexY += 2; // point to next y point
                if (--pointsLeft <= 0) {    // if there are no points left drop the path
                    clearPath();
                }
            }

        }
    }

    final void clearPath() {
        path = null;
        pointsLeft = 0;
        pathIndexX = 0;
        pathIndexY = 1;
    }

    private int randomInRange(int min, int max) {
        // Inclusive range of max-(min-1) values: 15..40 gives 26 possible results.
        return Math.abs(random.nextInt()) % (max - (min - 1)) + min;
    }

}
