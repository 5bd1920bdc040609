/*
 * Runs a small 128×128 sports game: it loads text and sprites, drives every menu and result screen
 * through a frame-by-frame state machine, keeps championship progress in an RMS record store, and
 * draws text with three bitmap fonts. The engine calls run to load resources or swap sprite sets,
 * and calls paint each frame; paint calls updateState, which dispatches on the static state field.
 * Events are GameStage subclasses made by createEvent and walked through eventSchedule by
 * nextEvent. Their results flow through eventRecords and scores into the standings built by
 * drawResults. Nearly everything is static, so the event classes and the static drawing helpers
 * share the same engine, fonts, sprite arrays and player data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most fields are static and are read and written both by this class and by the GameStage
 * subclasses. The one instance holds per-session menu, selection and formatting state.
 */
public final class StrongManCanvas {
    /**
     * Fill colour painted behind each splash image, indexed by splashIndex.
     */
    public static final int[] splashColours = {-16777216, -1, -1};
    /**
     * Each entry is a source rectangle in {x, y, width, height} order, the layout drawClip
     * expects. The eleven entries line up index for index with lifterHeadY and lifterBarY.
     */
    public static final int[][] lifterClips = {{0, 155, 36, 51}, {0, 326, 36, 30}, {0, 326, 36, 30},
            {0, 326, 36, 30}, {0, 218, 36, 48}, {0, 270, 36, 52}, {0, 270, 36, 52}, {0, 87, 36, 67},
            {0, 87, 36, 67}, {0, 87, 36, 67}, {0, 9, 36, 75}};
    public static final int[] lifterHeadY = {23, 10, 10, 10, -9, -31, -27, -40, -40, -40, -42};
    public static final int[] lifterBarY = {-6, -2, -2, -2, -8, -9, 0, 3, 3, 3, 10};
    /**
     * The seven arm, body, leg and head tables that follow are parallel: the same frame index
     * picks a clip and its {x, y} offset from each of them.
     */
    public static final int[][] leftArmClips = {{51, 46, 6, 27}, {39, 46, 6, 28}, {45, 46, 6, 27}, {57, 46, 6, 27},
            {63, 46, 6, 27}, {69, 46, 6, 26}, {75, 46, 5, 27}};
    public static final int[][] leftArmOffsets = {{1, 6}, {1, 6}, {1, 6}, {1, 6}, {1, 7}, {1, 8}, {2, 9}};
    public static final int[][] rightArmClips = {{51, 73, 6, 27}, {57, 73, 6, 27}, {69, 73, 6, 26}, {63, 73, 6, 27},
            {39, 73, 6, 28}, {45, 73, 6, 27}, {75, 73, 5, 27}};
    public static final int[][] rightArmOffsets = {{20, 6}, {20, 7}, {20, 8}, {20, 6}, {20, 6}, {20, 6}, {20, 9}};
    public static final int[][] bodyOffsets = {{7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}};
    public static final int[][] legClips = {{24, 0, 11, 19}, {46, 0, 11, 19}, {12, 0, 11, 19},
            {35, 0, 11, 19}, {57, 0, 11, 18}, {69, 0, 11, 18}, {0, 0, 12, 18}};
    public static final int[][] legOffsets = {{8, 18}, {8, 18}, {8, 18}, {8, 18}, {8, 18}, {8, 18}, {7, 18}};
    public static final int[][] headOffsets = {{10, 2}, {10, 2}, {10, 3}, {10, 2}, {10, 2}, {10, 3}, {10, 3}};
    /**
     * Fifteen-entry parallel tables: a frame index picks an offset here, a clip in stoneLiftClips
     * and a head offset in stoneHeadOffsets.
     */
    public static final int[][] stoneLiftOffsets = {{0, 2}, {2, 11}, {2, 10}, {2, 10}, {2, 10}, {2, 8}, {2, 3}, {2, 3},
            {2, 0}, {2, 0}, {2, 0}, {2, 8}, {3, 8}, {0, 3}, {3, 14}};
    public static final int[][] stoneLiftClips = {{27, 0, 26, 22}, {94, 19, 21, 13}, {94, 0, 21, 14}, {94, 0, 21, 14},
            {94, 0, 21, 14}, {0, 31, 23, 16}, {69, 25, 21, 21}, {69, 25, 21, 21}, {74, 1, 19, 24}, {74, 1, 19, 24},
            {74, 1, 19, 24}, {26, 23, 21, 25}, {53, 0, 21, 25}, {0, 0, 26, 31}, {48, 27, 20, 20}};
    public static final int[][] stoneHeadOffsets = {{10, -2}, {10, 9}, {9, 5}, {9, 5}, {9, 5}, {10, 4}, {10, 4},
            {10, 4}, {10, 2}, {10, 2}, {10, 2}, {10, 3}, {11, 3}, {11, -2}, {10, -2}};
    public static final int[] platformHeights = {-1, 2, 4, 6, 9};
    // x, width and row of every glyph of the large font
    public static final int[][] fontGlyphs = {{0, 8, 0}, {8, 4, 0}, {12, 8, 0}, {20, 8, 0}, {28, 8, 0},
            {36, 8, 0}, {44, 8, 0}, {52, 8, 0}, {60, 8, 0}, {68, 8, 0}, {76, 8, 0}, {84, 8, 0}, {92, 8, 0},
            {100, 8, 0}, {108, 8, 0}, {116, 8, 0}, {124, 8, 0}, {132, 8, 0}, {140, 3, 0}, {143, 8, 0}, {151, 8, 0},
            {159, 8, 0}, {0, 12, 1}, {12, 8, 1}, {20, 8, 1}, {28, 8, 1}, {36, 9, 1}, {45, 8, 1}, {53, 8, 1},
            {61, 9, 1}, {70, 8, 1}, {78, 8, 1}, {86, 12, 1}, {99, 8, 1}, {107, 8, 1}, {115, 7, 1}, {122, 5, 1},
            {127, 9, 1}, {136, 3, 1}, {139, 3, 1}, {142, 7, 1}, {149, 8, 1}, {157, 3, 1}, {160, 3, 1}, {163, 3, 1},
            {0, 7, 2}, {7, 3, 2}, {10, 8, 2}, {18, 9, 2}, {27, 9, 2}, {36, 6, 2}, {43, 6, 2}, {51, 6, 2},
            {59, 6, 2}, {66, 8, 2}, {74, 4, 2}, {78, 4, 2}, {82, 4, 2}, {89, 5, 2}, {94, 5, 2}, {99, 7, 2},
            {106, 8, 2}, {114, 8, 2}, {122, 8, 2}, {130, 8, 2}, {138, 8, 2}, {146, 8, 2}, {154, 3, 2}, {157, 3, 2},
            {160, 3, 2}, {0, 8, 3}, {8, 8, 3}, {16, 8, 3}, {24, 8, 3}, {32, 8, 3}, {40, 8, 3}, {48, 8, 3},
            {56, 8, 3}, {64, 3, 3}, {67, 8, 3}, {75, 8, 3}, {84, 5, 3}, {90, 8, 3}, {0, 8, 3}, {0, 8, 3}, {0, 8, 3},
            {0, 8, 3}};
    // byte sizes of the images packed in each sprite resource
    public static final int[][] resourceSpriteSizes = {{1144, 851, 773}, {0}, {3673, 1690, 396},
            {2860, 2578, 1566}, {1927}, {0}, {1860, 690, 4187}};
    /**
     * One resource prefix per sprite set. loadSpriteSet opens a single-part set under the prefix
     * alone, and a multi-part set as prefix + ".png".
     */
    public static final String[][] resourceSpritePrefixes = {{"/ab"}, {"/ac"}, {"/ad"}, {"/ae"}, {"/af"}, {"/ag"},
            {"/ah"}};
    /**
     * Slot counts come from resourceSpriteSizes. secondEventSprites gets two extra slots because
     * part 2 of set 2 is expanded into slots 2, 3 and 4, each with a different palette swap.
     */
    public static final Sprite[] mainSprites = new Sprite[resourceSpriteSizes[0].length + 1];
    /**
     * Set 1 has a single part, so loadSpriteSet fills only slot 0 here, which is the strip that
     * font 2 draws from.
     */
    public static final Sprite[] hudSprites = new Sprite[resourceSpriteSizes[1].length];
    public static final Sprite[] secondEventSprites = new Sprite[resourceSpriteSizes[2].length + 2];
    public static final Sprite[] firstEventSprites = new Sprite[resourceSpriteSizes[3].length];
    public static final Sprite[] selectSprites = new Sprite[resourceSpriteSizes[4].length];
    public static final Sprite[] thirdEventSprites = new Sprite[resourceSpriteSizes[5].length];
    public static final Sprite[] fourthEventSprites = new Sprite[resourceSpriteSizes[6].length];
    public int scrollOffset = 0;
    /**
     * Set by run before initialize. Every static drawing and loading helper goes through it, so
     * nothing can draw or load before the first run call.
     */
    public static Engine engine;
    /**
     * Type of the event in play: 0 builds a RaceSetupScreen, 1 a PowerMeterScreen,
     * RacePlayScreen.eventId a RacePlayScreen and 3 a PuzzleLevel. Type 0 also has special
     * handling for records and skipping.
     */
    public static int eventType = 0;
    /**
     * Filled with "0" to "9" by loadResources so menus can show small counts without building
     * strings each frame.
     */
    public static final String[] digitStrings = new String[10];
    /**
     * Text that drawTransition draws when flag 4 or flag 16 is set.
     */
    public static String overlayText = null;
    /**
     * Counts from 0 to 64 while the title background slides up. The title menu is only drawn and
     * read once it reaches 64.
     */
    public int titleScroll = 0;
    /**
     * Top y of the rows drawn by drawMenu, drawPairedMenu and drawColumn. updateTitle draws its
     * own menu at 65 and then leaves this at 50 for the other screens.
     */
    public int menuY;
    /**
     * True for the saved one-player championship and for the continue path. save does nothing
     * while it is false, and it also controls elimination and how many scheduled events are
     * played.
     */
    public static boolean championship = false;
    /**
     * The lengths of these text arrays fix how many strings readStrings takes from the text
     * resource. Changing any length shifts every string read after it.
     */
    public static final String[] mainMenuLabels = new String[5];
    public static final String[] yesNoLabels = new String[2];
    public static final String[] playerCountLabels = new String[3];
    public static final String[] optionLabels = new String[3];
    /**
     * Not final because loadResources copies it into eventLabels and then drops it.
     */
    public static String[] eventLines = new String[3];
    public static final String[] controlsPages = new String[8];
    /**
     * Allocated in loadResources with 8 or 6 entries depending on variant, before its strings are
     * read.
     */
    public static String[] helpPages = null;
    public static final String[] selectTitles = new String[4];
    public static final String[] characterNames = new String[3];
    public static final String[] characterInfo = new String[3];
    public static final String[] characterTags = new String[3];
    public static final String[] eventShortNames = new String[4];
    public static final String[] eventNames = new String[4];
    public static final String[] eventInstructions = new String[4];
    /**
     * Only read from the text resource when variant is not 0.
     */
    public static String[] variantTexts = null;
    public static final String[] eventTargets = new String[4];
    /**
     * Indices 5 + player give the column headings for human players, 12 is the prefix on the
     * selection screen and 14 is the heading for computer players.
     */
    public static final String[] playerLabels = new String[17];
    /**
     * Several screens index this by player number (messages[displayPlayer],
     * messages[resultPlayer]), so entries 0 to 2 belong to players 0 to 2.
     */
    public static final String[] messages = new String[49];
    public int eventTimer = 0;
    /**
     * Current screen: 0 loading, 1 title, 2 options, 3 player count, 4 event in play, 5 character
     * select, 8 event results, 9 standings, 11 overwrite prompt, 12 next-player intro, 13 pause,
     * 15 splash, 16 loading bar, 18 ending, 19 exit prompt, 20 no-save notice, 21 select help, 22
     * controls pages and 23 help pages.
     */
    public static int state = 0;
    /**
     * State that pause resumes when the player confirms.
     */
    public static int previousState = 1;
    public int[] slotMarks = {-1, -1, -1, -1, 0};
    /**
     * Only entry 0 is shown. updatePlayerCount rewrites it each frame with the digit for
     * humanPlayers.
     */
    public String[] playerCountText = {"1", "", ""};
    /**
     * Only its length is used, as the wrap range for the character cursor.
     */
    public static final int[] characterOrder = {0, 1, 2};
    public static int[] spriteOrder;
    /**
     * Player who owns each character, or -1 while the character is free. It is reset by startGame
     * and stored in the save record.
     */
    public int[] characterOwner = {-1, -1, -1};
    public int[] zoneMarkers;
    /**
     * Character index chosen by each player. It is written on selection, or by the computer
     * auto-pick, and saved.
     */
    public static int[] playerCharacter = {0, 0, 0};
    /**
     * Kept false while initialize runs, so paint does not update screens whose data is still
     * loading.
     */
    public boolean ready;
    /**
     * Set when a screen change needs event sprites. While it is set, paint raises engine.halt, and
     * the next run call loads the sprites and clears the flag.
     */
    public static boolean reloadPending = false;
    /**
     * The two splash images. paint loads the one for splashIndex, and loadResources releases each
     * one after its 30 frames.
     */
    public Sprite[] splashSprites = new Sprite[2];
    public static int splashIndex;
    /**
     * The current event stage. createEvent replaces it, and the results screens also call its
     * showResults.
     */
    public static GameStage event;
    /**
     * Tracks whether music is running, so setState neither restarts nor stops it twice.
     */
    public static boolean musicPlaying = false;
    public String eventTitle = "";
    /**
     * Championship drop-outs. startGame marks slots beyond playerSlots as eliminated so the turn
     * order and scoring skip them.
     */
    public static final boolean[] eliminated = {false, false, false};
    /**
     * Per-player result of type-0 events: -1 means no record yet. A failed type-0 turn stores
     * RaceSetupScreen.weight, and unused slots hold 0 so they never count as missing.
     */
    public static final int[] eventRecords = {-1, -1, -1};
    /**
     * Human whose turn prompt the standings screen shows under the table.
     */
    public static int resultPlayer = 0;
    /**
     * Makes drawResults rebuild and draw the table once. drawResults clears it, and the accept key
     * sets it again.
     */
    public static boolean resultsDirty;
    /**
     * When true, the accept key on the standings only redraws for the next human instead of
     * leaving the screen.
     */
    public static boolean moreResults;
    /**
     * The first winnerCount entries hold the human players tied on the best total.
     */
    public static int[] winners = {0, 0, 0};
    /**
     * Read by updateEnding: -1 means the lone human was eliminated, 0 that no human shares the top
     * total, and 1 or more that humans won.
     */
    public static int winnerCount;
    /**
     * Player with the highest total, which is ranking[0]. buildEnding uses it when no human won.
     */
    public static int leader;
    /**
     * Copy of displayPlayer taken when the standings are drawn, so resuming from pause can undo
     * the changes drawResults makes to displayPlayer.
     */
    public static int savedDisplayPlayer;
    /**
     * Player indices ordered by total points, highest first.
     */
    public static int[] ranking;
    /**
     * Place number for each rank position, computed from ties in drawResults. It is -1 for the
     * third position when only two players compete.
     */
    public static int[] rankPlaces;
    /**
     * Opened only inside save, load and hasSave, and closed and set back to null before each of
     * them returns.
     */
    public static RecordStore recordStore;
    /**
     * Event type held by each score column. Column 3 holds type 0, whose records are added in
     * state 8, and the standings rows list eventShortNames 1, 2, 3 and 0 to match.
     */
    public final int[] eventColumns = {1, 2, 3, 0};
    /**
     * Position in eventSchedule. nextEvent increments it right after starting an event, so
     * addScore reads the running event at eventIndex - 1.
     */
    public static int eventIndex;
    /**
     * Eleven scheduled event types with a type-0 event between the others. A championship plays
     * all of them, other games the first seven.
     */
    public int[] eventSchedule;
    /**
     * Points per player (3) and per score column (4). addScore and the state-8 records add to it,
     * and it is saved and restored.
     */
    private static int[][] scores;
    /**
     * The four lines shown on the ending screen, filled by buildEnding.
     */
    public static String[] endingLines;
    /**
     * While true, loadSpriteSet reports progress after each part through setProgress.
     */
    public static boolean showProgress;
    /**
     * Frames spent in state 0. The title opens once it passes 30.
     */
    public int loadFrame;
    /**
     * Character shown on the selection screen, or -1 before the first step finds a free one.
     */
    public int selectedCharacter;
    /**
     * Character the cursor is heading to. While it equals selectedCharacter the cursor accepts
     * left and right input.
     */
    public int targetCharacter;
    public int scrollSpeed;
    public String playerLabel;
    /**
     * Set by setState. Screens that draw only when something changes (select and select help)
     * redraw once and then clear it.
     */
    public static boolean redraw;
    public boolean moved;
    /**
     * Player whose turn it is. advancePlayer skips players who have a record in a type-0 event, or
     * who are eliminated in other championship events.
     */
    public static int currentPlayer;
    public static int turnIndex;
    /**
     * Human whose name appears in the turn prompts. Results screens count it downward past
     * computer players.
     */
    public static int displayPlayer;
    /**
     * Highlighted menu row. setState resets it to 0 on every screen change.
     */
    public static int menuSelection;
    /**
     * Flips between 0 and 1 each frame. Menus leave the selected row out while it is 0, so that
     * row flashes.
     */
    public static int blink;
    /**
     * Number of competitors: 3 when one human plays against two computers, otherwise equal to
     * humanPlayers.
     */
    public static int playerSlots;
    /**
     * Players 0 to humanPlayers - 1 are human and any slots above them are computer players.
     */
    public static int humanPlayers;
    /**
     * Reused by formatDistance so a new string is built only when the distance changes.
     */
    public StringBuffer distanceBuffer;
    public int lastDistance;
    public String distanceText;
    public int lastTime;
    public String timeText;
    /**
     * Three colour lists. loadSpriteSet passes pairs of them to createSprite to make recoloured
     * copies of one image.
     */
    public static int[][] swapPalettes;
    /**
     * The event lines followed by an "EVENT: " label, built once in loadResources.
     */
    public String[] eventLabels;
    public boolean eventPicker;
    /**
     * 1 with sound on and 0 with it off. It is the first int of every save record.
     */
    public static int soundOn;
    /**
     * Set to 0 in loadResources. It selects the help page count, whether variantTexts is read, and
     * the order of the two prompt lines under the standings.
     */
    public static int variant;
    public static String textFile;
    /**
     * Percentage from 0 to 100 that paint turns into the width of the loading bar in state 16.
     */
    public static int loadProgress;
    /**
     * When set, load reads past the stored sound flag instead of applying it. save clears it.
     */
    public boolean keepSound;
    /**
     * While set, save writes only the sound flag and load reads only that flag.
     */
    public static boolean settingsOnly;
    public String[] optionValues;
    public String[] pauseValues;
    /**
     * While set, load restores data without releasing sprites or changing the screen.
     */
    public boolean loadingSettings;
    /**
     * Index of the title and body pair shown by drawPages.
     */
    public static int helpPage;
    /**
     * Y just below the last line drawChars drew. drawWrapped uses it to place the next line.
     */
    public static int nextLineY;
    /**
     * Sprite slot used by each font: fonts 0 and 1 draw from mainSprites slots 0 and 1, and font 2
     * from hudSprites slot 0.
     */
    public static int[] fontSpriteIndex;
    /**
     * Per-font list of characters that are neither digits nor capital letters. A character's
     * position in its font's list, plus fontCharOffsets[font][2], gives its glyph index.
     */
    public static final String[] fontCharacters;
    /**
     * Per-font bases {digits, letters, others} used by glyphIndex. For font 0 '7' maps to 7 and
     * 'B' to 1 + 10 = 11. For font 2 both digits and letters start at 0 and ':' maps to 10.
     */
    public static final int[][] fontCharOffsets;
    /**
     * Y lift subtracted by drawTransition during frames 11 to 19, indexed by frame - 11. Only
     * frame 11 raises the text, by one pixel.
     */
    public static int[] dropOffsets;
    /**
     * State of nextRandom, which advances it every frame.
     */
    public static int seed;

