import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds tile images, per-tile property data and a list of row-major maps of tile indices, and
 * draws the current map at a scroll offset.
 */
public final class TilesManager {

    //managing tile property (aware of 32bit)
    int tileBits[] = {1, 2, 4, 8, 16, 32, 64, 128};
    int tileTypeCount = 0;
    int tileTypeSizes[] = new int[8];

    //declaring static indexs
    public static byte WIDTH_INDEX = 0;
    public static byte HEIGHT_INDEX = 1;

    //tile sets data
    int tileFlags[] = null;
    byte tileData[][] = null;

    //map data
    int mapCount = 0;
    int mapSizes[][] = null;
    byte mapLayers[][] = null;

    //General var
    Image tileImages[] = null;
    public int tileWidth, tileHeight, mapIndex, screenWidth, screenHeight;

    //drawing state
    int firstRow = 0;
    int firstCol = 0;
    int endCol = 0;
    int endRow = 0;
    int baseCol = 0;
    int baseRow = 0;
    int index = 0;
    int mappingValue = 0;
    int visibleCols = 0;
    int visibleRows = 0;
    int lastCols = 0;
    int lastRows = 0;

    /**
     * Tells the getMapWidth or getMapHeight
     * to return the data in pixels
     */
    public static byte UNIT_PIXELS = 0;
    /**
     * tell the getMapWidth() or getMapHeight()
     * to return the data in tiles
     */
    public static byte UNIT_TILES = 1;

    /**
     * Constructor
     * @param  screenWidth  the width of screen in pixels
     * @param  screenHeight the height of screen in pixels
     * @param  tileWidth    the specified width of tile in pixels
     * @param  tileHeight    the specified height of tile in pixels
     */
    TilesManager(int screenWidth, int screenHeight, int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Whole tiles that fit on screen, rounded down: 176/16 = 11. drawMap adds one more when
        // the offset is not tile-aligned.
        baseCol = this.screenWidth / this.tileWidth;
        baseRow = this.screenHeight / this.tileHeight;
    }

    /**
     * Function to setup the custom tiles properties size
     * Registers a new tile property type holding sizeOfTile bytes of data
     * @return the flag of the new type, a value that is 2^n (n from 0 to 7)
     */
    final int addTileType(int sizeOfTile) {
        int type = -1;

        // The nth call gets bit n and reserves sizeOfTile bytes for that type; from the ninth call
        // on, the returned type stays -1.
        switch (tileTypeCount) {
            case 0:
                tileTypeSizes[0] = sizeOfTile;
                type = tileBits[0];
                break;
            case 1:
                tileTypeSizes[1] = sizeOfTile;
                type = tileBits[1];
                break;
            case 2:
                tileTypeSizes[2] = sizeOfTile;
                type = tileBits[2];
                break;
            case 3:
                tileTypeSizes[3] = sizeOfTile;
                type = tileBits[3];
                break;
            case 4:
                tileTypeSizes[4] = sizeOfTile;
                type = tileBits[4];
                break;
            case 5:
                tileTypeSizes[5] = sizeOfTile;
                type = tileBits[5];
                break;
            case 6:
                tileTypeSizes[6] = sizeOfTile;
                type = tileBits[6];
                break;
            case 7:
                tileTypeSizes[7] = sizeOfTile;
                type = tileBits[7];
                break;
        }

        tileTypeCount++;
        if (tileTypeCount > 8) {
            System.out.println(" ERROR in TilesManager.addNewTileType(): Defined >8 tile property type!");
        }
        return type;
    }

    /**
     * Important function that is heavily relies on other function
     * @param  type  value of 2^n (starting from 0,1,2,...,7 (0-255)).
     * @return data of byte[] that is defined under
     * property type for given tile index
     */
    final byte[] getTileData(int tileIndex, int type) {
        //check if tileIndex has such property first
        if (!hasFlag(tileFlags[tileIndex], type)) {
            return null;
        }

        //hits here means it has property :)
        //specify and find the property
        byte returning[] = null;
        // Tile data layout: byte 0 is a redirect index, followed by each flagged type's bytes in
        // ascending bit order. With flags 1|4 and sizes 2 and 3, type 1 sits at bytes 1-2 and type
        // 4 at bytes 3-5.
        int tempIndex = 1;//must start at 1 since 0 only indicates status
        for (int i = 0; i < tileBits.length; i++) {

            if (hasFlag(tileFlags[tileIndex], tileBits[i])) {
                if (tileBits[i] == type) {

                    // The result is a new copy, so changing it leaves tileData untouched.
                    returning = new byte[tileTypeSizes[i]];
                    System.arraycopy(tileData[tileIndex], tempIndex, returning, 0, tileTypeSizes[i]);

                    return returning;
                }
                //adding + current index of tile info data ..such as strings, integer
                tempIndex += tileTypeSizes[i];
            }
        }
        return null;//no tile flag found
    }

