/*
 * Runs one level of a top-down tile game on a MIDP canvas: it reads art from a packed resource,
 * loads a tile map, fills 65 entity slots and 40 projectile slots, and then updates and draws them
 * each frame. The expected order is resetEntities, then loadPak (openPak before loadImages, which
 * read the pak in a fixed order), then initLevel for each level; the per-frame methods updateAll,
 * updateProjectiles and the draw methods then work on that state. A slot is free while its health
 * is 0, and spawnEntity and allocProjectile return 65 or 40 when they cannot get one. Input
 * arrives through static held-key flags and one-shot press flags, which updatePlayer clears at its
 * end. The player's stats pass between levels through static fields that savePlayerState fills and
 * spawnMapObjects reads back; tiles are 16 pixels, so world pixels become tile indices with >> 4.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

    /**
     * Counts painted frames; MainCanvas.paint advances it and initLevel resets it.
     */
    public int frameTicks;
    /**
     * The level that continue resumes at, 0 when there is none.
     */
    public static int continueLevel;
    /**
     * Tile ids indexed as tiles[column][row], each a 16-pixel square. After spawnMapObjects the
     * spawn markers 70 to 99 and item markers 100 to 125 are gone, replaced by a neighbouring
     * ground tile. Id 60 is the exit, 24 is a hazard, and isSolidTile decides which ids block.
     */
    public byte[][] tiles;
    /**
     * Indexed by tile id. Several ids share one image (0 and 1, 2 and 3, 9 and 10, and so on), and
     * loadImages leaves ids 30 to 39 empty.
     */
    public Image[] tileImages;
    /**
     * Frames for entity types 0 to 2, sixteen each. Entries 0 to 7 are walking (four directions of
     * two frames) and 8 to 15 are the attack pose, as chosen by actorFrame in drawSortedEntities.
     */
    public Image[][] actorFrames;
    /**
     * Two-frame images for entity types 3, 4, 5 and 7, indexed by type - 3. Row 3 is never filled,
     * because type 6 draws only a ground image.
     */
    public Image[][] itemFrames;
    /**
     * Indexed by projectile type. Particle types below 9 use up to four animation frames, and
     * pickup types 30 to 48 use frame 0, which drawHud also shows as the inventory icon.
     */
    public Image[][] spriteFrames;
    public Image imgLogo;
    public Image imgCoin;
    public Image iconOrange;
    public Image iconYellow;
    public Image iconGreen;
    public Image iconBlue;
    public Image imgTitle;
    public Image imgMarker;
    public Image imgHudBar;
    public Image imgPanel;
    public Image imgBolt;
    public Image imgShadow;
    /**
     * Owner canvas, read for centerX, centerY, texts, midlet and lastInputTime.
     */
    private MainCanvas game;
    /**
     * Map size in tiles, taken from the first two bytes of the map file. Camera clamps, drawMap
     * bounds and the border clamps in updatePhysics scale it by 16.
     */
    public static byte mapRows = 1;
    public static byte mapCols = 1;
    /**
     * Count of team-nonzero entities drawn in the last drawSortedEntities call. updateAi reads it,
     * so AI decisions use the previous draw's count.
     */
    public byte visibleEnemies = 0;
    /**
     * 0 is normal play. Values 1 to 4 pick the stat that fire raises: maxHealth, maxMana, attack
     * or maxSpeed. Up and down presses cycle it while it is non-zero, and drawHud marks the
     * choice.
     */
    public static byte actionMode;
    /**
     * Inventory slot 0 to 5 that fire and attack act on; pressCycle moves it forward with
     * wrap-around.
     */
    public static byte selectedSlot;
    /**
     * Slot of the character under control. findTargetEntity can move control to another team 0
     * character in range.
     */
    public static byte playerIndex = 0;
    /**
     * Entity the camera follows and updateAi steers toward; every assignment in this class sets it
     * together with playerIndex.
     */
    public static byte cameraTarget;
    // shared loop counter
    public static int tmp;
    /**
     * Pixel size of the play view. It bounds the camera and decides which tiles and sprites are
     * drawn.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * World pixel shown at the top-left of the view; toScreenX and toScreenY subtract it.
     */
    public int cameraX;
    public int cameraY;
    // entity indices sorted by draw order
    public byte[] drawOrder;
    /**
     * 65 entity slots. The value 65 is the no-slot result of spawnEntity, so callers compare
     * indices with < 65.
     */
    public GameState[] entities;
    /**
     * 40 shared slots for particles (types 0 to 8), floating damage numbers (9), missiles (10 to
     * 22) and ground pickups (30 to 48). For types below 30 health is the remaining life in
     * frames; for pickups it is the count handed to the inventory.
     */
    public GameState[] projectiles;
    public static int stageIndex = 0;
    /**
     * Zero-based level. initLevel loads map file level + 1, and spawn stats, summon counts, effect
     * lengths and hazard damage grow with it.
     */
    public static int level = 0;
    /**
     * Raised when the player reaches the exit tile, by damageCounter plus twice the player's
     * experience.
     */
    public static int score;
    /**
     * Reset to 0 by initLevel and raised by 2 in damageEntity each time the controlled character
     * dies; moveEntity adds it to score at the exit.
     */
    public static int damageCounter;
    /**
     * Stats saved by savePlayerState for the next level. maxHealth doubles as the flag, since
     * spawnMapObjects restores these only when it is non-zero.
     */
    public static int speedStat;
    public static int attackStat = 0;
    public static short maxMana;
    public static short maxHealth;
    /**
     * Six [item type, count] pairs copied from the player's inventory by savePlayerState.
     */
    public static int[][] savedSlots = new int[6][2];
    /**
     * Held-key flags. updatePlayer reads them every frame; apart from clearKeys, this class resets
     * only keyFire and keyInteract itself.
     */
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyUpLeft;
    public static boolean key2;
    public static boolean keyUpRight;
    public static boolean key4;
    public static boolean keyFire;
    public static boolean key6;
    public static boolean keyDownLeft;
    public static boolean key8;
    public static boolean keyDownRight;
    public static boolean keyAttack;
    public static boolean keyInteract;
    /**
     * One-shot press flags. updatePlayer clears all of them at its end, so each press acts in one
     * update only.
     */
    public static boolean pressUp;
    public static boolean pressDown;
    public static boolean pressLeft;
    public static boolean pressRight;
    public static boolean pressCycle;
    public static boolean pressUpLeft;
    public static boolean press2;
    public static boolean pressUpRight;
    public static boolean press4;
    public static boolean pressFire;
    public static boolean press6;
    public static boolean pressDownLeft;
    public static boolean press8;
    public static boolean pressDownRight;
    public static boolean pressAttack;
    /**
     * HUD message text. showMessage and damageEntity set it, and drawHud shows it while
     * messageTimer counts down.
     */
    public String messageDetail;
    public String messageTitle;
    /**
     * Frames left for the current message; drawHud decrements it once per draw, and showMessage
     * only starts a new message at 0.
     */
    public int messageTimer;
    /**
     * Selects the message icon and colour in drawHud, 0 to 3; showMessage stores the touched
     * entity's type here.
     */
    public int messageIcon;
    /**
     * Pixel position of the blocked corner found by the last resolveTileCollision call;
     * collideProjectile uses it to change that tile.
     */
    public int tileX;
    public int tileY;
    /**
     * True when the pak came from /spakdata, whose header has no 26-byte prefix before each size
     * entry.
     */
    public boolean shortPak = false;
    /**
     * Scratch buffer for pak reads; each image must fit in its 1024 bytes. closeInput drops it
     * after loading.
     */
    public byte[] readBuffer;
    public DataInputStream input;
    /**
     * Byte length of each pak image in pak order; imageIndex is the read cursor into it.
     */
    public short[] imageSizes;
    public short imageIndex = 0;
    public short imageCount = 0;
    /**
     * Single source of random rolls, reached through nextRandom.
     */
    public Random random = new Random();

    /**
     * Allocates only the image tables. The entity and projectile arrays come from resetEntities,
     * which must run before anything touches them.
     */
    public GameWorld(MainCanvas game) {
        this.game = game;
        tileImages = new Image[62];
        actorFrames = new Image[3][16];
        itemFrames = new Image[5][2];
        spriteFrames = new Image[49][4];
    }

    /**
     * Must be called before any method that touches entities. drawOrder starts in index order,
     * and each entity gets its own 6x2 inventory that spawnEntity only clears.
     */
    public final void resetEntities() {
        // Slot objects are created here and reused from then on; spawning only rewrites their
        // fields.
        entities = new GameState[65];
        projectiles = new GameState[40];
        drawOrder = new byte[65];
        for (tmp = 0; tmp < 65; tmp++) {
            entities[tmp] = new GameState((byte) 0);
            drawOrder[tmp] = (byte) tmp;
            entities[tmp].inventory = new byte[6][2];
        }
        for (tmp = 0; tmp < 40; tmp++) {
            projectiles[tmp] = new GameState((byte) 10);
        }
    }

    /**
     * Callers take % n of this as a roll from 0 to n - 1. For example, nextRandom() % 8 * 2 gives
     * an even direction from 0 to 14.
     */
    private int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Called once the last pak image is read, so the stream and the 1024-byte buffer can be
     * reclaimed. Errors from close are ignored.
     */
    private void closeInput() {
        try {
            input.close();
            input = null;
            readBuffer = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the pak, preferring /spakdata and falling back to /pakdata. It reads a 2-byte
     * little-endian image count, then one 16-bit size per image. In the long format each size has
     * extra bytes in front of it, so the reader must know the format before it parses the header.
     * Image data follows straight after the header. Errors are swallowed and leave imageSizes
     * incomplete.
     */
    public final void openPak() {
        // Allocated before the header is read, because every read below goes through it.
        readBuffer = new byte[1024];
        try {
            InputStream stream;
            // /spakdata is tried first, and /pakdata is opened only when it is missing. shortPak
            // records which header layout the loop below must parse.
            if ((stream = getClass().getResourceAsStream("/spakdata")) == null) {
                shortPak = false;
                input = new DataInputStream(getClass().getResourceAsStream("/pakdata"));
            } else {
                input = new DataInputStream(stream);
                shortPak = true;
            }
            // The count is stored low byte first: bytes 0x2C then 0x01 give 0x012C = 300 images.
            input.read(readBuffer, 0, 1);
            byte countLow = readBuffer[0];
            input.read(readBuffer, 0, 1);
            imageCount = (short) ((readBuffer[0] & 0xff) << 8 | countLow & 0xff);
            System.out.println("num files in (s)pakdata " + imageCount);
            imageSizes = new short[imageCount];
            // One loop turn per image reads one size entry. imageIndex serves as the counter and
            // is reset to 0 afterwards.
            while (imageIndex < imageCount) {
                if (!shortPak) {
                    // the long format has 26 extra bytes before each size
                    for (tmp = 0; tmp < 24; tmp++) {
                        input.readByte();
                    }
                    // These two single-byte reads finish the 26-byte prefix (24 + 2). Their values
                    // are overwritten by the size read below.
                    input.read(readBuffer, 0, 1);
                    input.read(readBuffer, 0, 1);
                }
                input.read(readBuffer, 0, 1);
                byte sizeLow = readBuffer[0];
                input.read(readBuffer, 0, 1);
                byte sizeHigh = readBuffer[0];
                // The size is also low byte first: 0x10 then 0x02 give 0x0210 = 528 bytes.
                imageSizes[imageIndex] = (short) ((sizeHigh & 0xff) << 8 | sizeLow & 0xff);
                imageIndex++;
            }
            // The stream now points at the first image, so readImage takes images in order
            // starting from entry 0.
            imageIndex = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the next image, using the size stored in imageSizes, and moves the cursor forward.
     * Any failure, including an entry larger than the 1024-byte readBuffer, prints the error, ends
     * the MIDlet and returns null.
     */
    private Image readImage() {
        try {
            for (int i = 0; i < imageSizes[imageIndex]; i++) {
                readBuffer[i] = input.readByte();
            }
            // The index is kept before the cursor moves, so createImage uses this entry's size.
            short index = imageIndex;
            imageIndex++;
            return Image.createImage(readBuffer, 0, imageSizes[index]);
        } catch (Exception ex) {
            ex.printStackTrace();
            game.midlet.destroyApp(false);
            return null;
        }
    }

    /**
     * Reads every pak image in a fixed order that must match the pak exactly; adding or dropping
     * one readImage call shifts every later image into the wrong slot. Slots assigned in one
     * chained statement share one Image. Returns spriteFrames[0][0], which is null if an exception
     * reaches the catch here.
     */
    public final Image loadImages() {
        try {
            imgTitle = readImage();
            iconOrange = readImage();
            iconYellow = readImage();
            iconGreen = readImage();
            iconBlue = readImage();
            imgMarker = readImage();
            // Chained assignments give several tile ids the same picture, here ids 0 and 1, while
            // the pak holds one copy.
            tileImages[1] = tileImages[0] = readImage();
            tileImages[3] = tileImages[2] = readImage();
            tileImages[4] = readImage();
            tileImages[5] = readImage();
            tileImages[6] = readImage();
            tileImages[7] = readImage();
            tileImages[8] = readImage();
            tileImages[9] = tileImages[10] = readImage();
            tileImages[11] = readImage();
            tileImages[12] = readImage();
            tileImages[13] = readImage();
            tileImages[14] = readImage();
            tileImages[15] = readImage();
            tileImages[16] = tileImages[17] = readImage();
            tileImages[18] = readImage();
            tileImages[19] = readImage();
            tileImages[20] = readImage();
            tileImages[21] = readImage();
            tileImages[22] = readImage();
            tileImages[23] = readImage();
            tileImages[24] = readImage();
            tileImages[25] = readImage();
            tileImages[26] = readImage();
            tileImages[28] = tileImages[27] = readImage();
            tileImages[29] = readImage();
            // Tile ids jump from 29 to 40 here, so ids 30 to 39 keep null images.
            tileImages[40] = readImage();
            tileImages[41] = readImage();
            tileImages[42] = readImage();
            tileImages[43] = readImage();
            tileImages[44] = readImage();
            tileImages[45] = readImage();
            tileImages[46] = readImage();
            tileImages[47] = readImage();
            tileImages[48] = readImage();
            tileImages[49] = readImage();
            tileImages[50] = readImage();
            tileImages[51] = readImage();
            tileImages[53] = tileImages[52] = readImage();
            tileImages[59] = tileImages[54] = readImage();
            tileImages[55] = readImage();
            tileImages[56] = readImage();
            tileImages[57] = readImage();
            tileImages[58] = readImage();
            tileImages[60] = readImage();
            tileImages[61] = readImage();
            actorFrames[0][0] = readImage();
            actorFrames[0][1] = readImage();
            actorFrames[0][2] = readImage();
            actorFrames[0][3] = readImage();
            actorFrames[0][4] = readImage();
            actorFrames[0][5] = readImage();
            actorFrames[0][6] = readImage();
            actorFrames[0][7] = readImage();
            // Type 0 has no separate attack art: frames 8 to 15 reuse walking frames 0 to 7.
            actorFrames[0][8] = actorFrames[0][0];
            actorFrames[0][9] = actorFrames[0][1];
            actorFrames[0][10] = actorFrames[0][2];
            actorFrames[0][11] = actorFrames[0][3];
            actorFrames[0][12] = actorFrames[0][4];
            actorFrames[0][13] = actorFrames[0][5];
            actorFrames[0][14] = actorFrames[0][6];
            actorFrames[0][15] = actorFrames[0][7];
            // Type 1 reads eight images for sixteen frames. Frames 4 and 6 share one image and 3
            // and 5 another, while the attack entries reuse frames 0, 2, 4 and 7 plus two new
            // images, 9 and 11.
            actorFrames[1][0] = readImage();
            actorFrames[1][1] = readImage();
            actorFrames[1][2] = readImage();
            actorFrames[1][6] = actorFrames[1][4] = readImage();
            actorFrames[1][3] = actorFrames[1][5] = readImage();
            actorFrames[1][7] = readImage();
            actorFrames[1][8] = actorFrames[1][0];
            actorFrames[1][9] = readImage();
            actorFrames[1][10] = actorFrames[1][2];
            actorFrames[1][11] = readImage();
            actorFrames[1][12] = actorFrames[1][4];
            actorFrames[1][13] = actorFrames[1][11];
            actorFrames[1][14] = actorFrames[1][7];
            actorFrames[1][15] = actorFrames[1][9];
            // Type 2 reads ten images: frames 0 to 7, then 9 and 13 for the attack set. Its other
            // attack entries copy walking frames or each other.
            actorFrames[2][0] = readImage();
            actorFrames[2][1] = readImage();
            actorFrames[2][2] = readImage();
            actorFrames[2][3] = readImage();
            actorFrames[2][4] = readImage();
            actorFrames[2][5] = readImage();
            actorFrames[2][6] = readImage();
            actorFrames[2][7] = readImage();
            actorFrames[2][8] = actorFrames[2][1];
            actorFrames[2][9] = readImage();
            actorFrames[2][10] = actorFrames[2][3];
            actorFrames[2][11] = actorFrames[2][9];
            actorFrames[2][12] = actorFrames[2][5];
            actorFrames[2][13] = readImage();
            actorFrames[2][14] = actorFrames[2][6];
            actorFrames[2][15] = actorFrames[2][13];
            // Item rows 0, 1 and 4 show the same image on both frames. Row 2, used by entity type
            // 5, is the only one that alternates.
            itemFrames[1][0] = itemFrames[1][1] = readImage();
            itemFrames[0][0] = itemFrames[0][1] = readImage();
            itemFrames[2][0] = readImage();
            itemFrames[2][1] = readImage();
            itemFrames[4][0] = itemFrames[4][1] = readImage();
            // Row 2 frame 1 is drawn at the left end of the HUD.
            spriteFrames[2][0] = readImage();
            spriteFrames[2][1] = readImage();
            // Row 4 holds the three frames of particle type 4, which damageEntity spawns on every
            // hit.
            spriteFrames[4][0] = readImage();
            spriteFrames[4][1] = readImage();
            spriteFrames[4][2] = readImage();
            // Missile types 10 to 13 share their single frame with 20 to 23.
            spriteFrames[10][0] = spriteFrames[20][0] = readImage();
            spriteFrames[11][0] = spriteFrames[21][0] = readImage();
            spriteFrames[12][0] = spriteFrames[22][0] = spriteFrames[13][0] = spriteFrames[23][0] = readImage();
            // Row 5 holds the edge markers of drawOffscreenMarkers: frame 0 for team 1, frame 1
            // for others.
            spriteFrames[5][0] = readImage();
            spriteFrames[5][1] = readImage();
            // Particle types 0 and 6 share all four frames.
            spriteFrames[0][0] = spriteFrames[0][1] = spriteFrames[6][0] = spriteFrames[6][1] = readImage();
            spriteFrames[0][2] = spriteFrames[6][2] = readImage();
            spriteFrames[0][3] = spriteFrames[6][3] = readImage();
            spriteFrames[7][0] = readImage();
            spriteFrames[7][1] = readImage();
            spriteFrames[7][2] = readImage();
            spriteFrames[7][3] = readImage();
            spriteFrames[3][0] = readImage();
            spriteFrames[3][1] = readImage();
            spriteFrames[3][2] = readImage();
            spriteFrames[3][3] = readImage();
            spriteFrames[8][0] = readImage();
            // These three are the ground images drawn under entities: imgPanel for types 0 and 1,
            // imgBolt for type 2, and imgShadow for type 5 and for pickups.
            imgPanel = readImage();
            imgBolt = readImage();
            imgShadow = readImage();
            // Pickup types 30 to 48 take frame 0 from here, and several types share one image.
            spriteFrames[30][0] = spriteFrames[31][0] = spriteFrames[32][0] = readImage();
            spriteFrames[33][0] = spriteFrames[34][0] = readImage();
            spriteFrames[35][0] = spriteFrames[36][0] = spriteFrames[37][0] = spriteFrames[43][0]
                    = spriteFrames[44][0] = spriteFrames[40][0] = spriteFrames[38][0] = readImage();
            spriteFrames[39][0] = spriteFrames[41][0] = spriteFrames[42][0] = readImage();
            spriteFrames[45][0] = readImage();
            spriteFrames[46][0] = readImage();
            spriteFrames[47][0] = readImage();
            spriteFrames[48][0] = readImage();
            // The HUD bar is the last pak entry, after which the stream is closed.
            imgHudBar = readImage();
            closeInput();
        } catch (Exception ex) {
            spriteFrames[0][0] = null;
        }
        return spriteFrames[0][0];
    }

    /**
     * Reads the art pak once the splash is over.
     */
    public final void loadPak() {
        openPak();
        loadImages();
    }

    /**
     * Clears the HUD selection, action mode and message. initLevel calls it last, after spawning.
     */
    private void resetHud() {
        selectedSlot = 0;
        actionMode = 0;
        messageIcon = 0;
        messageTimer = 0;
        messageTitle = "";
        messageDetail = "";
    }

    /**
     * Clears score and the carried stats for a fresh start. With maxHealth at 0, spawnMapObjects
     * keeps the new player's default type 2 stats.
     */
    public static void resetCounters() {
        damageCounter = 0;
        score = 0;
        attackStat = 0;
        speedStat = 0;
        maxMana = 0;
        maxHealth = 0;
        for (tmp = 0; tmp < 6; tmp++) {
            savedSlots[tmp][0] = 0;
            savedSlots[tmp][1] = 0;
        }
    }

    /**
     * Copies the controlled character's stat limits and inventory into the static carry-over
     * fields. Current health and mana are not saved: the restore in spawnMapObjects sets them to
     * the saved maxima, so the next level starts full.
     */
    public final void savePlayerState() {
        maxHealth = entities[playerIndex].maxHealth;
        maxMana = entities[playerIndex].maxMana;
        speedStat = entities[playerIndex].maxSpeed;
        attackStat = entities[playerIndex].attack;
        for (tmp = 0; tmp < 6; tmp++) {
            savedSlots[tmp][0] = entities[playerIndex].inventory[tmp][0];
            savedSlots[tmp][1] = entities[playerIndex].inventory[tmp][1];
        }
    }

    /**
     * Map file layout is a column byte, a row byte, then rows * cols tile bytes row by row, stored
     * as tiles[col][row]. With 20 columns, the tile at column 3, row 1 is file byte 2 + 1 * 20 + 3
     * = 25. Any read error is swallowed and can leave tiles null or partly filled.
     */
    private void loadMap(String name) {
        try {
            // Drops the old map and asks for a collection before the new array is allocated.
            tiles = null;
            System.gc();
            byte[] temp = new byte[4];
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            stream.read(temp, 0, 1);
            mapCols = temp[0];
            stream.read(temp, 0, 1);
            mapRows = temp[0];
            tiles = new byte[mapCols][mapRows];
            for (int a = 0; a < mapRows; a++) {
                for (int b = 0; b < mapCols; b++) {
                    stream.read(temp, 0, 1);
                    tiles[b][a] = temp[0];
                    // 127 in the file stands for the exit tile
                    if (tiles[b][a] == 127) {
                        tiles[b][a] = 60;
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears every key and press flag, so no key taken before counts afterwards.
     */
    public static void clearKeys() {
        keyInteract = false;
        keyAttack = false;
        keyDownRight = false;
        key8 = false;
        keyDownLeft = false;
        key6 = false;
        keyFire = false;
        key4 = false;
        keyUpRight = false;
        key2 = false;
        keyUpLeft = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        pressAttack = false;
        pressDownRight = false;
        press8 = false;
        pressDownLeft = false;
        press6 = false;
        pressFire = false;
        press4 = false;
        pressUpRight = false;
        press2 = false;
        pressUpLeft = false;
        pressCycle = false;
        pressRight = false;
        pressLeft = false;
        pressDown = false;
        pressUp = false;
    }

    /**
     * Prepares the current level, resetting keys, map, projectiles, entities and HUD in that
     * order. spawnMapObjects must come after loadMap because it scans tiles. Projectiles must be
     * freed first because item markers take projectile slots.
     */
    public final void initLevel() {
        frameTicks = 0;
        clearKeys();
        loadMap("/maps/" + (level + 1) + ".MAP");
        // Level index 4 (file 5.MAP) sets column 2, rows 5 and 6, to tile 0, which isSolidTile
        // treats as open.
        if (level == 4) {
            tiles[2][5] = 0;
            tiles[2][6] = 0;
        }
        for (int i = 0; i < 40; i++) {
            projectiles[i].health = 0;
        }
        damageCounter = 0;
        selectedSlot = 0;
        spawnMapObjects();
        resetHud();
    }

    /**
     * Frees every entity, spawns the player, then scans the map row by row. Markers 70 to 98
     * become entities and markers 100 to 118 become pickups. Each handled marker cell is then
     * rewritten to ground. spawnEntity supplies the base stats, and some markers adjust them.
     */
    private void spawnMapObjects() {
        byte index = 0;
        for (int i = 0; i < 65; i++) {
            entities[i].health = 0;
        }
        // Every slot was freed just above, so the first free slot is 0. The player therefore
        // always starts as slot 0, type 2, team 0.
        playerIndex = cameraTarget = spawnEntity((byte) 2, 0);
        // A non-zero maxHealth means stats were carried over from the previous level by
        // savePlayerState.
        if (maxHealth != 0) {
            // Carried stats fill health and mana to their saved maxima, and the saved inventory
            // replaces the cleared one.
            entities[playerIndex].health = entities[playerIndex].maxHealth = maxHealth;
            entities[playerIndex].mana = entities[playerIndex].maxMana = maxMana;
            entities[playerIndex].maxSpeed = (byte) speedStat;
            entities[playerIndex].attack = (byte) attackStat;
            for (tmp = 0; tmp < 6; tmp++) {
                entities[playerIndex].inventory[tmp][0] = (byte) savedSlots[tmp][0];
                entities[playerIndex].inventory[tmp][1] = (byte) savedSlots[tmp][1];
            }
        }
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                switch (tiles[x][y]) {
                    // Marker 70 places the existing player rather than spawning a new one, and
                    // sets its mana to 15 to 24, replacing any carried mana. The corner position
                    // set here is replaced by the tile centre below, since 70 lies in 70 to 99.
                    case 70:
                        index = cameraTarget;
                        entities[cameraTarget].posX = x * 16;
                        entities[cameraTarget].posY = y * 16;
                        entities[cameraTarget].mana = (byte) (15 + nextRandom() % 10);
                        break;
                    // Markers come in triples per kind and team: plain, doubled attack and health,
                    // or mana set to 20 + level * 10 (40 at level 2), which lets updateAi cast
                    // effects. 71 to 76 are type 2, 77 to 82 type 0 and 83 to 88 type 1, each with
                    // team 1 first, then team 0.
                    case 71:
                        index = spawnEntity((byte) 2, 1);
                        break;
                    case 72:
                        index = spawnEntity((byte) 2, 1);
                        entities[index].attack *= 2;
                        entities[index].health *= 2;
                        break;
                    case 73:
                        index = spawnEntity((byte) 2, 1);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    case 74:
                        index = spawnEntity((byte) 2, 0);
                        break;
                    case 75:
                        index = spawnEntity((byte) 2, 0);
                        entities[index].attack *= 2;
                        entities[index].health *= 2;
                        break;
                    case 76:
                        index = spawnEntity((byte) 2, 0);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    case 77:
                        index = spawnEntity((byte) 0, 1);
                        break;
                    case 78:
                        index = spawnEntity((byte) 0, 1);
                        entities[index].attack *= 2;
                        entities[index].health *= 2;
                        break;
                    case 79:
                        index = spawnEntity((byte) 0, 1);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    case 80:
                        index = spawnEntity((byte) 0, 0);
                        break;
                    case 81:
                        index = spawnEntity((byte) 0, 0);
                        entities[index].attack *= 2;
                        entities[index].health *= 2;
                        break;
                    case 82:
                        index = spawnEntity((byte) 0, 0);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    case 83:
                        index = spawnEntity((byte) 1, 1);
                        break;
                    case 84:
                        index = spawnEntity((byte) 1, 1);
                        entities[index].attack *= 2;
                        entities[index].health *= 2;
                        break;
                    case 85:
                        index = spawnEntity((byte) 1, 1);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    case 86:
                        index = spawnEntity((byte) 1, 0);
                        break;
                    case 87:
                        index = spawnEntity((byte) 1, 0);
                        entities[index].attack *= 2;
                        entities[index].health *= 2;
                        break;
                    case 88:
                        index = spawnEntity((byte) 1, 0);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    // Types 3 to 7 have fewer markers. Markers 90 and 91 also get mana.
                    case 90:
                        index = spawnEntity((byte) 3, 1);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    case 91:
                        index = spawnEntity((byte) 3, 0);
                        entities[index].mana = (short) (20 + level * 10);
                        break;
                    case 92:
                        index = spawnEntity((byte) 4, 1);
                        break;
                    case 93:
                        index = spawnEntity((byte) 4, 0);
                        break;
                    case 94:
                        index = spawnEntity((byte) 6, 1);
                        break;
                    case 95:
                        index = spawnEntity((byte) 6, 0);
                        break;
                    case 96:
                        index = spawnEntity((byte) 5, 1);
                        break;
                    case 97:
                        index = spawnEntity((byte) 7, 1);
                        break;
                    case 98:
                        index = spawnEntity((byte) 7, 0);
                        break;
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 115:
                    case 116:
                    case 117:
                    case 118:
                        // item tiles 100..118 become pickups 30..48
                        index = (byte) allocProjectile(x, y, 0, (byte) (tiles[x][y] - 70), (byte) 0);
                        break;
                    default:
                        break;
                }
                // Every marker in 70 to 99 moves the entity in index to the tile centre, x * 16 +
                // 8, and replaces the marker with the tile to its left, using 42 in place of 41. A
                // marker at (5, 3) puts the entity at (88, 56).
                if (tiles[x][y] >= 70 && tiles[x][y] <= 99) {
                    entities[index].posX = x * 16 + 8;
                    entities[index].posY = y * 16 + 8;
                    // replace the spawn marker with the ground to its left
                    if (tiles[x - 1][y] == 41) {
                        tiles[x][y] = 42;
                    } else {
                        tiles[x][y] = tiles[x - 1][y];
                    }
                }
                // Pickup counts start at 5 to 9 from allocProjectile. Markers above 103 add 5, and
                // markers 112 and 113 add 5 more, so marker 112 yields 15 to 19.
                if (tiles[x][y] >= 100 && tiles[x][y] <= 125) {
                    if (tiles[x][y] > 103) {
                        projectiles[index].health += 5;
                    }
                    if (tiles[x][y] == 112 || tiles[x][y] == 113) {
                        projectiles[index].health += 5;
                    }
                    projectiles[index].posX = x * 16 + 8;
                    projectiles[index].posY = y * 16 + 8;
                    tiles[x][y] = tiles[x - 1][y];
                }
            }
        }
    }

    /**
     * Takes the lowest slot with health 0 and rewrites every stat for the given type and team. It
     * returns 65 when all slots are busy. The entity is left at (160, 160) for the caller to
     * place. Attack is multiplied by MainCanvas.difficulty when that is 2 or 3, after all
     * type-specific values are set.
     */
    private byte spawnEntity(byte type, int team) {
        byte i = 0;
        while (i < 65 && entities[i].health != 0) {
            i++;
        }
        if (i == 65) {
            return i;
        }
        GameState entity = entities[i];
        entity.posX = 10;
        entity.posY = 10;
        entity.posX *= 16;
        entity.posY *= 16;
        entity.boxWidth = 24;
        entity.boxHeight = 16;
        entity.height = 0;
        entity.velX = 0;
        entity.velY = 0;
        entity.moving = 0;
        entity.animFrame = 0;
        entity.type = type;
        entity.team = (byte) team;
        entity.directionStep = 1;
        entity.experience = 0;
        // Type 0 at level 2: health is 15 plus a roll of 0 to 14, so 15 to 29, and attack is 3
        // plus 0 to 2.
        if (type == 0) {
            entity.frameCount = 2;
            entity.frameDelay = 3;
            entity.health = entity.maxHealth = (byte) (5 + level * 5 + nextRandom() % (5 + level * 5));
            entity.maxMana = 10;
            entity.mana = 0;
            entity.friction = 1;
            entity.accel = 3;
            entity.maxSpeed = 5;
            entity.attack = (byte) (1 + level + nextRandom() % (1 + level));
            entity.directionStep = 2;
            entity.aggression = (byte) (level + 1);
        } else if (type == 1) {
            entity.frameCount = 2;
            entity.frameDelay = 2;
            entity.health = entity.maxHealth = (byte) (10 + level * 10 + nextRandom() % (5 + level * 5));
            entity.maxMana = 10;
            entity.mana = 0;
            entity.friction = 2;
            entity.accel = 3;
            entity.maxSpeed = 6;
            entity.attack = (byte) (2 + level + nextRandom() % (1 + level));
            entity.directionStep = 2;
            entity.aggression = (byte) (level + 1);
        } else if (type == 2) {
            entity.frameCount = 2;
            entity.frameDelay = 2;
            entity.maxHealth = 10;
            entity.health = 10;
            entity.maxMana = 20;
            entity.mana = 0;
            entity.friction = 2;
            entity.accel = 4;
            entity.maxSpeed = 5;
            entity.attack = 3;
            entity.directionStep = 2;
            entity.boxWidth = 10;
            entity.boxHeight = 10;
            entity.aggression = (byte) (4 + nextRandom() % 8);
        } else if (type == 3) {
            entity.frameCount = 2;
            entity.frameDelay = 2;
            entity.maxHealth = 20;
            entity.health = 20;
            entity.maxMana = 20;
            entity.mana = 20;
            entity.friction = 1;
            entity.accel = 2;
            entity.maxSpeed = 4;
            entity.attack = (byte) (1 + level + nextRandom() % (1 + level));
            entity.aggression = (byte) (4 + level + nextRandom() % 3);
            entity.directionStep = 2;
            entity.boxWidth = 10;
            entity.boxHeight = 10;
            entity.experience = (byte) (nextRandom() % (1 + level));
        } else if (type == 4) {
            entity.frameCount = 2;
            entity.frameDelay = 2;
            entity.maxHealth = 10;
            entity.health = 20;
            entity.maxMana = 20;
            entity.mana = 0;
            entity.friction = 1;
            entity.accel = 2;
            entity.maxSpeed = 6;
            entity.attack = (byte) (1 + level);
            entity.aggression = (byte) (5 + level + nextRandom() % 3);
            entity.directionStep = 2;
            entity.boxWidth = 10;
            entity.boxHeight = 10;
            entity.experience = (byte) (nextRandom() % (1 + level));
        } else if (type == 5) {
            entity.frameCount = 2;
            entity.frameDelay = 2;
            entity.maxHealth = 100;
            entity.health = 10;
            entity.maxMana = 100;
            entity.mana = 0;
            entity.friction = 1;
            entity.accel = 2;
            entity.maxSpeed = 4;
            entity.attack = 1;
            entity.aggression = (byte) (2 + level + nextRandom() % 3);
            entity.attack = 5;
            entity.directionStep = 2;
            entity.boxWidth = 10;
            entity.boxHeight = 10;
            entity.experience = (byte) (nextRandom() % (1 + level));
        } else if (type == 6) {
            entity.frameCount = 2;
            entity.frameDelay = 2;
            entity.maxHealth = 100;
            entity.health = (short) (5 + level * 2);
            entity.maxMana = 100;
            entity.mana = 0;
            entity.friction = 1;
            entity.accel = 2;
            entity.maxSpeed = 4;
            entity.attack = (byte) (3 + level + nextRandom() % (1 + level));
            entity.aggression = (byte) (2 + level + nextRandom() % 3);
            entity.attack = 5;
            entity.directionStep = 2;
            entity.boxWidth = 10;
            entity.boxHeight = 10;
            entity.experience = (byte) (nextRandom() % (1 + level));
        } else if (type == 7) {
            entity.frameCount = 2;
            entity.frameDelay = 2;
            entity.maxHealth = 100;
            entity.health = (short) (10 + level * 2);
            entity.maxMana = 100;
            entity.mana = 0;
            entity.friction = 1;
            entity.accel = 2;
            entity.maxSpeed = 4;
            entity.attack = (byte) (1 + level);
            entity.aggression = (byte) (2 + level + nextRandom() % 3);
            entity.attack = 1;
            entity.directionStep = 2;
            entity.experience = (byte) (nextRandom() % (1 + level));
        }
        // Every type ends with a 10 by 10 box, overriding the 24 by 16 default set above.
        entity.boxWidth = 10;
        entity.boxHeight = 10;
        // Team 0 entities get 5 more aggression, so allies steer after the controlled character
        // more often in updateAi.
        if (team == 0) {
            entity.aggression += 5;
        }
        entity.effect = 0;
        entity.effectTimer = 0;
        // Random facing from 0 to 14. With directionStep 2, updatePhysics divides it into one of
        // eight headings.
        entity.direction = (byte) (nextRandom() % 15);
        entity.driftY = 0;
        for (tmp = 0; tmp < 6; tmp++) {
            entity.inventory[tmp][0] = 0;
            entity.inventory[tmp][1] = 0;
        }
        // For example, attack 5 becomes 10 on difficulty 2 and 15 on difficulty 3.
        if (MainCanvas.difficulty == 2) {
            entity.attack = (byte) (entity.attack * 2);
        } else if (MainCanvas.difficulty == 3) {
            entity.attack = (byte) (entity.attack * 3);
        }
        // Leaves the shared tmp at 0 rather than the 6 the loop above ended on;
        // resolveTileCollision reads tmp.
        tmp = 0;
        return i;
    }

    /**
     * Converts a world x to a view x by subtracting the camera offset.
     */
    private int toScreenX(int i) {
        return i - cameraX;
    }

    private int toScreenY(int i) {
        return i - cameraY;
    }

    /**
     * Mode 0 eases the camera halfway to the target each call: cameraX 100 with target posX 300
     * and centerX 88 gives (100 + 212) / 2 = 156. Any other mode snaps straight to the target.
     * Both modes then clamp to 0 .. mapCols * 16 - viewWidth, and likewise for y. The upper clamp
     * runs last, so it decides when the map is smaller than the view.
     */
    public final void updateCamera(int i) {
        if (i == 0) {
            cameraX = (cameraX + entities[cameraTarget].posX - game.centerX) / 2;
            cameraY = (cameraY + entities[cameraTarget].posY - game.centerY) / 2;
        } else {
            cameraX = entities[cameraTarget].posX - game.centerX;
            cameraY = entities[cameraTarget].posY - game.centerY;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > (mapCols << 4) - viewWidth) {
            cameraX = (mapCols << 4) - viewWidth;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > (mapRows << 4) - viewHeight) {
            cameraY = (mapRows << 4) - viewHeight;
        }
    }

    /**
     * Draws the visible tiles. Pass 0 draws the ground, painting tiles 40 to 46 with the
     * tileImages[1] floor. The other pass draws only tiles 40 to 46, 52 to 55 and 59 with their
     * own images. The other pass also spawns the tile 24 particles, so it must run once per frame.
     */
    public final void drawMap(Graphics g, int tileType) {
        // First visible tile. With cameraX 37 the first column is 2, drawn from x = -5 because
        // cxTmp is 37 - 32.
        int startTX = cameraX >> 4;
        int startTY = cameraY >> 4;
        // Columns span the view plus one for the partly visible tile. Rows get their extra one
        // only when viewHeight is not a multiple of 16. With viewWidth 176 and startTX 2, columns
        // 2 to 13 are drawn.
        int endTiX = startTX + (viewWidth >> 4) + 1;
        int endTiY = startTY + (viewHeight >> 4);
        if (viewWidth % 16 != 0) {
            endTiX++;
        }
        if (viewHeight % 16 != 0) {
            endTiY++;
        }
        int cxTmp = cameraX - (startTX << 4);
        int cyTmp = cameraY - (startTY << 4);
        // Clamping to the map size keeps tiles[x][y] in range near the right and bottom edges.
        if (endTiX > mapCols) {
            endTiX = mapCols;
        }
        if (endTiY > mapRows) {
            endTiY = mapRows;
        }
        for (int y = startTY; y < endTiY; y++) {
            for (int x = startTX; x < endTiX; x++) {
                int tile = tiles[x][y];
                // Ground pass. Overlay ids 40 to 46 get the tileImages[1] floor under them, ids 52
                // to 55 and 59 are left for the other pass, and all other ids draw their own
                // image.
                if (tileType == 0) {
                    if (tile >= 40 && tile <= 46) {
                        drawSprite(g, tileImages[1],
                                ((x - startTX) << 4) - cxTmp,
                                ((y - startTY) << 4) - cyTmp, Graphics.LEFT | Graphics.TOP);
                    } else if ((tile < 52 || tile > 55)
                            && tile != 59) {
                        drawSprite(g, tileImages[tile],
                                ((x - startTX) << 4) - cxTmp, ((y - startTY) << 4) - cyTmp, Graphics.LEFT | Graphics.TOP);
                    }
                } else if ((tile < 40 || tile > 46)
                        && (tile < 52 || tile > 55)
                        && tile != 59) {
                    // Each tile 24 emits particles in 14 of every 50 frames, and adding 10x + 10y
                    // staggers neighbouring tiles. For tile (3, 2) the sum is frameTicks + 50, so
                    // it fires when frameTicks % 50 is 36 to 49.
                    if (tile == 24
                            && Math.abs(frameTicks + y * 10 + x * 10) % 50 > 35) {
                        // Two particles per firing, both drifting upward: type 6 lives 12 frames
                        // and type 7 lives 4.
                        spawnProjectile(6, (x << 4) + 4 + nextRandom() % 8,
                                (y << 4) + nextRandom() % 8, 0, -1, -1, 12, 1, 2, 3, 4);
                        spawnProjectile(7, (x << 4) + 6 + nextRandom() % 4,
                                (y << 4) + 6 + nextRandom() % 4, 0, -1, -1, 4, 1, 2, 4, 1);
                    }
                } else {
                    drawSprite(g, tileImages[tile],
                            ((x - startTX) << 4) - cxTmp,
                            ((y - startTY) << 4) - cyTmp, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    // switches control to the next living character of the player's side near the current one
    private int findTargetEntity() {
        // The first pass looks at slots after the current one, so repeated calls cycle forward
        // through candidates. A candidate must be alive, team 0, type 0 to 2, and within centerX
        // and centerY of the current character, measured to its posX - boxWidth / 2 and posY -
        // boxHeight / 2.
        for (byte m = (byte) (playerIndex + 1); m < 65; m++) {
            if (entities[m].health > 0 && entities[m].team == 0 && entities[m].type <= 2
                    && Math.abs(entities[playerIndex].posX - (entities[m].posX - entities[m].boxWidth / 2)) < game.centerX
                    && Math.abs(entities[playerIndex].posY - (entities[m].posY - entities[m].boxHeight / 2)) < game.centerY) {
                cameraTarget = m;
                playerIndex = m;
                return 1;
            }
        }
        // The second pass wraps to slot 0. It can match the current character itself while that
        // one is alive, returning 1 with control unchanged.
        for (byte m = 0; m < 65; m++) {
            if (entities[m].health > 0 && entities[m].team == 0 && entities[m].type <= 2
                    && Math.abs(entities[playerIndex].posX - (entities[m].posX - entities[m].boxWidth / 2)) < game.centerX
                    && Math.abs(entities[playerIndex].posY - (entities[m].posY - entities[m].boxHeight / 2)) < game.centerY) {
                cameraTarget = m;
                playerIndex = m;
                return 1;
            }
        }
        return 0;
    }

    private static void drawSprite(Graphics g, Image image, int iX, int iY, int anchor) {
        g.drawImage(image, iX, iY, anchor);
    }

    /**
     * Applies one frame of input to the controlled character: slot cycling, character switching,
     * fire (stat raise, jump or drop), eight-way movement, and attack or item use. Direction keys
     * set direction on the 16-step scale (0 up, 4 right, 8 down, 12 left) and set moving to 1. The
     * press flags are cleared at the end, so they act once, while held keys act every frame.
     */
    public final void updatePlayer() {
        entities[playerIndex].moving = 0;
        if (pressCycle) {
            selectedSlot++;
            if (selectedSlot >= 6) {
                selectedSlot = 0;
            }
        }
        // Switching happens only outside action mode, but the flag is cleared in either case, so
        // one interact press switches at most once.
        if (keyInteract) {
            if (actionMode == 0) {
                findTargetEntity();
            }
            keyInteract = false;
        }
        // In action mode, fire raises the chosen stat one step up to a cap. maxHealth and maxMana
        // rise by 10 until above 12000, attack by 2 until above 18, and maxSpeed by 1 until above
        // 9. At the cap keyFire is cleared, so nothing is spent.
        if (keyFire || pressFire) {
            if (actionMode > 0) {
                if (actionMode == 1) {
                    if (entities[playerIndex].maxHealth > 12000) {
                        keyFire = false;
                    } else {
                        entities[playerIndex].maxHealth += 10;
                    }
                }
                if (actionMode == 2) {
                    if (entities[playerIndex].maxMana > 12000) {
                        keyFire = false;
                    } else {
                        entities[playerIndex].maxMana += 10;
                    }
                }
                if (actionMode == 3) {
                    if (entities[playerIndex].attack > 18) {
                        keyFire = false;
                    } else {
                        entities[playerIndex].attack += 2;
                    }
                }
                if (actionMode == 4) {
                    if (entities[playerIndex].maxSpeed > 9) {
                        keyFire = false;
                    } else {
                        entities[playerIndex].maxSpeed++;
                    }
                }
                // After a raise, a still-set keyFire leaves action mode and takes one from the
                // Settings.slot5 value. updateAll turns action mode back on while that value stays
                // above 0.
                if (keyFire) {
                    actionMode = 0;
                    SmsCracker.setValue(Settings.slot5, SmsCracker.getValue(Settings.slot5) - 1);
                    keyFire = false;
                }
            } else if (entities[playerIndex].inventory[selectedSlot][0] == 0) {
                if (entities[playerIndex].height == 0) {
                    entities[playerIndex].velZ = (byte) (2 + entities[playerIndex].maxSpeed / 2);
                    entities[playerIndex].animFrame += entities[playerIndex].frameDelay;
                    if (entities[playerIndex].animFrame >= entities[playerIndex].frameCount
                            * entities[playerIndex].frameDelay - 1) {
                        entities[playerIndex].animFrame -= entities[playerIndex].frameCount
                                * entities[playerIndex].frameDelay;
                    }
                }
            } else {
                // drop the selected item on the ground
                try {
                    byte j;
                    // Drops only onto a tile id below 40 at (posX + 4, posY + 16), and only when
                    // allocProjectile finds a slot. The pickup's health carries the slot's count,
                    // and the slot is emptied. A RuntimeException, such as an index outside the
                    // map, is printed and the drop is skipped.
                    if (tiles[entities[playerIndex].posX + 4 >> 4][entities[playerIndex].posY + 16 >> 4] < 40
                            && (j = (byte) allocProjectile(entities[playerIndex].posX, entities[playerIndex].posY + 16, 0,
                                    entities[playerIndex].inventory[selectedSlot][0], (byte) 0)) < 40) {
                        projectiles[j].health = entities[playerIndex].inventory[selectedSlot][1];
                        entities[playerIndex].inventory[selectedSlot][0] = 0;
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Up and down presses also step actionMode through 1 to 4 with wrap-around. From 1, up
        // gives 0, which becomes 4.
        if (keyUp || key2 || pressUp || press2) {
            if (actionMode > 0 && (pressUp || press2)) {
                actionMode--;
                if (actionMode == 0) {
                    actionMode = 4;
                }
            }
            entities[playerIndex].direction = 0;
            entities[playerIndex].moving = 1;
        }
        if (keyRight || key6 || pressRight || press6) {
            entities[playerIndex].direction = 4;
            entities[playerIndex].moving = 1;
        }
        if (keyDown || key8 || pressDown || press8) {
            if (actionMode > 0 && (pressDown || press8)) {
                actionMode++;
                if (actionMode == 5) {
                    actionMode = 1;
                }
            }
            entities[playerIndex].direction = 8;
            entities[playerIndex].moving = 1;
        }
        if (keyLeft || key4 || pressLeft || press4) {
            entities[playerIndex].direction = 12;
            entities[playerIndex].moving = 1;
        }
        // Diagonals exist only for types 2 and 3. They are checked after the straight keys, so
        // they override them, and among diagonals the last match in the order 2, 6, 10, 14 wins.
        // key8 or keyFire combined with key6 counts as down-right.
        if (entities[playerIndex].type == 2
                || entities[playerIndex].type == 3) {
            if (keyUpRight || key2 && key6 || keyUp && keyRight
                    || pressUpRight || press2 && press6 || pressUp && pressRight) {
                entities[playerIndex].direction = 2;
                entities[playerIndex].moving = 1;
            }
            if (keyDownRight || (key8 || keyFire) && key6 || keyDown && keyRight
                    || pressDownRight || (press8 || pressFire) && press6 || pressDown && pressRight) {
                entities[playerIndex].direction = 6;
                entities[playerIndex].moving = 1;
            }
            if (keyDownLeft || (key8 || keyFire) && key4 || keyDown && keyLeft
                    || pressDownLeft || (press8 || pressFire) && press4 || pressDown && pressLeft) {
                entities[playerIndex].direction = 10;
                entities[playerIndex].moving = 1;
            }
            if (keyUpLeft || key2 && key4 || keyUp && keyLeft
                    || pressUpLeft || press2 && press4 || pressUp && pressLeft) {
                entities[playerIndex].direction = 14;
                entities[playerIndex].moving = 1;
            }
        }
        // Releasing attack ends the attack pose. With attack held, an empty slot or item 48 gives
        // the melee pose, and any other item is used when attackTimer is 0.
        if (!keyAttack && !pressAttack) {
            entities[playerIndex].attacking = 0;
        } else if (entities[playerIndex].inventory[selectedSlot][0] != 0
                && entities[playerIndex].inventory[selectedSlot][0] != 48) {
            if (entities[playerIndex].attackTimer == 0) {
                // The timer is 8, 1 or 20 for types 2, 1 or 0; other types get none and can use an
                // item every frame. It is set before the item checks, so items with no branch
                // below, such as 33 and 34, only start the timer.
                if (entities[playerIndex].type == 2) {
                    entities[playerIndex].attackTimer = 8;
                } else if (entities[playerIndex].type == 1) {
                    entities[playerIndex].attackTimer = 1;
                } else if (entities[playerIndex].type == 0) {
                    entities[playerIndex].attackTimer = 20;
                }
                // Potions 30 and 31 add 25 health or mana up to the maximum and use one count; at
                // count 0 the slot empties. For example, health 20 of 30 becomes 30. The timer is
                // lowered by one here, so 8 becomes 7.
                if (entities[playerIndex].inventory[selectedSlot][0] == 30) {
                    entities[playerIndex].health += 25;
                    entities[playerIndex].inventory[selectedSlot][1]--;
                    if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                        entities[playerIndex].inventory[selectedSlot][0] = 0;
                    }
                    if (entities[playerIndex].health > entities[playerIndex].maxHealth) {
                        entities[playerIndex].health = entities[playerIndex].maxHealth;
                    }
                    entities[playerIndex].attackTimer--;
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 31) {
                    entities[playerIndex].mana += 25;
                    entities[playerIndex].inventory[selectedSlot][1]--;
                    if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                        entities[playerIndex].inventory[selectedSlot][0] = 0;
                    }
                    if (entities[playerIndex].mana > entities[playerIndex].maxMana) {
                        entities[playerIndex].mana = entities[playerIndex].maxMana;
                    }
                    entities[playerIndex].attackTimer--;
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 44) {
                    // Item 44 is used up at once. It opens action mode and adds one to the
                    // Settings.slot5 value that fire spends.
                    entities[playerIndex].inventory[selectedSlot][0] = 0;
                    actionMode = 1;
                    SmsCracker.setValue(Settings.slot5, SmsCracker.getValue(Settings.slot5) + 1);
                    entities[playerIndex].attackTimer--;
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 38) {
                    // Effect items set effect and effectTimer on the player and cost mana unless
                    // SmsCracker.enabled4 is set. Item 38 needs 4, 39 needs 8, 43 needs 20 and
                    // lasts 150 frames, 40 needs more than 15 and 46 more than 5; item 32 is free.
                    // Without enough mana, nothing is used.
                    if (entities[playerIndex].mana >= 4) {
                        entities[playerIndex].effect = 38;
                        entities[playerIndex].effectTimer = 200;
                        entities[playerIndex].inventory[selectedSlot][1]--;
                        if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                            entities[playerIndex].inventory[selectedSlot][0] = 0;
                        }
                        if (!SmsCracker.enabled4) {
                            entities[playerIndex].mana -= 4;
                        }
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 39) {
                    if (entities[playerIndex].mana >= 8) {
                        entities[playerIndex].effect = 39;
                        entities[playerIndex].effectTimer = 200;
                        entities[playerIndex].inventory[selectedSlot][1]--;
                        if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                            entities[playerIndex].inventory[selectedSlot][0] = 0;
                        }
                        if (!SmsCracker.enabled4) {
                            entities[playerIndex].mana -= 8;
                        }
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 43) {
                    if (entities[playerIndex].mana >= 20) {
                        entities[playerIndex].effect = 43;
                        entities[playerIndex].effectTimer = 150;
                        entities[playerIndex].inventory[selectedSlot][1]--;
                        if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                            entities[playerIndex].inventory[selectedSlot][0] = 0;
                        }
                        if (!SmsCracker.enabled4) {
                            entities[playerIndex].mana -= 20;
                        }
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 40) {
                    if (entities[playerIndex].mana > 15) {
                        entities[playerIndex].effect = 40;
                        entities[playerIndex].effectTimer = 200;
                        entities[playerIndex].inventory[selectedSlot][1]--;
                        if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                            entities[playerIndex].inventory[selectedSlot][0] = 0;
                        }
                        if (!SmsCracker.enabled4) {
                            entities[playerIndex].mana -= 15;
                        }
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 32) {
                    entities[playerIndex].effect = 32;
                    entities[playerIndex].effectTimer = 200;
                    entities[playerIndex].inventory[selectedSlot][1]--;
                    if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                        entities[playerIndex].inventory[selectedSlot][0] = 0;
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 46) {
                    if (entities[playerIndex].mana > 5) {
                        entities[playerIndex].effect = 46;
                        entities[playerIndex].effectTimer = 200;
                        entities[playerIndex].inventory[selectedSlot][1]--;
                        if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                            entities[playerIndex].inventory[selectedSlot][0] = 0;
                        }
                        if (!SmsCracker.enabled4) {
                            entities[playerIndex].mana -= 5;
                        }
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 35) {
                    // Items 35, 36 and 37 summon a team 0 helper of type 6, 4 or 5 two pixels
                    // above the player. The count is spent before spawnEntity runs, so it is used
                    // even when no slot is free.
                    if (entities[playerIndex].mana > 5) {
                        entities[playerIndex].inventory[selectedSlot][1]--;
                        if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                            entities[playerIndex].inventory[selectedSlot][0] = 0;
                        }
                        byte j2;
                        if ((j2 = spawnEntity((byte) 6, 0)) < 65) {
                            entities[j2].posX = entities[playerIndex].posX;
                            entities[j2].posY = entities[playerIndex].posY - 2;
                        }
                        if (!SmsCracker.enabled4) {
                            entities[playerIndex].mana -= 5;
                        }
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 36) {
                    if (entities[playerIndex].mana > 10) {
                        entities[playerIndex].inventory[selectedSlot][1]--;
                        if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                            entities[playerIndex].inventory[selectedSlot][0] = 0;
                        }
                        byte k2;
                        if ((k2 = spawnEntity((byte) 4, 0)) < 65) {
                            entities[k2].posX = entities[playerIndex].posX;
                            entities[k2].posY = entities[playerIndex].posY - 2;
                        }
                        if (!SmsCracker.enabled4) {
                            entities[playerIndex].mana -= 10;
                        }
                    }
                } else if (entities[playerIndex].inventory[selectedSlot][0] == 37
                        && entities[playerIndex].mana > 8) {
                    entities[playerIndex].inventory[selectedSlot][1]--;
                    if (entities[playerIndex].inventory[selectedSlot][1] == 0) {
                        entities[playerIndex].inventory[selectedSlot][0] = 0;
                    }
                    byte l2;
                    if ((l2 = spawnEntity((byte) 5, 0)) < 65) {
                        entities[l2].posX = entities[playerIndex].posX;
                        entities[l2].posY = entities[playerIndex].posY - 2;
                    }
                    if (!SmsCracker.enabled4) {
                        entities[playerIndex].mana -= 8;
                    }
                }
            }
        } else {
            // Empty slot or item 48: the character swings, and collideEntity deals contact damage
            // while attacking is 1.
            entities[playerIndex].attacking = 1;
        }
        pressAttack = false;
        pressDownRight = false;
        press8 = false;
        pressDownLeft = false;
        press6 = false;
        pressFire = false;
        press4 = false;
        pressUpRight = false;
        press2 = false;
        pressUpLeft = false;
        pressCycle = false;
        pressRight = false;
        pressLeft = false;
        pressDown = false;
        pressUp = false;
    }

    /**
     * Advances one body by one step. While moving, it accelerates along direction / directionStep
     * (0 up, then clockwise to 7 up-left) on the axes allowed by moveX and moveY, and clamps each
     * axis to maxSpeed. Friction acts on even frames only, driftY is added every call, velZ falls
     * by 1, and height stops at 0. Entities use directionStep 2 over directions 0 to 15;
     * projectiles use 1 with direction 0.
     */
    private void updatePhysics(GameState entity, byte moveX, byte moveY) {
        if (entity.moving != 0) {
            entity.animFrame++;
            // Walking frames wrap: frameCount 2 and frameDelay 2 give animFrame 0 to 3.
            if (entity.animFrame >= entity.frameCount * entity.frameDelay) {
                entity.animFrame = 0;
            }
            switch (entity.direction / entity.directionStep) {
                case 0:
                    if (moveY == 1) {
                        entity.velY -= entity.accel * entity.moving;
                    }
                    break;

                case 1:
                    if (moveX == 1) {
                        entity.velX += entity.accel * entity.moving;
                    }
                    if (moveY == 1) {
                        entity.velY -= entity.accel * entity.moving;
                    }
                    break;

                case 2:
                    if (moveX == 1) {
                        entity.velX += entity.accel * entity.moving;
                    }
                    break;

                case 3:
                    if (moveX == 1) {
                        entity.velX += entity.accel * entity.moving;
                    }
                    if (moveY == 1) {
                        entity.velY += entity.accel * entity.moving;
                    }
                    break;

                case 4:
                    if (moveY == 1) {
                        entity.velY += entity.accel * entity.moving;
                    }
                    break;

                case 5:
                    if (moveX == 1) {
                        entity.velX -= entity.accel * entity.moving;
                    }
                    if (moveY == 1) {
                        entity.velY += entity.accel * entity.moving;
                    }
                    break;

                case 6:
                    if (moveX == 1) {
                        entity.velX -= entity.accel * entity.moving;
                    }
                    break;

                case 7:
                    if (moveX == 1) {
                        entity.velX -= entity.accel * entity.moving;
                    }
                    if (moveY == 1) {
                        entity.velY -= entity.accel * entity.moving;
                    }
                    break;

                default:
                    break;
            }
            byte b = entity.maxSpeed;
            if (entity.velX > b) {
                entity.velX = b;
            }
            if (entity.velY > b) {
                entity.velY = b;
            }
            if (entity.velX < -b) {
                entity.velX = (byte) -b;
            }
            if (entity.velY < -b) {
                entity.velY = (byte) -b;
            }
        }
        // Friction never flips the sign: velX 5 with friction 2 goes 3, then 1, then 0 instead of
        // -1.
        if (frameTicks % 2 == 0) {
            if (entity.velX > 0 && (entity.velX -= entity.friction) < 0) {
                entity.velX = 0;
            }
            if (entity.velX < 0 && (entity.velX += entity.friction) > 0) {
                entity.velX = 0;
            }
            if (entity.velY > 0 && (entity.velY -= entity.friction) < 0) {
                entity.velY = 0;
            }
            if (entity.velY < 0 && (entity.velY += entity.friction) > 0) {
                entity.velY = 0;
            }
        }
        // driftY is added after the clamp, so it can push velY past maxSpeed for this step.
        // Particles with drift -1 rise this way.
        entity.velY += entity.driftY;
        entity.velZ--;
        entity.posX += entity.velX;
        entity.posY += entity.velY;
        entity.height += entity.velZ;
        // Bodies of type 0 or 1, including projectile types 0 and 1 since this runs for both
        // arrays, are kept one tile further from the right and bottom edges. With 20 columns, posX
        // stops at (20 - 2) * 16 = 288 instead of 304.
        if (entity.type < 2) {
            if (entity.posX > mapCols - 2 << 4) {
                entity.posX = mapCols - 2 << 4;
                entity.velX = 0;
            } else if (entity.posX <= 1) {
                entity.posX = 1;
                entity.velX = 0;
            }
            if (entity.posY > mapRows - 2 << 4) {
                entity.posY = mapRows - 2 << 4;
                entity.velY = 0;
            } else if (entity.posY <= 16) {
                entity.posY = 16;
                entity.velY = 0;
            }
        } else {
            if (entity.posX > mapCols - 1 << 4) {
                entity.posX = mapCols - 1 << 4;
                entity.velX = 0;
            } else if (entity.posX <= 1) {
                entity.posX = 1;
                entity.velX = 0;
            }
            if (entity.posY > mapRows - 1 << 4) {
                entity.posY = mapRows - 1 << 4;
                entity.velY = 0;
            } else if (entity.posY <= 16) {
                entity.posY = 16;
                entity.velY = 0;
            }
        }
        if (entity.height < 0) {
            entity.velZ = 0;
            entity.height = 0;
        }
    }

    /**
     * Counts the attack cooldown down; updateAll calls it only while the timer is positive.
     */
    private void tickCooldown(byte entityIndex) {
        entities[entityIndex].attackTimer--;
    }

    /**
     * Runs while attacking. A standing entity advances animFrame here, since a moving one already
     * did in updatePhysics. The wrap ends the attack, so a swing lasts one cycle: 4 frames for
     * frameCount 2 and frameDelay 2.
     */
    private void updateAnimation(byte entityIndex) {
        if (entities[entityIndex].moving == 0) {
            entities[entityIndex].animFrame++;
        }
        if (entities[entityIndex].animFrame >= entities[entityIndex].frameCount * entities[entityIndex].frameDelay) {
            entities[entityIndex].attacking = 0;
            entities[entityIndex].animFrame = 0;
        }
    }

    /**
     * Random behaviour for every updated entity other than the player, allies included: steering
     * toward cameraTarget, wandering, hopping, self-buffs, summons and attack timers. Most steps
     * are independent rolls, so several can change direction or moving in one frame, and the last
     * one wins.
     */
    private void updateAi(byte entityIndex) {
        int hidden = 0;
        // Chance aggression / 40 per frame to steer. A target holding item 33 anywhere in its
        // inventory is not chased.
        if (nextRandom() % 40 < entities[entityIndex].aggression) {
            for (int i2 = 0; i2 < 6; i2++) {
                if (entities[cameraTarget].inventory[i2][0] == 33) {
                    hidden = 1;
                }
            }
            if (hidden == 0) {
                entities[entityIndex].direction = 0;
                int targetX = entities[cameraTarget].posX;
                int targetY = entities[cameraTarget].posY;
                // The goal sits beside the target rather than on it. It is above or below by box
                // height + 4 on the side the chaser comes from, and left or right by box width + 4
                // on the side the target faces, where direction below 8 counts as right.
                int goalY = entities[cameraTarget].posY > entities[entityIndex].posY
                        ? targetY + (entities[cameraTarget].boxHeight + 4)
                        : targetY - (entities[cameraTarget].boxHeight + 4);
                int goalX = entities[cameraTarget].direction < 8
                        ? targetX + (entities[cameraTarget].boxWidth + 4)
                        : targetX - (entities[cameraTarget].boxWidth + 4);
                // Headings here use the 8-step scale and are doubled below. A chaser at (100, 100)
                // with the goal at (150, 80) has smaller x and greater y, so it gets 1 (up-right),
                // stored as 2.
                if (entities[entityIndex].posX < goalX && entities[entityIndex].posY < goalY) {
                    entities[entityIndex].direction = 3;
                } else if (entities[entityIndex].posX > goalX && entities[entityIndex].posY < goalY) {
                    entities[entityIndex].direction = 5;
                } else if (entities[entityIndex].posX < goalX && entities[entityIndex].posY > goalY) {
                    entities[entityIndex].direction = 1;
                } else if (entities[entityIndex].posX > goalX && entities[entityIndex].posY > goalY) {
                    entities[entityIndex].direction = 7;
                }
                // 0 doubles as not yet chosen. When x or y matches, a straight heading is picked;
                // at the goal itself the heading stays 0, which is up.
                if (entities[entityIndex].direction == 0) {
                    if (entities[entityIndex].posX < goalX) {
                        entities[entityIndex].direction = 2;
                    } else if (entities[entityIndex].posX > goalX) {
                        entities[entityIndex].direction = 6;
                    } else if (entities[entityIndex].posY < goalY) {
                        entities[entityIndex].direction = 4;
                    } else if (entities[entityIndex].posY > goalY) {
                        entities[entityIndex].direction = 0;
                    }
                }
                // badly hurt enemies run away
                if (entities[entityIndex].health < entities[entityIndex].maxHealth / 6 && entities[entityIndex].team != 0) {
                    // Below a sixth of maxHealth, for example under 5 of 30, an enemy turns half
                    // round: heading 1 becomes 5.
                    entities[entityIndex].direction = (byte) ((4 + entities[entityIndex].direction) % 8);
                }
                entities[entityIndex].direction *= 2;
                if (entities[entityIndex].direction > 15) {
                    entities[entityIndex].direction = 15;
                }
                if (entities[entityIndex].direction < 0) {
                    entities[entityIndex].direction = 0;
                }
                entities[entityIndex].moving = 1;
            }
        }
        // Wander roll: types 2 and up get an extra 1-in-20 chance before the 1-in-10 roll every
        // entity gets. The new heading is an even value from 0 to 14.
        if (nextRandom() % 20 == 1 && entities[entityIndex].type >= 2 || nextRandom() % 10 == 1) {
            entities[entityIndex].direction = (byte) (nextRandom() % 8 * 2);
            entities[entityIndex].moving = 1;
        }
        // Allies other than type 4 sometimes stop while the player stands still and no enemy was
        // drawn last frame.
        if (entities[entityIndex].team == 0 && entities[playerIndex].moving == 0 && visibleEnemies == 0
                && entities[entityIndex].type != 4 && nextRandom() % 5 == 1) {
            entities[entityIndex].moving = 0;
        }
        if (nextRandom() % 50 == 1) {
            entities[entityIndex].velZ = (byte) (2 + nextRandom() % 4);
        }
        // Entities with mana, except type 3, may start an effect lasting 50 + level * 20 + 0 to 59
        // frames, so 70 to 129 at level 1. These casts spend no mana, and each roll can overwrite
        // the one before in the same frame.
        if (entities[entityIndex].mana > 0 && entities[entityIndex].type != 3) {
            if (nextRandom() % 180 == 1) {
                entities[entityIndex].effect = (byte) (38 + nextRandom() % 3);
                entities[entityIndex].effectTimer = (short) (50 + level * 20 + nextRandom() % 60);
            }
            if (nextRandom() % 180 == 1) {
                entities[entityIndex].effect = 32;
                entities[entityIndex].effectTimer = (short) (50 + level * 20 + nextRandom() % 60);
            }
            if (nextRandom() % 180 == 1) {
                entities[entityIndex].effect = 40;
                entities[entityIndex].effectTimer = (short) (50 + level * 20 + nextRandom() % 60);
            }
            if (nextRandom() % 180 == 1) {
                entities[entityIndex].effect = 39;
                entities[entityIndex].effectTimer = (short) (50 + level * 20 + nextRandom() % 60);
            }
            // Summons appear at the caster, two pixels up, level + 1 at a time, and always join
            // team 1 whatever the caster's team.
            if (entities[entityIndex].type == 0 && nextRandom() % 460 == 1) {
                for (int i2 = 0; i2 < level + 1; i2++) {
                    byte k1;
                    if ((k1 = spawnEntity((byte) 7, 1)) < 65) {
                        entities[k1].posX = entities[entityIndex].posX;
                        entities[k1].posY = entities[entityIndex].posY - 2;
                    }
                }
            }
            if (entities[entityIndex].type == 1 && nextRandom() % 260 == 1) {
                for (int i2 = 0; i2 < level + 1; i2++) {
                    byte l1;
                    if ((l1 = spawnEntity((byte) (3 + nextRandom() % 4), 1)) < 65) {
                        entities[l1].posX = entities[entityIndex].posX;
                        entities[l1].posY = entities[entityIndex].posY - 2;
                    }
                }
            }
            if (entities[entityIndex].type == 1 && nextRandom() % 260 == 1) {
                for (int i3 = 0; i3 < level + 1; i3++) {
                    byte i2;
                    if ((i2 = spawnEntity((byte) 6, 1)) < 65) {
                        entities[i2].posX = entities[entityIndex].posX;
                        entities[i2].posY = entities[entityIndex].posY - 2;
                    }
                }
            }
            // With enemies visible, casters sometimes set attackTimer by type, using the same
            // values as updatePlayer plus 12 for type 3.
            if (nextRandom() % 100 == 1 && visibleEnemies > 0) {
                if (entities[entityIndex].type == 3) {
                    entities[entityIndex].attackTimer = 12;
                } else if (entities[entityIndex].type == 2) {
                    entities[entityIndex].attackTimer = 8;
                } else if (entities[entityIndex].type == 1) {
                    entities[entityIndex].attackTimer = 1;
                } else if (entities[entityIndex].type == 0) {
                    entities[entityIndex].attackTimer = 20;
                }
            }
        }
        if (nextRandom() % 10 == 1) {
            entities[entityIndex].attacking = 1;
        }
        if (nextRandom() % 40 == 1) {
            entities[entityIndex].moving = 0;
        }
        // Chance aggression / 280 when the player's timer is 0 and enemies are visible. Type 3
        // does this only from level 1 on.
        if (nextRandom() % 280 < entities[entityIndex].aggression && entities[playerIndex].attackTimer == 0 && visibleEnemies > 0) {
            if (entities[entityIndex].type == 3) {
                if (level > 0) {
                    entities[entityIndex].attackTimer = 12;
                } else {
                    return;
                }
            } else if (entities[entityIndex].type == 2) {
                entities[entityIndex].attackTimer = 8;
            } else if (entities[entityIndex].type == 1) {
                entities[entityIndex].attackTimer = 1;
            } else if (entities[entityIndex].type == 0) {
                entities[entityIndex].attackTimer = 20;
            } else {
                return;
            }
        }
    }

    /**
     * Allocates a slot and overwrites its motion and animation, with health as the lifetime in
     * frames; it returns 40 when no slot was found. Example from drawMap: type 6 with velY -1,
     * driftY -1, accel 1, maxSpeed 2 and the default direction 0 is pushed to -2, clamped at -2,
     * then drift makes it -3. It therefore rises 3 px a frame for 12 frames.
     */
    private int spawnProjectile(int type, int x, int y, int velX, int velY, int drift, int life, int accel,
            int maxSpeed, int frameCount, int frameDelay) {
        int i = allocProjectile(x, y, 0, (byte) type, (byte) accel);
        if (i < 40) {
            projectiles[i].type = (byte) type;
            projectiles[i].velX = (byte) velX;
            projectiles[i].velY = (byte) velY;
            projectiles[i].driftY = (byte) drift;
            projectiles[i].health = (byte) life;
            projectiles[i].accel = (byte) accel;
            projectiles[i].maxSpeed = (byte) maxSpeed;
            projectiles[i].frameCount = (byte) frameCount;
            projectiles[i].frameDelay = (byte) frameDelay;
        }
        return i;
    }

    /**
     * Moves an entity with wall sliding. It tries the full step, then Y only, then X only, each
     * from a saved copy of position, velocities and animFrame, and records the free axes in
     * canMoveX and canMoveY. The state is then restored and updatePhysics runs once more with only
     * the free axes, so the trial steps leave nothing behind except those flags and a small bump.
     */
    private void moveEntity(byte entityIndex) {
        Bounds bounds = new Bounds();
        int oldX = entities[entityIndex].posX;
        int oldY = entities[entityIndex].posY;
        int oldHeight = entities[entityIndex].height;
        byte oldVelX = entities[entityIndex].velX;
        byte oldVelY = entities[entityIndex].velY;
        byte oldVelZ = entities[entityIndex].velZ;
        int oldFrame = entities[entityIndex].animFrame;
        entities[entityIndex].canMoveX = 1;
        entities[entityIndex].canMoveY = 1;
        updatePhysics(entities[entityIndex], (byte) 1, (byte) 1);
        // the player reached the exit
        if (entityIndex == playerIndex && tiles[entities[entityIndex].posX >> 4][entities[entityIndex].posY >> 4] == 60) {
            // The exit test uses the first trial step, so a step onto tile 60 counts even if that
            // step is later refused for another corner.
            score += damageCounter + entities[playerIndex].experience * 2;
            game.lastInputTime = System.currentTimeMillis();
            MainCanvas.setScreen((byte) 11);
        }
        byte newVelX = entities[entityIndex].velX;
        byte newVelY = entities[entityIndex].velY;
        bounds.width = entities[entityIndex].boxWidth;
        bounds.height = entities[entityIndex].boxHeight;
        bounds.centerX = entities[entityIndex].posX;
        bounds.centerY = entities[entityIndex].posY;
        byte tile;
        // A result of 24, the hazard, does not block. 0 means free, and anything else blocks,
        // including 40 for outside the map.
        if ((tile = resolveTileCollision(bounds)) != 0 && tile != 24) {
            // retry moving only vertically, then only horizontally
            entities[entityIndex].height = oldHeight;
            entities[entityIndex].posX = oldX;
            entities[entityIndex].posY = oldY;
            entities[entityIndex].velX = 0;
            entities[entityIndex].velY = oldVelY;
            entities[entityIndex].velZ = oldVelZ;
            entities[entityIndex].animFrame = oldFrame;
            updatePhysics(entities[entityIndex], (byte) 0, (byte) 1);
            bounds.width = entities[entityIndex].boxWidth;
            bounds.height = entities[entityIndex].boxHeight;
            bounds.centerX = entities[entityIndex].posX;
            bounds.centerY = entities[entityIndex].posY;
            if ((tile = resolveTileCollision(bounds)) != 0 && tile != 24) {
                // Still blocked: Y is marked blocked and X alone is tried. If that fails too, both
                // axes stay blocked.
                entities[entityIndex].canMoveY = 0;
                entities[entityIndex].height = oldHeight;
                entities[entityIndex].posX = oldX;
                entities[entityIndex].posY = oldY;
                entities[entityIndex].velX = oldVelX;
                entities[entityIndex].velY = 0;
                entities[entityIndex].velZ = oldVelZ;
                entities[entityIndex].animFrame = oldFrame;
                updatePhysics(entities[entityIndex], (byte) 1, (byte) 0);
                bounds.width = entities[entityIndex].boxWidth;
                bounds.height = entities[entityIndex].boxHeight;
                bounds.centerX = entities[entityIndex].posX;
                bounds.centerY = entities[entityIndex].posY;
                if ((tile = resolveTileCollision(bounds)) != 0 && tile != 24) {
                    entities[entityIndex].canMoveX = 0;
                }
            } else {
                // The Y-only step was free, so only X is blocked.
                entities[entityIndex].canMoveX = 0;
            }
        }
        entities[entityIndex].height = oldHeight;
        entities[entityIndex].posX = oldX;
        entities[entityIndex].posY = oldY;
        entities[entityIndex].velX = oldVelX;
        entities[entityIndex].velY = oldVelY;
        entities[entityIndex].velZ = oldVelZ;
        entities[entityIndex].animFrame = oldFrame;
        if (entities[entityIndex].canMoveX == 0) {
            entities[entityIndex].velX = 0;
            if (entities[entityIndex].height == 0) {
                // A blocked axis on the ground bounces the body with velZ = (2 + |v|) >> 2 from
                // the trial velocity, so speed 6 gives 2 and speed 1 gives 0.
                if (Math.abs(oldVelX) > Math.abs(oldVelY)) {
                    entities[entityIndex].velZ = (byte) (2 + Math.abs(newVelX) >> 2);
                } else {
                    entities[entityIndex].velZ = (byte) (2 + Math.abs(newVelY) >> 2);
                }
            }
        }
        if (entities[entityIndex].canMoveY == 0) {
            entities[entityIndex].velY = 0;
            if (entities[entityIndex].height == 0) {
                if (Math.abs(oldVelX) > Math.abs(oldVelY)) {
                    entities[entityIndex].velZ = (byte) (2 + Math.abs(newVelX) >> 2);
                } else {
                    entities[entityIndex].velZ = (byte) (2 + Math.abs(newVelY) >> 2);
                }
            }
        }
        updatePhysics(entities[entityIndex], entities[entityIndex].canMoveX, entities[entityIndex].canMoveY);
        // Contact fights are started only from team 0 movers. At this point bounds still holds the
        // last trial box, not the final position.
        if (entities[entityIndex].team == 0) {
            collideEntity(bounds, entityIndex);
        }
        // Airborne movers keep their frame, because this undoes the step updatePhysics just made.
        if (entities[entityIndex].moving != 0 && entities[entityIndex].height > 0) {
            entities[entityIndex].animFrame--;
        }
        // tile 24 hurts whoever stands on it
        if (tiles[entities[entityIndex].posX >> 4][entities[entityIndex].posY >> 4] == 24
                && (entities[entityIndex].type <= 2 || entities[entityIndex].type == 5)
                && entities[entityIndex].height == 0 && nextRandom() % 6 == 1
                && Math.abs(frameTicks + oldY * 10 + oldX * 10) % 50 > 15) {
            // Hazard damage is 1 to 4 + level and is skipped when the Settings.slot3 flag is on.
            // Attacker 65 matches no slot, so no experience is given. The time window (sum % 50
            // above 15) holds for 34 of every 50 frames, on top of the 1-in-6 roll.
            if (!SmsCracker.isEnabled(Settings.slot3)) {
                damageEntity(entityIndex, 1 + nextRandom() % (4 + level), 65);
            }
            if (entityIndex != playerIndex) {
                // Victims other than the player are thrown up with velZ 4 or 5.
                entities[entityIndex].velZ = (byte) (4 + nextRandom() % 2);
            }
        }
    }

    /**
     * One game tick. Action mode turns on while the Settings.slot5 value is above 0, the player
     * reads input, then each live entity within the view plus 48 px around the player is updated
     * in slot order. While the player's effect 43 runs, only the player updates; entities outside
     * that area do not move or think at all.
     */
    public final void updateAll(Object obj) {
        if (actionMode == 0
                && SmsCracker.getValue(Settings.slot5) > 0) {
            actionMode = 1;
        }
        updatePlayer();
        for (byte i = 0; i < 65; i++) {
            if (entities[i].posX > entities[playerIndex].posX - game.centerX - 48
                    && entities[i].posX < entities[playerIndex].posX + game.centerX + 48
                    && entities[i].posY > entities[playerIndex].posY - game.centerY - 48
                    && entities[i].posY < entities[playerIndex].posY + game.centerY + 48
                    && (entities[playerIndex].effect != 43 || entities[playerIndex].effectTimer <= 0 || i == playerIndex)
                    && entities[i].health > 0) {
                // Only the player regains mana: 1 every 120 frames, up to maxMana.
                if (frameTicks % 120 == 0 && entities[i].mana < entities[i].maxMana && i == playerIndex) {
                    entities[i].mana++;
                }
                if (entities[i].attackTimer > 0) {
                    tickCooldown(i);
                }
                if (entities[i].attacking > 0) {
                    updateAnimation(i);
                }
                // Movement comes before AI, so a new heading from updateAi first moves the entity
                // on the next tick.
                moveEntity(i);
                if (i != playerIndex) {
                    updateAi(i);
                }
                if (entities[i].effectTimer > 0) {
                    entities[i].effectTimer--;
                }
                // Effect particles each frame: 38 gives type 7, 39 types 6 and 7, 40 types 6 and
                // 3, and 32 type 3. frameCount 0 with frameDelay 12 makes animFrame wrap to 0
                // every step, so those particles show frame 0 only.
                if (entities[i].effectTimer > 0) {
                    if (entities[i].effect == 38) {
                        spawnProjectile(7, entities[i].posX + nextRandom() % 12, entities[i].posY - 4 + nextRandom() % 8, 0, -1, -1, 4 + nextRandom() % 4, 1, 2, 3, 2);
                    } else if (entities[i].effect == 39) {
                        spawnProjectile(6, entities[i].posX + nextRandom() % 12, entities[i].posY - 4 + nextRandom() % 8, 0, -1, -1, 2 + nextRandom() % 4, 1, 2, 2, 2);
                        spawnProjectile(7, entities[i].posX + nextRandom() % 12, entities[i].posY - 4 + nextRandom() % 8, 0, -1, -1, 4 + nextRandom() % 8, 1, 2, 0, 12);
                    } else if (entities[i].effect == 40) {
                        spawnProjectile(6, entities[i].posX + nextRandom() % 12, entities[i].posY - 4 + nextRandom() % 8, 0, -1, -1, 2 + nextRandom() % 4, 1, 2, 2, 2);
                        spawnProjectile(3, entities[i].posX + nextRandom() % 12, entities[i].posY - 4 + nextRandom() % 8, 0, -1, -1, 4 + nextRandom() % 8, 1, 2, 0, 12);
                    } else if (entities[i].effect == 32) {
                        spawnProjectile(3, entities[i].posX + nextRandom() % 12, entities[i].posY - 4 + nextRandom() % 8, 0, -1, -1, 2 + nextRandom() % 4, 1, 2, 2, 2);
                    }
                }
            }
        }
    }

    /**
     * Applies a hit to target from attackerIndex, with 65 meaning no attacker. Effect 32 cancels
     * the hit, and each item 34 held removes 1, floored at 0, so 5 with two 34s is 3. It spawns a
     * damage number and a particle. On death it drops loot, grants experience, bursts particles
     * and frees the slot; if the controlled character died, control passes on or screen 2 is
     * shown.
     */
    private void damageEntity(byte target, int amount, int attackerIndex) {
        if (entities[target].effect == 32 && entities[target].effectTimer > 0) {
            amount = 0;
        }
        for (int k = 0; k < 6; k++) {
            if (entities[target].inventory[k][0] == 34) {
                amount--;
            }
        }
        if (amount < 0) {
            amount = 0;
        }
        entities[target].health -= amount;
        // Velocity is zeroed on every hit, even at 0 damage.
        entities[target].velX = 0;
        entities[target].velY = 0;
        byte j;
        // floating damage number
        if ((j = (byte) allocProjectile(entities[target].posX - 2 + nextRandom() % 5, entities[target].posY, 0, (byte) 9, (byte) 0)) < 40) {
            // The number's colour comes from the victim's team. Health 15 sets how long it floats,
            // and drawProjectiles raises it as health falls.
            projectiles[j].team = entities[target].team;
            projectiles[j].attack = (byte) amount;
            projectiles[j].health = 15;
        }
        if (entities[target].health <= 0) {
            // Only types 0 to 3 drop loot. About 1 in 3 drops item 30; otherwise about 1 in 3
            // drops 31; otherwise 1 in 10 drops a random 31 to 47. The count is 1 to 5.
            if (entities[target].type <= 3) {
                j = 40;
                if (nextRandom() % 3 == 1) {
                    j = (byte) allocProjectile(entities[target].posX, entities[target].posY, 0, (byte) 30, (byte) 0);
                } else if (nextRandom() % 3 == 1) {
                    j = (byte) allocProjectile(entities[target].posX, entities[target].posY, 0, (byte) 31, (byte) 0);
                } else if (nextRandom() % 10 == 1) {
                    j = (byte) allocProjectile(entities[target].posX, entities[target].posY, 0, (byte) (31 + nextRandom() % 17), (byte) 0);
                }
                if (j < 40) {
                    projectiles[j].health = (short) (1 + nextRandom() % 5);
                }
            }
            if (attackerIndex == playerIndex) {
                // Experience grows by 2 for types 0 to 3 and by 1 otherwise, only while below 120.
                // Each multiple of 8 crossed is a rank: going from 6 to 8 moves rank 0 to 1, shows
                // texts[103] for 150 frames, opens action mode and adds one to the Settings.slot5
                // value.
                int oldRank = entities[attackerIndex].experience / 8;
                if (entities[attackerIndex].experience < 120) {
                    if (entities[target].type <= 3) {
                        entities[attackerIndex].experience += 2;
                    } else {
                        entities[attackerIndex].experience += 1;
                    }
                }
                if (entities[attackerIndex].experience / 8 > oldRank) {
                    messageDetail = game.texts[103];
                    messageTimer = 150;
                    messageIcon = 2;
                    actionMode = 1;
                    SmsCracker.setValue(Settings.slot5, SmsCracker.getValue(Settings.slot5) + 1);
                }
            }
            if (target == playerIndex) {
                damageCounter += 2;
            }
            // Six upward bursts of type 4 particles with drift 2, so they arc and fall.
            for (tmp = 0; tmp < 6; tmp++) {
                spawnProjectile(4, entities[target].posX,
                        entities[target].posY, nextRandom() % 8 - 4, -4 - nextRandom() % 4,
                        2, 6 + nextRandom() % 6, 1, 14, 3, 3);
            }
            // Health set to 0 frees the slot for spawnEntity even when the hit drove it negative.
            entities[target].health = 0;
        }
        // One more particle marks every hit, fatal or not.
        for (tmp = 0; tmp < 1; tmp++) {
            spawnProjectile(4, entities[target].posX,
                    entities[target].posY, nextRandom() % 8 - 4, -4
                    - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
        }
        // When the controlled character dies, control moves to a nearby ally; with none in range,
        // screen 2 is shown.
        if (target == playerIndex && entities[target].health <= 0) {
            int found;
            if ((found = findTargetEntity()) == 0) {
                game.lastInputTime = System.currentTimeMillis();
                MainCanvas.setScreen((byte) 2);
            }
            int alive = 1;
            if (found == 1) {
                alive = 0;
                for (byte j1 = 0; j1 < 65; j1++) {
                    if (entities[j1].health > 0 && entities[j1].team == 0 && entities[j1].type <= 2) {
                        alive = 1;
                    }
                }
            }
            if (alive == 0) {
                game.lastInputTime = System.currentTimeMillis();
                MainCanvas.setScreen((byte) 2);
            }
        }
    }

    /**
     * Per-frame projectile step. Missiles 10 and 11 leave trails, types below 30 lose one life
     * each frame, and all move through updatePhysics. Pickups (30 and up) test for the player, and
     * missiles 10 to 22 test for hits and burst on a hit or at the end of their life; other types
     * only drift and expire.
     */
    public final void updateProjectiles() {
        Bounds bounds = new Bounds();
        for (byte j = 0; j < 40; j++) {
            if (projectiles[j].health == 0) {
                continue;
            }
            if (projectiles[j].type == 10) {
                spawnProjectile(7, projectiles[j].posX + nextRandom() % 2, projectiles[j].posY + nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
            }
            if (projectiles[j].type == 11) {
                spawnProjectile(3, projectiles[j].posX + nextRandom() % 2, projectiles[j].posY + nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
            }
            if (projectiles[j].type < 30) {
                projectiles[j].health--;
            }
            int oldX = projectiles[j].posX;
            int oldY = projectiles[j].posY;
            updatePhysics(projectiles[j], (byte) 1, (byte) 1);
            if (projectiles[j].animFrame >= projectiles[j].frameCount
                    * projectiles[j].frameDelay) {
                projectiles[j].animFrame = 0;
            }
            bounds.width = projectiles[j].boxWidth;
            bounds.height = projectiles[j].boxHeight;
            // The test box starts from the position before the move, shifted by half the box, so
            // hits are tested one step behind the drawn position.
            bounds.centerX = oldX + projectiles[j].boxWidth / 2;
            bounds.centerY = oldY + projectiles[j].boxHeight / 2;
            if (projectiles[j].type >= 30) {
                collideProjectile(bounds, j);
            }
            if (projectiles[j].type < 10 || projectiles[j].type > 22) {
                continue;
            }
            if (collideProjectile(bounds, j) != 0 || projectiles[j].health == 0) {
                // Health is set to 1 while the burst is spawned, so allocProjectile cannot hand
                // this slot to one of the burst's particles. It is freed once the burst is done.
                projectiles[j].health = 1;
                int k1;
                // Bursts by missile family: 10 and 20 give type 0 and 7 debris, 11 and 21 give
                // types 0 and 3, and 12 and 22 give type 7 with one type 0 puff.
                if (projectiles[j].type == 10 || projectiles[j].type == 20) {
                    for (k1 = 0; k1 < 3; k1++) {
                        spawnProjectile(0, projectiles[j].posX + nextRandom() % 4 - 2,
                                projectiles[j].posY + 4 + nextRandom() % 4,
                                nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2,
                                6 + nextRandom() % 4, 1, 16, 3, 3);
                    }
                    for (k1 = 0; k1 < 6; k1++) {
                        spawnProjectile(7, projectiles[j].posX + nextRandom() % 4 - 2,
                                projectiles[j].posY + 4 + nextRandom() % 4,
                                nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2,
                                10 + nextRandom() % 4, 1, 16, 4, 3);
                    }
                    for (k1 = 0; k1 < 3; k1++) {
                        spawnProjectile(7, projectiles[j].posX, projectiles[j].posY,
                                nextRandom() % 8 - 4, -4 - nextRandom() % 4,
                                2, 6 + nextRandom() % 6, 1, 16, 0, 30);
                    }
                }
                if (projectiles[j].type == 11 || projectiles[j].type == 21) {
                    for (k1 = 0; k1 < 3; k1++) {
                        spawnProjectile(0, projectiles[j].posX + nextRandom() % 4 - 2,
                                projectiles[j].posY + 4 + nextRandom() % 4,
                                nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2,
                                6 + nextRandom() % 4, 1, 16, 3, 3);
                    }
                    for (k1 = 0; k1 < 6; k1++) {
                        spawnProjectile(3, projectiles[j].posX + nextRandom() % 4 - 2,
                                projectiles[j].posY + 4 + nextRandom() % 4,
                                nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2,
                                10 + nextRandom() % 4, 1, 16, 4, 3);
                    }
                    for (k1 = 0; k1 < 3; k1++) {
                        spawnProjectile(3, projectiles[j].posX, projectiles[j].posY,
                                nextRandom() % 8 - 4, -4 - nextRandom() % 4,
                                2, 6 + nextRandom() % 6, 1, 16, 0, 30);
                    }
                }
                if (projectiles[j].type == 12 || projectiles[j].type == 22) {
                    for (k1 = 0; k1 < 3; k1++) {
                        spawnProjectile(7, projectiles[j].posX, projectiles[j].posY,
                                nextRandom() % 8 - 4, -4 - nextRandom() % 4,
                                2, 6 + nextRandom() % 6, 1, 16, 0, 30);
                    }
                    spawnProjectile(0, projectiles[j].posX + nextRandom() % 4 - 2,
                            projectiles[j].posY + nextRandom() % 4 - 2, 0, -1, -1,
                            6 + nextRandom() % 4, 1, 3, 3, 3);
                }
                projectiles[j].health = 0;
            }
            if (projectiles[j].health > 0 && collideProjectile(bounds, j) == 2) {
                projectiles[j].health = 0;
            }
        }
    }

    /**
     * Pass 0 draws damage numbers and particles, and any other pass draws pickups. A damage number
     * rises as its health counts down, from y - 18 at 15 to y - 46 at 1.
     */
    public final void drawProjectiles(Graphics g, int type) {
        // bob is a triangle wave over 12 frames, rising from 0 to 6 at frame 6, then falling back
        // through 5 to 1.
        int bob = frameTicks % 12;
        if (bob > 6) {
            bob = 12 - bob;
        }
        for (byte j = 0; j < 40; j++) {
            if (projectiles[j].health > 0) {
                int x = toScreenX(projectiles[j].posX);
                int y = toScreenY(projectiles[j].posY);
                if (x > -48 && y > -54 && x < viewWidth && y < viewHeight) {
                    if (type == 0) {
                        if (projectiles[j].type == 9) {
                            // Damage numbers are red for team 0 victims and yellow for others, 2
                            // px higher for each frame of health spent.
                            MainCanvas.drawShadowText(g, "" + projectiles[j].attack, x, y - 48 + projectiles[j].health * 2, Graphics.HCENTER | Graphics.TOP, 1, 0,
                                    projectiles[j].team == 0 ? 0xff6666 : 0xffff44);
                        } else if (projectiles[j].type < 9) {
                            drawSprite(g, spriteFrames[projectiles[j].type][projectiles[j].animFrame / projectiles[j].frameDelay], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else if (projectiles[j].type >= 30) {
                        // Most pickups bob over a shadow, while 45 and 47 sit still. Items 30, 31
                        // and 32 also show a coloured bar whose height is their count, 5 px for a
                        // count of 5.
                        if (projectiles[j].type <= 44 || projectiles[j].type == 46 || projectiles[j].type == 48) {
                            drawSprite(g, imgShadow, x, y + 7, Graphics.HCENTER | Graphics.VCENTER);
                            if (projectiles[j].type == 30) {
                                g.setColor(0xff2020);
                                g.fillRect(x - 4, 6 + y - projectiles[j].health - bob, 8, projectiles[j].health);
                            } else if (projectiles[j].type == 31) {
                                g.setColor(0x2020ff);
                                g.fillRect(x - 4, 6 + y - projectiles[j].health - bob, 8, projectiles[j].health);
                            } else if (projectiles[j].type == 32) {
                                g.setColor(0xff20ff);
                                g.fillRect(x - 4, 6 + y - projectiles[j].health - bob, 8, projectiles[j].health);
                            }
                            drawSprite(g, spriteFrames[projectiles[j].type][0], x, y - bob, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            drawSprite(g, spriteFrames[projectiles[j].type][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only while the player's effect 46 is active. Each live entity outside the view, or in
     * the 12 px above its bottom edge, gets a marker pinned at the border: x clamps to 4 or
     * viewWidth - 4, and y to 4 or viewHeight - 22.
     */
    public final void drawOffscreenMarkers(Graphics g) {
        for (tmp = 64; tmp >= 0; tmp--) {
            if (entities[tmp].health > 0) {
                int x = toScreenX(entities[tmp].posX);
                int y = toScreenY(entities[tmp].posY);
                if ((x < 0 || y < 0 || x > viewWidth || y > viewHeight - 12)
                        && entities[playerIndex].effect == 46 && entities[playerIndex].effectTimer > 0) {
                    if (x < 0) {
                        x = 4;
                    }
                    if (x > viewWidth) {
                        x = viewWidth - 4;
                    }
                    if (y < 0) {
                        y = 4;
                    }
                    if (y > viewHeight) {
                        y = viewHeight - 14 - 8;
                    }
                    if (entities[tmp].team == 1) {
                        drawSprite(g, spriteFrames[5][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        drawSprite(g, spriteFrames[5][1], x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }

    /**
     * Draw pass for entities. It sorts drawOrder by ground position, then draws the ground image
     * and body of each live, on-screen entity. It also counts the drawn team-nonzero entities into
     * visibleEnemies for the next AI step.
     */
    public final void drawSortedEntities(Graphics g) {
        boolean swapped = true;
        byte sortFrom = 0;
        visibleEnemies = 0;
        // bubble sort by ground position so that nearer entities are drawn last
        while (swapped) {
            swapped = false;
            // drawOrder carries over between frames, so the order is usually close to sorted
            // already. Height is subtracted so that jumping entities sort by where they stand.
            for (byte j = sortFrom; j < 64; j++) {
                if (entities[drawOrder[j]].posY - entities[drawOrder[j]].height
                        > entities[drawOrder[j + 1]].posY - entities[drawOrder[j + 1]].height) {
                    byte swap = drawOrder[j];
                    drawOrder[j] = drawOrder[j + 1];
                    drawOrder[j + 1] = swap;
                    // Passes after the first start at the last swap, so entries before it are not
                    // revisited. An entry that must move back several places can take further
                    // frames to settle.
                    sortFrom = j;
                    swapped = true;
                }
            }
        }
        for (byte k = 0; k < 65; k++) {
            GameState entity = entities[drawOrder[k]];
            if (entity.health > 0) {
                int screenX = toScreenX(entity.posX);
                int screenY = toScreenY(entity.posY);
                if (screenX > -48 && screenY > -54 && screenX < viewWidth && screenY < viewHeight) {
                    boolean visible = true;
                    // On even frames anyone holding item 33 is skipped, so it flickers; skipped
                    // enemies also miss the visibleEnemies count.
                    if (frameTicks % 2 == 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            if (entity.inventory[slot][0] == 33) {
                                visible = false;
                            }
                        }
                    }
                    if (visible) {
                        boolean attackPose = false;
                        if (entity.attacking == 1 && entity.type <= 2) {
                            attackPose = true;
                        }
                        // Walk frame: direction / 4 * frameCount + animFrame / frameDelay.
                        // Direction 8 with animFrame 3 and delay 2 gives 5. An attack adds 8 and
                        // uses animFrame / 2 / (frameDelay - 1), so frameDelay must be at least 2.
                        int actorFrame = entity.direction / 4 * (attackPose ? 2 : entity.frameCount);
                        if (attackPose) {
                            // Attack example: direction 4, frameCount 2, animFrame 3 and
                            // frameDelay 2 give 1 * 2 + 8 + 3 / 2 / 1 = 11.
                            actorFrame += entity.frameCount * 4 + entity.animFrame / 2 / (entity.frameDelay - 1);
                        } else {
                            actorFrame += entity.animFrame / entity.frameDelay;
                        }
                        int groundY = screenY + entity.boxHeight / 2;
                        // Ground image for each type. Type 6 draws only this image and no body.
                        if (entity.type == 0) {
                            drawSprite(g, imgPanel, screenX, groundY + 4, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 1) {
                            drawSprite(g, imgPanel, screenX, groundY + 4, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 2) {
                            drawSprite(g, imgBolt, screenX, groundY + 4, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 3) {
                            drawSprite(g, spriteFrames[6][0], screenX, groundY, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 4) {
                            drawSprite(g, spriteFrames[6][2], screenX, groundY, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 5) {
                            drawSprite(g, imgShadow, screenX, groundY, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 6) {
                            if (entity.team == 1) {
                                drawSprite(g, spriteFrames[7][3], screenX, groundY, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                drawSprite(g, spriteFrames[3][3], screenX, groundY, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                        if (entity.type <= 2) {
                            drawSprite(g, actorFrames[entity.type][actorFrame], screenX, groundY - entity.height, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 3 || entity.type == 4) {
                            // Types 3 and 4 hover 8 to 11 px plus their box height above the
                            // ground, with a fresh random offset on each draw. Type 7 also shakes
                            // sideways by -1 to 2 px.
                            int liftY = -8 - nextRandom() % 4 - entity.boxHeight;
                            int frame = entity.animFrame / 2 % 2;
                            drawSprite(g, itemFrames[entity.type - 3][frame], screenX, liftY + groundY - entity.height, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 5) {
                            int frame = entity.animFrame / 2 % 2;
                            drawSprite(g, itemFrames[entity.type - 3][frame], screenX, groundY - entity.height, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (entity.type == 7) {
                            int frame = entity.animFrame / 2 % 2;
                            int liftY = -6 - nextRandom() % 4 - entity.boxHeight;
                            int jitterX = 2 - nextRandom() % 4;
                            drawSprite(g, itemFrames[entity.type - 3][frame], jitterX + screenX, liftY + groundY - entity.height, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        if (entity.team != 0) {
                            visibleEnemies++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests a projectile box against every live entity, then against the map, returning 2 for a
     * hit and 0 otherwise. Missiles 10 to 20 damage the first overlapping entity of an opposing
     * team. Pickups act only when the overlapping entity is the controlled character, and tile
     * hits can rewrite the struck tile.
     */
    private byte collideProjectile(Bounds bounds, byte projectileIndex) {
        for (int b = 0; b < 65; b++) {
            if (entities[b].health > 0
                    && bounds.centerX < entities[b].posX + entities[b].boxWidth + bounds.width
                    && bounds.centerY < entities[b].posY + entities[b].boxHeight + bounds.height
                    && bounds.centerY > entities[b].posY - bounds.height
                    && bounds.centerX > entities[b].posX - bounds.width) {
                // Team 1 victims take damage from any projectile not of team 1. Team 0 victims
                // likewise take it, unless SmsCracker.enabled3 is set. The projectile's experience
                // field is passed as the attacker index.
                if (projectiles[projectileIndex].type >= 10 && projectiles[projectileIndex].type <= 20) {
                    if (entities[b].team == 1 && projectiles[projectileIndex].team != 1) {
                        damageEntity((byte) b, projectiles[projectileIndex].attack, projectiles[projectileIndex].experience);
                        entities[b].aggression += nextRandom() % 2;
                        return 2;
                    }
                    if (entities[b].team == 0 && projectiles[projectileIndex].team != 0) {
                        if (!SmsCracker.enabled3) {
                            damageEntity((byte) b, projectiles[projectileIndex].attack, projectiles[projectileIndex].experience);
                        }
                        return 2;
                    }
                }
                if (b == playerIndex) {
                    // Pickup 45 refills health and mana and is used up.
                    if (projectiles[projectileIndex].type == 45) {
                        entities[b].health = entities[b].maxHealth;
                        entities[b].mana = entities[b].maxMana;
                        projectiles[projectileIndex].health = 0;
                    } else if (projectiles[projectileIndex].type == 47) {
                        // a chest either hurts or scatters items around
                        if (nextRandom() % 5 == 2) {
                            if (!SmsCracker.enabled3) {
                                damageEntity((byte) b, 5 + nextRandom() % 10, 65);
                            }
                        } else {
                            byte j1;
                            if (nextRandom() % 3 == 1 && (j1 = (byte) allocProjectile(projectiles[projectileIndex].posX - 4,
                                    projectiles[projectileIndex].posY - 4, 0, (byte) (30 + nextRandom() % 17), (byte) 0)) < 40) {
                                projectiles[j1].health = (short) (1 + nextRandom() % 7);
                            }
                            if (nextRandom() % 3 == 1 && (j1 = (byte) allocProjectile(projectiles[projectileIndex].posX + 4,
                                    projectiles[projectileIndex].posY - 4, 0, (byte) (30 + nextRandom() % 17), (byte) 0)) < 40) {
                                projectiles[j1].health = (short) (1 + nextRandom() % 7);
                            }
                            if (nextRandom() % 3 == 1 && (j1 = (byte) allocProjectile(projectiles[projectileIndex].posX + 4,
                                    projectiles[projectileIndex].posY, 0, (byte) (30 + nextRandom() % 17), (byte) 0)) < 40) {
                                projectiles[j1].health = (short) (1 + nextRandom() % 7);
                            }
                            if (nextRandom() % 3 == 1 && (j1 = (byte) allocProjectile(projectiles[projectileIndex].posX - 4,
                                    projectiles[projectileIndex].posY, 0, (byte) (30 + nextRandom() % 17), (byte) 0)) < 40) {
                                projectiles[j1].health = (short) (1 + nextRandom() % 7);
                            }
                            if (nextRandom() % 3 == 1 && (j1 = (byte) allocProjectile(projectiles[projectileIndex].posX + 4,
                                    projectiles[projectileIndex].posY + 4, 0, (byte) (30 + nextRandom() % 17), (byte) 0)) < 40) {
                                projectiles[j1].health = (short) (1 + nextRandom() % 7);
                            }
                            if (nextRandom() % 3 == 1 && (j1 = (byte) allocProjectile(projectiles[projectileIndex].posX - 4,
                                    projectiles[projectileIndex].posY + 4, 0, (byte) (30 + nextRandom() % 17), (byte) 0)) < 40) {
                                projectiles[j1].health = (short) (1 + nextRandom() % 7);
                            }
                        }
                        projectiles[projectileIndex].health = 0;
                    } else if (projectiles[projectileIndex].type >= 30) {
                        // Any other pickup goes into the first empty slot, with its health as the
                        // count. With a full inventory it stays on the ground.
                        for (byte i = 0; i < 6; i++) {
                            if (entities[b].inventory[i][0] == 0) {
                                entities[b].inventory[i][0] = projectiles[projectileIndex].type;
                                entities[b].inventory[i][1] = (byte) projectiles[projectileIndex].health;
                                projectiles[projectileIndex].health = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // For the map, the struck tile id decides. Missiles 10 and 20 turn tile 50 into 1, 10 and
        // 21 turn 56 into 16, and 11 and 21 turn 24 into 19; every other solid hit just returns 2.
        byte j = resolveTileCollision(bounds);
        if (j == 0) {
            return 0;
        }
        if ((projectiles[projectileIndex].type == 10 || projectiles[projectileIndex].type == 20) && j == 50) {
            tiles[tileX >> 4][tileY >> 4] = 1;
            return 2;
        }
        if ((projectiles[projectileIndex].type == 10 || projectiles[projectileIndex].type == 21) && j == 56) {
            tiles[tileX >> 4][tileY >> 4] = 16;
            return 2;
        }
        if ((projectiles[projectileIndex].type == 11 || projectiles[projectileIndex].type == 21) && j == 24) {
            tiles[tileX >> 4][tileY >> 4] = 19;
            return 2;
        }
        return 2;
    }

    /**
     * Contact combat for a team 0 mover, tested with the mover's last trial box. Only the first
     * overlapping live entity counts, and its index + 1 is returned, with 0 for none. If the mover
     * is the player, touching anything shows that entity's message. Touching an opposing team
     * makes the other side swing and, on the right frames, both sides hit.
     */
    private byte collideEntity(Bounds bounds, byte entityIndex) {
        int x = bounds.centerX;
        int y = bounds.centerY;
        for (int index = 0; index < 65; index++) {
            // Overlap uses the larger of the two boxes on each axis, so with both 10 wide, centres
            // closer than 10 px in both x and y touch.
            if (entities[index].health <= 0 || index == entityIndex
                    || x >= entities[index].posX
                    + Math.max(entities[index].boxWidth, bounds.width)
                    || y >= entities[index].posY
                    + Math.max(entities[index].boxHeight, bounds.height)
                    || y <= entities[index].posY
                    - Math.max(entities[index].boxHeight, bounds.height)
                    || x <= entities[index].posX
                    - Math.max(entities[index].boxWidth, bounds.width)) {
                continue;
            }
            if (entityIndex == playerIndex) {
                showMessage(index);
            }
            if (entities[index].team != entities[entityIndex].team) {
                entities[index].attacking = 1;
                if (entities[index].attack != 0) {
                    // Strikes land only on ticks where frameTicks % (15 - maxSpeed) is 0, so every
                    // 10 frames for maxSpeed 5. While the player's effect 43 runs, no hit-back
                    // lands.
                    if (!SmsCracker.enabled3
                            && (entities[playerIndex].effect != 43 || entities[playerIndex].effectTimer <= 0)
                            && frameTicks % (15 - entities[index].maxSpeed) == 0) {
                        // Damage is 1 + attack / 2 plus 0 to attack - 1, so 3 to 6 for attack 4.
                        // Each item 48 adds 2 to 6, and effect 38 doubles the result. Effect 39
                        // heals the striker by it, and effect 40 moves it from the mover's mana to
                        // the striker's.
                        int j = 1 + entities[index].attack
                                / 2 + nextRandom() % entities[index].attack;
                        for (int k = 0; k < 6; k++) {
                            if (entities[index].inventory[k][0] == 48) {
                                j += 2 + nextRandom() % 5;
                            }
                        }
                        if (entities[index].effect == 38 && entities[index].effectTimer > 0) {
                            j *= 2;
                        }
                        damageEntity(entityIndex, j, index);
                        if (entities[index].effectTimer > 0) {
                            if (entities[index].effect == 39) {
                                entities[index].health += j;
                                if (entities[index].health > entities[index].maxHealth) {
                                    entities[index].health = entities[index].maxHealth;
                                }
                            } else if (entities[index].effect == 40) {
                                if (!SmsCracker.enabled4) {
                                    entities[entityIndex].mana -= j;
                                }
                                if (entities[entityIndex].mana < 0) {
                                    entities[entityIndex].mana = 0;
                                }
                                entities[index].mana += j;
                                if (entities[index].mana > entities[index].maxMana) {
                                    entities[index].mana = entities[index].maxMana;
                                }
                            }
                        }
                    }
                    // The mover hits every 15 - maxSpeed ticks, as the hit-back above.
                    if (entities[entityIndex].attacking == 1
                            && frameTicks % (15 - entities[entityIndex].maxSpeed) == 0) {
                        // The mover's strike uses the same formula, but each item 48 adds 0 to 3
                        // here. It also sits inside the other entity's attack != 0 test, so an
                        // entity with attack 0 never takes a contact hit.
                        int l1 = 1 + entities[entityIndex].attack
                                / 2 + nextRandom() % entities[entityIndex].attack;
                        for (int l = 0; l < 6; l++) {
                            if (entities[entityIndex].inventory[l][0] == 48) {
                                l1 += nextRandom() % 4;
                            }
                        }
                        if (entities[entityIndex].effect == 38 && entities[entityIndex].effectTimer > 0) {
                            l1 *= 2;
                        }
                        damageEntity((byte) index, l1, entityIndex);
                        if (entities[entityIndex].effect == 39 && entities[entityIndex].effectTimer > 0) {
                            entities[entityIndex].health += l1;
                            if (entities[entityIndex].health > entities[entityIndex].maxHealth) {
                                entities[entityIndex].health = entities[entityIndex].maxHealth;
                            }
                        }
                        if (entities[entityIndex].effect == 40 && entities[entityIndex].effectTimer > 0) {
                            entities[index].mana -= l1;
                            if (entities[index].mana < 0) {
                                entities[index].mana = 0;
                            }
                            entities[entityIndex].mana += l1;
                            if (entities[entityIndex].mana > entities[entityIndex].maxMana) {
                                entities[entityIndex].mana = entities[entityIndex].maxMana;
                            }
                        }
                        entities[index].aggression += nextRandom() % 2;
                    }
                }
            }
            return (byte) (index + 1);
        }
        return 0;
    }

    /**
     * Picks a message for the touched entity when none is showing. The title depends on the slot
     * index modulo a small number and the detail on a random roll, with a default text when the
     * value has no case. Types 4 and up leave the title empty, so nothing is shown, and a new
     * message lasts 50 frames.
     */
    private void showMessage(int entityIndex) {
        String s = "";
        String s1 = "";
        if (messageTimer == 0) {
            switch (entities[entityIndex].type) {
                case 2:
                    s1 = game.texts[134];
                    switch (entityIndex % 8) {
                        default:
                            break;
                        case 0:
                            s1 = game.texts[135];
                            break;
                        case 1:
                            s1 = game.texts[136];
                            break;
                        case 2:
                            s1 = game.texts[137];
                            break;
                        case 3:
                            s1 = game.texts[138];
                            break;
                        case 4:
                            s1 = game.texts[139];
                            break;
                        case 5:
                            s1 = game.texts[140];
                            break;
                    }
                    s = game.texts[141];
                    switch (nextRandom() % 8) {
                        default:
                            break;
                        case 0:
                            s = game.texts[142];
                            break;
                        case 1:
                            s = game.texts[143];
                            break;
                        case 2:
                            s = game.texts[144];
                            break;
                        case 3:
                            s = game.texts[145];
                            break;
                        case 4:
                            s = game.texts[146];
                            break;
                        case 5:
                            s = game.texts[147];
                            break;
                    }
                    break;

                case 3:
                    s1 = game.texts[148];
                    switch (entityIndex % 5) {
                        default:
                            break;
                        case 0:
                            s1 = game.texts[149];
                            break;
                        case 1:
                            s1 = game.texts[150];
                            break;
                        case 2:
                            s1 = game.texts[151];
                            break;
                        case 3:
                            s1 = game.texts[152];
                            break;
                        case 4:
                            s1 = game.texts[153];
                            break;
                        case 5:
                            s1 = game.texts[154];
                            break;
                    }
                    s = game.texts[155];
                    switch (nextRandom() % 6) {
                        default:
                            break;
                        case 0:
                            s = game.texts[156];
                            break;
                        case 1:
                            s = game.texts[157];
                            break;
                        case 2:
                            s = game.texts[158];
                            break;
                    }
                    break;

                case 0:
                    s1 = game.texts[120];
                    switch (entityIndex % 8) {
                        default:
                            break;
                        case 0:
                            s1 = game.texts[121];
                            break;
                        case 1:
                            s1 = game.texts[122];
                            break;
                        case 2:
                            s1 = game.texts[123];
                            break;
                        case 3:
                            s1 = game.texts[124];
                            break;
                        case 4:
                            s1 = game.texts[125];
                            break;
                        case 5:
                            s1 = game.texts[126];
                            break;
                    }
                    // Type 0 gets a detail line only below level 3; from level 3 on the detail
                    // stays empty.
                    if (level < 3) {
                        s = game.texts[127];
                        switch (nextRandom() % 8) {
                            default:
                                break;
                            case 0:
                                s = game.texts[128];
                                break;
                            case 1:
                                s = game.texts[129];
                                break;
                            case 2:
                                s = game.texts[130];
                                break;
                            case 3:
                                s = game.texts[131];
                                break;
                            case 4:
                                s = game.texts[132];
                                break;
                            case 5:
                                s = game.texts[133];
                                break;
                        }
                    }
                    break;

                case 1:
                    s1 = game.texts[104];
                    switch (entityIndex % 9) {
                        default:
                            break;
                        case 0:
                            s1 = game.texts[105];
                            break;
                        case 1:
                            s1 = game.texts[106];
                            break;
                        case 2:
                            s1 = game.texts[107];
                            break;
                        case 3:
                            s1 = game.texts[108];
                            break;
                        case 4:
                            s1 = game.texts[109];
                            break;
                        case 5:
                            s1 = game.texts[110];
                            break;
                        case 6:
                            s1 = game.texts[111];
                            break;
                        case 7:
                            s1 = game.texts[112];
                            break;
                    }
                    s = game.texts[113];
                    switch (nextRandom() % 8) {
                        default:
                            break;
                        case 0:
                            s = game.texts[114];
                            break;
                        case 1:
                            s = game.texts[115];
                            break;
                        case 2:
                            s = game.texts[116];
                            break;
                        case 3:
                            s = game.texts[117];
                            break;
                        case 4:
                            s = game.texts[118];
                            break;
                        case 5:
                            s = game.texts[119];
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
        // On level 0, slot 32 always gets texts[159] as its detail, replacing the roll.
        switch (level) {
            case 0:
                switch (entityIndex) {
                    case 32:
                        s = game.texts[159];
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // s1 is still the literal empty string when no title was chosen, including while a message
        // is showing, and then the current message is left as it is.
        if (s1 != "") {
            messageTitle = s1;
            messageIcon = entities[entityIndex].type;
            messageDetail = s;
            messageTimer = 50;
        }
    }

    /**
     * Solid ids are 44 to 79 except 53, 54, 55 and 60, plus the hazard 24. So 50 blocks, while 41
     * and 60 do not.
     */
    private boolean isSolidTile(int worldX, int worldY) {
        byte tileId = tiles[worldX >> 4][worldY >> 4];
        if (((tileId >= 44 && tileId < 80)
                && tileId != 53 && tileId != 54 && tileId != 55
                || tileId == 24) && tileId != 60) {
            return true;
        }
        return false;
    }

    // returns the tile under a blocked corner of the box, 0 if free, 40 outside the map
    private byte resolveTileCollision(Bounds bounds) {
        // Checks the four box corners a, b, c and d (top-left, top-right, bottom-left,
        // bottom-right). The last solid corner in that order sets tileX, tileY and the result, so
        // a corner on 24 can stand in for a wall corner checked earlier. For example, centre (100,
        // 60) with a 10 by 10 box tests pixels 95 to 105 and 55 to 65, which are tiles 5 and 6
        // across and 3 and 4 down.
        int hitX = 0;
        int hitY = 0;
        // A box edge outside the map returns 40 before any tile is read, which keeps the corner
        // lookups in range.
        if (bounds.centerX - (bounds.width >> 1) >> 4 < 0
                || bounds.centerY - (bounds.height >> 1) >> 4 < 0
                || bounds.centerY + (bounds.height >> 1) >> 4 > mapRows - 1
                || bounds.centerX + (bounds.width >> 1) >> 4 > mapCols - 1) {
            return 40;
        }
        int aX = bounds.centerX - (bounds.width >> 1);
        int aY = bounds.centerY - (bounds.height >> 1);
        if (isSolidTile(aX, aY)) {
            hitX = aX;
            hitY = aY;
        }
        int bX = bounds.centerX + (bounds.width >> 1);
        int bY = bounds.centerY - (bounds.height >> 1);
        if (isSolidTile(bX, bY)) {
            hitX = bX;
            hitY = bY;
        }
        int cX = bounds.centerX - (bounds.width >> 1);
        int cY = bounds.centerY + (bounds.height >> 1);
        if (isSolidTile(cX, cY)) {
            hitX = cX;
            hitY = cY;
        }
        int dX = bounds.centerX + (bounds.width >> 1);
        int dY = bounds.centerY + (bounds.height >> 1);
        if (isSolidTile(dX, dY)) {
            hitX = dX;
            hitY = dY;
        }
        // A hit at pixel (0, 0) counts as no hit. While the shared tmp holds 24, this early return
        // is skipped and tiles[0][0] is reported.
        if (tmp != 24 && hitX == 0 && hitY == 0) {
            return 0;
        }
        tileX = hitX;
        tileY = hitY;
        return tiles[hitX >> 4][hitY >> 4];
    }

    /**
     * Claims the first slot with health 0 and resets it: health 5 to 9 (a default life or count
     * that callers often replace), an 8 by 8 box, the given direction, accel and maxSpeed from
     * speed, attack 2, no friction and frameCount 0. With no free slot, it frees the first
     * particle of type 0, 4, 6 or 7 and tries again; with none of those it returns 40.
     */
    private int allocProjectile(int x, int y, int direction, byte type, byte speed) {
        int i2;
        for (i2 = 0; i2 < 40; i2++) {
            if (projectiles[i2].health == 0) {
                projectiles[i2].health = (short) (5 + nextRandom() % 5);
                projectiles[i2].boxWidth = 8;
                projectiles[i2].boxHeight = 8;
                projectiles[i2].posX = x;
                projectiles[i2].posY = y;
                projectiles[i2].animFrame = 0;
                projectiles[i2].velX = 0;
                projectiles[i2].velY = 0;
                projectiles[i2].type = type;
                projectiles[i2].direction = (byte) direction;
                projectiles[i2].directionStep = 1;
                projectiles[i2].accel = speed;
                projectiles[i2].maxSpeed = speed;
                projectiles[i2].moving = 1;
                projectiles[i2].attack = 2;
                projectiles[i2].friction = 0;
                projectiles[i2].driftY = 0;
                projectiles[i2].frameCount = 0;
                projectiles[i2].frameDelay = 1;
                projectiles[i2].attackTimer = 0;
                projectiles[i2].attacking = 0;
                return i2;
            }
        }
        if (i2 == 40) {
            // no free slot: recycle the first particle
            for (i2 = 0; i2 < 40; i2++) {
                // Only plain particles are given up for a new projectile; missiles, damage numbers
                // and pickups are not reclaimed this way.
                if (projectiles[i2].type == 0 || projectiles[i2].type == 6 || projectiles[i2].type == 4 || projectiles[i2].type == 7) {
                    projectiles[i2].health = 0;
                    break;
                }
            }
            if (i2 != 40) {
                // The retry finds the slot just freed, so the recursion goes only one level deep.
                return allocProjectile(x, y, direction, type, speed);
            }
            return i2;
        }
        return i2;
    }

    /**
     * Draws the bottom HUD and the message box: bar backgrounds, the slot cursor at x = 46 + slot
     * * 14, four stat bars and the inventory icons. It then adds the text for the action mode or
     * the selected item and, while messageTimer is above 0, the icon and text of the current
     * message.
     */
    public final void drawHud(Graphics g) {
        g.setColor(0x7d4229);
        g.fillRect(0, viewHeight - 20, viewWidth, 20);
        drawSprite(g, imgHudBar, game.centerX, viewHeight - 22, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x6d2209);
        g.fillRect(0, viewHeight - 2, viewWidth, 2);
        drawSprite(g, tileImages[61], 46 + selectedSlot * 14, viewHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
        drawSprite(g, spriteFrames[2][1], 7, viewHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x400000);
        g.fillRect(15, viewHeight - 19, 20, 3);
        g.setColor(0xff2020);
        // Health and mana bars are 20 px at full, in 2 px steps: health 23 of 40 gives 230 / 40 =
        // 5, times 2 is 10 px. The attack bar is attack pixels long, and the speed bar is maxSpeed
        // * 2.
        g.fillRect(14, viewHeight - 19, entities[playerIndex].health * 10 / entities[playerIndex].maxHealth * 2, 2);
        g.setColor(0x40);
        g.fillRect(15, viewHeight - 15, 20, 3);
        g.setColor(0x2020ff);
        g.fillRect(14, viewHeight - 15, entities[playerIndex].mana * 10 / entities[playerIndex].maxMana * 2, 2);
        g.setColor(0x101010);
        g.fillRect(15, viewHeight - 11, 20, 3);
        g.setColor(0x40bb40);
        g.fillRect(14, viewHeight - 11, entities[playerIndex].attack, 2);
        g.setColor(0x202000);
        g.fillRect(15, viewHeight - 7, 20, 3);
        g.setColor(0xffff20);
        g.fillRect(14, viewHeight - 7, entities[playerIndex].maxSpeed * 2, 2);
        for (tmp = 0; tmp < 6; tmp++) {
            if (entities[playerIndex].inventory[tmp][0] == 0) {
                continue;
            }
            // Potion slots show their count as a bar height behind the icon, as they do on the
            // ground.
            if (entities[playerIndex].inventory[tmp][0] == 30) {
                g.setColor(0xff2020);
                g.fillRect(42 + tmp * 14, viewHeight - 6 - entities[playerIndex].inventory[tmp][1], 8, entities[playerIndex].inventory[tmp][1]);
            } else if (entities[playerIndex].inventory[tmp][0] == 31) {
                g.setColor(0x2020ff);
                g.fillRect(42 + tmp * 14, viewHeight - 6 - entities[playerIndex].inventory[tmp][1], 8, entities[playerIndex].inventory[tmp][1]);
            } else if (entities[playerIndex].inventory[tmp][0] == 32) {
                g.setColor(0xff20ff);
                g.fillRect(42 + tmp * 14, viewHeight - 6 - entities[playerIndex].inventory[tmp][1], 8, entities[playerIndex].inventory[tmp][1]);
            }
            drawSprite(g, spriteFrames[entities[playerIndex].inventory[tmp][0]][0], 46 + tmp * 14, viewHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
        }

        String st;
        // In action mode a marker, hidden every third frame, points at the chosen stat row, 4 px
        // lower per mode, and texts 160 to 163 name the mode.
        if (actionMode != 0) {
            if (frameTicks % 3 != 0) {
                drawSprite(g, imgMarker, 36, viewHeight - 22 + actionMode * 4, Graphics.HCENTER | Graphics.VCENTER);
            }
            st = game.texts[160];
            if (actionMode == 2) {
                st = game.texts[161];
            } else if (actionMode == 3) {
                st = game.texts[162];
            } else if (actionMode == 4) {
                st = game.texts[163];
            }
        } else {
            // Otherwise the selected item's text is shown, with its count and a closing
            // parenthesis for stackable items. Empty slots and items with no case use texts[182].
            switch (entities[playerIndex].inventory[selectedSlot][0]) {
                default:
                    st = game.texts[182];
                    break;
                case 30:
                    st = game.texts[164] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 31:
                    st = game.texts[165] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 32:
                    st = game.texts[166] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 33:
                    st = game.texts[167];
                    break;
                case 34:
                    st = game.texts[168];
                    break;
                case 35:
                    st = game.texts[169] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 36:
                    st = game.texts[170] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 37:
                    st = game.texts[171] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 38:
                    st = game.texts[172] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 39:
                    st = game.texts[173] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 40:
                    st = game.texts[174] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 41:
                    st = game.texts[175] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 42:
                    st = game.texts[176] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 43:
                    st = game.texts[177] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 44:
                    st = game.texts[178];
                    break;
                case 45:
                    st = game.texts[179] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 46:
                    st = game.texts[180] + entities[playerIndex].inventory[selectedSlot][1] + ")";
                    break;
                case 48:
                    st = game.texts[181];
                    break;
            }
        }
        MainCanvas.drawShadowText(g, "" + st, 0, viewHeight - 32, Graphics.LEFT | Graphics.TOP, 1, 0, 0xffffff);
        g.drawRect(viewWidth - 26, viewHeight - 32 - 10, 26, 16);
        g.drawString("\u83dc\u5355", viewWidth - 26, viewHeight - 32 - 10, 0);
        if (messageTimer > 0) {
            int c = 0xbbbbbb;
            // Icon and colour follow messageIcon 0 to 3; any other value draws no icon and uses
            // grey. The timer falls once per HUD draw, so a message set to 50 lasts 50 draws.
            if (messageIcon == 0) {
                c = 0x40ff40;
                drawSprite(g, iconGreen, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else if (messageIcon == 1) {
                c = 0xff8040;
                drawSprite(g, iconOrange, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else if (messageIcon == 2) {
                c = 0xffff40;
                drawSprite(g, iconYellow, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else if (messageIcon == 3) {
                c = 0xffbbff;
                drawSprite(g, iconBlue, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            MainCanvas.drawShadowText(g, "'" + messageDetail, 17, 2, Graphics.LEFT | Graphics.TOP, 1, 0, c);
            // The title line sits at least 18 px down, and lower when lineHeight + 4 is larger.
            MainCanvas.drawShadowText(g, "" + messageTitle, 2, Math.max(4 + MainCanvas.lineHeight, 18), Graphics.LEFT | Graphics.TOP, 1, 0, c);
            messageTimer--;
        }
    }
}
