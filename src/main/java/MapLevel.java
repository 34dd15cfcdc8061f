/*
 * Reads a level's tile layers from a binary resource and keeps all map state in static fields:
 * tile layers, camera pixel offset, cursor tile, cursor mode and the units last healed. loadLevel
 * parses the file, passes the passability grid to PathFinder and sizes a wrap-around tile buffer.
 * drawMap then paints either from that buffer or tile by tile, and drawCursor adds the cursor box
 * and skill-area marks. The move methods step the cursor and let the scroll helpers pull the
 * camera along one tile at a time. The skill methods find units under the cursor or the skill area
 * and hand them to SkillEffects.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapLevel {

    /**
     * Tile codes indexed [row][column]: the low 12 bits pick a tileset cell, bits 12 to 15 pick a
     * Sprite transform, and -1 marks an empty cell.
     */
    public static short[][] groundLayer;
    /**
     * Same encoding as groundLayer, drawn over the ground only in cells whose ground code is not
     * -1.
     */
    public static short[][] overlayLayer;
    /**
     * A value of 3 blocks a cell for isPassable. toggleBlocked rewrites values in place, and
     * PathFinder.initGrid receives this array after each load.
     */
    public static short[][] passability;
    /**
     * Raw terrain codes, grouped into four categories by terrainType.
     */
    public static short[][] terrain;
    /**
     * Pixel size of one tile from the file header. It divides every pixel-to-tile conversion, so a
     * zero read from the file would throw ArithmeticException there.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Rows and columns come only from the ground layer header. The later layer headers are read
     * and discarded, so all five layers are sized from these two values.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Cursor position in tiles (column, row).
     */
    public static int tileX;
    public static int tileY;
    /**
     * Map-space pixel coordinates of the view's top-left corner.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Holds {row, column}, filled by saveSelection.
     */
    public static int[] savedTile = new int[2];
    /**
     * Holds {x, y}, filled by saveCamera.
     */
    public static int[] savedCamera = new int[2];
    /**
     * Each element is an int[] {row, column} taken from a 0 cell of the enemy layer.
     */
    public static Vector spawnPoints;
    /**
     * Modes 0 and 3 hide the cursor, 1 targets the single cursor tile, and 2 targets every marked
     * cell of skillArea around the cursor.
     */
    public static byte cursorMode;
    /**
     * Square mask centred on the cursor; the radius is (length - 1) >> 1, so a 3-by-3 mask reaches
     * one tile each way.
     */
    public static int[][] skillArea = WarChessCanvas.buildRangeMask(1, 0);
    /**
     * Loaded on the first drawMap call, before that call reaches redrawRegion, which reads it
     * without loading.
     */
    public static Image tileset;
    public static String mapImagePath;
    /**
     * Compared by identity in differsFromHealedUnit; null means no unit is recorded.
     */
    public static Unit healedUnit;
    public static EnemyUnit healedEnemy;
    /**
     * Chooses the cached wrap-around drawing path over direct per-tile drawing. loadLevel and
     * drawMap both check it.
     */
    public static boolean useBuffer     = true;
    /**
     * Set by buildBuffer so the next drawMap repaints the whole visible tile range instead of only
     * newly exposed edges.
     */
    public static boolean bufferDirty;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * Buffer size in pixels, always a whole number of tiles. bufferCols and bufferRows are the
     * moduli that decide which buffer slot a map tile occupies.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferRows;
    public static int bufferCols;
    /**
     * Inclusive tile range that the buffer currently holds, compared against the new view on each
     * drawMap.
     */
    public static int cachedCol0;
    public static int cachedCol1;
    public static int cachedRow0;
    public static int cachedRow1;
    /**
     * The /afw.png image, loaded on first use by drawBackdrop or drawOverlayAt.
     */
    public static Image overlayImage;
    // Compared against GuardTable.values[18] / [19]; every method is a no-op on mismatch
    public static int guardValue18 = 37139;
    public static int guardValue19 = 31406;

    /**
     * Loads a map by id, sets up path-finding grid, and prepares the tile buffer.
     */
    public static void loadLevel(int n) {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        // For n = 3 the resource path is "/map3.bin".
        loadMap(new StringBuffer("/map").append(n).append(".bin").toString());
        // The tileset path is the same for every level number.
        mapImagePath = "/map0.png";
        // Runs after loadMap so that PathFinder is given the newly read grid.
        PathFinder.initGrid(passability);
        if (useBuffer) {
            // Must follow loadMap, because the buffer size depends on the tile size just read.
            buildBuffer();
        }
    }

    public static void setCursorMode(int n) {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        cursorMode = (byte) n;
    }

    public static void resetCursorMode() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        // Mode 1 is single-tile targeting.
        setCursorMode(1);
    }

    public static void setHealedUnit(Unit unit) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        healedUnit = unit;
    }

    public static void setHealedEnemy(EnemyUnit unit) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        healedEnemy = unit;
    }

    public static boolean differsFromHealedUnit(Unit unit) {
        if (guardValue18 != GuardTable.values[18]) {
            return false;
        }
        // With no recorded unit every unit counts as different. Otherwise only the identical
        // object returns false.
        if (healedUnit == null) {
            return true;
        }
        return healedUnit != unit;
    }

    public static boolean differsFromHealedEnemy(EnemyUnit unit) {
        if (guardValue18 != GuardTable.values[18]) {
            return false;
        }
        // Same rule as differsFromHealedUnit, applied to the recorded enemy.
        if (healedEnemy == null) {
            return true;
        }
        return healedEnemy != unit;
    }

    /**
     * Parses the level binary file.
     * Layer order in file: ground, overlay, passability, enemies, terrain.
     */
    private static void loadMap(String path) {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        // The enemy layer below appends to this list, so it is emptied first to keep the previous
        // level's enemies from carrying over.
        WarChessCanvas.clearEnemyUnits();
        terrain      = null;
        overlayLayer = null;
        groundLayer  = null;
        spawnPoints  = null;

        // A fresh vector, so spawn points from an earlier load do not accumulate.
        spawnPoints = new Vector();
        try {
            // A missing resource gives a null stream; the first read then throws and lands in the
            // catch below with every layer still unset.
            InputStream in = MapLevel.class.getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);

            // A leading byte that is read and ignored.
            dis.readUnsignedByte();

            // Ground layer
            mapHeight  = dis.readUnsignedShort();
            mapWidth   = dis.readUnsignedShort();
            tileWidth  = dis.readUnsignedByte();
            tileHeight = dis.readUnsignedByte();
            groundLayer = new short[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    groundLayer[y][x] = dis.readShort();
                }
            }

            // Overlay layer
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            overlayLayer = new short[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    overlayLayer[y][x] = dis.readShort();
                }
            }

            // Passability layer
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            passability = new short[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    passability[y][x] = dis.readShort();
                }
            }

            // Enemy layer
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            // A local grid only; its contents end up as spawnPoints and enemy units.
            short[][] enemyGrid = new short[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    enemyGrid[y][x] = dis.readShort();
                    // In the enemy layer, 0 marks a spawn point stored as {row, col} and -1 is an
                    // empty cell. Any other value is an EnemyUnit type, built with the current
                    // level bonus and placed at (row, col).
                    if (enemyGrid[y][x] == 0) {
                        spawnPoints.addElement(new int[] {y, x});
                        // Prints each spawn coordinate to standard output.
                        System.out.println(new StringBuffer("i=").append(y).append("j=").append(x).toString());
                    } else if (enemyGrid[y][x] != 0 && enemyGrid[y][x] != -1) {
                        EnemyUnit enemy = new EnemyUnit(enemyGrid[y][x],
                                                 WarChessCanvas.getLevelBonus());
                        enemy.setPosition(y, x);
                        enemy.setDirection(1);
                        enemy.setStance(0);
                        WarChessCanvas.getEnemyUnits().addElement(enemy);
                    }
                }
            }

            // Terrain layer
            dis.readUnsignedShort();
            dis.readUnsignedShort();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            terrain = new short[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    terrain[y][x] = dis.readShort();
                }
            }

            dis.close();
        } catch (Exception e) {
            // Any failure stops parsing here. Layers already read stay assigned, later ones stay
            // null, and enemies already added remain in the list.
            e.printStackTrace();
        }
    }

    public static Vector getSpawnPoints() {
        if (guardValue19 != GuardTable.values[19]) {
            return null;
        }
        // Returns the live vector, so changes by the caller affect this class's list.
        return spawnPoints;
    }

    /**
     * Draws the /afw.png image tiled across the visible map tiles.
     */
    public static void drawBackdrop(Graphics g) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        if (overlayImage == null) {
            overlayImage = WarChessCanvas.loadImage("/afw.png");
        }
        // Visible tile range widened by one tile on each side and clamped to the map. With
        // tileWidth 16 and cameraX 40, startX is 40 / 16 - 1 = 1 and endX is 216 / 16 + 1 = 14, if
        // the map is wider than 13 columns.
        int startX = cameraX / tileWidth  > 0 ? cameraX / tileWidth  - 1 : 0;
        int startY = cameraY / tileHeight > 0 ? cameraY / tileHeight - 1 : 0;
        int endX   = (cameraX + 176) / tileWidth  < groundLayer[0].length
                   ? (cameraX + 176) / tileWidth  + 1 : groundLayer[0].length;
        int endY   = (cameraY + 208) / tileHeight < groundLayer.length
                   ? (cameraY + 208) / tileHeight + 1 : groundLayer.length;
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                // The image's top-left corner is placed at each tile's screen position.
                g.drawImage(overlayImage,
                            x * tileWidth - cameraX,
                            y * tileHeight - cameraY, 0);
            }
        }
    }

    /**
     * Allocates the off-screen tile buffer that is used to cache
     * the map tiles for smooth scrolling.
     */
    private static void buildBuffer() {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        // Rounds the viewport up to whole tiles and adds one spare tile, so a view that is not
        // tile-aligned still fits. With tileWidth 16: 191 / 16 * 16 + 16 = 192 (12 columns).
        // With tileWidth 24: 199 / 24 * 24 + 24 = 216 (9 columns).
        int bW = (176 + tileWidth - 1)
                 / tileWidth  * tileWidth  + tileWidth;
        int bH = (208 + tileHeight - 1)
                 / tileHeight * tileHeight + tileHeight;
        bufferWidth  = bW;
        bufferHeight = bH;
        // With tileHeight 16, bH is 223 / 16 * 16 + 16 = 224, giving 14 rows.
        bufferRows   = bH / tileHeight;
        bufferCols   = bW / tileWidth;
        // When buffering is off the sizes are still set, but no image is created.
        if (useBuffer) {
            bufferImage    = Image.createImage(bW, bH);
            bufferGraphics = bufferImage.getGraphics();
        }
        bufferDirty = true;
    }

    /**
     * Renders the tile map with wrap-around caching for smooth scrolling.
     */
    public static void drawMap(Graphics g) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        if (tileset == null) {
            tileset = WarChessCanvas.loadImage(mapImagePath);
        }
        int camX = cameraX;
        int camY = cameraY;
        // Inclusive tile range touched by the 176-by-208 view. With tileWidth 16 and cameraX 40,
        // this is columns 2 through 13.
        int col0 = camX / tileWidth;
        int col1 = (camX + 176) / tileWidth;
        int row0 = camY / tileHeight;
        int row1 = (camY + 208) / tileHeight;

        if (useBuffer) {
            // Incrementally update the cached buffer
            if (bufferDirty) {
                // The first draw after buildBuffer repaints the whole visible range.
                cachedCol0 = col0;
                cachedCol1 = col1;
                cachedRow0 = row0;
                cachedRow1 = row1;
                redrawRegion(cachedCol0, cachedRow0, cachedCol1, cachedRow1);
                bufferDirty = false;
            } else {
                // Only newly exposed columns are drawn. Each lands on the buffer slot of a column
                // that has left the view: with bufferCols 12, moving from 2..13 to 3..14 draws
                // column 14 into slot 14 % 12 = 2, which held column 2.
                if (col0 != cachedCol0 || col1 != cachedCol1) {
                    if (col1 > cachedCol1) {
                        redrawRegion(cachedCol1 + 1, row0, col1, row1);
                    } else {
                        // Scrolling left exposes col0 through cachedCol0 - 1.
                        redrawRegion(col0, row0, cachedCol0 - 1, row1);
                    }
                    cachedCol0 = col0;
                    cachedCol1 = col1;
                }
                // Rows are handled after columns, using the new column range, so a diagonal move
                // also fills the corner tiles.
                if (row0 != cachedRow0 || row1 != cachedRow1) {
                    if (row1 > cachedRow1) {
                        redrawRegion(col0, cachedRow1 + 1, col1, row1);
                    } else {
                        redrawRegion(col0, row0, col1, cachedRow0 - 1);
                    }
                    cachedRow0 = row0;
                    cachedRow1 = row1;
                }
            }

            // Blit the cached buffer (with toroidal wrapping)
            int bufOffX = camX % bufferWidth;
            int bufOffY = camY % bufferHeight;
            int endBX   = (camX + 176) % bufferWidth;
            int endBY   = (camY + 208) % bufferHeight;

            // If the end offset is past the start, the view does not cross the buffer edge on that
            // axis; otherwise it is split in two there, and four pieces are drawn when both axes
            // wrap. With bufferWidth 192 and cameraX 40, endBX is 216 % 192 = 24. The left piece
            // is 152 px wide from buffer x 40, and the right piece is 24 px wide from buffer x 0,
            // drawn at screen x 152.
            if (endBX > bufOffX) {
                if (endBY > bufOffY) {
                    g.drawRegion(bufferImage, bufOffX, bufOffY,
                                 176, 208,
                                 Sprite.TRANS_NONE, 0, 0, 0);
                } else {
                    g.drawRegion(bufferImage, bufOffX, bufOffY,
                                 176, 208 - endBY,
                                 Sprite.TRANS_NONE, 0, 0, 0);
                    g.drawRegion(bufferImage, bufOffX, 0,
                                 176, endBY,
                                 Sprite.TRANS_NONE, 0, 208 - endBY, 0);
                }
            } else if (endBY > bufOffY) {
                g.drawRegion(bufferImage, bufOffX, bufOffY,
                             176 - endBX, 208,
                             Sprite.TRANS_NONE, 0, 0, 0);
                g.drawRegion(bufferImage, 0, bufOffY,
                             endBX, 208,
                             Sprite.TRANS_NONE, 176 - endBX, 0, 0);
            } else {
                g.drawRegion(bufferImage, bufOffX, bufOffY,
                             176 - endBX, 208 - endBY,
                             Sprite.TRANS_NONE, 0, 0, 0);
                g.drawRegion(bufferImage, bufOffX, 0,
                             176 - endBX, endBY,
                             Sprite.TRANS_NONE, 0, 208 - endBY, 0);
                g.drawRegion(bufferImage, 0, bufOffY,
                             endBX, 208 - endBY,
                             Sprite.TRANS_NONE, 176 - endBX, 0, 0);
                g.drawRegion(bufferImage, 0, 0,
                             endBX, endBY,
                             Sprite.TRANS_NONE, 176 - endBX, 208 - endBY,
                             0);
            }

            WarChessCanvas.resetClip(g);
            // Returning here skips the direct per-tile path below.
            return;
        }

        // Direct rendering (no cache)
        int startX = cameraX / tileWidth > 0 ? cameraX / tileWidth - 1 : 0;
        int startY = cameraY / tileHeight > 0 ? cameraY / tileHeight - 1 : 0;
        int endX   = (cameraX + 176) / tileWidth  < groundLayer[0].length
                   ? (cameraX + 176) / tileWidth  + 1 : groundLayer[0].length;
        int endY   = (cameraY + 208) / tileHeight < groundLayer.length
                   ? (cameraY + 208) / tileHeight + 1 : groundLayer.length;

        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                // Ground is drawn first, then the overlay on top. A -1 ground cell skips both and
                // is left undrawn.
                short tile = groundLayer[y][x];
                int   idx  = tile & 0xFFF;
                if (tile != -1) {
                    // MIDP's TRANS_MIRROR is 2 and TRANS_MIRROR_ROT180 is 1, so this swaps stored
                    // codes 1 and 2 and passes every other transform through unchanged.
                    int flip = tile >> 12 & 0xF;
                    flip = flip == Sprite.TRANS_MIRROR ? 1
                         : flip == Sprite.TRANS_MIRROR_ROT180 ? 2
                         : flip;
                    int drawX = x * tileWidth  - cameraX;
                    int drawY = y * tileHeight - cameraY;
                    // The clip limits drawing to this one cell, so the whole tileset can be drawn
                    // shifted underneath it.
                    g.setClip(drawX, drawY, tileWidth, tileHeight);
                    int cols = tileset.getWidth() / tileWidth;
                    // Shifts the tileset so the wanted cell lands on the screen cell. With a 128
                    // px tileset, tileWidth 16 gives cols 8, and tile 10 is column 2, row 1, so ox
                    // = drawX - 32 and oy = drawY - 16. A zero transform nibble means tile equals
                    // idx here.
                    int ox   = drawX - tile % cols * tileWidth;
                    int oy   = drawY - tile / cols * tileHeight;
                    int sx   = idx % cols * tileWidth;
                    int sy   = idx / cols * tileHeight;
                    // Untransformed tiles use the clipped full-image draw; transformed tiles copy
                    // the single cell through drawRegion with the transform.
                    if (flip == Sprite.TRANS_NONE) {
                        g.drawImage(tileset, ox, oy,
                                    0);
                    } else {
                        g.drawRegion(tileset, sx, sy, tileWidth, tileHeight, flip,
                                     drawX, drawY, 0);
                    }
                    WarChessCanvas.resetClip(g);

                    // The overlay cell reuses the same steps with its own code.
                    tile = overlayLayer[y][x];
                    idx  = tile & 0xFFF;
                    if (tile != -1) {
                        flip = tile >> 12 & 0xF;
                        flip = flip == Sprite.TRANS_MIRROR ? 1
                             : flip == Sprite.TRANS_MIRROR_ROT180 ? 2
                             : flip;
                        drawX = x * tileWidth  - cameraX;
                        drawY = y * tileHeight - cameraY;
                        g.setClip(drawX, drawY, tileWidth, tileHeight);
                        cols = tileset.getWidth() / tileWidth;
                        ox   = drawX - tile % cols * tileWidth;
                        oy   = drawY - tile / cols * tileHeight;
                        sx   = idx % cols * tileWidth;
                        sy   = idx / cols * tileHeight;
                        if (flip == Sprite.TRANS_NONE) {
                            g.drawImage(tileset, ox, oy,
                                        0);
                        } else {
                            g.drawRegion(tileset, sx, sy, tileWidth, tileHeight, flip,
                                         drawX, drawY, 0);
                        }
                        WarChessCanvas.resetClip(g);
                    }
                }
            }
        }
    }

    /**
     * Re-renders a rectangular region of the tile map into the off-screen buffer.
     */
    private static void redrawRegion(int col0, int row0, int col1, int row1) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        // Clamping is needed because the view's end column or row can equal the map size when the
        // view touches the right or bottom edge.
        if (row0 < 0) { row0 = 0; }
        if (row1 >= mapHeight) { row1 = mapHeight - 1; }
        if (col0 < 0) { col0 = 0; }
        if (col1 >= mapWidth) { col1 = mapWidth - 1; }

        // Black is used by fillRect below for -1 ground cells, so stale tiles in a reused slot get
        // overwritten.
        bufferGraphics.setColor(0);
        for (int y = row0; y <= row1; y++) {
            for (int x = col0; x <= col1; x++) {
                short tile = groundLayer[y][x];
                int   idx  = tile & 0xFFF;
                if (tile != -1) {
                    int flip = tile >> 12 & 0xF;
                    flip = flip == Sprite.TRANS_MIRROR ? 1
                         : flip == Sprite.TRANS_MIRROR_ROT180 ? 2
                         : flip;
                    int cols  = tileset.getWidth() / tileWidth;
                    // Buffer slot is the tile index modulo buffer columns and rows. drawMap's
                    // camera modulo arithmetic relies on this placement.
                    int drawX = x % bufferCols  * tileWidth;
                    int drawY = y % bufferRows  * tileHeight;
                    int sx    = idx % cols * tileWidth;
                    int sy    = idx / cols * tileHeight;
                    // A -1 ground cell is filled black below instead. The overlay is drawn onto the
                    // same buffer cell after the ground.
                    bufferGraphics.drawRegion(tileset, sx, sy, tileWidth, tileHeight, flip,
                                             drawX, drawY, 0);

                    tile = overlayLayer[y][x];
                    idx  = tile & 0xFFF;
                    if (tile != -1) {
                        flip = tile >> 12 & 0xF;
                        flip = flip == Sprite.TRANS_MIRROR ? 1
                             : flip == Sprite.TRANS_MIRROR_ROT180 ? 2
                             : flip;
                        sx = idx % cols * tileWidth;
                        sy = idx / cols * tileHeight;
                        bufferGraphics.drawRegion(tileset, sx, sy, tileWidth, tileHeight, flip,
                                                 drawX, drawY, 0);
                    }
                } else {
                    bufferGraphics.fillRect(x % bufferCols * tileWidth, y % bufferRows * tileHeight,
                                            tileWidth, tileHeight);
                }
            }
        }
    }

    public static boolean isCursorShown() {
        if (guardValue18 != GuardTable.values[18]) {
            return false;
        }
        // Any mode other than 0 and 3, including 1 and 2, shows the cursor.
        return cursorMode != 0 && cursorMode != 3;
    }

    public static void drawCursor(Graphics g) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        if (!isCursorShown()) {
            return;
        }
        // Passes the centre of the cursor tile in screen pixels: tile 5, tileWidth 16 and cameraX
        // 40 give 80 + 8 - 40 = 48.
        WarChessCanvas.drawCursorBox(g,
                tileX * tileWidth  + tileWidth  / 2 - cameraX,
                tileY * tileHeight + tileHeight / 2 - cameraY);
        // Drawn after the box, so the area marks appear on top; drawSkillArea does nothing outside
        // mode 2.
        drawSkillArea(g);
    }

    public static void drawOverlayAt(Graphics g, int x, int y) {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        if (overlayImage == null) {
            overlayImage = WarChessCanvas.loadImage("/afw.png");
        }
        // MIDP treats anchor 0 as top-left, so (x, y) is the image's top-left corner.
        g.drawImage(overlayImage, x, y, 0);
    }

    /**
     * Draws the skill area overlay (only in mode 2).
     */
    private static void drawSkillArea(Graphics g) {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        if (cursorMode != 2) {
            return;
        }
        // A mask of length 5 gives radius 2. With the cursor at row 4, column 6, mask cell [0][0]
        // maps to row 2, column 4.
        int radius = (skillArea.length - 1) >> 1;
        int originX = tileX - radius;
        int originY = tileY - radius;
        for (int row = 0; row < skillArea.length; row++) {
            for (int col = 0; col < skillArea[0].length; col++) {
                int mapY = originY + row;
                int mapX = originX + col;
                // inBounds is tested before isPassable so the array lookup never goes out of
                // range.
                if (skillArea[row][col] != 0 && inBounds(mapY, mapX) && isPassable(mapY, mapX)) {
                    drawOverlayAt(g,
                                  mapX * tileWidth  - cameraX,
                                  mapY * tileHeight - cameraY);
                }
            }
        }
    }

    /**
     * Applies the selected skill to the enemies on the cursor cell or in the skill area.
     */
    public static void applySkillToEnemies() {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        // Modes other than 1 and 2 do nothing.
        switch (cursorMode) {
            case 1: {
                EnemyUnit target = WarChessCanvas.findEnemyAt(tileY, tileX);
                if (target != null) {
                    // The skill code is the selected unit's skill at BattleScreen's skill cursor.
                    // Only codes 5 and 4 act on a single enemy; any other code does nothing.
                    switch (WarChessCanvas.selectedUnit.getSkillAt(BattleScreen.getSkillCursor())) {
                        case 5:
                            SkillEffects.charge(WarChessCanvas.selectedUnit, target);
                            break;
                        case 4:
                            SkillEffects.performSupportAttack(WarChessCanvas.selectedUnit, target);
                            break;
                    }
                }
                break;
            }
            case 2: {
                // Multi-target attack using the skill area
                int radius  = (skillArea.length - 1) >> 1;
                int originX = tileX - radius;
                int originY = tileY - radius;

                for (int row = 0; row < skillArea.length; row++) {
                    for (int col = 0; col < skillArea[0].length; col++) {
                        // The centre cell is always processed even when its mask entry is 0.
                        // drawSkillArea, by contrast, shows only non-zero entries.
                        if (skillArea[row][col] == 0 && (row != radius || col != radius)) {
                            continue;
                        }
                        int mapY = originY + row;
                        int mapX = originX + col;
                        if (!inBounds(mapY, mapX) || !isPassable(mapY, mapX)) {
                            continue;
                        }
                        EnemyUnit enemy = WarChessCanvas.findEnemyAt(mapY, mapX);
                        if (enemy != null) {
                            // In area mode every enemy found is struck the same way, whatever
                            // skill is selected.
                            SkillEffects.strikeWithBonus(WarChessCanvas.selectedUnit, enemy);
                        }
                    }
                }
                break;
            }
        }
    }

    public static void applySkillToAllies() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        switch (cursorMode) {
            case 1: {
                Unit ally = WarChessCanvas.findPlayerAt(tileY, tileX);
                if (ally != null) {
                    // Single-ally mode acts only for skill codes 2 and 0.
                    switch (WarChessCanvas.selectedUnit.getSkillAt(BattleScreen.getSkillCursor())) {
                        case 2:
                            SkillEffects.boostHpHuge(ally);
                            break;
                        case 0:
                            SkillEffects.boostHpLarge(ally);
                            break;
                    }
                }
                break;
            }
            case 2: {
                // Multi-target effect on allies using the skill area
                int radius  = (skillArea.length - 1) >> 1;
                int originX = tileX - radius;
                int originY = tileY - radius;

                for (int row = 0; row < skillArea.length; row++) {
                    for (int col = 0; col < skillArea[0].length; col++) {
                        if (skillArea[row][col] == 0 && (row != radius || col != radius)) {
                            continue;
                        }
                        int mapY = originY + row;
                        int mapX = originX + col;
                        if (!inBounds(mapY, mapX) || !isPassable(mapY, mapX)) {
                            continue;
                        }
                        Unit ally = WarChessCanvas.findPlayerAt(mapY, mapX);
                        if (ally != null) {
                            // In area mode only skill code 1 has an effect; the code is looked up
                            // again for each ally found.
                            switch (WarChessCanvas.selectedUnit.getSkillAt(BattleScreen.getSkillCursor())) {
                                case 1:
                                    SkillEffects.boostHpMedium(ally);
                                    break;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    public static void saveSelection() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        // Stored as {row, column}, the order restoreSelection reads back.
        savedTile[0] = tileY;
        savedTile[1] = tileX;
    }

    public static void saveCamera() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        savedCamera[0] = cameraX;
        savedCamera[1] = cameraY;
    }

    public static void restoreSelection() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        tileY = savedTile[0];
        tileX = savedTile[1];
    }

    public static void restoreCamera() {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        cameraX = savedCamera[0];
        cameraY = savedCamera[1];
    }

    /**
     * Scrolls the camera so that it is approximately centred on (i, j).
     */
    public static void centerOn(int i, int j) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        tileY   = i;
        tileX   = j;
        // Places the cursor column three tiles from the left edge and its row two tiles from the
        // top. The camera is clamped at 0 first and then at the map size minus the view: with
        // tileWidth 16, j = 10 and 20 columns, 112 is kept, below the limit 320 - 176 = 144.
        cameraX = (j - 3) * tileWidth;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > groundLayer[0].length * tileWidth - 176) {
            cameraX = groundLayer[0].length * tileWidth - 176;
        }
        cameraY = (i - 2) * tileHeight;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > groundLayer.length * tileHeight - 208) {
            cameraY = groundLayer.length * tileHeight - 208;
        }
    }

    /**
     * Flips the passability value at (i, j) between v and -v - 1.
     */
    public static void toggleBlocked(int i, int j) {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        // Applying this twice restores the value: 3 becomes -4 and back to 3, and 0 becomes -1. A
        // blocked 3 turns into a passable -4.
        passability[i][j] = (short) (-passability[i][j] - 1);
    }

    private static void scrollUp() {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        // Scrolls only when the cursor's top edge has moved above the view, and by one tile,
        // matching the cursor's one-tile step.
        if (tileY * tileHeight - cameraY < 0) {
            cameraY -= tileHeight;
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
    }

    private static void scrollDown() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        // With tileHeight 16, the threshold is 192: the camera moves once the cursor's tile would
        // extend past the bottom of the 208 px view.
        if (tileY * tileHeight - cameraY > 208 - tileHeight) {
            cameraY += tileHeight;
            if (cameraY > mapHeight * tileHeight - 208) {
                cameraY = mapHeight * tileHeight - 208;
            }
        }
    }

    private static void scrollLeft() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        if (tileX * tileWidth - cameraX < 0) {
            cameraX -= tileWidth;
            if (cameraX < 0) {
                cameraX = 0;
            }
        }
    }

    private static void scrollRight() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        // Same rule as scrollDown, against the 176 px view width.
        if (tileX * tileWidth - cameraX > 176 - tileWidth) {
            cameraX += tileWidth;
            if (cameraX > mapWidth * tileWidth - 176) {
                cameraX = mapWidth * tileWidth - 176;
            }
        }
    }

    public static void moveUp() {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        // Slides are reset on every call, even when the cursor is already at the edge and does not
        // move.
        BattleScreen.resetSlides();
        if (tileY > 0) {
            tileY--;
            // Scrolling runs after the step so it tests the new cursor position.
            scrollUp();
        }
    }

    public static void moveDown() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        BattleScreen.resetSlides();
        if (tileY < mapHeight - 1) {
            tileY++;
            scrollDown();
        }
    }

    public static void moveLeft() {
        if (guardValue19 != GuardTable.values[19]) {
            return;
        }
        BattleScreen.resetSlides();
        if (tileX > 0) {
            tileX--;
            scrollLeft();
        }
    }

    public static void moveRight() {
        if (guardValue18 != GuardTable.values[18]) {
            return;
        }
        BattleScreen.resetSlides();
        if (tileX < mapWidth - 1) {
            tileX++;
            scrollRight();
        }
    }

    public static boolean isCursorAt(int i, int j) {
        if (guardValue19 != GuardTable.values[19]) {
            return false;
        }
        // Arguments are (row, column).
        return tileY == i && tileX == j;
    }

    public static boolean inBounds(int i, int j) {
        if (guardValue19 != GuardTable.values[19]) {
            return false;
        }
        // Uses passability's dimensions, which loadMap sizes from the same header as the other
        // layers.
        return i >= 0 && i < passability.length && j >= 0 && j < passability[0].length;
    }

    public static boolean isPassable(int i, int j) {
        if (guardValue19 != GuardTable.values[19]) {
            return false;
        }
        // There is no bounds check here, so callers test inBounds first.
        return passability[i][j] != 3;
    }

    /**
     * Maps the terrain value at (i, j) to one of four categories (0-3).
     */
    public static int terrainType(int i, int j) {
        if (guardValue19 != GuardTable.values[19]) {
            return 0;
        }
        // For example, terrain 9 gives 0, 10 or 11 gives 1, 3 gives 2, and 5 falls through to 3.
        if (terrain[i][j] == 9) {
            return 0;
        }
        if (terrain[i][j] == 10 || terrain[i][j] == 11) {
            return 1;
        }
        if (terrain[i][j] == 3) {
            return 2;
        }
        return 3;
    }
}