    static {
        winnerCount = 0;
        savedDisplayPlayer = 0;
        ranking = null;
        // Default places for the three rank positions until drawResults recomputes them.
        rankPlaces = new int[]{1, 0, 2};
        endingLines = new String[]{"", "", "", ""};
        showProgress = false;
        redraw = false;
        currentPlayer = 0;
        turnIndex = 0;
        displayPlayer = 0;
        menuSelection = 0;
        blink = 0;
        // Defaults to three competitors: one human and two computer players.
        playerSlots = 3;
        humanPlayers = 1;
        swapPalettes = new int[][]{{4999752, 5657425, 4473409}, {2250500, 2649094, 1853442},
                {8012058, 9325337, 7027483}};
        soundOn = 1;
        textFile = "/text.dat";
        settingsOnly = false;
        helpPage = 0;
        fontCharacters = new String[]{"-%:;@\u00a9.,!?'&^\u00a3+/\\\"*()#<>\u00ac\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00ce\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1\u00df\u00a1\u00bf$o\u00c7\u00c2\u00d4\u00db |",
                ".,:;/!?-+'\"&()*#@\u00a9\u00c7\u00c9\u00c8.\u00c0...\u00d9\u00d6\u00dc\u00df\u00c1\u00d1\u00cd\u00d3\u00da\u00a1\u00bf\u00c4\u00cc o|",
                ":. ", " "};
        // Rows match fonts 0 to 3: digit base, letter base and other-character base.
        fontCharOffsets = new int[][]{{0, 10, 36}, {0, 10, 36}, {0, 0, 10}, {-1, 0, 0}};
        dropOffsets = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        seed = 564356;
    }