    /**
     * Function to setup the Global tiles index
     * @param setIndexSize  Set the total array indexs
     * @param defaultIndex  Set the total of default index starting from 0.
     * hence, index starting from defaultIndex is empty, which can
     * later be edited with editTile()
     */
    final void setupTilesIndex(int setIndexSize, int defaultIndex) {
        //allocate new array
        tileFlags = new int[setIndexSize];
        tileData = new byte[setIndexSize][];

        //set default/initial properties
        for (int i = 0; i < setIndexSize; i++) {

            //set these tile index as default
            if (i < defaultIndex) {
                // Flag 1 marks the first defaultIndex tiles; later tiles start with no properties.
                tileFlags[i] = 1;//flags default
            } else {
                tileFlags[i] = 0;
            }

            //set returning flag
            //basically -1=Empty, >0, its an tile index
            tileData[i] = new byte[]{-1};
        }

    }

    /**
     * Function to edit a certain character in the tileIndex list
     * @param tileFlag the flag after done by adding each of setFlags() function
     * @param data      data within that tileFlag or all returning flags, which
     * later subarrayed
     */
    final void editTile(byte tileIndex, int tileFlag, byte data[]) {
        // Expected length is 1 redirect byte plus the sizes of every flagged type, matching the
        // layout getTileData reads.
        int properSize = 1;
        for (int i = 0; i < tileBits.length; i++) {
            if (hasFlag(tileFlag, tileBits[i])) {
                properSize += tileTypeSizes[i];
            }
        }

        if (properSize != data.length) {
            System.out.println("ERROR! TilesManager.editTile(): size not match!:" + properSize + "/" + data.length);
        }

        if (tileFlags == null) {
            System.out.println("please call setupTilesIndex() first ........... before calling editTile");
        } else if (tileIndex >= tileFlags.length) {
            System.out.println("no such tiles index:" + tileIndex);
        }

        this.tileFlags[tileIndex] = tileFlag;

        this.tileData[tileIndex] = data;
    }

    /**
     * @param width     width of parsed map
     * @param height    height of parsed map
     * @param mapLayer overall tile index in series, from top-left to bottom-right
     */
    final void addMap(int width, int height, byte mapLayer[]) {
        //extend the mapSizes array
        int tempMapSize[][] = new int[mapCount + 1][];
        //copy old values
        for (int i = 0; i < mapCount; i++) {
            tempMapSize[i] = mapSizes[i];
        }
        // Arrays grow by one per call, so a map's index is its add order. mapLayer is stored by
        // reference as width*height row-major entries.
        mapSizes = tempMapSize;
        mapSizes[mapCount] = new int[]{width, height};

        byte tempmapLayer[][] = new byte[mapCount + 1][];
        //copy old values
        for (int i = 0; i < mapCount; i++) {
            tempmapLayer[i] = mapLayers[i];
        }

        mapLayers = tempmapLayer;
        mapLayers[mapCount] = mapLayer;

        mapCount++;//adding map
        System.out.println("map added:" + mapCount);
    }

    final void loadTiles(Image spriteSet) {

        if (spriteSet == null) {
            System.out.println("no tiles loaded!");
            return;
        }

        int countX = spriteSet.getWidth() / tileWidth;
        int countY = spriteSet.getHeight() / tileHeight;
        // Slot 0 stays null, so map value 0 draws nothing. Tiles are numbered from 1, left to
        // right and then top to bottom: a 64x32 sheet of 16px tiles gives 8 tiles in an array of
        // 9.
        tileImages = new Image[(countX * countY) + 1];//the increment is for no tileMap (0)
        int currCount = 1;

        for (int y = 0; y < countY; y++) {

            for (int x = 0; x < countX; x++) {
                tileImages[currCount] = Image.createImage(tileWidth, tileHeight);
                // Negative offsets shift the sheet so the wanted cell lands at 0,0 of the
                // tile-sized image, and the rest is clipped.
                tileImages[currCount].getGraphics().drawImage(spriteSet, -(x * tileWidth), -(y * tileHeight), Graphics.LEFT | Graphics.TOP);
                currCount++;
            }
        }

    }

