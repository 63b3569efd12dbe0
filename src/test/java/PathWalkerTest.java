import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The walker's rules: reaching each waypoint, pausing every few frames, dropping the path at its end. */
public class PathWalkerTest {

    @Test
    public void walkerReachesEachWaypointThenDropsItsPath() {
        // A step of 3 divides neither 10 nor 7, so reaching each point exactly needs snapping.
        PathWalker walker = new PathWalker(0, 0, 0, 3);
        walker.step = 3;
        walker.setPath(new int[]{10, 0, 10, 7});
        StringBuffer visited = new StringBuffer();
        for (int i = 0; i < 200 && walker.path != null; i++) {
            walker.update();
            if (walker.x == 10 && (walker.y == 0 || walker.y == 7) && visited.toString().indexOf("(10," + walker.y + ")") < 0) {
                visited.append("(10," + walker.y + ")");
            }
        }
        // a step of 3 does not divide the distances: the walker snaps onto each waypoint
        assertEquals("(10,0)(10,7)", visited.toString());
        assertNull(walker.path);
        assertEquals(0, walker.pointsLeft);
        assertEquals(0, walker.pathIndexX);
        assertEquals(1, walker.pathIndexY);
        // An update without a path leaves the walker where it stopped.
        walker.update();
        assertEquals(10, walker.x);
        assertEquals(7, walker.y);
    }

    @Test
    public void walkerPausesAfterItsWalkingFrames() {
        PathWalker walker = new PathWalker(0, 0, 0, 1);
        // waitFrames is drawn between 15 and 40.
        assertTrue(walker.waitFrames >= 15 && walker.waitFrames <= 40);
        walker.setPath(new int[]{1000, 0});
        // At step 1 the walker moves one pixel per update, so x ends equal to waitFrames.
        for (int i = 0; i < walker.waitFrames; i++) {
            walker.update();
        }
        assertEquals(walker.waitFrames, walker.x);
        // the next 21 updates stand still, then it walks again
        for (int i = 0; i < 21; i++) {
            walker.update();
            assertEquals(walker.waitFrames, walker.x);
        }
        walker.update();
        assertEquals(walker.waitFrames + 1, walker.x);
    }
}
