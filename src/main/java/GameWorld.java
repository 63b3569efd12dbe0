import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sellevan.microedition.game.GameView;

/**
 * The stage world: the tiles of the chosen stage from LevelData, its map drawn
 * by TilesManager and scrolled with the arrow keys, and its walkers, each
 * patrolling with a PathWalker between its tile and the tile its data names.
 */
public final class GameWorld extends GameView {

    private static final int TILE_SIZE = 16;
    private static final int SCROLL_STEP = 8;
    // data sizes of the tile property types, registered in this order as flags 1, 2, 4, 8, 16
    private static final int TYPE_SIZES[] = {0, 1, 1, 4, 1};
    // the property type of the tiles a walker stands on: its data holds the tile to walk to
    private static final int TYPE_WALKER = 8;

    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 2;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 8;
    private static final int KEY_BACK = 0x10000000;

    TilesManager tiles;
    Vector walkers = new Vector();
    int scrollX = 0;
    int scrollY = 0;

    public GameWorld(String name) throws IOException {
        super(name);
        tiles = new TilesManager(screenWidth, screenHeight, TILE_SIZE, TILE_SIZE);
        // Types must be registered before the stage entries are read, since dataSize sums the
        // registered sizes to know each entry's length.
        for (int i = 0; i < TYPE_SIZES.length; i++) {
            tiles.addTileType(TYPE_SIZES[i]);
        }

        // tile count, default tile count, then entries: tile, flags, data
        int stage[] = new LevelData().levelData[MainGame.borderLevel - 1];
        // Stage entries begin at index 4, after the two counts passed here and the two values
        // before them.
        tiles.setupTilesIndex(stage[2], stage[3]);
        for (int i = 4; i < stage.length;) {
            int flags = stage[i + 1];
            // An entry carries one byte more than the sizes registered for its flags. For example,
            // flags 8 give 1 + 4 = 5 bytes, so the whole entry spans 7 ints.
            byte data[] = new byte[1 + dataSize(flags)];
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) stage[i + 2 + j];
            }
            tiles.editTile((byte) stage[i], flags, data);
            // Tile, flags and data: skipping 2 + data.length lands on the next entry's tile.
            i += 2 + data.length;
        }

        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/map" + MainGame.borderLevel));
        int width = dis.readUnsignedByte();
        int height = dis.readUnsignedByte();
        byte layer[] = new byte[width * height];
        dis.readFully(layer);
        dis.close();
        tiles.addMap(width, height, layer);
        tiles.setMap((byte) 0);
        tiles.loadTiles(Image.createImage("/tiles.png"));

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte tile = tiles.getTileAt(x, y);
                if (tiles.hasTileFlag(tile, TYPE_WALKER)) {
                    // Bytes 1 and 2 of the data are the target tile's column and row.
                    byte target[] = tiles.getTileData(tile, TYPE_WALKER);
                    PathWalker walker = new PathWalker(x * TILE_SIZE, x * TILE_SIZE, y * TILE_SIZE, MainGame.volume + 1);
                    walker.step = MainGame.volume + 1;
                    // The path runs to the target tile and back to the walker's own tile, in
                    // pixels.
                    walker.pathBackup = new int[]{target[1] * TILE_SIZE, target[2] * TILE_SIZE, x * TILE_SIZE, y * TILE_SIZE};
                    walkers.addElement(walker);
                }
            }
        }
    }

    /** @return the data size of the property types a flag holds, as registered in the tiles */
    private int dataSize(int flags) {
        int size = 0;
        for (int i = 0; i < tiles.tileTypeCount; i++) {
            if (TilesManager.hasFlag(flags, tiles.tileBits[i])) {
                size += tiles.tileTypeSizes[i];
            }
        }
        return size;
    }

    protected void onStart() {
        resumeMusic();
    }

    /** plays the stage tune when music is on */
    public final void resumeMusic() {
        if (MainGame.level == 2) {
            GameView.playSound("world", -1, 0);
        }
    }

    protected void onUpdate() {
        // With a tick rate of 0 the canvas asks the MIDlet for the next view. Returning skips the
        // scrolling and walkers of this tick.
        if (isKeyPressed(KEY_BACK)) {
            MainGame.state = 0;
            setTickRate(0);
            return;
        }
        if (hasFlag(currentKeys, KEY_UP)) {
            scrollY -= SCROLL_STEP;
        }
        if (hasFlag(currentKeys, KEY_DOWN)) {
            scrollY += SCROLL_STEP;
        }
        if (hasFlag(currentKeys, KEY_LEFT)) {
            scrollX -= SCROLL_STEP;
        }
        if (hasFlag(currentKeys, KEY_RIGHT)) {
            scrollX += SCROLL_STEP;
        }
        // Max is taken after min, so a map narrower than the screen scrolls not at all. For
        // example, a 640-pixel map on a 352-pixel screen keeps scrollX in 0..288.
        scrollX = Math.max(0, Math.min(scrollX, tiles.getMapWidth(TilesManager.UNIT_PIXELS) - screenWidth));
        scrollY = Math.max(0, Math.min(scrollY, tiles.getMapHeight(TilesManager.UNIT_PIXELS) - screenHeight));

        for (int i = 0; i < walkers.size(); i++) {
            PathWalker walker = (PathWalker) walkers.elementAt(i);
            // A walker drops its path at the end, so it is set again from pathBackup, making it
            // patrol back and forth.
            if (walker.path == null) {
                walker.setPath(walker.pathBackup);
            }
            walker.update();
        }
        addStateFlags(FLAG_REPAINT);
    }

    protected void onRender(Graphics g) {
        g.setColor(0);
        // drawMap returns the map pixel position drawing started from. Walkers are shifted by it
        // so they stay on their tiles.
        int drawn[] = tiles.drawMap(g, scrollX, scrollY);
        g.setColor(0xFF0000);
        for (int i = 0; i < walkers.size(); i++) {
            PathWalker walker = (PathWalker) walkers.elementAt(i);
            g.fillRect(walker.x - drawn[0], walker.y - drawn[1], TILE_SIZE, TILE_SIZE);
        }
    }
}