    /**
     * Draws the current map
     * @return {x, y, width, height} of the drawn area, or null if not initialised
     */
    final int[] drawMap(Graphics g, int scrX, int scrY) {
        int dimensions[] = new int[]{scrX, scrY, screenWidth, screenHeight};
        if (tileImages == null || mapLayers == null) {
            System.out.println("Data not proper init.. please check your init code");
            return null;
        }

        // These are the map's size in tiles, not the screen's; they clip drawing to the map.
        visibleCols = getMapWidth(UNIT_TILES);
        visibleRows = getMapHeight(UNIT_TILES);

        if (visibleCols != lastCols) {
            lastCols = visibleCols;
            System.out.println("tempWidth= " + lastCols * tileWidth);
        }
        if (visibleRows != lastRows) {
            lastRows = visibleRows;
            System.out.println("tempHeight= " + lastRows * tileHeight);
        }

        if ((lastCols * tileWidth) < screenWidth) {
            System.out.println("tileWidth less than screen");
            // A map narrower than the screen is centred by a negative offset: a 176px screen with
            // a 160px map gives scrX -8.
            scrX = -((screenWidth - (lastCols * tileWidth)) / 2);
            dimensions[0] = scrX;
            dimensions[2] = lastCols * tileWidth;
        }

        if ((lastRows * tileHeight) < screenHeight) {
            System.out.println("tileHeight less than screen");
            scrY = -((screenHeight - (lastRows * tileHeight)) / 2);
            dimensions[1] = scrY;
            dimensions[3] = lastRows * tileHeight;

        }

        //specify where to draw
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Integer division truncates toward zero, so with 16px tiles any offset from -15 to 15
        // starts at row or column 0.
        firstRow = scrY / tileHeight;
        firstCol = scrX / tileWidth;
        endCol = baseCol + firstCol;
        endRow = baseRow + firstRow;

        // Here scrX -20 with 16px tiles gives firstCol -1; scrX becomes -4 and endCol becomes
        // baseCol+1.
        if (firstCol < 0 && MainGame.counter != 3) {
            scrX = scrX + (-firstCol * tileWidth);
            endCol = baseCol + (-firstCol);
            dimensions[0] = scrX;
        }

        // One extra row or column covers the partly visible tile at a non-aligned offset: scrY 20
        // with 16px tiles draws rows 1 up to baseRow+2. A negative remainder adds nothing.
        if ((scrY % tileHeight) > 0) {
            endRow++;
        }
        if ((scrX % tileWidth) > 0) {
            endCol++;
        }

        //do draw
        for (int y = firstRow; y < endRow; y++) {
            for (int x = firstCol; x < endCol; x++) {
                index = getMapIndex(y, x);
                // Indices past the end come back as -1, and a negative row gives a negative index;
                // both are skipped.
                if (index < 0 || index >= mapLayers[mapIndex].length) {
                    continue;
                }

                mappingValue = (mapLayers[mapIndex][index]);


                // A non-negative byte 0 replaces the map value as the image to draw, so one tile
                // index can show another tile's image.
                if (tileData[mappingValue][0] >= 0) {
                    mappingValue = tileData[mappingValue][0];
                }


                // x < visibleCols stops a row from spilling into the start of the next, since the
                // layer is row-major.
                if ((x < visibleCols) && (y >= 0) && (y < visibleRows) && (mappingValue < tileImages.length) && (tileImages[mappingValue] != null)) {
                    if (x >= 0) {//if col < 0, will be oob when getmapindex()
                        g.drawImage(tileImages[mappingValue], (x * tileWidth) - scrX, (y * tileHeight) - scrY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        return dimensions;
    }

    /**
     * Function to set the current drawable map
     * @param index unique identifier of the map
     */
    final void setMap(byte index) {
        if (index < mapLayers.length) {
            mapIndex = index;
        } else {
            System.out.println("no such map:" + index);
        }
    }

    /**
     * Function to check a flag
     * @return true if tileFlag has such flag
     */
    static boolean hasFlag(int tileFlag, int thisFlag) {
        // When thisFlag is 0 this is always true.
        if ((tileFlag & thisFlag) == thisFlag) {
            return true;
        }
        return false;
    }

    /**
     * Function to check a tile's flag
     * @return true if current tile has such tileFlag property
     */
    final boolean hasTileFlag(byte tileIndex, int flag) {

        if ((tileFlags[tileIndex] & flag) == flag) {
            return true;
        }
        return false;
    }

    final byte getTileAt(int x, int y) {
        // Row-major: width 20 with x 3 and y 2 gives 43.
        int dataIndex = (y * mapSizes[mapIndex][WIDTH_INDEX]) + x;

        if (x >= 0 && y >= 0 && dataIndex < mapLayers[mapIndex].length) {
            return mapLayers[mapIndex][(y * mapSizes[mapIndex][WIDTH_INDEX]) + x];
        } else {
            return -1;//no such index

        }


    }

    final int getMapWidth(byte unitType) {

        if (unitType == UNIT_PIXELS) {
            return mapSizes[mapIndex][WIDTH_INDEX] * tileWidth;
        }
        return mapSizes[mapIndex][WIDTH_INDEX];
    }

    final int getMapHeight(byte unitType) {

        if (unitType == UNIT_PIXELS) {
            return mapSizes[mapIndex][HEIGHT_INDEX] * tileHeight;
        }
        return mapSizes[mapIndex][HEIGHT_INDEX];
    }

    int lookupIndex = 0;

    private int getMapIndex(int row, int col) {
        // Only the upper bound is checked; drawMap skips negative results itself.
        lookupIndex = (row * mapSizes[mapIndex][WIDTH_INDEX]) + col;
        if (lookupIndex >= mapLayers[mapIndex].length) {
            lookupIndex = -1;
        }
        return lookupIndex;
    }

    final byte[] getMapLayer() {
        return mapLayers[mapIndex];
    }
}