    /**
     * Sets per-session defaults: no character selected (-1) and empty text for the option and
     * pause values.
     */
    public StrongManCanvas() {
        loadFrame = 0;
        selectedCharacter = -1;
        targetCharacter = -1;
        scrollSpeed = 0;
        playerLabel = null;
        moved = false;
        lastTime = 0;
        eventLabels = null;
        eventPicker = false;
        keepSound = false;
        optionValues = new String[]{"", "", "", ""};
        pauseValues = new String[]{"", "", "", ""};
        loadingSettings = false;
    }

    /**
     * Returns the magnitude; as with any Java int negation, Integer.MIN_VALUE comes back
     * unchanged.
     */
    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static int min(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    public static int max(int first, int second) {
        if (first > second) {
            return first;
        }
        return second;
    }

    /**
     * Called first by loadResources. It builds the per-font sprite slots and other small lookup
     * tables.
     */
    private void initTables() {
        zoneMarkers = new int[]{15, 17, 16, 16, 16, 16};
        fontSpriteIndex = new int[]{0, 1, 0, 4};
        spriteOrder = new int[]{2, 3, 4};
    }

    /**
     * Handles the engine's work calls in three modes. In the ending state it swaps event sprites
     * back to the main set. When a reload is pending it loads the sprites for eventType. Otherwise
     * it runs the one-time initialization, keeping ready false until that is done.
     */
    public final void run(Engine engine) {
        // Checked before reloadPending, so a reload flagged while entering the ending restores the
        // menu sprites instead of event sprites.
        if (state == 18) {
            releaseEventSprites();
            loadSpriteSet(0, mainSprites);
            reloadPending = false;
            return;
        }
        if (reloadPending) {
            loadEventSprites();
            reloadPending = false;
            return;
        }
        ready = false;
        StrongManCanvas.engine = engine;
        initialize();
        ready = true;
    }

    /**
     * Draws the splash or the loading bar when those states are active, then runs one frame of
     * screen logic once initialization is done.
     */
    public final void paint(Engine engine) {
        if (state == 15) {
            // Splash images are loaded here on demand by index. loadResources releases each one
            // when it moves on.
            splashSprites[splashIndex] = engine.loadSprite(splashSprites[splashIndex], "/SP" + splashIndex);
            engine.fillRect(0, 0, 128, 128, splashColours[splashIndex]);
            // Subtraction binds tighter than the shift, so this is (128 - width) / 2. For example,
            // an image 100 pixels wide is placed at x 14.
            engine.drawSprite(splashSprites[splashIndex], 128 - splashSprites[splashIndex].width >> 1,
                    128 - splashSprites[splashIndex].height >> 1);
            return;
        }
        if (state == 16) {
            // The bar grows along the bottom five rows. At 50 percent it is 128 * 50 / 100 = 64
            // pixels wide.
            engine.fillRect(0, 123, 128 * loadProgress / 100, 5, -16711936);
        }
        if (ready) {
            updateState();
        }
        if (reloadPending) {
            // While a reload is pending it sets engine.halt to 1. The reload itself happens in
            // run.
            engine.halt = 1;
        }
    }

    /**
     * Order matters: text and fonts must exist before any screen draws, and a placeholder
     * RaceSetupScreen is attached so event is never null when the first screens use it.
     */
    private void initialize() {
        loadResources();
        event = new RaceSetupScreen();
        event.attach(this, engine);
        eventSchedule = new int[]{0, 1, 0, 2, 0, 3, 0, 0, 0, 0, 0};
        scores = new int[3][eventColumns.length];
        for (int player = 0; player < scores.length; player++) {
            GameStage.fill(scores[player], 0);
        }
        setState(1);
    }

    /**
     * Every screen change clears the menu cursor and forces a redraw. Entering 5 loads the
     * selection sprites, and states 0 to 3 load the main sprites and start music when sound is on.
     * Any other state stops the music.
     */
    public static void setState(int newState) {
        redraw = true;
        if (newState == 5) {
            loadSpriteSet(4, selectSprites);
        }
        if (newState != 1 && newState != 0 && newState != 2 && newState != 3) {
            if (musicPlaying) {
                engine.stopMusic();
            }
            musicPlaying = false;
        } else {
            loadSpriteSet(0, mainSprites);
            if (soundOn == 1) {
                if (!musicPlaying) {
                    engine.playMusic();
                }
                musicPlaying = true;
            }
        }
        System.gc();
        menuSelection = 0;
        state = newState;
    }

    /**
     * During an event the pause is handed to the event by setting its state to 2. Elsewhere the
     * screen moves to state 13. A second pause while already paused keeps the first previousState,
     * so resuming cannot land back on the pause screen.
     */
    public static void pause() {
        GameStage.redraw = true;
        GameStage.redrawTable = true;
        if (state == 4) {
            if (event != null) {
                event.state = 2;
            }
        } else if (state != 13) {
            previousState = state;
            state = 13;
        }
        // Cleared so that the next menu setState starts the music again.
        musicPlaying = false;
    }

    private void updateState() {
        // The random sequence advances once per frame on every screen, so later draws depend on
        // how many frames have passed.
        nextRandom();
        switch (state) {
            case 0:
                updateLoading();
                return;
            case 1:
                updateTitle();
                return;
            case 2:
                updateOptions();
                return;
            case 3:
                updatePlayerCount();
                return;
            case 4:
                // step returning false ends the current player's turn.
                if (!event.step()) {
                    // A failed turn in a type-0 event stores the current weight as the player's
                    // record the first time only. In any other championship event, a failure
                    // eliminates the player.
                    if (event.failed == 1) {
                        if (eventType == 0) {
                            if (eventRecords[currentPlayer] == -1) {
                                eventRecords[currentPlayer] = RaceSetupScreen.weight;
                            }
                        } else if (championship) {
                            eliminated[currentPlayer] = true;
                        }
                    }
                    advancePlayer();
                    // Another human still has a turn, so the next-player intro is shown before the
                    // event restarts.
                    if (currentPlayer < humanPlayers) {
                        setState(12);
                        eventTitle = eventNames[eventType];
                        if (eventType == 0) {
                            eventTitle = eventTitle + " " + RaceSetupScreen.weightText;
                        }
                        displayPlayer = currentPlayer;
                        return;
                    }
                    // Once eventIndex passes 5, computer players still without a record are given
                    // the current weight.
                    if (eventIndex > 5) {
                        for (int player = humanPlayers; player < playerSlots; player++) {
                            if (eventRecords[player] == -1) {
                                eventRecords[player] = RaceSetupScreen.weight;
                            }
                        }
                    }
                    event.rollCpuResults();
                    // The results screens start from the last human and count down.
                    displayPlayer = humanPlayers - 1;
                    resultPlayer = 0;
                    setState(8);
                    eventTitle = eventNames[eventType];
                    if (eventType == 0) {
                        eventTitle = eventTitle + " " + RaceSetupScreen.weightText;
                        return;
                    }
                }
                break;
            case 5:
                updateCharacterSelect();
                return;
            case 8: {
                // showResults returns false once its display is finished.
                boolean showing = event.showResults();
                drawWrapped(eventTitle, 9, 19, 1);
                if (!showing) {
                    resultsDirty = true;
                    boolean missing = false;
                    for (int player = 0; player < playerSlots; player++) {
                        if (eventRecords[player] == -1) {
                            missing = true;
                        }
                    }
                    // Type-0 records go into column 3 only when every competitor has one. While
                    // any record is still -1, nothing is added.
                    if (!missing) {
                        for (int player = 0; player < playerSlots; player++) {
                            scores[player][3] += eventRecords[player];
                        }
                    }
                    setState(9);
                    return;
                }
                break;
            }
            case 9: {
                // eventIndex 0 means these standings follow character selection, before any event
                // has been played.
                boolean first = eventIndex == 0;
                if (!drawResults(first)) {
                    nextEvent();
                    // Unless nextEvent ended the game and went back to the title, the new event
                    // needs its sprites loaded by run.
                    if (state != 1) {
                        reloadPending = true;
                        return;
                    }
                    break;
                }
                if (first) {
                    eventIndex = 0;
                    return;
                }
                break;
            }
            case 11:
                updateOverwrite();
                return;
            case 12: {
                // Intro for the next human. When its display ends, the same event restarts for
                // that player.
                boolean showing = event.showResults();
                drawWrapped(eventTitle, 10, 19, 1);
                drawString(messages[8], -1, 103, 0);
                drawString(messages[displayPlayer], -1, 103 + lineHeight(0), 0);
                if (!showing) {
                    setState(4);
                    startEvent();
                    return;
                }
                break;
            }
            case 13:
                updatePause();
                return;
            case 17:
                return;
            case 18:
                updateEnding();
                return;
            case 19: {
                // The first choice returns 1 and requests exit through the engine flags. The
                // second returns 0 and goes back to the title.
                int answer = updateDialog(30, -1);
                if (answer == 1) {
                    engine.halt = 1;
                    engine.exitRequested = 1;
                }
                if (answer == 0) {
                    setState(1);
                    return;
                }
                break;
            }
            case 20:
                updateNoSave();
                return;
            case 21:
                updateSelectHelp();
                break;
            case 22:
                drawPages(controlsPages, 20);
                return;
            case 23:
                drawPages(helpPages, 22);
                return;
            default:
                break;
        }
    }

    /**
     * Moves to the next player, recursing past anyone who has no turn. In a type-0 event that
     * means players who already have a record, and in a championship it means eliminated players.
     * It can stop at playerSlots when nobody is left. For example, with records {-1, 150, -1} and
     * currentPlayer 0, it steps over player 1 to player 2.
     */
    private static void advancePlayer() {
        currentPlayer++;
        if (currentPlayer < playerSlots) {
            if (eventType == 0) {
                if (eventRecords[currentPlayer] != -1) {
                    advancePlayer();
                }
                return;
            }
            if (championship && eliminated[currentPlayer]) {
                advancePlayer();
            }
        }
    }

    /**
     * Decrements displayPlayer at least once and keeps going while it still points at a computer
     * player. With one human and displayPlayer 2, it ends at 0.
     */
    private static void skipComputerPlayers() {
        displayPlayer--;
        if (displayPlayer >= humanPlayers) {
            skipComputerPlayers();
        }
    }

    /**
     * Builds and draws the standings once per resultsDirty, then waits for the accept key. It
     * returns false when the player leaves the screen, and true while the screen stays.
     */
    private boolean drawResults(boolean first) {
        int[] totals = new int[playerSlots];
        int[][] points = new int[playerSlots][eventColumns.length];
        if (resultsDirty) {
            // 5, 3 and 1 points for the places in each event column, ties share
            for (int column = 0; column < eventColumns.length; column++) {
                int[] columnScores = new int[playerSlots];
                for (int player = 0; player < columnScores.length; player++) {
                    columnScores[player] = scores[player][column];
                }
                int[] order = sortIndices(columnScores, null);
                // Places earn 5, 3 and 1, and a zero score earns nothing. The award only drops
                // when the next score is strictly lower, so ties share. For column scores {40, 40,
                // 10}, players 0 and 1 both get 5, and player 2 gets 5 - (2 << 1) = 1.
                int award = 5;
                for (int place = 0; place < order.length; place++) {
                    points[order[place]][column] = 0;
                    if (columnScores[order[place]] > 0) {
                        points[order[place]][column] = award;
                    }
                    if (place < order.length - 1 && columnScores[order[place + 1]] < columnScores[order[place]]) {
                        // Precedence makes this 5 - ((place + 1) << 1): 3 after the first place
                        // and 1 after the second.
                        award = 5 - (place + 1 << 1);
                    }
                }
            }
            for (int player = 0; player < totals.length; player++) {
                totals[player] = 0;
                for (int column = 0; column < points[player].length; column++) {
                    totals[player] += points[player][column];
                }
            }
            // The highest total comes first. On equal totals, lower player numbers stay ahead
            // because sortIndices keeps the original order.
            ranking = sortIndices(totals, null);
            rankPlaces[0] = 1;
            rankPlaces[1] = 0;
            // rankPlaces[0] becomes 0 when the top two totals tie. The third entry is -1 with two
            // players, otherwise 2, or a copy of rankPlaces[0] when the second and third totals
            // tie.
            if (totals[ranking[0]] == totals[ranking[1]]) {
                rankPlaces[0] = 0;
            }
            if (playerSlots == 2) {
                rankPlaces[2] = -1;
            } else {
                rankPlaces[2] = 2;
                if (totals[ranking[1]] == totals[ranking[2]]) {
                    rankPlaces[2] = rankPlaces[0];
                }
            }
            // The first index is the drawn column and the second is the row. drawTable lays out
            // names, character tags, the four event point columns and totals from left to right,
            // with a heading in row 0 and players by rank below it.
            String[][] table = new String[eventColumns.length + 3][playerSlots + 1];
            table[0][0] = "";
            table[1][0] = "";
            table[2][0] = eventShortNames[1];
            table[3][0] = eventShortNames[2];
            table[4][0] = eventShortNames[3];
            table[5][0] = eventShortNames[0];
            table[6][0] = "";
            leader = ranking[0];
            int best = totals[leader];
            winnerCount = 0;
            for (int column = 1; column < table[0].length; column++) {
                int player = ranking[column - 1];
                // Only human players count as winners. Every human tied with the leader's total is
                // recorded.
                if (totals[player] == best && player < humanPlayers) {
                    winners[winnerCount++] = player;
                }
                if (player < humanPlayers) {
                    table[0][column] = playerLabels[5 + player];
                } else {
                    table[0][column] = playerLabels[14];
                }
                table[1][column] = ":" + characterTags[playerCharacter[player]] + "|";
                for (int row = 2; row < table.length - 1; row++) {
                    table[row][column] = "" + points[player][row - 2];
                }
                table[table.length - 1][column] = "" + totals[player];
            }
            clearScreen();
            drawString(messages[35], -1, 10, 0);
            // drawTable runs twice: the measuring pass returns the total width, which centres the
            // drawing pass. A table 100 wide starts at (128 - 100) >> 1 = 14.
            drawTable(table, 128 - drawTable(table, 0, 0, true) >> 1, 42, false);
            resultsDirty = false;
            // drawResults may change displayPlayer, so it is saved here for a resume from pause.
            savedDisplayPlayer = displayPlayer;
            if (humanPlayers == 1) {
                displayPlayer = resultPlayer;
            }
            // More humans are still to be shown, so the prompt names the next human below this
            // one.
            if (displayPlayer > resultPlayer) {
                moreResults = true;
                skipComputerPlayers();
                drawString(messages[8], -1, 103, 0);
                drawString(messages[displayPlayer], -1, 103 + lineHeight(0), 0);
            } else {
                moreResults = false;
                boolean showNext = true;
                // With one human, no further prompt is shown once they are eliminated, or once
                // they hold a record late in the schedule.
                if (humanPlayers == 1) {
                    if (eliminated[0]) {
                        showNext = false;
                    } else if (eventIndex > 5 && eventRecords[0] != -1) {
                        showNext = false;
                    }
                } else {
                    if (eventIndex > 5) {
                        showNext = false;
                        for (int player = 0; player < humanPlayers; player++) {
                            if (eventRecords[player] == -1) {
                                showNext = true;
                            }
                        }
                    }
                    // Before a type-0 event, when the human being prompted already has a record,
                    // the prompt moves to the next human without one and the table is rebuilt for
                    // them.
                    if (eventSchedule[eventIndex] == 0 && eventRecords[resultPlayer] != -1) {
                        for (int player = resultPlayer; player < humanPlayers; player++) {
                            if (eventRecords[player] == -1) {
                                resultPlayer = player;
                                displayPlayer = player + 1;
                                resultsDirty = true;
                                return drawResults(first);
                            }
                        }
                    }
                }
                if (showNext) {
                    drawString(messages[resultPlayer], -1, variant != 0 && variant != 4 ? 103 + lineHeight(0) : 103, 0);
                    drawString(messages[9], -1, variant != 0 && variant != 4 ? 103 : 103 + lineHeight(0), 0);
                }
            }
        }
        // Key 18 is the accept key on every screen here. It marks the table for a rebuild, and
        // when no more results are pending, it leaves the standings.
        if (Engine.keys[18] != 0) {
            resultsDirty = true;
            if (!moreResults) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes any open handle before deleting the store, because RMS refuses to delete a store that
     * is still open. Failures are ignored.
     */
    private static void deleteSave() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
            recordStore = null;
        }
        try {
            RecordStore.deleteRecordStore("StrongMan");
        } catch (RecordStoreException e) {}
    }

    /**
     * Writes a single record, and load reads it in the same order. A full record holds the sound
     * flag, eventIndex, humanPlayers, currentPlayer and state. Then, for each of the three
     * players, it holds four scores, character, owner, eliminated flag and record, followed by
     * eventType and the event's own data. A settings-only record stops after the sound flag.
     */
    private void save() {
        if (!championship) {
            return;
        }
        // The store is deleted first, so it is recreated empty. setRecord then fails and addRecord
        // creates the record instead.
        deleteSave();
        try {
            byte[] data;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(soundOn);
                // A save always applies keepSound, so the flag never carries into a later load.
                keepSound = false;
                if (!settingsOnly) {
                    out.writeInt(eventIndex);
                    out.writeInt(humanPlayers);
                    out.writeInt(currentPlayer);
                    out.writeInt(state);
                    for (int player = 0; player < 3; player++) {
                        for (int column = 0; column < eventColumns.length; column++) {
                            out.writeInt(scores[player][column]);
                        }
                        out.writeInt(playerCharacter[player]);
                        out.writeInt(characterOwner[player]);
                        out.writeInt(eliminated[player] ? 1 : 0);
                        out.writeInt(eventRecords[player]);
                    }
                    out.writeInt(eventType);
                    event.save(out);
                }
                data = bytes.toByteArray();
                out.close();
            } catch (IOException e) {
                // I/O failure is turned into the outer catch, so nothing is written.
                throw new RecordStoreException();
            }
            try {
                recordStore = RecordStore.openRecordStore("StrongMan", true);
            } catch (RecordStoreException e) {
                return;
            }
            try {
                // Record 1 is replaced when it exists. In an empty store addRecord creates it,
                // since RMS numbers the first record 1.
                recordStore.setRecord(1, data, 0, data.length);
            } catch (RecordStoreException e) {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            // The store is closed in every case, including a failed open or write.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {}
                recordStore = null;
            }
        }
    }

