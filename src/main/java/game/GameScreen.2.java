/*
 * Scrolls a 128 by 128 pixel view over a block-based tile map, draws repeating background layers,
 * and tests points and boxes against map tiles and game objects. loadStep loads the map in stages
 * and stores it as blocks of 4 by 4 tiles of 8 pixels: indexArray names a block for each map cell,
 * tileLibrary names a tile for each position in a block, and mapArray gives each tile an
 * attribute. A TiledLayer of 17 by 17 cells works as a wrapping buffer. scrollTo and redrawAll
 * refill all of it, scrollTowards refills one column and one row per step, and paintTiles draws it
 * with wrap-around copies. The collision methods share scratch fields such as objLeft, objTop and
 * objectOffset, so each helper relies on the call that last set them.
 */
package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public class GameScreen extends GameCanvas implements Runnable {
    public long time;
    public long startTime = 0L;
    public StringBuffer caption = null;
    public StringBuffer message = null;
    public Graphics graphics;
    public Graphics bufferGraphics;
    public Thread threadGame;
    public int count = 0;
    public long elapsedTime;
    public static StringBuffer[] stringTable;

    // MAP
    public int offsetX2;
    /**
     * offsetX2 and offsetY2 are the map pixel at the top-left corner of the view, kept between 0
     * and the map size minus 128 by the scroll methods.
     */
    public int offsetY2;
    /**
     * Size of the wrapping cell buffer on each axis, set to 17 by loadStep.
     */
    public int tilesX;
    public int tilesY;
    /**
     * The buffer size in pixels, 17 times 8, so 136; paintTiles wraps offsets by these values.
     */
    public int rightTileWidth;
    public int bottomTileHeight;
    /**
     * Map size in blocks; one block is 32 pixels across.
     */
    public int mapTilesX;
    public int mapTilesY;
    public int mapWidth;
    public int mapHeight;
    public int mapSize;
    /**
     * 16 tile bytes per block, stored row after row in groups of 4; the bytes are signed and are
     * read as 0 to 255.
     */
    public byte[] tileLibrary;
    /**
     * One block id per map cell, in row-major order, mapTilesX entries per row.
     */
    public byte[] indexArray;
    /**
     * Attribute per tile value; cellAt uses its low 4 bits as the collision code.
     */
    public byte[] mapArray;
    /**
     * Screen position where the view and its clip rectangle start.
     */
    public int viewX;
    public int viewY;
    public Image backgroundImage;
    public TiledLayer tileLayer;
    public StringBuffer tempLoad = null;
    /**
     * The next stage loadStep will run; 80 is the first stage.
     */
    public int loadState = 80;

    // LAYERS
    public int[] imageWidth;
    public int[] imageHeight;
    /**
     * Horizontal scroll of each layer; paintLayers folds it into the range 0 to the image width.
     */
    public int[] offsetXTable;
    /**
     * Screen y of each layer, copied from speedLayers by updateLayers.
     */
    public int[] heightLayers;
    public int[] layerColors;
    public int[] layerParams;
    public int[] speedLayers;
    public Image[] imageLayers;
    /**
     * Used as the number of background layers and as the length of every per-layer array.
     */
    public byte gameMode;

    // COLLISIONS
    public int cellX;
    public int cellY;
    public int cellTileX;
    public int cellTileY;
    public int cellIndex;
    public int cellValue;
    public int objectOffset;
    public byte deltaY;
    public byte stateFlag;
    /**
     * How far the player falls this frame; landing tests accept an overlap up to this much, and a
     * landing sets it to 0.
     */
    public int fallSpeed;
    /**
     * Top-left pixel of the tile last examined by cellAt.
     */
    public int cellPixelX;
    public int cellPixelY;
    public byte levelFlag;
    public byte[] levelData;
    public byte playerDirection;
    public byte playerState;
    public byte objectCount;
    public byte bonusLevel;
    public byte landFlag;
    /**
     * Indexed by playerState; entries 0 and 2 also pick the damage applied by type-specific hits.
     */
    public byte[] attackPower;
    /**
     * Bits 0x40 and 0x80 suppress the edge codes that edgeCode returns.
     */
    public short collisionFlags;
    public int layerIndex;
    public int objectIndex;
    public int objLeft;
    public int objTop;
    public int frameIndex;
    /**
     * 8 bytes per object, starting at id times 8: byte 3 holds flags, byte 6 the frame, and bytes
     * 0, 1 and 7 are counters.
     */
    public byte[] objectData;
    /**
     * Object ids to scan, the first objectCount entries being live.
     */
    public byte[] activeObjects;
    /**
     * 4 bytes per frame: left offset, top offset, width, height.
     */
    public byte[] hitBoxes;
    public short[] objectX;
    public short[] objectY;
    public short[] objectOffsetX;
    public short[] objectOffsetY;
    public int[] objectTypes;
    /**
     * Index 0 is the player's x; index 1 is the player's y, which landing snaps to an object's
     * top, so it marks the bottom.
     */
    public int[] playerPos;
    public int level2DisplayValue = 0;

    // Loads the map in several steps; returns the next step to run
    public int loadStep(StringBuffer tempAnima, StringBuffer tempMap, int id, StringBuffer tempLibrary, int tempTileIndex, int tempTileTotal) {
        
        // Stages run in the fixed order 80, 20, 40, 60, 65, one per call, so the caller polls
        // until 65 comes back. Any state not matched here, 65 included, falls through to the end
        // and restarts at 80. Stage 80 keeps the image that stage 60 later hands to tileLayer.
        if (loadState == 80) {
            backgroundImage = loadAnimation(tempAnima.toString(), tempTileTotal, level2DisplayValue, 0);
            
            loadState = 20;
            return loadState;
        }
        if (loadState == 20) {
            
            // After tempTileIndex bytes are skipped, the library stream holds a block count
            // followed by 16 tile bytes per block.
            InputStream inputStream = openResource(tempLibrary.toString());
            
            skipBytes(inputStream, tempTileIndex);
            byte tileTotal = readByte(inputStream);

            // each library entry is a block of 4 x 4 tiles
            tileLibrary = new byte[tileTotal * 4 * 4];
            for (int i = 0; i < tileTotal; i++) {
                readBytes(inputStream, tileLibrary, i * 4 * 4, 16);
            }
            
            // The stored count is one less than the real one, so a stored 255 yields 256 entries,
            // enough for every unsigned tile value that cellAt uses as an index.
            int attributeCount = toUnsigned(readByte(inputStream));
            attributeCount++;
            mapArray = new byte[attributeCount];
            readBytes(inputStream, mapArray, 0, attributeCount);
            closeStream(inputStream);
            
            loadState = 40;
            return loadState;
        }
        if (loadState == 40) {
            
            InputStream inputStream = openResource(tempMap.toString());
            
            // After id bytes are skipped, the record holds one byte of width and one of height in
            // blocks, then one block byte per map cell.
            skipBytes(inputStream, id);
            
            mapTilesX = readByte(inputStream);
            mapTilesY = readByte(inputStream);

            mapSize = mapTilesX * mapTilesY;

            indexArray = new byte[mapSize];
            readBytes(inputStream, indexArray, 0, mapSize);
            closeStream(inputStream);
            
            // Each block is 4 tiles of 8 pixels, or 32 pixels, so a map 10 blocks wide is 320
            // pixels wide.
            mapWidth = mapTilesX * 4 * 8;
            mapHeight = mapTilesY * 4 * 8;
            offsetX2 = 0;
            offsetY2 = 0;
            
            loadState = 60;
            
            return loadState;
        } else if (loadState == 60) {
            
            // 17 cells of 8 pixels make a 136-pixel buffer, one tile more than the 128-pixel view,
            // so a partly scrolled view still has its next column filled; tileLayer must already
            // exist with at least 17 by 17 cells.
            tilesX = 17;
            rightTileWidth = tilesX * 8;
            viewX = 0;
            
            tilesY = 17;
            bottomTileHeight = tilesY * 8;
            viewY = 0;
            
            tileLayer.setStaticTileSet(backgroundImage, 8, 8);
            
            loadState = 65;
            return loadState;
        }
        loadState = 80;
        return loadState;
    }
    
    /**
     * Swaps the tile images without reloading map data, then repaints every buffer cell from the
     * current offsets; the mapWidth and mapHeight parameters hide the fields and only reach
     * loadAnimation.
     */
    public void loadMap(StringBuffer imagePath, int mapWidth, int mapHeight) {
       
        backgroundImage = loadAnimation(imagePath.toString(), mapWidth, mapHeight, 0);
        tileLayer.setStaticTileSet(backgroundImage, 8, 8);
        
        redrawAll();
    }
    
    /**
     * Puts the point at the center of the view, 64 being half of 128, then clamps to the map. The
     * lower clamp runs last, so a map narrower than 128 pixels ends at 0. With mapWidth 320, x 300
     * becomes 236 and is clamped to 192. A jump can expose any number of new cells, so the whole
     * buffer is refilled.
     */
    public void scrollTo(int x, int y) {
        x -= 64;
        y -= 64;
        if (x > mapWidth - 128) {
            x = mapWidth - 128;
        }
        if (y > mapHeight - 128) {
            y = mapHeight - 128;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        offsetX2 = x;
        offsetY2 = y;
        
        redrawAll();
    }
    
    /**
     * Centers on the point gradually, through the 8-pixel step limit of scrollTowards, rather than
     * jumping as scrollTo does.
     */
    public void centerOn(int x, int y) {
        scrollTowards(x - 64, y - 64);
    }
    
    // Moves the view at most 8 pixels per axis and refills the uncovered column and row
    public void scrollTowards(int x, int y) {
        
        // The target is clamped into the scrollable range before the step limit is applied.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > mapWidth - 128) {
            x = mapWidth - 128;
        }
        if (y > mapHeight - 128) {
            y = mapHeight - 128;
        }
        
        // xAux and yAux are the pixel column and row that just entered the view: the far edge,
        // offset plus 128, when moving right or down, and the new offset itself when moving left
        // or up.
        int xAux, yAux;
        
        // The step is capped at 8 pixels, one tile, because only one buffer column and one row are
        // refilled per call, and a larger step would leave stale cells. Moving from offsetX2 40
        // toward 60, the view goes to 48 and pixel column 176 is filled.
        if (offsetX2 <= x) {
            if (offsetX2 + 8 < x) {
                x = offsetX2 + 8;
            }
            xAux = x + 128;
        } else {
            if (offsetX2 - 8 > x) {
                x = offsetX2 - 8;
            }
            xAux = x;
        }
        
        offsetX2 = x;
        
        if (offsetY2 <= y) {
            if (offsetY2 + 8 < y) {
                y = offsetY2 + 8;
            }
            yAux = y + 128;
        } else {
            if (offsetY2 - 8 > y) {
                y = offsetY2 - 8;
            }
            yAux = y;
        }
        
        offsetY2 = y;
        
        // The fills must follow the offset updates, so that the column starts at the new top edge
        // and the row at the new left edge.
        fillColumn(xAux, offsetY2);
        fillRow(offsetX2, yAux, -1);
    }
    
    /**
     * Fills all tilesY buffer rows, 8 pixels apart, starting at the view's top, each one across
     * from offsetX2.
     */
    public void redrawAll() {
        for (int i = 0; i < tilesY; i++) {
            fillRow(offsetX2, offsetY2 + (i << 3), -1);
        }
    }
    
    /**
     * Writes one buffer column from pixel (x, y) downward. Negative coordinates are made positive
     * and x is held inside the map.
     */
    public void fillColumn(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        
        // A shift by 3 turns pixels into tiles, and modulo 17 turns tiles into buffer cells. The
        // low two bits give the tile's place inside its block, and a further shift by 2 gives the
        // block. For x 100 and y 50 this gives tiles 12 and 6, places 0 and 2, and block 3, 1.
        int xAux = x >> 3;
        int tempMapIndexX = xAux % tilesX;
        
        int yAux = y >> 3;
        int tempMapIndexY = yAux % tilesY;
        
        int tileIndexX = xAux & 3;
        int tileIndexY = yAux & 3;
        int tileIndex = 0;
        
        xAux >>= 2;
        yAux >>= 2;
        xAux += yAux * mapTilesX;
        
        // Each block owns 16 library bytes, so the tile's byte is at block id times 16, plus its
        // column, plus its row times 4.
        tileIndex = indexArray[xAux] << 4;
        tileIndex += tileIndexX + (tileIndexY << 2);
        
        int tilesCount;
        
        // The row count is limited to what lies below y, shifted to tiles and capped at the buffer
        // height; with mapHeight 320 and y 300 it is 19 >> 3, which is 2.
        int tempAux = mapHeight - 1 - y;
        tempAux >>= 3;
        
        if (tempAux >= tilesY) {
            tilesCount = tilesY;
        } else {
            tilesCount = tempAux;
        }
        
        for (int i = 0; i < tilesCount; i++) {
            setCellTile(tempMapIndexX, tempMapIndexY, tileLibrary[tileIndex]);
            
            // The buffer row wraps to 0 at tilesY, which matches the pixel modulo used in
            // paintTiles.
            tempMapIndexY++;
            if (tempMapIndexY == tilesY) {
                tempMapIndexY = 0;
            }
            
            tileIndexY++;
            
            // next block of the map once the 4 rows of this one are done
            if (tileIndexY == 4) {
                // The block below is a whole row of blocks further on, mapTilesX entries; inside a
                // block the next tile row is 4 bytes further on.
                xAux += mapTilesX;
                tileIndexY = 0;
                tileIndex = indexArray[xAux] << 4;
                tileIndex += tileIndexX + (tileIndexY << 2);
            } else {
                tileIndex += 4;
            }
        }
    }
    
    /**
     * Works like fillColumn but across; a tilesCount of -1 asks for as many tiles as fit between x
     * and the map's right edge, capped at tilesX.
     */
    public void fillRow(int x, int y, int tilesCount) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (y >= mapHeight) {
            y = mapHeight-1;
        }
        
        
        int xAux = x >> 3;
        int tempMapIndexX = xAux % tilesX;
        
        int yAux = y >> 3;
        int tempMapIndexY = yAux % tilesY;
        
        int tileIndexX = xAux & 3;
        // The row inside the block is stored already multiplied by 4, since it stays the same
        // along the whole row.
        int tileIndexY = (yAux & 3) << 2;
        
        xAux >>= 2;
        yAux >>= 2;
        xAux += yAux * mapTilesX;
        
        int tileIndex = indexArray[xAux] << 4;
        tileIndex += tileIndexX + tileIndexY;
        
        if (tilesCount == -1) {
            int tempAux = mapWidth - 1 - x;
            tempAux >>= 3;
            
            if (tempAux >= tilesX) {
                tilesCount = tilesX;
            } else {
                tilesCount = tempAux;
            }
        }
        
        for (int i = 0; i < tilesCount; i++) {
            setCellTile(tempMapIndexX, tempMapIndexY, tileLibrary[tileIndex]);
            
            tempMapIndexX++;
            if (tempMapIndexX == tilesX) {
                tempMapIndexX = 0;
            }
            
            tileIndexX++;
            
            // next block of the map once the 4 columns of this one are done
            if (tileIndexX == 4) {
                // The next block to the right is the next indexArray entry; inside a block the
                // next tile is the next library byte.
                xAux++;
                tileIndexX = 0;
                tileIndex = indexArray[xAux] << 4;
                tileIndex += tileIndexX + tileIndexY;
            } else {
                tileIndex++;
            }
        }
    }
    
    /**
     * The parameters hide the fields: they are the column, the row and the library byte. The byte
     * is signed, so 256 is added to get 0 to 255, and then 1 more because TiledLayer keeps cell
     * value 0 for an empty cell and numbers static tiles from 1.
     */
    public void setCellTile(int tilesX, int tilesY, int indexArray) {
        
        if (indexArray < 0) {
            indexArray += 256;
        }
        
        tileLayer.setCell(tilesX, tilesY, indexArray + 1);
    }
    
    public void paintTiles() {
        
        // leave room at the bottom while a caption or message is shown
        if (caption == null && message == null) {
            graphics.setClip(viewX, viewY, 128, 128);
        } else {
            graphics.setClip(viewX, viewY, 128, 117);
        }

        // The buffer wraps, so map pixel x lies at buffer pixel x mod 136. The layer is drawn
        // shifted left by that amount; when less than 128 pixels of it remain to the right, a
        // second copy 136 pixels further shows the wrapped cells. For offsetX2 200, scrollX is 64,
        // 72 pixels remain, and the copy starts at viewX + 72.
        int scrollX = offsetX2 % rightTileWidth;
        int scrollY = offsetY2 % bottomTileHeight;
        
        tileLayer.setPosition(viewX - scrollX, viewY - scrollY);
        tileLayer.paint(graphics);
        
        if (rightTileWidth - scrollX < 128) {
            tileLayer.setPosition(viewX - scrollX + rightTileWidth, viewY - scrollY);
            tileLayer.paint(graphics);
        }
        
        // The same test is made for rows, and when both axes wrap a fourth copy covers the
        // bottom-right corner.
        if (bottomTileHeight - scrollY < 128) {
            tileLayer.setPosition(viewX - scrollX, viewY - scrollY + bottomTileHeight);
            tileLayer.paint(graphics);
            
            if (rightTileWidth - scrollX < 128) {
                tileLayer.setPosition(viewX - scrollX + rightTileWidth, viewY - scrollY + bottomTileHeight);
                tileLayer.paint(graphics);
            }
        }
    }
    
    /**
     * Every per-layer array gets gameMode entries; this must run before loadLayer, updateLayers
     * and paintLayers.
     */
    public void allocLayers(int gameMode) {
        this.gameMode = (byte) gameMode;
        imageWidth = new int[this.gameMode];
        imageHeight = new int[this.gameMode];
        offsetXTable = new int[this.gameMode];
        heightLayers = new int[this.gameMode];
        layerColors = new int[this.gameMode];
        layerParams = new int[this.gameMode];
        speedLayers = new int[this.gameMode];
        imageLayers = new Image[this.gameMode];
    }
    
    /**
     * Loads one layer image into slot loadIndex and stores its size for paintLayers; the result is
     * always 100.
     */
    public int loadLayer(StringBuffer loadImages, int id, int loadLayer, int loadIndex) {
        imageLayers[loadIndex] = loadAnimation(loadImages.toString(), id, loadLayer, 0);
        
        imageWidth[loadIndex] = imageLayers[loadIndex].getWidth();
        imageHeight[loadIndex] = imageLayers[loadIndex].getHeight();
        return 100;
    }
    
    /**
     * Each offset is first brought into the range 0 to the width, so the first copy starts at or
     * left of the screen edge; the do-while draws at least once and repeats until x reaches 128.
     * With width 48 and offset -10, the offset becomes 38 and copies land at -38, 10, 58 and 106.
     */
    public void paintLayers() {
        for (layerIndex = 0; layerIndex < gameMode; layerIndex++) {
            if (offsetXTable[layerIndex] < 0) {
                offsetXTable[layerIndex] += imageWidth[layerIndex];
            }
            offsetXTable[layerIndex] %= imageWidth[layerIndex];
            
            // repeat the layer image across the screen width
            int x = -offsetXTable[layerIndex];
            do {
                graphics.drawImage(imageLayers[layerIndex], x, heightLayers[layerIndex], Graphics.TOP | Graphics.LEFT);
                x += imageWidth[layerIndex];
            } while (x < 128);
        }
        
        // Fills from the top of the screen down to layer 0's y with layerColors[0]; because it is
        // drawn after the images, it covers any other layer in that band.
        if (gameMode > 0 && heightLayers[0] > 0) {
            graphics.setColor(layerColors[0]);
            graphics.fillRect(0, 0, 128, heightLayers[0]);
        }
    }
    
    /**
     * Gives each layer a horizontal offset from offsetX by a right shift that depends on its
     * index. With status 0 and gameMode 3, an offsetX of 247 gives 256 shifted by 4, 3 and 2, so
     * 16, 32 and 64 for layers 0 to 2. Any other status reverses the order, with layer 0 shifted
     * by 2 and layer 2 by 4.
     */
    public void updateLayers(int offsetX, int offsetY, int status) {
        for (layerIndex = 0; layerIndex < gameMode; layerIndex++) {
            if (status == 0) {
                int xTemp = offsetX + 9;
                xTemp >>= (gameMode - layerIndex);
                xTemp >>= 1;
                offsetXTable[layerIndex] = xTemp;
            } else {
                offsetXTable[layerIndex] = offsetX >> (layerIndex + 1);
                offsetXTable[layerIndex] >>= 1;
            }
            
            
            heightLayers[layerIndex] = speedLayers[layerIndex];
        }
    }
        
    /**
     * Drops every per-layer array and asks for a garbage collection; allocLayers must run again
     * before any layer method is used.
     */
    public void releaseLayers() {
        imageWidth = null;
        imageHeight = null;
        offsetXTable = null;
        heightLayers = null;
        layerColors = null;
        layerParams = null;
        speedLayers = null;
        imageLayers = null;
       
        System.gc();
    }
    
    /**
     *  COLISIONES
     */
    
    // Returns the collision attribute of the tile under the given pixel
    public byte cellAt(int x, int y) {
        
        // Uses the same pixel, tile and block arithmetic as fillColumn. The library byte is made
        // unsigned and indexes mapArray, whose low 4 bits are returned. The tile's top-left pixel
        // is left in cellPixelX and cellPixelY; for x 100 and y 50 these are 96 and 48. x and y
        // must lie inside the map, since no index is bounded here.
        cellX = x >> 3;
        cellY = y >> 3;
        cellTileX = cellX & 3;
        cellTileY = cellY & 3;
        cellX >>= 2;
        cellY >>= 2;
        cellIndex = cellX + cellY * mapTilesX;
        cellValue = (indexArray[cellIndex] << 4) + cellTileX + (cellTileY << 2);
        cellValue = tileLibrary[cellValue];
        if (cellValue < 0) {
            cellValue += 256;
        }
        cellValue = mapArray[cellValue] & 0xf;
        cellPixelY = (cellY << 5) + (cellTileY << 3);
        cellPixelX = (cellX << 5) + (cellTileX << 3);
        return (byte)cellValue;
    }
    
    /**
     * Reads objLeft, so its answer depends on the object that checkObjectCollision last placed.
     * When neither bit 0x40 nor 0x80 of collisionFlags is set, it returns 16 if aux lies left of
     * the object and 17 otherwise; when either bit is set it returns 0.
     */
    public byte edgeCode(int aux) {
        if (aux < objLeft) {
            if ((collisionFlags & 0x40) == 0 && (collisionFlags & 0x80) == 0) {
                return 16;
            }
        } else {
            if ((collisionFlags & 0x40) == 0 && (collisionFlags & 0x80) == 0) {
                return 17;
            }
        }
        return 0;
    }

    /**
     * Scans the active objects for the first hit box that contains the point, applies that
     * object's type rule and stops there. Objects without flag 8 are skipped before their box is
     * placed; those with flag 0x10 are skipped after it.
     */
    public int checkObjectHit(int x, int y) {
        for (objectIndex = 0; objectIndex < objectCount; objectIndex++) {
            if ((objectData[(activeObjects[objectIndex] << 3) + 3] & 8) == 0) {
                continue;
            }
            
            objLeft = objectX[activeObjects[objectIndex]] + objectOffsetX[activeObjects[objectIndex]];
            objTop = objectY[activeObjects[objectIndex]] + objectOffsetY[activeObjects[objectIndex]];
            
            objectOffset = activeObjects[objectIndex] << 3;
            frameIndex = objectData[objectOffset + 6];
            
            objLeft += hitBoxes[(frameIndex << 2) + 0];
            objTop += hitBoxes[(frameIndex << 2) + 1];

            if ((objectData[objectOffset + 3] & 0x10) != 0) {
                continue;
            }
            
            // Both edges count on x, but neither edge counts on y.
            if (x >= objLeft && x <= objLeft + hitBoxes[(frameIndex << 2) + 2] &&
                    y > objTop && objTop + hitBoxes[(frameIndex << 2) + 3] > y) {
                
                if (objectTypes[activeObjects[objectIndex]] == 65549) {

                    // reduceHealth and reduceStamina act on objectOffset, which at this point
                    // refers to the object that was hit.
                    if (attackPower[0] == 2 &&
                            playerState == 0) {
                        reduceHealth(1);
                    }
                    if (attackPower[0] == 3 &&
                            playerState == 0) {
                        reduceHealth(1);
                    }
                } else if (objectTypes[activeObjects[objectIndex]] == 65548 &&
                        playerState == 0) {
                    reduceHealth(1);
                } else if (objectTypes[activeObjects[objectIndex]] == 65550 &&
                        playerState == 0) {
                    if (attackPower[0] == 3) {
                        reduceHealth(1);
                    }
                } else if (objectTypes[activeObjects[objectIndex]] == 196619 &&
                        playerState == 2) {
                    if (attackPower[2] == 1) {
                        reduceStamina(1);
                    }
                    if (attackPower[2] == 2) {
                        reduceStamina(2);
                    }
                    if (attackPower[2] == 3) {
                        reduceStamina(3);
                    }
                } else if (objectTypes[activeObjects[objectIndex]] == 196615 &&
                        objectData[objectOffset + 0] > 0 &&
                        playerState == 2) {
                    // Only flag 0x10 is set, so later scans skip this object.
                    objectData[objectOffset + 3] |= 0x10;
                } else if (objectTypes[activeObjects[objectIndex]] == 262144) {
                    if (playerDirection == 1 &&
                            playerState == 2) {
                        reduceStamina(1);
                    }
                    if (playerDirection == 0 &&
                            playerState == 1) {
                        reduceStamina(1);
                    }
                } else if (objectData[objectOffset + 1] > 0) {
                    // Any other object whose byte 1 is above 0 loses attackPower[playerState] when
                    // playerDirection and playerState are 1 and 2, or 0 and 1; the compound byte
                    // subtraction narrows, so the value can go below 0.
                    if (playerDirection == 1 &&
                            playerState == 2) {
                        objectData[objectOffset + 1] -= attackPower[playerState];
                        objectData[objectOffset + 3] |= 0x10;
                    }
                    if (playerDirection == 0 &&
                            playerState == 1) {
                        objectData[objectOffset + 1] -= attackPower[playerState];
                        objectData[objectOffset + 3] |= 0x10;
                    }
                }
                
                // Any hit returns 1, except a type 196615 object whose byte 0 is 0, which returns
                // 0 as a miss does.
                if (objectTypes[activeObjects[objectIndex]] == 196615 && objectData[objectOffset + 0] == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * While byte 7 is positive it is lowered and flag 0x10 is set; at exactly 0 only the flag is
     * set, and a negative value is left as it is.
     */
    public void reduceHealth(int h) {
        if (objectData[objectOffset + 7] > 0) {
            objectData[objectOffset + 7] -= h;
            objectData[objectOffset + 3] |= 0x10;
        } else if (objectData[objectOffset + 7] == 0) {
            objectData[objectOffset + 3] |= 0x10;
        }
    }
    
    /**
     * Byte 1 is lowered, and the object flagged, only while byte 1 is positive.
     */
    public void reduceStamina(int s) {
        if (objectData[objectOffset + 1] > 0) {
            objectData[objectOffset + 1] -= s;
            objectData[objectOffset + 3] |= 0x10;
        }
    }

    // Tests a box of the given size against one object's hit box and returns a collision code
    public byte checkObjectCollision(int x, int y, byte width, byte height, byte objectId, byte frame) {
        // The box spans x to x + width across and y - height to y down, so y is its bottom edge.
        // Type 196608 ignores the object's offsets. deltaY is how far the bottom lies below the
        // object's top, cast to a byte. An object with flag 0x40 reports only code 14, and only
        // when the boxes overlap across and the object's top or bottom edge falls strictly inside
        // the box's height.
        objectOffset = objectId << 3;
        if (objectTypes[objectId] == 196608) {
            objLeft = objectX[objectId];
            objTop = objectY[objectId];
        } else {
            objLeft = objectX[objectId] + objectOffsetX[objectId];
            objTop = objectY[objectId] + objectOffsetY[objectId];
        }
        objLeft += hitBoxes[(frame << 2) + 0];
        objTop += hitBoxes[(frame << 2) + 1];
        deltaY = (byte) (y - objTop);
        if ((objectData[objectOffset + 3] & 0x40) != 0) {
            // The boxes overlap across when the box's left or right edge lies inside the hit box,
            // or when the box spans the hit box.
            if (x >= objLeft && x <= objLeft + hitBoxes[(frame << 2) + 2]
                    || x + width >= objLeft && x + width <= objLeft + hitBoxes[(frame << 2) + 2]
                    || x < objLeft && x + width >= objLeft + hitBoxes[(frame << 2) + 2]) {
                if (objectTypes[objectId] == 196609) {
                    if (objTop < y && objTop > y - height
                            || objTop + hitBoxes[(frame << 2) + 3] < y && objTop + hitBoxes[(frame << 2) + 3] > y - height) {
                        return 14;
                    }
                } else if (objTop < y && objTop > y - height
                        || objTop + hitBoxes[(frame << 2) + 3] < y && objTop + hitBoxes[(frame << 2) + 3] > y - height) {
                    return 14;
                }
            }
        } else if (x >= objLeft && x <= objLeft + hitBoxes[(frame << 2) + 2]
                || x + width >= objLeft && x + width <= objLeft + hitBoxes[(frame << 2) + 2]
                || x < objLeft && x + width >= objLeft + hitBoxes[(frame << 2) + 2]) {
            landFlag = 0;
            // Type 196608 also counts as a landing when the bottom is 0 to 3 pixels below its top.
            // Otherwise a landing needs the bottom at most fallSpeed below the top and no more
            // than 5 above it; with fallSpeed 4, a y of objTop + 3 gives deltaY 3 and lands.
            if (objectTypes[objectId] == 196608 && deltaY <= 3 && deltaY >= 0) {
                landFlag = 1;
            }
            // landing on top of the object
            if (deltaY <= fallSpeed && deltaY > -6 || landFlag == 1) {
                // Types 65551 and 65564 return before the center test; the others need centerX, 2
                // left of playerPos[0], or the point half a width right of it, to lie within the
                // hit box.
                int centerX = playerPos[0] - 2;
                if (objectTypes[objectId] == 65551) {
                    playerPos[1] = objTop;
                    fallSpeed = 0;
                    return 18;
                }
                if (objectTypes[objectId] == 65564) {
                    return 20;
                }
                if (centerX + (width >> 1) >= objLeft && centerX + (width >> 1) <= objLeft + hitBoxes[(frame << 2) + 2]
                        || centerX < objLeft && centerX + (width >> 1) >= objLeft + hitBoxes[(frame << 2) + 2]
                        || centerX >= objLeft && centerX <= objLeft + hitBoxes[(frame << 2) + 2]
                        || centerX >= objLeft && centerX + (width >> 1) <= objLeft + hitBoxes[(frame << 2) + 2]) {
                    if (objectTypes[objectId] == 65548 || objectTypes[objectId] == 65549 || objectTypes[objectId] == 65550
                            || objectTypes[objectId] == 131072 || objectTypes[objectId] == 196608) {
                        // Landing on type 196608 moves its y offset down 4 once, sets byte 7 to 1
                        // and snaps the player's bottom to the object's top with fallSpeed 0.
                        if (objectTypes[objectId] == 196608) {
                            if (objectOffsetY[objectId] == 0) {
                                objectOffsetY[objectId] += 4;
                            }
                            objectData[objectOffset + 7] = 1;
                            playerPos[1] = objTop;
                            fallSpeed = 0;
                        }
                        if (objectTypes[objectId] == 131072 && bonusLevel > 0) {
                            return 19;
                        }
                        return 1;
                    }
                    if (objectTypes[objectId] == 196615) {
                        if (objectData[objectOffset + 0] != 0) {
                            return edgeCode(centerX);
                        }
                        return 0;
                    }
                    if (objectTypes[objectId] == 262144) {
                        return 16;
                    }
                    if ((objectData[objectOffset + 3] & 8) != 0) {
                        return edgeCode(centerX);
                    }
                }
            } else if ((objTop < y || objTop < y - height)
                    && (objTop + hitBoxes[(frame << 2) + 3] > y || objTop + hitBoxes[(frame << 2) + 3] > y - height)) {
                // side contact
                if (objectTypes[objectId] == 65548 || objectTypes[objectId] == 65549 || objectTypes[objectId] == 65550
                        || objectTypes[objectId] == 131072) {
                    if (objectTypes[objectId] == 131072 && bonusLevel > 0) {
                        return 19;
                    }
                    // A box that starts left of the object is pushed out on the left with code 13
                    // and returns 9; otherwise it is pushed out on the right with code 12 and
                    // returns 10.
                    if (x < objLeft) {
                        return (byte) pushPlayerAside(13, frame);
                    }
                    return (byte) pushPlayerAside(12, frame);
                }
                if (objectTypes[objectId] == 65551) {
                    playerPos[1] = objTop;
                    fallSpeed = 0;
                    return 18;
                }
                if (objectTypes[objectId] == 65564) {
                    return 20;
                }
                if (objectTypes[objectId] == 196615) {
                    if (objectData[objectOffset + 0] != 0) {
                        return edgeCode(x);
                    }
                    return 0;
                }
                if (objectTypes[objectId] == 262144) {
                    return 16;
                }
                if ((objectData[objectOffset + 3] & 8) != 0) {
                    return edgeCode(x);
                }
            }
        }
        return 0;
    }

    // Moves the player just outside the object's hit box on the given side
    public int pushPlayerAside(int side, int frame) {
        // Needs objLeft from checkObjectCollision, and the 5-pixel gap puts the player clear of
        // the hit box. With objLeft 100 and width 16, side 12 puts x at 121 and returns 10; any
        // other side puts x at 95 and returns 9.
        if (side == 12) {
            playerPos[0] = objLeft + hitBoxes[(frame << 2) + 2] + 5;
            return 10;
        }
        playerPos[0] = objLeft - 5;
        return 9;
    }
}
