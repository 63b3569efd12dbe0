import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tile engine's rules: tile data by property flag, the map, and drawing it. */
public class TilesManagerTest {

    /**
     * No alpha byte, because drawn pixels are masked to 24 bits before they are compared.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    @BeforeClass
    public static void host() {
        // images need the host's device
        Phone.start().stop();
    }

    /** the property types of the stages: flags 1, 2, 4, 8, 16 holding 0, 1, 1, 4, 1 bytes */
    private static TilesManager stageTiles() {
        // A 352x416 screen with 16x16 tiles.
        TilesManager tiles = new TilesManager(352, 416, 16, 16);
        int[] sizes = {0, 1, 1, 4, 1};
        for (int i = 0; i < sizes.length; i++) {
            // Each new type returns the next bit as its flag: 1, 2, 4, 8, 16.
            assertEquals(1 << i, tiles.addTileType(sizes[i]));
        }
        // 84 tiles; those below 58 get the empty first type by default, as tiles 5 and 60 show
        // below.
        tiles.setupTilesIndex(84, 58);
        return tiles;
    }

    @Test
    public void tileDataIsFoundByItsFlag() {
        TilesManager tiles = stageTiles();
        // stage 2's tile 80: a wall byte, then a walker's four bytes
        tiles.editTile((byte) 80, 8 | 2, new byte[]{68, 2, 2, 8, 60, 4});
        // Byte 0 is the tile's own, and the types' bytes follow in rising flag order: flag 2's one
        // byte, then flag 8's four.
        assertArrayEquals(new byte[]{2}, tiles.getTileData(80, 2));
        assertArrayEquals(new byte[]{2, 8, 60, 4}, tiles.getTileData(80, 8));
        assertNull(tiles.getTileData(80, 4));
        assertTrue(tiles.hasTileFlag((byte) 80, 8));

        // With flag 2 absent, flag 8's bytes follow the first byte at once.
        tiles.editTile((byte) 74, 8, new byte[]{58, 1, 5, 61, 4});
        assertArrayEquals(new byte[]{1, 5, 61, 4}, tiles.getTileData(74, 8));

        // a default tile has the empty first type; the others none
        assertTrue(tiles.hasTileFlag((byte) 5, 1));
        // A type of size 0 gives an empty array, not null, so "flag without data" differs from "no
        // flag".
        assertArrayEquals(new byte[0], tiles.getTileData(5, 1));
        assertNull(tiles.getTileData(5, 2));
        assertFalse(tiles.hasTileFlag((byte) 60, 1));
    }

    @Test
    public void tilesAreReadByPositionAndTheMapIsMeasuredInTilesAndPixels() {
        TilesManager tiles = stageTiles();
        // 3 tiles wide and 2 high, stored row by row.
        tiles.addMap(3, 2, new byte[]{1, 2, 3, 4, 5, 6});
        tiles.setMap((byte) 0);
        assertEquals(1, tiles.getTileAt(0, 0));
        assertEquals(3, tiles.getTileAt(2, 0));
        assertEquals(4, tiles.getTileAt(0, 1));
        assertEquals(6, tiles.getTileAt(2, 1));
        assertEquals(-1, tiles.getTileAt(0, 2));
        // left of and above the map
        assertEquals(-1, tiles.getTileAt(-1, 1));
        assertEquals(-1, tiles.getTileAt(0, -1));
        assertEquals(3, tiles.getMapWidth(TilesManager.UNIT_TILES));
        // Pixels are tiles times the tile size: 3*16 = 48 and 2*16 = 32.
        assertEquals(48, tiles.getMapWidth(TilesManager.UNIT_PIXELS));
        assertEquals(2, tiles.getMapHeight(TilesManager.UNIT_TILES));
        assertEquals(32, tiles.getMapHeight(TilesManager.UNIT_PIXELS));
    }

    /** draws a 4x3 map of red, green and blue tiles of the given size on a 352x416 screen */
    private static int[] drawSmallMap(int[] drawn, int size) {
        TilesManager tiles = new TilesManager(352, 416, size, size);
        tiles.addTileType(0);
        tiles.setupTilesIndex(4, 4);
        tiles.addMap(4, 3, new byte[]{1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3});
        tiles.setMap((byte) 0);
        // Tile pieces lie side by side, piece i starting at x = i*size.
        Image strip = Image.createImage(3 * size, size);
        Graphics g = strip.getGraphics();
        int[] colors = {RED, GREEN, BLUE};
        for (int i = 0; i < 3; i++) {
            g.setColor(colors[i]);
            g.fillRect(i * size, 0, size, size);
        }
        tiles.loadTiles(strip);
        Image screen = Image.createImage(352, 416);
        g = screen.getGraphics();
        // The area around the map must read black (0), as the checks outside it expect.
        g.setColor(0);
        // The first four values drawMap returns are kept: an x and y offset, then the map's width
        // and height in pixels.
        System.arraycopy(tiles.drawMap(g, 0, 0), 0, drawn, 0, 4);
        int[] rgb = new int[352 * 416];
        screen.getRGB(rgb, 0, 352, 0, 0, 352, 416);
        for (int i = 0; i < rgb.length; i++) {
            // Drops alpha so pixels compare with the 24-bit colours.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** the small map's tiles, drawn from the left edge at the row top, in their colours */
    private static void assertTilesAt(int[] screen, int top, int size) {
        int[] colors = {RED, GREEN, BLUE};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                // Map value v shows strip piece v-1, so the colours run red, green, blue along the
                // data; each tile is sampled at its centre.
                assertEquals(colors[(row * 4 + col) % 3], screen[(top + row * size + size / 2) * 352 + col * size + size / 2]);
            }
        }
    }

    @Test
    public void aMapSmallerThanTheScreenIsCentred() {
        int[] drawn = new int[4];
        int[] screen = drawSmallMap(drawn, 16);
        // shorter: centred from top to bottom; narrower: drawn from the left edge
        assertArrayEquals(new int[]{0, -184, 64, 48}, drawn);
        assertTilesAt(screen, 184, 16);
        // 8 pixels above the map's top and below its bottom, at 184 + 48.
        assertEquals(0, screen[(184 - 8) * 352 + 8]);
        assertEquals(0, screen[(184 + 48 + 8) * 352 + 8]);

        // in the game mode 3, centred across too
        MainGame.counter = 3;
        try {
            screen = drawSmallMap(drawn, 16);
        } finally {
            MainGame.counter = 0;
        }
        // -144 = -(352 - 64)/2.
        assertArrayEquals(new int[]{-144, -184, 64, 48}, drawn);
        assertEquals(RED, screen[(184 + 8) * 352 + 144 + 8]);
        assertEquals(GREEN, screen[(184 + 24) * 352 + 144 + 8]);
        assertEquals(0, screen[(184 + 8) * 352 + 8]);
    }

    @Test
    public void tilesOfAnotherSizeAreCutAndDrawnAtThatSize() {
        int[] drawn = new int[4];
        int[] screen = drawSmallMap(drawn, 8);
        // 8-pixel tiles: 24 pixels tall, so (416 - 24)/2 = 196; 32 wide.
        assertArrayEquals(new int[]{0, -196, 32, 24}, drawn);
        assertTilesAt(screen, 196, 8);
        // nothing of a tile beyond the map's edge
        assertEquals(0, screen[(196 + 24 + 4) * 352 + 4]);
        assertEquals(0, screen[(196 + 4) * 352 + 32 + 4]);
    }
}