    /**
     * Reports a saved game only when record 1 exists and holds at least two ints. A settings-only
     * record has one int, so the second read fails and it does not count. Opening with create set
     * makes an empty store when none exists, and that also yields false.
     */
    private static boolean hasSave() {
        boolean found = true;
        try {
            recordStore = RecordStore.openRecordStore("StrongMan", true);
            byte[] record = recordStore.getRecord(1);
            if (record == null) {
                found = false;
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                in.readInt();
                in.readInt();
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            found = false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
            recordStore = null;
        }
        return found;
    }

    /**
     * Restores what save wrote, into the static fields. Unless only settings are being restored,
     * it afterwards re-enters the saved screen through setState, so music and sprite loading match
     * that screen.
     */
    private void load() {
        GameStage.redraw = true;
        GameStage.redrawTable = true;
        if (!loadingSettings && !settingsOnly) {
            releaseEventSprites();
        }
        try {
            recordStore = RecordStore.openRecordStore("StrongMan", true);
            byte[] record = recordStore.getRecord(1);
            if (record != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    // keepSound reads past the stored flag, so the sound setting chosen this
                    // session survives.
                    if (keepSound) {
                        in.readInt();
                        keepSound = false;
                    } else {
                        soundOn = in.readInt();
                    }
                    if (!settingsOnly) {
                        eventIndex = in.readInt();
                        humanPlayers = in.readInt();
                        currentPlayer = in.readInt();
                        state = in.readInt();
                        for (int player = 0; player < 3; player++) {
                            for (int column = 0; column < eventColumns.length; column++) {
                                scores[player][column] = in.readInt();
                            }
                            playerCharacter[player] = in.readInt();
                            characterOwner[player] = in.readInt();
                            eliminated[player] = in.readInt() == 1;
                            eventRecords[player] = in.readInt();
                        }
                        eventType = in.readInt();
                        // The event is rebuilt for the saved type and reset before it reads its
                        // own data from the same stream.
                        createEvent(eventType);
                        event.reset();
                        event.load(in);
                    }
                    in.close();
                } catch (IOException e) {}
            }
        } catch (RecordStoreException e) {}
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
            recordStore = null;
        }
        if (!loadingSettings) {
            // Resuming anywhere but the title or the selection screen needs event sprites, so run
            // is asked to load them.
            if (!settingsOnly && state != 1 && state != 5) {
                reloadPending = true;
            }
            setState(state);
        }
    }

    /**
     * Enters the in-play state and resets the event and the frame timer.
     */
    private void startEvent() {
        setState(4);
        event.reset();
        eventTimer = 0;
    }

    /**
     * Starts the next scheduled event and saves, or ends the game when every championship human is
     * out or the schedule is used up.
     */
    public final void nextEvent() {
        currentPlayer = 0;
        turnIndex = 0;
        if (!allEliminated()) {
            // A championship plays all eleven scheduled events; other games play the first seven.
            int eventCount = championship ? eventSchedule.length : 7;
            if (eventIndex < eventCount) {
                // Static data shared by the event classes is cleared only when a new game starts.
                if (eventIndex == 0) {
                    RaceSetupScreen.resetStatics();
                    RacePlayScreen.resetStatics();
                    PowerMeterScreen.resetStatics();
                }
                createEvent(eventSchedule[eventIndex]);
                eventType = eventSchedule[eventIndex];
                // an event of type 0 is skipped once every human player has a record in it
                boolean allRecorded = eventSchedule[eventIndex] == 0;
                // allEliminated leaves currentPlayer at the first human still in. This loop then
                // counts currentPlayer up past each human who already has a record.
                if (allRecorded) {
                    for (int player = 0; player < humanPlayers; player++) {
                        if (eventRecords[player] == -1) {
                            allRecorded = false;
                            break;
                        }
                        currentPlayer++;
                    }
                }
                startEvent();
                eventIndex++;
                if (!allRecorded) {
                    // eventIndex is held at eventCount - 1 after the final event starts, so it
                    // never runs past the schedule.
                    if (eventIndex >= eventCount) {
                        eventIndex--;
                    }
                    save();
                    return;
                }
                // A skipped type-0 event moves straight on to the next scheduled event.
                nextEvent();
                return;
            }
        }
        setState(18);
        // After a multiplayer game, or a championship run past event 6, the saved game is replaced
        // by a record holding only the sound flag.
        if (humanPlayers > 1 || eventIndex > 6) {
            settingsOnly = true;
            deleteSave();
            save();
            settingsOnly = false;
        }
        // A lone eliminated human gets the losing ending, and buildEnding is skipped.
        if (humanPlayers == 1 && eliminated[0]) {
            winnerCount = -1;
            return;
        }
        buildEnding();
    }

    private static void buildEnding() {
        int lineCount = winnerCount;
        if (winnerCount == 1) {
            new StringBuffer().append(messages[winners[0]]).append(messages[22]).toString();
        } else if (winnerCount > 0) {
            endingLines[lineCount++] = messages[36];
        } else {
            endingLines[1] = messages[38];
            endingLines[2] = messages[38 + leader];
            endingLines[3] = messages[41];
            lineCount = 4;
        }
        for (int line = 0; line < winnerCount; line++) {
            endingLines[line] = messages[26];
            if (humanPlayers > 1) {
                endingLines[line] = endingLines[line] + " " + messages[winners[line]];
            }
        }
        for (int line = lineCount; line <= 3; line++) {
            endingLines[line] = "";
        }
    }

    /**
     * Uses currentPlayer as its loop variable, so it leaves currentPlayer at the first human still
     * in, or at humanPlayers. When every human is out of a multiplayer game, or out of a
     * championship past event 6, it also deletes the save.
     */
    private boolean allEliminated() {
        if (!championship) {
            return false;
        }
        for (currentPlayer = 0; currentPlayer < humanPlayers; currentPlayer++) {
            if (!eliminated[currentPlayer]) {
                return false;
            }
        }
        if (humanPlayers > 1 || eventIndex > 6) {
            deleteSave();
        }
        return true;
    }

    /**
     * Frees every event and HUD sprite array but leaves mainSprites and selectSprites alone.
     */
    private static void releaseEventSprites() {
        for (int index = 0; index < hudSprites.length; index++) {
            hudSprites[index] = Engine.release(hudSprites[index]);
        }
        for (int index = 0; index < secondEventSprites.length; index++) {
            secondEventSprites[index] = Engine.release(secondEventSprites[index]);
        }
        for (int index = 0; index < firstEventSprites.length; index++) {
            firstEventSprites[index] = Engine.release(firstEventSprites[index]);
        }
        for (int index = 0; index < thirdEventSprites.length; index++) {
            thirdEventSprites[index] = Engine.release(thirdEventSprites[index]);
        }
        for (int index = 0; index < fourthEventSprites.length; index++) {
            fourthEventSprites[index] = Engine.release(fourthEventSprites[index]);
        }
        System.gc();
    }

    /**
     * Makes room before loading: it frees the event and selection sprites and mainSprites[2], the
     * title background. It then loads only the set for eventType, with progress shown. setProgress
     * switches state to 16, so the state is saved and put back before the HUD set loads without
     * progress.
     */
    public final void loadEventSprites() {
        releaseEventSprites();
        for (int index = 0; index < selectSprites.length; index++) {
            selectSprites[index] = Engine.release(selectSprites[index]);
        }
        mainSprites[2] = Engine.release(mainSprites[2]);
        showProgress = true;
        int savedState = state;
        if (eventType == 0) {
            loadSpriteSet(3, firstEventSprites);
        }
        if (eventType == 1) {
            loadSpriteSet(2, secondEventSprites);
        }
        if (eventType == RacePlayScreen.eventId) {
            loadSpriteSet(5, thirdEventSprites);
        }
        if (eventType == 3) {
            loadSpriteSet(6, fourthEventSprites);
        }
        showProgress = false;
        state = savedState;
        loadSpriteSet(1, hudSprites);
    }

    /**
     * Type must be one of the four event types. Otherwise event stays null and attach fails.
     */
    private void createEvent(int type) {
        event = null;
        if (type == 0) {
            event = new RaceSetupScreen();
        }
        if (type == 1) {
            event = new PowerMeterScreen();
        }
        if (type == RacePlayScreen.eventId) {
            event = new RacePlayScreen();
        }
        if (type == 3) {
            event = new PuzzleLevel();
        }
        event.attach(this, engine);
    }

    /**
     * Shows the background for about 30 frames, then opens the title. It tries to release extra
     * main-sprite slots, and any error from that is ignored.
     */
    private void updateLoading() {
        drawBackground(0);
        if (loadFrame > 30) {
            setState(1);
            try {
                mainSprites[4] = Engine.release(mainSprites[4]);
                mainSprites[5] = Engine.release(mainSprites[5]);
                mainSprites[6] = Engine.release(mainSprites[6]);
            } catch (Exception e) {}
        }
        loadFrame++;
    }

    /**
     * Clears the cursor so the first frame of the selection screen steps to the first free
     * character.
     */
    private void startSelection() {
        setState(5);
        selectedCharacter = -1;
        targetCharacter = selectedCharacter;
    }

    private void updateSelectHelp() {
        if (redraw) {
            redraw = false;
            clearScreen();
            // Entry 0 of selectTitles is the selection screen's own heading, so character c uses
            // entry c + 1.
            drawWrapped(selectTitles[selectedCharacter + 1], 30, 19, 1);
            drawString(messages[34], 126 - stringWidth(messages[34], 0), 128 - lineHeight(0), 0);
        }
        if (Engine.keys[17] != 0) {
            setState(5);
        }
    }

    /**
     * Lets each human take a free character in turn. The selection image is a strip of three
     * frames side by side, one per character. Once the last human has chosen, the computer players
     * are given the characters left over.
     */
    private void updateCharacterSelect() {
        int frameWidth = selectSprites[0].width / 3;
        int frameHeight = selectSprites[0].height;
        int step = 0;
        // With no character shown yet, a step of +1 is forced so the cursor lands on the first
        // free character.
        if (selectedCharacter == -1) {
            step = 1;
        }
        moved = false;
        if (targetCharacter == selectedCharacter) {
            if (Engine.keys[22] != 0) {
                step = 1;
            }
            if (Engine.keys[21] != 0) {
                step = -1;
            }
            moved = step != 0;
            // step over characters already taken
            while (step != 0) {
                targetCharacter += step;
                targetCharacter = wrap(targetCharacter, 0, characterOrder.length - 1);
                if (characterOwner[targetCharacter] == -1) {
                    scrollSpeed = -frameWidth / 4;
                    step = 0;
                }
            }
        }
        scrollOffset += scrollSpeed;
        // The negative speed set above makes this block take the move in the same frame and reset
        // the scroll.
        if (scrollSpeed < 0) {
            selectedCharacter = targetCharacter;
            scrollOffset = 0;
            scrollSpeed = 0;
            playerLabel = playerLabels[12] + (currentPlayer + 1);
        }
        if (moved) {
            redraw = true;
        }
        if (redraw) {
            redraw = false;
            clearScreen();
            if (selectedCharacter != -1) {
                drawString(characterNames[selectedCharacter], -1, 0, 1);
                drawString(characterInfo[selectedCharacter], 64 - (stringWidth(characterInfo[selectedCharacter], 1) >> 1),
                        lineHeight(1), 1);
                engine.drawRegion(selectSprites[0], 64 - (frameWidth >> 1), 18, frameWidth, frameHeight,
                        frameWidth * selectedCharacter, 0, 0);
            }
            drawWrapped(playerLabel, 113, 19, 1);
            drawWrapped(selectTitles[0], 65, 19, 1);
            // The third human has only one character left, so the arrows are drawn for the first
            // two humans only.
            if (currentPlayer < 2) {
                drawString("^", 5, 18 + (selectSprites[0].height - lineHeight(0) >> 1), 0);
                drawString("\u00a3", 128 - stringWidth("\u00a3", 0) - 5, 18 + (selectSprites[0].height - lineHeight(0) >> 1), 0);
            }
            if (selectedCharacter != -1) {
                engine.fillRect(0, 112, 128, 1, -1315344);
            }
        }
        if (selectedCharacter != -1) {
            if (Engine.keys[18] != 0) {
                Engine.keys[18] = 0;
                redraw = true;
                if (characterOwner[selectedCharacter] == -1) {
                    characterOwner[selectedCharacter] = currentPlayer;
                    scrollOffset = 0;
                    scrollSpeed = 0;
                    playerCharacter[currentPlayer] = selectedCharacter;
                    confirmSelection();
                    // Leaving state 5 means every human has chosen. The computer players then take
                    // the free characters in index order.
                    if (state != 5) {
                        // computer players take the remaining characters
                        for (int player = humanPlayers; player < playerSlots; player++) {
                            for (selectedCharacter = 0; selectedCharacter < characterOwner.length; selectedCharacter++) {
                                if (characterOwner[selectedCharacter] == -1) {
                                    characterOwner[selectedCharacter] = player;
                                    playerCharacter[player] = selectedCharacter;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Leaving the selection screen requires event sprites, which run loads.
                reloadPending = state != 5;
            }
            if (Engine.keys[15] != 0) {
                setState(21);
            }
        }
        handleBack();
    }

    /**
     * Moves to the next human's selection, or, after the last one, opens the standings with
     * eventIndex 0 so the opening table is shown.
     */
    private void confirmSelection() {
        advancePlayer();
        if (currentPlayer >= humanPlayers) {
            currentPlayer = 0;
            turnIndex = 0;
            resultsDirty = true;
            eventIndex = 0;
            displayPlayer = humanPlayers - 1;
            resultPlayer = 0;
            setState(9);
            return;
        }
        startSelection();
    }

    /**
     * Offsets under 32 keep the image still. Beyond that, it rises two pixels per step: offset 64
     * puts it at 70 - 64 = 6.
     */
    private static void drawBackground(int offset) {
        if (offset < 32) {
            offset = 0;
        } else {
            offset -= 32;
        }
        engine.fillRect(0, 0, 128, 128, -9931654);
        engine.drawSprite(mainSprites[2], 128 - mainSprites[2].width >> 1, 70 - offset * 2);
    }

    private static void drawScreen(int title, int firstLine) {
        drawTexts(title, messages, firstLine, messages, 0);
    }

    /**
     * On the ending screen the text is drawn over the background from y 65. Every other screen is
     * cleared first, with the title at y 5 and the lines from y 90. When firstLine is not
     * negative, three lines are drawn, so lines must hold firstLine + 2.
     */
    private static void drawTexts(int title, String[] titles, int firstLine, String[] lines, int font) {
        int titleY = 65;
        int linesY = 65 + (lineHeight(font) << 1);
        if (state != 18) {
            clearScreen();
            linesY = 90;
            titleY = 5;
        }
        if (title >= 0) {
            drawString(titles[title], -1, titleY, 0);
        }
        if (firstLine >= 0) {
            drawString(lines[firstLine], -1, linesY, font);
            drawString(lines[firstLine + 1], -1, linesY + lineHeight(font), font);
            drawString(lines[firstLine + 2], -1, linesY + (lineHeight(font) << 1), font);
        }
    }

    /**
     * Shows a yes/no question. It returns 1 when the first choice is accepted, 0 for the second
     * and -1 while nothing is accepted.
     */
    public final int updateDialog(int title, int firstLine) {
        drawScreen(title, firstLine);
        drawMenu(yesNoLabels, blink, 0);
        blink ^= 1;
        navigate(yesNoLabels.length);
        if (Engine.keys[18] != 0) {
            Engine.keys[18] = 0;
            if (menuSelection == 0) {
                return 1;
            }
            if (menuSelection == 1) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Accepting starts a new championship over the saved one; declining goes back to the title.
     */
    private void updateOverwrite() {
        int answer = updateDialog(11, 12);
        if (answer == 1) {
            championship = true;
            startGame();
        }
        if (answer == 0) {
            setState(1);
        }
    }

    /**
     * Runs the title menu after 64 frames of scrolling. Item 0 continues the saved game, 1 starts
     * a one-player championship, 2 opens the multiplayer setup, 3 opens options and 4 asks before
     * exiting.
     */
    private void updateTitle() {
        drawBackground(titleScroll);
        if (titleScroll < 64) {
            titleScroll++;
            return;
        }
        menuY = 65;
        drawMenu(mainMenuLabels, blink, 0);
        menuY = 50;
        blink ^= 1;
        readNavigation(mainMenuLabels.length);
        if (Engine.keys[18] != 0) {
            Engine.keys[18] = 0;
            if (menuSelection == 0) {
                menuSelection = 0;
                if (hasSave()) {
                    championship = true;
                    load();
                } else {
                    setState(20);
                }
            }
            // Each branch above ends in a setState call that resets menuSelection to 0, so at most
            // one branch runs per key press.
            if (menuSelection == 1) {
                championship = true;
                currentPlayer = 0;
                turnIndex = 0;
                humanPlayers = 1;
                // An existing save leads to the overwrite prompt instead of being replaced
                // silently.
                if (hasSave()) {
                    setState(11);
                } else {
                    startGame();
                }
            }
            if (menuSelection == 2) {
                championship = false;
                currentPlayer = 0;
                turnIndex = 0;
                setState(3);
            }
            if (menuSelection == 3) {
                menuSelection = 0;
                setState(2);
            }
            if (menuSelection == 4) {
                setState(19);
            }
        }
    }

    /**
     * Resuming to a standings screen that was already drawn forces a rebuild and restores the
     * displayPlayer the table was drawn for.
     */
    private static void updatePause() {
        drawScreen(15, 16);
        if (Engine.keys[18] != 0) {
            if (previousState == 9 && !resultsDirty) {
                resultsDirty = true;
                displayPlayer = savedDisplayPlayer;
            }
            GameStage.redraw = true;
            GameStage.redrawTable = true;
            setState(previousState);
        }
    }

    private static void updateNoSave() {
        drawScreen(-1, 31);
        if (Engine.keys[18] != 0) {
            setState(1);
        }
    }

    /**
     * winnerCount chooses the layout: a loss text, no human winner, a single winner with
     * endingLines[0] as the title, or a list of winners.
     */
    private static void updateEnding() {
        drawBackground(64);
        if (winnerCount == -1) {
            drawTexts(37, messages, 42, messages, 1);
        }
        if (winnerCount == 0) {
            drawTexts(37, messages, 1, endingLines, 1);
        }
        if (winnerCount == 1) {
            drawTexts(0, endingLines, 27, messages, 1);
        }
        if (winnerCount > 1) {
            drawTexts(-1, null, 0, endingLines, 1);
        }
        if (Engine.keys[18] != 0) {
            setState(1);
        }
    }

    /**
     * Starts a new game. One human gets two computer opponents; otherwise only humans play. Slots
     * past playerSlots are marked out with a record of 0. Scores are cleared, the starting weight
     * is 150, and the first event is created and saved before the selection screen takes over the
     * state.
     */
    private void startGame() {
        GameStage.fill(characterOwner, -1);
        playerSlots = humanPlayers;
        if (playerSlots == 1) {
            playerSlots = 3;
        }
        for (int player = 0; player < eliminated.length; player++) {
            if (player < playerSlots) {
                eliminated[player] = false;
                eventRecords[player] = -1;
            } else {
                eliminated[player] = true;
                eventRecords[player] = 0;
            }
        }
        eventIndex = 0;
        RaceSetupScreen.weight = 150;
        for (int player = 0; player < scores.length; player++) {
            GameStage.fill(scores[player], 0);
        }
        releaseEventSprites();
        nextEvent();
        startSelection();
        GameStage.redraw = true;
        GameStage.redrawTable = true;
    }

    /**
     * The selected row is left out while blinkOn is 0, which makes it flash.
     */
    private void drawMenu(String[] items, int blinkOn, int font) {
        for (int item = 0; item < items.length; item++) {
            if (menuSelection != item || blinkOn != 0) {
                drawString(items[item], -1, menuY + lineHeight(font) * item, font);
            }
        }
    }

    /**
     * Centres each label as if its value followed it, and returns the x where the values start,
     * using the widths from the first row. For a 40-wide label and a 20-wide value, the label
     * starts at (128 - 60) >> 1 = 34 and the value at (128 + 40 - 20) >> 1 = 74.
     */
    private int drawPairedMenu(String[] labels, String[] values, int blinkOn, int font) {
        for (int item = 0; item < labels.length; item++) {
            if (menuSelection != item || blinkOn != 0) {
                drawString(labels[item], 128 - stringWidth(labels[item], font) - stringWidth(values[item], font) >> 1,
                        menuY + lineHeight(font) * item, font);
            }
        }
        return 128 + stringWidth(labels[0], font) - stringWidth(values[0], font) >> 1;
    }

    /**
     * Same as the shorter form, but only the first count rows are drawn.
     */
    public final int drawPairedMenu(String[] labels, String[] values, int blinkOn, int count, int font) {
        for (int item = 0; item < count; item++) {
            if (menuSelection != item || blinkOn != 0) {
                drawString(labels[item], 128 - stringWidth(labels[item], font) - stringWidth(values[item], font) >> 1,
                        menuY + lineHeight(font) * item, font);
            }
        }
        return 128 + stringWidth(labels[0], font) - stringWidth(values[0], font) >> 1;
    }

    public final void drawColumn(String[] items, int x, int count, int font) {
        for (int item = 0; item < count; item++) {
            drawString(items[item], x, menuY + lineHeight(font) * item, font);
        }
    }

    public final void navigate(int count) {
        readNavigation(count);
    }

    /**
     * Key 19 moves the cursor back and key 20 forward, wrapping at both ends. With five items,
     * moving back from 0 gives 4.
     */
    private static void readNavigation(int count) {
        if (Engine.keys[19] != 0) {
            menuSelection--;
        }
        if (Engine.keys[20] != 0) {
            menuSelection++;
        }
        menuSelection = wrap(menuSelection, 0, count - 1);
    }

    /**
     * Row 0 sets the number of humans, row 1 starts a non-championship game and row 2 goes back.
     */
    private void updatePlayerCount() {
        playerCountText[0] = digitStrings[humanPlayers];
        clearScreen();
        int valueX = drawPairedMenu(playerCountLabels, playerCountText, blink, 0);
        drawColumn(playerCountText, valueX, 1, 0);
        blink ^= 1;
        navigate(playerCountLabels.length);
        if (Engine.keys[18] != 0) {
            if (menuSelection == 1) {
                championship = false;
                startGame();
            }
            if (menuSelection == 2) {
                menuSelection = 0;
                setState(1);
            }
        }
        if (menuSelection == 0) {
            // Adjusted every frame while row 0 is selected, and kept between 2 and 3. The default
            // of 1 therefore becomes 2 on the first frame.
            humanPlayers = adjustValue(humanPlayers, 2, 3, 1);
        }
        handleBack();
    }

    // indices ordered by descending value; only the first playerSlots entries are sorted
    public static int[] sortIndices(int[] values, int[] tieBreak) {
        int[] order = new int[values.length];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        // Each later index is moved in front of the first earlier entry it strictly beats. On a
        // tie it moves only when tieBreak is given and its tieBreak is lower, so equal values
        // otherwise keep their order. For {10, 30, 20} the order becomes {1, 0, 2} and then {1, 2,
        // 0}.
        for (int index = 1; index < playerSlots; index++) {
            for (int before = 0; before < index; before++) {
                int current = order[index];
                int other = order[before];
                if (values[current] >= values[other] && (tieBreak != null
                        ? values[current] != values[other] || tieBreak[current] < tieBreak[other]
                        : values[current] != values[other])) {
                    int movedIndex = order[index];
                    System.arraycopy(order, before, order, before + 1, index - before);
                    order[before] = movedIndex;
                    break;
                }
            }
        }
        return order;
    }

    /**
     * Distance is fixed point with eight fractional bits, and distance >> 8 counts hundredths. For
     * 12345 << 8 the result is "123.45". The string is rebuilt only when the value changes.
     */
    public final String formatDistance(int distance) {
        if (distanceText == null || distance != lastDistance) {
            if (distanceBuffer == null) {
                distanceBuffer = new StringBuffer(5);
            }
            distanceBuffer.delete(0, distanceBuffer.length());
            distanceBuffer.append(distance / 100 >> 8).append(".").append((distance >> 8) % 100 / 10)
                    .append((distance >> 8) % 100 % 10);
            lastDistance = distance;
            distanceText = distanceBuffer.toString();
        }
        return distanceText;
    }

    /**
     * Formats minutes and zero-padded seconds: 125 becomes "2:05". The string is cached like
     * formatDistance.
     */
    public final String formatTime(int seconds) {
        if (timeText == null || seconds != lastTime) {
            timeText = "" + seconds / 60 + ":" + seconds % 60 / 10 + seconds % 60 % 10;
            lastTime = seconds;
        }
        return timeText;
    }

    /**
     * Loads a sprite set into its array, reusing slots through the engine. A one-part set is
     * loaded under its prefix alone. A multi-part set reads one file holding every part back to
     * back and cuts it by the listed byte sizes.
     */
    private static void loadSpriteSet(int set, Sprite[] sprites) {
        if (resourceSpriteSizes[set].length == 1) {
            sprites[0] = engine.loadSprite(sprites[0], resourceSpritePrefixes[set][0]);
            return;
        }
        int total = 0;
        for (int part = 0; part < resourceSpriteSizes[set].length; part++) {
            total += resourceSpriteSizes[set][part];
        }
        // The buffer holds exactly the sum of the part sizes. For set 0 that is 1144 + 851 + 773 =
        // 2768 bytes, with parts starting at offsets 0, 1144 and 1995.
        byte[] data = new byte[total];
        engine.readResource(resourceSpritePrefixes[set][0] + ".png", data);
        int offset = 0;
        for (int part = 0; part < resourceSpriteSizes[set].length; part++) {
            if (resourceSpriteSizes[set][part] != 0) {
                if (set == 2 && part == 2) {
                    // one image in three colourings
                    sprites[2] = engine.createSprite(sprites[2], data, offset, resourceSpriteSizes[set][part],
                            swapPalettes[1], swapPalettes[0]);
                    sprites[3] = engine.createSprite(sprites[3], data, offset, resourceSpriteSizes[set][part],
                            swapPalettes[0], swapPalettes[1]);
                    sprites[4] = engine.createSprite(sprites[4], data, offset, resourceSpriteSizes[set][part],
                            swapPalettes[1], swapPalettes[2]);
                } else {
                    sprites[part] = engine.createSprite(sprites[part], data, offset, resourceSpriteSizes[set][part]);
                }
                offset += resourceSpriteSizes[set][part];
                if (showProgress) {
                    // Reports the fraction of parts already started: 0, 33 and 66 for three parts,
                    // then 100 at the end.
                    setProgress(part * 100 / resourceSpriteSizes[set].length);
                }
            } else if (resourceSpritePrefixes[set][part] != null) {
                sprites[part] = engine.loadSprite(sprites[part], resourceSpritePrefixes[set][part]);
            }
        }
        System.gc();
        if (showProgress) {
            setProgress(100);
        }
    }

    // each string is stored as one unsigned length byte followed by its bytes
    private static int readStrings(byte[] data, String[] strings, int offset) {
        int position = offset;
        for (int index = 0; index < strings.length; index++) {
            // Bytes are signed in Java, so a stored length of 200 reads as -56 and is corrected to
            // 200. A string can therefore be at most 255 bytes long.
            int length = data[position++];
            if (length < 0) {
                length += 256;
            }
            strings[index] = null;
            System.gc();
            // The previous string in the slot is dropped before the new one is built from the
            // bytes with the platform default charset.
            strings[index] = new String(data, position, length);
            position += length;
        }
        // Returns the position after the last string so that calls can be chained in file order.
        return position;
    }

    /**
     * Switches to state 16, in which paint draws the bar, and calls engine.repaintNow. Callers
     * must set the state back themselves afterwards.
     */
    private static void setProgress(int percent) {
        loadProgress = percent;
        state = 16;
        engine.repaintNow();
    }

    /**
     * Loads everything before the first screen. It shows the two splash images for 30 repaints
     * each, reads every text array in file order, loads the main sprites, the event labels and the
     * tune, and then restores only the saved sound flag. It finishes in state 0.
     */
    private void loadResources() {
        variant = 0;
        initTables();
        engine.startLoading();
        state = 15;
        int frames = 0;
        splashIndex = 0;
        // Each loop pass calls repaintNow. After 30 passes the current splash image is released
        // and the next one is used.
        while (splashIndex < 2) {
            engine.repaintNow();
            if (++frames == 30) {
                splashSprites[splashIndex] = Engine.release(splashSprites[splashIndex]);
                splashIndex++;
                frames = 0;
            }
        }
        state = 16;
        for (int digit = 0; digit < 10; digit++) {
            digitStrings[digit] = "" + digit;
        }
        setProgress(5);
        // The text file must fit in these 5000 bytes.
        byte[] text = new byte[5000];
        engine.readResource(textFile, text);
        int offset = readStrings(text, mainMenuLabels, 0);
        offset = readStrings(text, yesNoLabels, offset);
        offset = readStrings(text, playerCountLabels, offset);
        offset = readStrings(text, optionLabels, offset);
        offset = readStrings(text, eventLines, offset);
        offset = readStrings(text, controlsPages, offset);
        helpPages = new String[variant == 3 ? 8 : 6];
        offset = readStrings(text, helpPages, offset);
        offset = readStrings(text, selectTitles, offset);
        offset = readStrings(text, characterNames, offset);
        offset = readStrings(text, characterInfo, offset);
        offset = readStrings(text, characterTags, offset);
        offset = readStrings(text, eventShortNames, offset);
        offset = readStrings(text, eventNames, offset);
        offset = readStrings(text, eventInstructions, offset);
        if (variant != 0) {
            variantTexts = new String[2];
            offset = readStrings(text, variantTexts, offset);
        }
        offset = readStrings(text, eventTargets, offset);
        offset = readStrings(text, playerLabels, offset);
        readStrings(text, messages, offset);
        helpPages[3] = helpPages[3] + "\n\nVERSION 1.0.1";
        System.gc();
        setProgress(15);
        showProgress = false;
        loadSpriteSet(0, mainSprites);
        setProgress(20);
        setProgress(80);
        System.gc();
        eventLabels = new String[eventLines.length + 1];
        eventLabels[eventLines.length] = "EVENT: ";
        System.arraycopy(eventLines, 0, eventLabels, 0, eventLines.length);
        eventLines = null;
        System.gc();
        setProgress(90);
        optionValues[0] = "0.00" + messages[5];
        engine.loadTune("/T0");
        engine.prepareTune();
        // Only the sound flag is read from any save, so the game state stays untouched until the
        // player chooses to continue.
        settingsOnly = true;
        load();
        settingsOnly = false;
        setProgress(100);
        state = 0;
    }

    /**
     * Options screen: row 0 toggles sound, and rows 1 and 2 open the controls and help pages.
     */
    private void updateOptions() {
        clearScreen();
        drawString(messages[4], -1, 5, 0);
        if (soundOn == 1) {
            optionValues[0] = messages[19];
        } else {
            optionValues[0] = messages[20];
        }
        int valueX = drawPairedMenu(optionLabels, optionValues, blink, 1);
        drawColumn(optionValues, valueX, 2, 1);
        blink ^= 1;
        navigate(optionLabels.length);
        if (Engine.keys[18] != 0) {
            if (menuSelection == 0) {
                soundOn ^= 1;
                if (soundOn == 0) {
                    engine.stopMusic();
                }
                if (soundOn == 1) {
                    engine.playMusic();
                }
                musicPlaying = soundOn == 1;
                // store the new sound setting without touching a saved game
                boolean wasChampionship = championship;
                championship = true;
                loadingSettings = true;
                int sound = soundOn;
                load();
                soundOn = sound;
                settingsOnly = !hasSave();
                save();
                settingsOnly = false;
                loadingSettings = false;
                championship = wasChampionship;
                // load set state from the record, so the options state is restored before setState
                // runs its side effects.
                state = 2;
                setState(2);
            }
            if (menuSelection == 1) {
                helpPage = 0;
                setState(22);
            }
            if (menuSelection == 2) {
                helpPage = 0;
                setState(23);
            }
        }
        handleBack();
    }

    /**
     * Pages are stored in title and body pairs. Key 16 goes back a pair after the first one, and
     * key 17 goes forward and returns to options after the last. With eight strings there are four
     * pairs, and messages[47] labels the last one.
     */
    private void drawPages(String[] pages, int maxChars) {
        clearScreen();
        drawString(pages[helpPage << 1], -1, 5, 0);
        drawWrapped(pages[(helpPage << 1) + 1], 17, maxChars, 1);
        if (helpPage > 0) {
            drawString(messages[46], 2, 128 - lineHeight(0), 0);
            if (Engine.keys[16] != 0) {
                helpPage--;
            }
        }
        int nextLabel = helpPage < (pages.length >> 1) - 1 ? 45 : 47;
        drawString(messages[nextLabel], 128 - stringWidth(messages[nextLabel], 0) - 2, 128 - lineHeight(0), 0);
        if (Engine.keys[17] != 0) {
            helpPage++;
            if (helpPage >= pages.length >> 1) {
                setState(2);
            }
        }
    }

    /**
     * Keys 22 or 9 add the step and keys 21 or 7 subtract it, and the result is clamped to [low,
     * high].
     */
    public static int adjustValue(int value, int low, int high, int step) {
        if (Engine.keys[22] != 0 || Engine.keys[9] != 0) {
            value += step;
        }
        if (Engine.keys[21] != 0 || Engine.keys[7] != 0) {
            value -= step;
        }
        return clamp(value, low, high);
    }

    /**
     * Draws text centred line by line. A full line of maxChars is cut after its last space, and a
     * newline ends a line early. Spaces right after a full chunk are scanned so a cut can land on
     * them. For "AB CD EF" with 5 characters per line, the lines are "AB ", "CD " and "EF". It
     * returns the largest right edge drawn.
     */
    public static int drawWrapped(String text, int y, int maxChars, int font) {
        int lineY = y;
        int widest = 0;
        int length;
        for (int start = 0; start < text.length(); start += length) {
            length = min(maxChars, text.length() - start);
            int lastSpace = 0;
            int newline = 0;
            for (int pos = 0; pos < length || pos < text.length() - start && text.charAt(start + pos) == ' '; pos++) {
                if (text.charAt(start + pos) == '\n') {
                    newline = pos + 1;
                    break;
                }
                if (text.charAt(start + pos) == ' ') {
                    lastSpace = pos + 1;
                }
            }
            if (length == maxChars && lastSpace != 0) {
                length = lastSpace;
            }
            if (newline != 0) {
                length = newline;
            }
            widest = max(widest, drawChars(text, 128 - substringWidth(text, start, length, font) >> 1, lineY, start,
                    length, font));
            lineY = nextLineY;
        }
        return widest;
    }

    /**
     * An x of -1 centres the text on the 128-pixel width.
     */
    public static int drawString(String text, int x, int y, int font) {
        if (x == -1) {
            x = 128 - stringWidth(text, font) >> 1;
        }
        return drawChars(text, x, y, 0, text.length(), font);
    }

    /**
     * Draws count characters from start, advancing x by each glyph's width, and returns the x
     * after the last one. Newlines are skipped and spaces only advance x. Font 0 cuts glyphs from
     * 11-pixel rows using fontGlyphs. Font 1 uses a grid of 7×9 cells, 17 to a row, so glyph 20
     * sits at (21, 9). Font 2 uses 10-pixel digit cells on the HUD strip.
     */
    private static int drawChars(String text, int x, int y, int start, int count, int font) {
        for (int pos = start; pos < start + count; pos++) {
            char ch = text.charAt(pos);
            if (ch != '\n') {
                int glyph = glyphIndex(font, ch);
                if (ch != ' ') {
                    if (font == 0) {
                        engine.drawRegion(mainSprites[fontSpriteIndex[0]], x, y, fontGlyphs[glyph][1], 11,
                                fontGlyphs[glyph][0], fontGlyphs[glyph][2] * 11, 0);
                    }
                    if (font == 1) {
                        int width = 7;
                        if (ch == '|') {
                            width = 3;
                        }
                        engine.drawRegion(mainSprites[fontSpriteIndex[1]], x, y, width, 9, glyph % 17 * 7,
                                glyph / 17 * 9, 0);
                    }
                    if (font == 2) {
                        // Glyph 10 is a 5-pixel cut taken from x 100 with one pixel of padding on
                        // each side, so x moves 7 in total. Glyph 11 takes the rest of the strip
                        // from x 105.
                        if (glyph == 10) {
                            x++;
                            engine.drawRegion(hudSprites[fontSpriteIndex[2]], x, y, 5,
                                    hudSprites[fontSpriteIndex[2]].height, 100, 0, 0);
                            x++;
                        } else if (glyph == 11) {
                            engine.drawRegion(hudSprites[fontSpriteIndex[2]], x, y,
                                    hudSprites[fontSpriteIndex[2]].width - 105, hudSprites[fontSpriteIndex[2]].height,
                                    105, 0, 0);
                        } else {
                            engine.drawRegion(hudSprites[fontSpriteIndex[2]], x, y, 10,
                                    hudSprites[fontSpriteIndex[2]].height, glyph * 10, 0, 0);
                        }
                    }
                }
                if (ch == '|') {
                    x += 3;
                } else {
                    x += glyphWidth(glyph, font);
                }
            }
        }
        nextLineY = y + lineHeight(font);
        return x;
    }

    public static int stringWidth(String text, int font) {
        return substringWidth(text, 0, text.length(), font);
    }

    /**
     * Returns the width of the widest line in the range, with newlines starting a new line. In
     * font 1 '|' counts as 3 pixels.
     */
    private static int substringWidth(String text, int start, int count, int font) {
        int width = 0;
        int widest = 0;
        int end = start + count;
        for (int pos = start; pos < end; pos++) {
            char ch = text.charAt(pos);
            if (ch == '\n') {
                if (widest < width) {
                    widest = width;
                }
                width = 0;
            } else {
                int glyph = glyphIndex(font, ch);
                if (font == 1 && ch == '|') {
                    width += 3;
                    continue;
                }
                width += glyphWidth(glyph, font);
            }
        }
        if (widest < width) {
            widest = width;
        }
        return widest;
    }

    public final int drawTable(String[][] columns, int x, int y, boolean measureOnly) {
        int columnX = x;
        for (int column = 0; column < columns.length; column++) {
            columnX = drawTableColumn(columns[column], columnX, y, measureOnly);
        }
        return columnX;
    }

    /**
     * Draws the cells top to bottom in font 1 and returns the x where the next column starts. No
     * gap is added between columns.
     */
    private static int drawTableColumn(String[] cells, int x, int y, boolean measureOnly) {
        int cellY = y;
        int widest = 0;
        for (int cell = 0; cell < cells.length; cell++) {
            if (!measureOnly) {
                drawString(cells[cell], x, cellY, 1);
            }
            cellY += lineHeight(1);
            widest = max(widest, stringWidth(cells[cell], 1));
        }
        return x + widest;
    }

    /**
     * '*' in font 2 shares glyph 11. Any character that is not in the font maps to glyph 0.
     */
    private static int glyphIndex(int font, char ch) {
        if (font == 2 && ch == '*') {
            return 11;
        }
        if (ch >= '0' && ch <= '9') {
            return ch - 48 + fontCharOffsets[font][0];
        }
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 65 + fontCharOffsets[font][1];
        }
        for (int index = 0; index < fontCharacters[font].length(); index++) {
            if (ch == fontCharacters[font].charAt(index)) {
                return fontCharOffsets[font][2] + index;
            }
        }
        return 0;
    }

    /**
     * Font 1 advances 6 pixels, except glyph 75 which advances 3. Font 2 glyph 11 is as wide as
     * the strip past x 105.
     */
    private static int glyphWidth(int glyph, int font) {
        if (font == 0) {
            return fontGlyphs[glyph][1];
        }
        if (font == 1) {
            if (glyph == 75) {
                return 3;
            }
            return 6;
        }
        if (font == 2) {
            if (glyph == 10) {
                return 5;
            }
            if (glyph == 11) {
                return hudSprites[fontSpriteIndex[2]].width - 105;
            }
            return 10;
        }
        return 40;
    }

    public static int lineHeight(int font) {
        if (font == 0) {
            return 12;
        }
        if (font == 2) {
            return 16;
        }
        if (font == 1) {
            return 9;
        }
        if (font == 3) {
            return 10;
        }
        return 0;
    }

    public static void drawClip(Sprite sprite, int x, int y, int[] clip) {
        engine.drawRegion(sprite, x, y, clip[2], clip[3], clip[0], clip[1], 0);
    }

    /**
     * Draws one frame of a three-phase animation around centre (x, y). Frames 0 to 31 drop the
     * overlay text in when flag 4 is set; otherwise they jump to the middle phase. Frames 32 to 63
     * open side bars (flag 128), close them (flag 64), flash the text (flag 16) or show the
     * sprite. From frame 64, flag 8 replays the drop in reverse; otherwise the middle phase
     * repeats. The return value is -1.
     */
    public static int drawTransition(Sprite sprite, int x, int y, int frame, int flags) {
        if (frame < 32) {
            if ((flags & 4) == 4) {
                if (frame <= 10) {
                    // y scales from 0 up to its full value over frames 0 to 10. At frame 5, a y of
                    // 60 becomes 30.
                    y = y * frame / 10;
                } else if (frame < 20) {
                    y = y - dropOffsets[frame - 11];
                }
                drawString(overlayText, x - (stringWidth(overlayText, 0) >> 1), y - (lineHeight(0) >> 1), 0);
            } else {
                frame += 32;
            }
        }
        if (frame >= 32 && frame < 64) {
            if ((flags & 0x80) == 128) {
                // Each bar starts 64 wide and narrows by 4 every two frames: 64 at frame 32, and 4
                // at frame 62.
                int width = 64 * (16 - (frame - 32 >> 1)) >> 4;
                engine.fillRect(x - 64, y - 64, width, 128, -9931654);
                engine.fillRect(x + 64 - width, y - 64, width, 128, -9931654);
            } else if ((flags & 0x40) == 64) {
                // The bars grow by 4 pixels every two frames, from 0 up to 60.
                int stage = frame - 32 >> 1;
                engine.fillRect(x - 64, y - 64, stage * 128 >> 5, 128, -9931654);
                engine.fillRect(x + 64 - (stage * 128 >> 5), y - 64, stage * 128 >> 5, 128, -9931654);
            } else if ((flags & 0x10) == 16) {
                // Shows the text for four frames and hides it for four.
                if ((frame - 32 & 7) < 4) {
                    drawString(overlayText, x - (stringWidth(overlayText, 0) >> 1), y - (lineHeight(0) >> 1), 0);
                }
            } else if (sprite != null) {
                engine.drawSprite(sprite, x - (sprite.width >> 1), y - (sprite.height >> 1));
            }
        }
        if (frame >= 64) {
            if ((flags & 8) == 8) {
                // The drop runs backwards: the count falls from 10 toward 0 as the frame
                // approaches 96, which moves the text back up.
                int remaining = 96 - frame;
                if (remaining > 10) {
                    remaining = 10;
                }
                return drawTransition(sprite, x, y, remaining, 4);
            }
            drawTransition(sprite, x, y, frame - 32, flags);
        }
        return -1;
    }

    public static void clearScreen() {
        engine.fillRect(0, 0, 128, 128, -9931654);
    }

    /**
     * Outside a championship there is no way back during an event. Otherwise the back label is
     * drawn, and key 17 is consumed before leaving, so the next screen does not see it.
     */
    private void handleBack() {
        if (!championship && state == 4) {
            return;
        }
        drawString(messages[34], 126 - stringWidth(messages[34], 0), 128 - lineHeight(0), 0);
        if (Engine.keys[17] != 0) {
            Engine.keys[17] = 0;
            returnToTitle();
        }
    }

    /**
     * Saves, except when leaving the options screen, and opens the title. Calling it on the title
     * does nothing.
     */
    public final void returnToTitle() {
        if (state != 1) {
            if (state != 2) {
                save();
            }
            setState(1);
        }
    }

    // wraps value into the range between low and high
    public static final int wrap(int value, int low, int high) {
        // Reversed bounds are swapped first, so wrap(x, 2, 0) behaves like wrap(x, 0, 2).
        if (high < low) {
            int swap = low;
            low = high;
            high = swap;
        }
        int offset = value - low;
        int range = high - low;
        // Values above the range wrap with a remainder and values below it count back from the
        // top. With range 0 to 2, 3 gives 0, 5 gives 2 and -1 gives 2 - (1 + 2) % 3 = 2.
        if (offset > range) {
            offset = offset % (range + 1);
        } else if (offset < 0) {
            offset = range - (abs(offset) + range) % (range + 1);
        }
        return offset + low;
    }

    /**
     * Returns value limited to [low, high].
     */
    public static final int clamp(int value, int low, int high) {
        return max(low, min(high, value));
    }

    // linear congruential generator
    public static final int nextRandom() {
        // Overflow wraps as usual for Java ints. Because seed is signed, the result lies between
        // -32767 and 32767.
        seed = seed * 1103515245 + 12345;
        return seed / 65536 % 32768;
    }

    /**
     * Adds points to the column of the event started last (eventSchedule[eventIndex - 1]), so it
     * only works after nextEvent has run. Eliminated players get nothing, and a type with no
     * column adds nothing.
     */
    public final void addScore(int player, int points) {
        if (eliminated[player]) {
            return;
        }
        for (int column = 0; column < eventColumns.length; column++) {
            if (eventColumns[column] == eventSchedule[eventIndex - 1]) {
                scores[player][column] += points;
                return;
            }
        }
    }
}
