/*
 * Runs a five-card draw poker game between the player and a computer bank on a canvas, plus a
 * picture viewer and a pick screen where money buys tiles of a picture. All state is static and
 * steered by gameState: onKeyPressed changes the bet, draw or pick fields and sets stateAdvance or
 * messagePending. update then lets the computer act, waits 2.5 s, and calls resolveState and
 * nextState to close and enter states, while paintFrame draws whatever the fields describe. Cards
 * are shorts with the suit in the high nibble and the rank in the low nibble, 127 marks an empty
 * slot, and the scoring helpers at the end share the sortedHand buffer. The constructor and
 * loadAssets must run before startGame, since everything else reads the static fields they set.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static, so the single instance only matters for its constructor, which the rest
 * of the code depends on to set midlet and the screen size.
 */
public final class VideoPokerGame {
    /**
     * Writes into static fields, so creating another instance replaces the host and screen size
     * for all later calls.
     */
    public VideoPokerGame(GameManager midlet, int screenWidth, int screenHeight) {
        VideoPokerGame.midlet = midlet;
        VideoPokerGame.screenWidth = screenWidth;
        VideoPokerGame.screenHeight = screenHeight;
    }

    /**
     * Host that receives loading progress, the return to the menu and the end of the game.
     */
    private static GameManager midlet;
    private static Keys keys;
    private static ScoreTable scores;
    public static SoundPlayer soundPlayer;
    private static GraphicsUtil graphicsHelper;
    private static TextBox messageBox;
    /**
     * Provides random numbers for shuffling and for the
     * computer's decisions
     */
    private static Random random = new Random();
    /**
     * Physical size in pixels of the canvas
     */
    private static int screenWidth;
    private static int screenHeight;
    public static int initialBank = 100;
    private static int loadStage;
    /**
     * Font for the status line, messages and tile prices; paintFrame copies its height into
     * fontHeight.
     */
    private static final Font smallFont = GraphicsUtil.getFont(0, 1, 8);
    /**
     * Set to 0 by setupGame and filled from smallFont by the first paintFrame, so layouts
     * computed before that frame use 0 for the text line.
     */
    private static int fontHeight;
    /**
     * Text record of the betting actions of a round
     */
    private static StringBuffer gameLog = new StringBuffer();
    /**
     * Position and size of the message panel
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * 0 selects the 32-card deck and 1 the 52-card deck; indexes deckSizes.
     */
    private static int deckType;
    /**
     * Picture of the pick screen; releaseStalePicture drops it outside states 5 and 7, and
     * loadPickPicture reloads it when needed.
     */
    private static Image pickPicture;
    private static Image tableImage;
    private static Image cardBorderImage;
    private static Image suitImage;
    private static Image rankImage;
    private static Image buttonImage;
    private static Image chipImage;
    private static Image yesNoImage;
    private static Image handImage;
    private static Image navImage;
    /**
     * Picture shown by the viewer paint; null until loadViewerPicture loads it and cleared by
     * releaseViewerPicture on every menu frame.
     */
    public static Image viewerPicture;
    /**
     * Sprite sheets cut from the images above in loadCardImages; unloadImages clears only the
     * images, and the next loadCardImages rebuilds a sprite whenever it reloads its image.
     */
    private static Sprite suitSprites;
    private static Sprite rankSprites;
    private static Sprite buttonSprites;
    private static Sprite chipSprites;
    private static Sprite navSprites;
    private static Sprite handSprites;
    private static Sprite yesNoSprites;
    /**
     * 1 for the duration of renderFrame, so releaseStalePicture drops the pick picture even in
     * states 5 and 7.
     */
    private static short drawingNow;
    /**
     * Set when renderFrame had to load the background, forcing the following renderFrame to
     * repaint and draw it even if not dirty.
     */
    private static short backgroundLoaded;
    /**
     * Guard set while paintFrame draws; a nested paintFrame returns at once and onKeyPressed
     * ignores game keys while it is 1.
     */
    private static short inputLocked;
    /**
     * Requests a full redraw of the table on the next paintFrame; set by most state changes and
     * cleared at the end of a full redraw unless an image was loaded during it.
     */
    private static short needsRepaint;
    /**
     * Redraw without clearing the screen; paintFrame sets it on every frame while the pick screen
     * is shown.
     */
    private static short forceRedraw;
    /**
     * Set whenever an image is loaded, so paintFrame keeps needsRepaint on for one more frame to
     * draw with it.
     */
    private static short imagesChanged;
    /**
     * Set by resolveState when it restores a saved state from the pick screen, telling update to
     * skip nextState that tick.
     */
    private static short advanceRequested;
    /**
     * Nonzero asks paintFrame to start the card animation: 2 turns cards face up, 1 only resets
     * card faces; cleared by startDealAnim.
     */
    private static short pendingDeal;
    /**
     * 1 while the card-turning animation runs; update pauses the game logic and onKeyPressed only
     * accepts fire, which ends it.
     */
    private static short dealAnimRunning;
    /**
     * Which hand is being turned over by the deal animation
     * (0 = bank, 1 = player)
     */
    private static short dealSide = 0;
    /**
     * Next card position the animation turns on the current side; returns to 0 when a side is
     * finished.
     */
    private static int dealIndex;
    /**
     * Colors of the concentric border drawn around the pick screen
     */
    private static final int[] frameColors = {7348224, 8400896, 9453568, 10506240, 11558912, 11558912, 10506240, 9453568,
            8400896, 7348224};
    /**
     * Outer frame of the pick screen, sized by layoutPicture and placed by layoutPickGrid.
     */
    private static int frameX;
    private static int frameY;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Top-left and size of the picture inside that frame; the 3x3 tile grid starts at imageX,
     * imageY.
     */
    private static int imageX;
    private static int imageY;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * 1 right after a deal, while the bank's cards must stay face down; nextState clears it when
     * the showdown reveals them.
     */
    private static short bankHidden;
    /**
     * Number of chip values, one sprite column per 14 px of the chip sheet; also the frame offset
     * of the highlighted chip images.
     */
    private static int chipColumns;
    private static int chipStackOffset;
    /**
     * Chips the player holds per value, index i matching betSteps[i + 2]; fillChipStacks rebuilds
     * them from playerMoney.
     */
    private static int[] chipStacks;
    /**
     * Left x of each of the five card columns, shared by both rows.
     */
    private static int[] cardX = new int[5];
    /**
     * y of the bank's card row; handBottomY is the player's row below it.
     */
    private static int handTopY;
    private static int handBottomY;
    /**
     * Offset that centres the 15x23 suit sprite inside the card border image.
     */
    private static int cardInsetX;
    private static int cardInsetY;
    /**
     * Table rectangle clamped to the screen; most drawing positions are measured from these edges.
     */
    private static int boxLeft;
    private static int boxTop;
    private static int boxRight;
    private static int boxBottom;
    /**
     * Number of tiles (9) and also the pickSlot value that means the EXIT label has focus.
     */
    private static int lastSlot;
    /**
     * Tile highlighted in the previous frame, repainted in the next one to erase the highlight; -1
     * asks for every tile.
     */
    private static int highlightedSlot;
    /**
     * Tile drawSlotGrid painted last, so the same single tile isn't painted twice in a row.
     */
    private static int lastDrawnSlot;
    /**
     * Price unit of each tile, multiplied by 5 for dollars; -1 once the tile is bought.
     */
    private static short[] slots;
    /**
     * Added to every tile price by buildSlots; grows by one for each completed picture, so later
     * pictures cost more.
     */
    private static short priceOffset;
    /**
     * Tile under the cursor, 0..8 row by row, or lastSlot while EXIT has focus.
     */
    private static int pickSlot;
    /**
     * 1 once every tile of the current picture has been bought.
     */
    private static short pickFinished;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * -1 until loadSounds stores the handles returned by SoundPlayer.load.
     */
    private static int winSoundId = -1;
    private static int loseSoundId = -1;
    /**
     * update toggles blinkState whenever more than 499 ms have passed since this time.
     */
    private static long blinkTimer;
    private static long flipTimer;
    private static short blinkState;
    /**
     * Time of the last accepted fire, star or pound press; these keys are ignored within one
     * second of it.
     */
    private static long lastActionTime;
    /**
     * 1 while a hand is in play; only then does paintFrame draw the table contents and
     * onKeyPressed handle game keys.
     */
    private static short gameActive;
    /**
     * Set only for the fire press that ends the card animation; initCardState then shows the
     * player's cards at once, and in state 3 the bank's as well.
     */
    private static short dealAnimSkipped;
    /**
     * Set by payOut when the player loses with no money left; any later key ends the game.
     */
    private static short gameOver;
    /**
     * Its length, 4, is also the frame of the card back in the suit sprite sheet.
     */
    private static final String[] suitNames = {"Diamonds", "Hearts", "Spade", "Clubs"};
    /**
     * Either highRanks or allRanks; its last index is the ace rank royalFlush tests for.
     */
    private static String[] rankNames;
    /**
     * Ranks of the 32-card deck, so rank 0 is the 7 and rank 7 the ace.
     */
    private static final String[] highRanks = {"7", "8", "9", "10", "Jack", "Queen", "King", "Ace"};
    private static final String[] allRanks = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "Jack", "Queen", "King", "Ace"};
    /**
     * Indexed by playerHandRank and bankHandRank, 0 for no combination up to 9.
     */
    private static final String[] handNames = {"None", "One Pair", "Two Pairs", "Three Of A Kind", "Straight", "Flush",
            "Full House", "Four Of A Kind", "Straight Flush", "Royal Flush"};
    /**
     * First frame of the rank sprites used by the current deck
     */
    private static int rankOffset;
    /**
     * Indexed by deckType: 4 suits of 8 ranks make 32, 4 of 13 make 52.
     */
    private static final short[] deckSizes = {32, 52};
    /**
     * Every card code of the deck in suit order, built by buildDeck and drawn from by
     * fillShuffledDeck.
     */
    private static short[] fullDeck;
    /**
     * Cards are dealt from deckTop downwards, and each dealt slot is overwritten with 127.
     */
    private static short[] shuffledDeck;
    /**
     * Five card codes; sortCards sorts in place and returns the same array, so reassigning the
     * result keeps the reference.
     */
    private static short[] playerHand = new short[5];
    /**
     * 1 if the card at that position is drawn; cards marked for exchange are set to 0 so they show
     * only the border until replaced.
     */
    private static short[] playerCardEnabled = new short[5];
    /**
     * 1 shows the card back, 0 the face; the animation changes these flags one card at a time.
     */
    private static short[] playerCardFlipped = new short[5];
    private static short[] bankHand = new short[5];
    private static short[] bankCardEnabled = new short[5];
    private static short[] bankCardFlipped = new short[5];
    /**
     * Sorted working copy of a hand used by the hand evaluation
     */
    private static short[] sortedHand = new short[5];
    /**
     * Index of the next card to be dealt from the shuffled deck
     */
    private static short deckTop;
    /**
     * Bit i set marks card i to be replaced in the draw; toggleExchange never lets more than four
     * bits be set.
     */
    private static short playerExchangeMask;
    private static short bankExchangeMask;
    /**
     * Number of cards the bank replaced, counted before the masks are cleared, for its draw
     * message.
     */
    private static short bankDrawCount;
    /**
     * Current phase of a round: 0 first betting, 1 draw, 2 second betting,
     * 3 showdown, 4 payout, 5 picture pick, 6 end of round, 7 leaving the pick screen
     */
    private static short gameState;
    /**
     * State to return to when the pick screen closes; 6 means the round ends instead.
     */
    private static short savedState;
    /**
     * Set when the current state is finished; update then runs resolveState and nextState.
     */
    private static short stateAdvance;
    /**
     * Direction of the card animation: 2 turns cards face up, 0 turns them face down, 1 is idle.
     */
    private static short animPhase;
    /**
     * Actions already taken in the current betting state, counted by endTurn; 0 means nobody has
     * acted yet.
     */
    private static short bettingRound;
    /**
     * Index into betSteps of the action being chosen: 0 check or call, 1 fold, 2..6 chip values.
     */
    private static short betIndex;
    /**
     * 0 = check/call, 127 = fold, the rest are chip values
     */
    private static final short[] betSteps = {0, 127, 5, 10, 15, 20, 25};
    /**
     * Index and amount of the previous turn's action, read by the next actor to know what must be
     * called.
     */
    private static short lastBetIndex;
    private static short playerFolded;
    private static short bankFolded;
    /**
     * 0 tie, 1 player wins, 2 bank wins; set by evaluateHands.
     */
    private static short handWinner;
    /**
     * Category index into handNames; the matching score is the rank returned by the scoring helper
     * that matched.
     */
    private static short playerHandRank;
    private static short playerHandScore;
    private static short bankHandRank;
    private static short bankHandScore;
    /**
     * Top-left of the fixed 128 x 128 table; negative on screens smaller than the table.
     */
    private static int boxX;
    private static int boxY;
    /**
     * Position of each chip stack relative to the first, filled by layoutBox.
     */
    private static int[] chipOffsetsX;
    private static int[] chipOffsetsY;
    /**
     * Amount the current actor moves into a raise, capped at 250; it reaches potAmount only when
     * fire commits it.
     */
    private static int betAmount;
    private static int lastBetAmount;
    /**
     * Money in the middle; a tie leaves it in place for the next hand because newHand doesn't
     * clear it.
     */
    private static int potAmount;
    /**
     * Values shown in the status line last time; a difference makes paintFrame rebuild the text.
     */
    private static int lastPotAmount;
    private static int playerMoney;
    private static int lastPlayerMoney;
    /**
     * Starts at 10000 and is not limited by the player's rules except through chooseComputerBet's
     * checks.
     */
    private static int bankMoney;
    /**
     * Records whether adjustBet has taken the previous bet out of playerMoney (1) or given it back
     * (0), so each adjustment happens once.
     */
    private static short raiseDirection;
    /**
     * Picture the pick screen works on, 0..5; loadPickPicture wraps larger values to 0.
     */
    private static short pictureIndex;
    /**
     * 1 draws the message in yellow for the player's prompt, 0 in red for the bank's messages.
     */
    private static short messageHighlight;
    /**
     * Card position 0..4 under the draw cursor, clamped at both ends.
     */
    private static short cardCursor;
    /**
     * 1 while the bank's turn or a result message is pending; update lets the computer act once
     * and then waits.
     */
    private static short messagePending;
    /**
     * 1 during the 2.5 s pause after the computer acted, timed from computerTimer.
     */
    private static short computerWaiting;
    private static long computerTimer;
    private static short handCount;
    private static String playerStatus;
    private static String potStatus;
    private static String messageText;
    private static short statusDirty;
    private static int statusHeight;
    private static String statusText;
    /**
     * 1 while the EXIT label of the pick screen has focus instead of a tile.
     */
    private static short exitFocused;
    /**
     * Arrow drawn highlighted in the viewer: 1 left, 2 right, 0 none; reset 500 ms after a press.
     */
    private static short navDirection;
    private static long navTimer;
    /**
     * Current answer of the last-money question: 1 yes (left), 0 no (right).
     */
    private static short keepLastMoney;
    private static short offerLastMoney;
    /**
     * What the bank put into the pot this hand through its own bets and calls, not the blind;
     * added to GameManager.winnings when the player wins.
     */
    private static int bankContribution;
    /**
     * Set when fire is pressed in the draw with no card marked; the next left, right or fire
     * answers the yes/no prompt.
     */
    private static short exitConfirmPending;
    private static short exitConfirmed = 0;
    /**
     * Seed names for the score table, one score each from initHighScores.
     */
    private static final String[] playerNames = {"LULU", "SARA", "TANJA", "MANDY", "SANDY", "LUCY", "ANNE", "TINA", "CONNY",
            "NICKY"};
    /**
     * Each row is compared by recordKey with the newest entries of keyHistory.
     */
    private final static short[][] cheatCodes = {
        {52, 52, 56, 51, 54, 54, 54, 51, 57},   // sets the player's money to 1000
        {52, 52, 56, 51, 55, 52, 57}            // unlocks all pictures
    };
    /**
     * Last 11 key codes, oldest first, long enough for every row of cheatCodes.
     */
    private static short[] keyHistory = new short[11];
    /**
     * Set to 1 once any row of cheatCodes matches; returnToMenu then reports 0 winnings. startGame
     * clears it.
     */
    private static short cheatUsed;
    /**
     * Start of the game banner's timer; set by startGame and resumeGame.
     */
    private static long gameBannerTimer;
    private static short gameBannerAnimating;
    /**
     * Start of the viewer banner's timer; handleKey restarts it on every picture change.
     */
    public static long pictureTimer;
    public static short pictureAnimating;

    /**
     * Requests garbage collection and sleeps 100 ms so memory from dropped images can be reclaimed
     * before the next load; an interrupted sleep just ends early.
     */
    private static void gcPause() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Allows the system to adjust the screen size
     *
     * @param width Screen width in pixels
     * @param height Screen height in pixels
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Seeds the score table with the ten names at 100, 200 ... 1000 and saves it; it reads the
     * table from GameManager itself rather than relying on loadAssets.
     */
    public static void initHighScores() {
        scores = GameManager.scoreTable;
        for (int i = 0; i < playerNames.length; i++) {
            scores.addScore(playerNames[i], 100 * (i + 1));
        }
        scores.save();
    }

    /**
     * Copies the shared helpers from GameManager into static fields, loads the sounds and reports
     * 80, 90 and 100 percent progress; resumeGame calls messageBox.clear without a null check, so
     * this must have run first.
     */
    public static void loadAssets() {
        scores = GameManager.scoreTable;
        soundPlayer = GameManager.soundPlayer;
        keys = GameManager.keys;
        graphicsHelper = GameManager.graphicsUtil;
        messageBox = GameManager.textBox;
        midlet.setLoadingProgress(80, "[loading Sound]");
        loadSounds();
        midlet.setLoadingProgress(90, "[init Game]");
        gcPause();
        midlet.setLoadingProgress(100, "");
    }

    /**
     * @param deckType 0 for the 32 card deck, 1 for the 52 card deck
     */
    public static void startGame(int deckType) {
        // Clears the cheat marker, so only sequences typed during this game zero the reported
        // score.
        cheatUsed = 0;
        loadStage = 0;
        GraphicsUtil.setMode(GameManager.GAME);
        setStage(loadStage + 1);
        // Old decks are dropped before the pause so their memory can be collected before the new
        // arrays are allocated.
        fullDeck = null;
        shuffledDeck = null;
        gcPause();
        // Discards any key state left over from the menu.
        Keys.keyState = 0;
        // Restarts the game banner; drawGameBanner begins sliding it away 7.5 s after this.
        gameBannerTimer = System.currentTimeMillis();
        VideoPokerGame.deckType = deckType;
        fullDeck = new short[deckSizes[deckType]];
        shuffledDeck = new short[deckSizes[deckType]];
        buildDeck();
        // The question about the last game's money is offered only when both the saved money and
        // the winnings are positive; while it is open, setupGame doesn't deal and the answer in
        // onKeyPressed calls newHand.
        offerLastMoney = GameManager.savedMoney > 0 && GameManager.winnings > 0 ? (short) 1 : (short) 0;
        setupGame();
    }

    /**
     * Stops the sound and drops the table images; resumeGame reloads them and forces a full
     * redraw.
     */
    public static void pauseGame() {
        if (soundPlayer != null) {
            SoundPlayer.stop();
            GameManager.soundPlaying = 0;
        }
        unloadImages();
    }

    public static void resumeGame() {
        Keys.keyState = 0;
        messageBox.clear();
        gameBannerTimer = System.currentTimeMillis();
        // Frees the menu background before the card images are loaded again.
        releaseBackground();
        loadCardImages();
        updateMessage();
        needsRepaint = 1;
    }

    private static void setStage(int stage) {
        loadStage = stage;
        gcPause();
    }

    /**
     * Draws a menu frame: a black screen, the centred background image and a striped band starting
     * at row y - 1, and returns 0 on every path. It also saves changed money and releases both the
     * viewer picture and the pick picture.
     */
    public static int renderFrame(Graphics g, boolean dirty, int y) {
        drawingNow = 1;
        // Any sound still playing when a menu frame is drawn is stopped.
        if (soundPlayer != null && GameManager.soundPlaying == 1) {
            SoundPlayer.stop();
            GameManager.soundPlaying = 0;
        }
        // Money is written to the saved settings whenever it changed during an active game, but
        // only once some winnings exist.
        if (gameActive == 1 && GameManager.currentMoney != playerMoney && GameManager.winnings > 0) {
            GameManager.currentMoney = playerMoney;
            GameManager.savedMoney = playerMoney;
            GameManager.saveSettings();
        }
        // Both pictures are released here; drawingNow makes releaseStalePicture drop the pick
        // picture even in states 5 and 7.
        releaseViewerPicture();
        releaseStalePicture();
        // On the frame that loads the background only black is drawn; backgroundLoaded then forces
        // the next frame to repaint with the image.
        if (dirty || backgroundLoaded == 1) {
            backgroundLoaded = 0;
            int wx = 0;
            int wy = 0;
            int w = 0;
            int h = 0;
            GraphicsUtil.setColor(g, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (GameManager.backgroundImage == null) {
                GameManager.backgroundImage = GraphicsUtil.loadImage("/m.jpg");
                backgroundLoaded = 1;
            } else {
                w = GameManager.backgroundImage.getWidth();
                h = GameManager.backgroundImage.getHeight();
                wx = (screenWidth - w) / 2;
                wy = (screenHeight - h) / 2;
                GraphicsUtil.drawImage(g, GameManager.backgroundImage, wx, wy, 0);
            }
            // The band's height is h - (wy - (y - 1)); for h = 200, wy = 10 and y = 101 that gives
            // 290 rows from row 100, clipped by fillStripedRect to that rectangle.
            fillStripedRect(g, wx, y - 1, w, h - (wy - (y - 1)), 0);
        }
        // fillStripedRect leaves the clip on the table box, so the full screen is restored for the
        // caller.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawingNow = 0;
        return 0;
    }

    /**
     * Draws the picture viewer: the picture framed in black and white, arrows when more than one
     * picture is unlocked, a notice when none is, and the banner on top. Missing images are loaded
     * over successive calls: first the picture, then the arrow image, then its sprite.
     */
    public static void paint(Graphics g) {
        GraphicsUtil.setColor(g, 0x503010);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (viewerPicture != null) {
            GraphicsUtil.drawImage(g, viewerPicture, 0, 0, 3);
            GraphicsUtil.setColor(g, 0x000000);
            g.drawRect((screenWidth - viewerPicture.getWidth()) / 2, (screenHeight - viewerPicture.getHeight()) / 2,
                    viewerPicture.getWidth(), viewerPicture.getHeight());
            GraphicsUtil.setColor(g, 0xffffff);
            g.drawRect((screenWidth - viewerPicture.getWidth()) / 2 - 2, (screenHeight - viewerPicture.getHeight()) / 2 - 2,
                    viewerPicture.getWidth() + 4, viewerPicture.getHeight() + 4);
            // Bits 4-7 of unlockedPictures hold the highest unlocked picture index, so the arrows
            // appear only when it is above 0.
            if (navSprites != null && (GameManager.unlockedPictures >> 4 & 0xf) > 0) {
                navSprites.setFrame(navDirection == 1 ? 1 : 0);
                // Each 14 px arrow is centred in the margin beside the picture. Example: a 176 px
                // screen and a 120 px picture leave a 28 px margin, so the left arrow is at x 7
                // and the right one at 176 - 7 - 14 = 155.
                navSprites.setPosition(((screenWidth - viewerPicture.getWidth()) / 2 - 14) / 2, (screenHeight - 22) / 2);
                navSprites.paint(g);
                // The pressed arrow uses the other frame of its pair (1 instead of 0 on the left,
                // 3 instead of 2 on the right).
                navSprites.setFrame(navDirection == 2 ? 3 : 2);
                navSprites.setPosition(screenWidth - ((screenWidth - viewerPicture.getWidth()) / 2 - 14) / 2 - 14,
                        (screenHeight - 22) / 2);
                navSprites.paint(g);
            } else if (navImage == null) {
                navImage = GraphicsUtil.loadImage("/navicards.png");
            } else {
                navSprites = new Sprite(navImage, 14, 22);
            }
            // the arrow highlight is shown for half a second
            if (System.currentTimeMillis() - navTimer > 500L) {
                navDirection = 0;
            }
        } else if (GameManager.unlockedPictures != -1) {
            loadViewerPicture();
        } else {
            GraphicsUtil.setFont(g, smallFont);
            fontHeight = smallFont.getHeight();
            int wy = (screenHeight - fontHeight * 2) / 2 - 2;
            int w = screenWidth;
            int h = fontHeight * 2 + 4;
            GraphicsUtil.setColor(g, 0xffffff);
            messageText = "No Picture Unlocked";
            drawTextBox(g, messageText, 0, wy, w, wy + h);
        }
        drawPictureBanner(g);
    }

    /**
     * Releases the viewer picture and its arrow image and sprite; renderFrame calls this on every
     * menu frame.
     */
    private static void releaseViewerPicture() {
        if (viewerPicture != null) {
            viewerPicture = null;
            navImage = null;
            navSprites = null;
            gcPause();
        }
    }

    /**
     * Key handling of the picture viewer
     */
    public static void handleKey(int key) {
        // Left steps back and wraps from 0 to the highest unlocked index in bits 4-7; right wraps
        // past that index to 0. Example: highest index 3 and shownPicture 0, left shows picture 3.
        if (Keys.isLeft(key)) {
            if (--GameManager.shownPicture < 0) {
                GameManager.shownPicture = (short) (GameManager.unlockedPictures >> 4 & 0xf);
            }
            loadViewerPicture();
            navDirection = 1;
            navTimer = System.currentTimeMillis();
            // Every change restarts the viewer banner so it shows again for 7.5 s.
            pictureTimer = System.currentTimeMillis();
            pictureAnimating = 0;
            return;
        }
        if (Keys.isRight(key)) {
            if (++GameManager.shownPicture > (GameManager.unlockedPictures >> 4 & 0xf)) {
                GameManager.shownPicture = 0;
            }
            loadViewerPicture();
            navDirection = 2;
            navTimer = System.currentTimeMillis();
            pictureTimer = System.currentTimeMillis();
            pictureAnimating = 0;
            return;
        }
        if (Keys.isExit(key)) {
            midlet.showMenu();
        }
    }

    /**
     * Marks the current picture as unlocked and saves it
     */
    private static void unlockPicture() {
        // unlockedPictures keeps the highest unlocked index in bits 4-7 and the latest unlocked
        // one in bits 0-3. Example: 0x31 with pictureIndex 4 becomes 0x40 because 4 > 3, then
        // 0x44; with pictureIndex 2 it becomes 0x32. The initial -1 is replaced by the index in
        // both nibbles.
        if (GameManager.unlockedPictures == -1 || GameManager.shownPicture != pictureIndex) {
            if (GameManager.unlockedPictures == -1 || pictureIndex > (GameManager.unlockedPictures >> 4 & 0xf)) {
                GameManager.unlockedPictures = pictureIndex;
                GameManager.unlockedPictures <<= 4;
            }
            GameManager.unlockedPictures &= 0xf0;
            GameManager.unlockedPictures |= pictureIndex;
            GameManager.saveSettings();
            // setupGame takes shownPicture + 1 as the next picture, so this moves the next game
            // on to the following picture.
            GameManager.shownPicture = pictureIndex;
        }
    }

    /**
     * Loads the viewer picture named by shownPicture if anything is unlocked; an index outside
     * 0..5 is reset to 0 without loading, so the next paint call loads picture 0.
     */
    public static void loadViewerPicture() {
        if (GameManager.unlockedPictures != -1) {
            if (GameManager.shownPicture >= 0 && GameManager.shownPicture < 6) {
                viewerPicture = GraphicsUtil.loadImage("/image" + GameManager.shownPicture);
            } else {
                GameManager.shownPicture = 0;
            }
            gcPause();
        }
    }

    /**
     * Pushes the key into the history and compares the newest entries with each row of cheatCodes;
     * a match applies its effect and sets cheatUsed, which later zeroes the reported winnings.
     */
    private static void recordKey(int key) {
        int i;
        int j;
        // Shifts everything one place towards index 0; after the loop i is the last index, where
        // the new key goes.
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (short) key;
        for (int c = 0; c < cheatCodes.length; c++) {
            for (j = 0; j < cheatCodes[c].length; j++) {
                // A row of length n is compared with the last n history entries; j reaches n only
                // if every key matched.
                if (cheatCodes[c][j] != keyHistory[keyHistory.length - cheatCodes[c].length + j]) {
                    break;
                }
            }
            if (j == cheatCodes[c].length) {
                switch (c) {
                    case 0:
                        // Money becomes 1000 and the chip stacks are rebuilt to match it.
                        playerMoney = 1000;
                        fillChipStacks(playerMoney, (short) 1);
                        break;
                    case 1:
                        // Bits 4-7 become 5, which unlocks pictures 0..5 in the viewer; bits 0-3
                        // take the current pictureIndex.
                        GameManager.unlockedPictures = 5;
                        GameManager.unlockedPictures <<= 4;
                        GameManager.unlockedPictures &= 0xf0;
                        GameManager.unlockedPictures |= pictureIndex;
                        break;
                    default:
                        break;
                }
                cheatUsed = 1;
            }
        }
    }

    /**
     * Routes a key by the layer that currently owns input, in this order: game over, the
     * last-money question, the exit confirmation, the card animation, the computer's turn, star or
     * pound for the pick screen, and finally applyKeyAction. Every key is first recorded for the
     * sequences in cheatCodes.
     */
    public static void onKeyPressed(int key) {
        recordKey(key);
        // After game over any key leaves the game.
        if (gameOver == 1) {
            returnToMenu();
            return;
        }
        // question whether to continue with the money of the last game
        if (offerLastMoney == 1) {
            // Left selects yes and right no; fire applies the answer and deals the first hand.
            if (Keys.isLeft(key)) {
                keepLastMoney = 1;
            } else if (Keys.isRight(key)) {
                keepLastMoney = 0;
            } else if (Keys.isFire(key)) {
                offerLastMoney = 0;
                if (keepLastMoney == 1) {
                    playerMoney = GameManager.savedMoney;
                    GameManager.currentMoney = playerMoney;
                } else {
                    // Answering no stores 100 as saved money and clears winnings, so this game
                    // doesn't continue the old total.
                    GameManager.savedMoney = 100;
                    GameManager.currentMoney = 0;
                    GameManager.winnings = 0;
                    GameManager.saveSettings();
                }
                keepLastMoney = 0;
                newHand();
            }
            needsRepaint = 1;
            return;
        }
        // Keys arriving while paintFrame draws are dropped, as is everything while no hand is
        // active.
        if (gameActive == 1 && inputLocked == 0) {
            // Fire on yes replays the key through applyKeyAction, whose draw branch now finds
            // exitConfirmed set and ends the draw with no card exchanged.
            if (exitConfirmPending == 1) {
                if (Keys.isLeft(key)) {
                    exitConfirmed = 1;
                } else if (Keys.isRight(key)) {
                    exitConfirmed = 0;
                } else if (Keys.isFire(key)) {
                    exitConfirmPending = 0;
                    if (exitConfirmed == 1) {
                        applyKeyAction(key);
                    }
                }
                needsRepaint = 1;
                return;
            }
            dealAnimSkipped = 0;
            // During the animation only fire counts, at most once a second, and it ends the
            // animation at once. With dealAnimSkipped set, initCardState shows the player's cards
            // and, in state 3, the bank's; states 0 and 2 sort the player's hand and fall through
            // to that call.
            if (dealAnimRunning == 1) {
                if (Keys.isFire(key)) {
                    if ((System.currentTimeMillis() - lastActionTime) < 1000L) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    dealAnimSkipped = 1;
                    switch (gameState) {
                        case 0:
                        case 2:
                            playerHand = sortCards(playerHand);
                        case 3:
                            initCardState();
                            break;
                        default:
                            break;
                    }
                    dealAnimRunning = 0;
                }
                needsRepaint = 1;
                return;
            }
            // While the bank's message is up in states 3 to 5, a key only shortens the wait:
            // taking 2500 ms off computerTimer lets update's timeout pass on its next call.
            if (messagePending == 1) {
                // skip the rest of the computer's waiting time
                if (gameState > 2 && gameState < 6 && computerWaiting == 1) {
                    computerTimer -= 2500L;
                }
                needsRepaint = 1;
                return;
            }
            // Star or pound opens the pick screen from any play state and remembers that state; on
            // the pick screen they close it through state 7.
            if (gameState != 5) {
                if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
                    if ((System.currentTimeMillis() - lastActionTime) < 1000L) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    savedState = gameState;
                    gameState = 5;
                    setupPickScreen();
                    needsRepaint = 1;
                    return;
                }
            } else if (gameState == 5 && (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND)) {
                // Saved states 5 and 7 have no play to return to, so the round ends instead.
                if (savedState == 5 || savedState == 7) {
                    savedState = 6;
                }
                gameState = 7;
                // stateAdvance makes update call resolveState, which restores savedState or ends
                // the round.
                stateAdvance = 1;
                updateMessage();
                return;
            }
            applyKeyAction(key);
            needsRepaint = 1;
        }
    }

    /**
     * Runs one game tick. It toggles the blink phase every 500 ms and, while a hand is active and
     * no animation runs, either rebalances the pending call (player's turn) or lets the computer
     * act once, waits 2.5 s and shows the next prompt. A finished state is then resolved and the
     * next one entered.
     */
    public static void update() {
        // The pick picture is freed as soon as the pick screen isn't active.
        releaseStalePicture();
        if ((System.currentTimeMillis() - blinkTimer) > 499L) {
            blinkState ^= 1;
            blinkTimer = System.currentTimeMillis();
        }
        if (gameActive == 1 && gameOver == 0 && pendingDeal == 0 && dealAnimRunning == 0) {
            // messagePending 0 is the player's turn; 1 with no wait running means the computer
            // hasn't acted yet.
            if (messagePending == 0) {
                adjustBet();
            } else if (computerWaiting == 0) {
                computerAct((short) 0);
            }
            if (computerWaiting == 1) {
                // 2.5 s after the computer acted its message gives way to the player's prompt,
                // unless the state is about to advance, which sets its own message.
                if ((System.currentTimeMillis() - computerTimer) > 2500L) {
                    messagePending = 0;
                    computerWaiting = 0;
                    if (stateAdvance == 0) {
                        updateMessage();
                    }
                }
            } else if (stateAdvance == 1) {
                advanceRequested = 0;
                // When resolveState has restored a saved state from the pick screen, nextState is
                // skipped, since it would rerun that state's setup, such as resetting bettingRound
                // and the card flags.
                resolveState();
                if (advanceRequested == 1) {
                    updateMessage();
                    return;
                }
                nextState();
                updateMessage();
            }
        }
        // The end-of-round state is resolved even while gameActive is 0; resolveState there starts
        // the next hand unless the game is over.
        if (gameState == 6 && messagePending == 0) {
            resolveState();
        }
    }

    /**
     * Draws the yes/no buttons near the bottom of the table
     */
    private static void drawYesNoPrompt(Graphics g, short state, short fill) {
        // Two 19 px buttons 20 px apart span 58 px; wx centres them across the table, so a 128 px
        // table gives wx = 35, and wy places them 5 px above the bottom.
        int wx = (boxRight - boxLeft - 58) / 2;
        int wy = boxBottom - boxTop - 19 - 5;
        if (fill == 1) {
            fillStripedRect(g, boxLeft, boxTop + wy - 5, boxRight, 29, 0);
        } else {
            GraphicsUtil.setColor(g, 0x000000);
            g.drawRect(boxLeft, boxTop + wy - 5, boxRight, 29);
        }
        // The first call after an unload loads the images and skips drawing for this frame.
        if (yesNoSprites == null) {
            loadCardImages();
            return;
        }
        // The two answers use different frame pairs, so the selected button is drawn with the
        // other frame of its pair.
        if (state == 0) {
            yesNoSprites.setFrame(0);
            yesNoSprites.setPosition(boxLeft + wx, boxTop + wy);
            yesNoSprites.paint(g);
            yesNoSprites.setFrame(3);
        } else {
            yesNoSprites.setFrame(1);
            yesNoSprites.setPosition(boxLeft + wx, boxTop + wy);
            yesNoSprites.paint(g);
            yesNoSprites.setFrame(2);
        }
        yesNoSprites.setPosition(boxLeft + wx + 19 + 20, boxTop + wy);
        yesNoSprites.paint(g);
    }

    private static void clearScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills the table green, then draws the table image over it; until that image is loaded only
     * the green area shows.
     */
    private static void drawTable(Graphics g) {
        GraphicsUtil.setColor(g, 0x0b6e1c);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        if (tableImage == null) {
            loadCardImages();
            return;
        }
        GraphicsUtil.drawImage(g, tableImage, boxX, boxY, 0);
    }

    /**
     * Draws the play area
     *
     * @param g Graphics context reference
     * @param clear Indicates the whole frame should be redrawn
     */
    public static boolean paintFrame(Graphics g, boolean clear) {
        // Returns false on every path. A call made while another is still drawing returns at once.
        if (inputLocked == 1) {
            return false;
        }
        inputLocked = 1;
        // The animation, the pick screen and the game-over notice are redrawn every frame; the
        // pick screen redraws without clearing the screen.
        if (dealAnimRunning == 1) {
            needsRepaint = 1;
        }
        if (gameState == 5) {
            forceRedraw = 1;
        }
        if (gameOver == 1) {
            needsRepaint = 1;
        }
        // Frames with nothing to redraw go straight to the banner.
        if (clear || needsRepaint == 1 || forceRedraw == 1) {
            GraphicsUtil.setFont(g, smallFont);
            fontHeight = smallFont.getHeight();
            if (clear || needsRepaint == 1) {
                clearScreen(g);
            }
            setClipToBox(g);
            if (clear || needsRepaint == 1) {
                drawTable(g);
            }
            if (gameActive == 1) {
                // Status strings are rebuilt only when the shown value changed; statusDirty asks
                // for the combined line to be measured again.
                if (clear || needsRepaint == 1 || playerMoney != lastPlayerMoney) {
                    lastPlayerMoney = playerMoney;
                    playerStatus = "Player: $" + playerMoney;
                    statusDirty = 1;
                }
                if (clear || needsRepaint == 1 || potAmount != lastPotAmount) {
                    lastPotAmount = potAmount;
                    potStatus = "Pot: $" + potAmount;
                    statusDirty = 1;
                }
                // gameState != 5 makes this true on every redraw outside the pick screen, so the
                // status line, cards and bet panel are always repainted there.
                if (clear || needsRepaint == 1 || statusDirty == 1 || gameState != 5) {
                    if (statusDirty == 1) {
                        statusDirty = 0;
                        statusText = playerStatus + "   " + potStatus;
                        // shorter labels when the status line doesn't fit
                        if (smallFont.stringWidth(statusText) > boxWidth) {
                            playerStatus = "Pl: $" + playerMoney;
                            potStatus = "Pt: $" + potAmount;
                        }
                    }
                    GraphicsUtil.setColor(g, 0xffffff);
                    statusHeight = fontHeight + 3;
                    // The status box is fontHeight + 3 px high at the bottom of the table, with
                    // each label 1 px above its bottom.
                    g.drawRect(boxLeft, boxBottom - statusHeight, boxRight - boxLeft - 1, statusHeight - 1);
                    GraphicsUtil.drawString(g, playerStatus, boxLeft + 2, boxBottom - fontHeight - 1, 0);
                    GraphicsUtil.drawString(g, potStatus, boxRight - smallFont.stringWidth(potStatus) - 2,
                            boxBottom - fontHeight - 1, 0);
                    drawCards(g);
                    // ty is one and a half font heights, which keeps the buttons and chips above
                    // the status line.
                    drawBetPanel(g, fontHeight + fontHeight / 2);
                }
                // A deal requested by nextState becomes a running animation here, on a drawing
                // frame.
                if (pendingDeal != 0) {
                    startDealAnim();
                }
                if (dealAnimRunning == 1) {
                    // The animation advances once per full redraw; needsRepaint is set every frame
                    // while it runs, so that is every frame.
                    if (clear || needsRepaint == 1) {
                        animateDeal();
                    }
                    // When the animation has just ended, imagesChanged keeps one more full redraw
                    // so the final card faces are painted.
                    if (dealAnimRunning == 0) {
                        imagesChanged = 1;
                    }
                } else if (clear || needsRepaint == 1 || forceRedraw == 1) {
                    switch (gameState) {
                        case 5:
                            drawPickScreen(g, clear);
                            break;
                        default:
                            if (gameState != 6 && gameOver == 0) {
                                drawMessageBox(g);
                            }
                            // applyKeyAction never lets betAmount exceed 250, so this notice shows
                            // exactly when the limit is reached.
                            if (betAmount >= 250) {
                                int wx = boxLeft;
                                int wy = (screenHeight - fontHeight * 2) / 2 - 2;
                                int w = boxRight - boxLeft;
                                int h = fontHeight * 2 + 4;
                                GraphicsUtil.setColor(g, 0xff0000);
                                g.fillRect(wx, wy, w - 1, h);
                                GraphicsUtil.setColor(g, 0xffffff);
                                g.drawRect(wx, wy, w - 1, h);
                                GraphicsUtil.setColor(g, 0xffffff);
                                messageText = "Bet Limit Reached: $" + 250;
                                drawTextBox(g, messageText, wx, wy, wx + w, wy + h);
                            }
                            if (exitConfirmPending == 1) {
                                drawYesNoPrompt(g, exitConfirmed, (short) 1);
                            }
                            break;
                    }
                }
            } else if (offerLastMoney == 1) {
                panelHeight = (boxBottom - boxTop) / 2;
                fillStripedRect(g, panelX, panelY, panelWidth, panelHeight * 2, 0);
                messageText = "Use money from last game?\n$" + GameManager.savedMoney;
                GraphicsUtil.setColor(g, 0xffffff);
                drawTextBox(g, messageText, panelX, panelY, panelX + panelWidth, panelY + panelHeight);
                drawYesNoPrompt(g, keepLastMoney, (short) 0);
            }
            if (gameOver == 1) {
                int wx = boxLeft;
                int wy = (screenHeight - fontHeight * 2) / 2 - 2;
                int w = boxRight - boxLeft;
                int h = fontHeight * 2 + 4;
                GraphicsUtil.setColor(g, 0xff0000);
                g.fillRect(wx, wy, w - 1, h);
                GraphicsUtil.setColor(g, 0xffffff);
                g.drawRect(wx, wy, w - 1, h);
                // the message blinks
                if (blinkState == 1) {
                    GraphicsUtil.setColor(g, 0xffffff);
                    drawTextBox(g, "Game Over", wx, wy, wx + w, wy + h);
                }
            }
            forceRedraw = 0;
            // A full redraw clears needsRepaint unless an image was loaded during it; then the
            // next frame redraws again.
            needsRepaint = imagesChanged == 0 ? (short) 0 : (short) 1;
            imagesChanged = 0;
        }
        inputLocked = 0;
        // The banner is drawn after the guard is released, on every call.
        drawGameBanner(g);
        return false;
    }

    /**
     * Draws the banner that slides out of the screen after a while
     */
    private static void drawGameBanner(Graphics g) {
        // The banner stays in place for 7.5 s after gameBannerTimer, then moves down 1 px every
        // 125 ms and is no longer drawn once the offset exceeds its height. Example: 8 s after the
        // start the offset is 500 / 125 = 4.
        int by = 0;
        long ms;
        if ((ms = System.currentTimeMillis() - gameBannerTimer) > 7500L) {
            by = (int) ((ms - 7500L) / 125L);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (by != 0) {
            if (by < GameManager.bannerHeight || gameBannerAnimating == 1) {
                gameBannerAnimating = 0;
            }
            if (by > GameManager.bannerHeight) {
                return;
            }
        }
        GraphicsUtil.setFont(g, GameManager.bannerFont);
        GraphicsUtil.setColor(g, 0xff0000);
        g.fillRoundRect(GameManager.bannerX, GameManager.bannerY + by, GameManager.bannerTextWidth + GameManager.bannerPadding,
                GameManager.bannerHeight, 5, 5);
        GraphicsUtil.setColor(g, 0xffffff);
        GraphicsUtil.drawString(g, GameManager.bannerText,
                screenWidth - GameManager.bannerTextWidth - GameManager.bannerPadding / 2,
                2 + screenHeight - GameManager.bannerHeight + by, 0);
        gameBannerAnimating = 1;
        // Each drawn banner frame requests a full redraw, so the table is repainted every frame
        // until the banner has slid away.
        needsRepaint = 1;
    }

    /**
     * Same sliding banner for the picture viewer, timed by pictureTimer; unlike the game banner it
     * doesn't request a table redraw.
     */
    private static void drawPictureBanner(Graphics g) {
        int by = 0;
        long ms;
        if ((ms = System.currentTimeMillis() - pictureTimer) > 7500L) {
            by = (int) ((ms - 7500L) / 125L);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (by != 0) {
            if (by < GameManager.bannerHeight || pictureAnimating == 1) {
                pictureAnimating = 0;
            }
            if (by > GameManager.bannerHeight) {
                return;
            }
        }
        GraphicsUtil.setFont(g, GameManager.bannerFont);
        GraphicsUtil.setColor(g, 0xff0000);
        g.fillRoundRect(GameManager.bannerX, GameManager.bannerY + by, GameManager.bannerTextWidth + GameManager.bannerPadding,
                GameManager.bannerHeight, 5, 5);
        GraphicsUtil.setColor(g, 0xffffff);
        GraphicsUtil.drawString(g, GameManager.bannerText,
                screenWidth - GameManager.bannerTextWidth - GameManager.bannerPadding / 2,
                2 + screenHeight - GameManager.bannerHeight + by, 0);
        pictureAnimating = 1;
    }

    /**
     * Winnings are read before the saved settings are cleared, so the value reported to endGame
     * survives the reset.
     */
    private static void returnToMenu() {
        int lastWinnings = GameManager.winnings;
        GameManager.savedMoney = 0;
        GameManager.winnings = 0;
        GameManager.saveSettings();
        SoundPlayer.stop();
        GameManager.soundPlaying = 0;
        // a game with cheats scores nothing
        midlet.endGame(true, cheatUsed == 1 ? 0 : lastWinnings);
    }

    /**
     * Moves the previous actor's bet between playerMoney and the pending call on each tick, so the
     * shown money is what the player would have after the chosen action. On check in the first
     * action or on fold the bet is given back; on call or a chip it is taken out. Example: the
     * bank bet 15 and the player has 80; on call the money shows 65, moving to fold shows 80
     * again.
     */
    private static void adjustBet() {
        int money;
        if (betIndex == 0 && bettingRound < 1 || betIndex == 1) {
            if (raiseDirection != 1) {
                return;
            }
            raiseDirection = 0;
            money = playerMoney + lastBetAmount;
        } else {
            if (raiseDirection != 0) {
                return;
            }
            raiseDirection = 1;
            money = playerMoney - lastBetAmount;
        }
        playerMoney = money;
        fillChipStacks(playerMoney, (short) 1);
        needsRepaint = 1;
    }

    /**
     * Applies one key to the current state: in betting, left and right choose check, fold or a
     * chip value while up and down move chips between the stacks and the bet; in the draw, the
     * arrows move the cursor or mark a card; on the pick screen, the arrows move over the 3x3 grid
     * and EXIT. Fire commits, after which endTurn records the action and the bank's turn begins
     * unless the state is finishing.
     */
    private static void applyKeyAction(int keyCode) {
        if (Keys.isDown(keyCode)) {
            switch (gameState) {
                case 0:
                case 2:
                    // Down returns one chip of the selected value from the bet to its stack.
                    if (betIndex >= 2 && betAmount - betSteps[betIndex] >= 0) {
                        chipStacks[betIndex - 2]++;
                        playerMoney += betSteps[betIndex];
                        betAmount -= betSteps[betIndex];
                    }
                    break;
                case 1:
                    playerExchangeMask = toggleExchange(playerExchangeMask, cardCursor);
                    break;
                case 5:
                    if (pickFinished == 0 && exitFocused == 0) {
                        // Down from the bottom row moves focus to EXIT. Example: pickSlot 7 gives
                        // 10 > 8, so EXIT; pickSlot 4 goes to 7.
                        if (pickSlot + 3 > lastSlot - 1) {
                            pickSlot = lastSlot;
                            exitFocused = 1;
                            break;
                        }
                        pickSlot += 3;
                    }
                    break;
                default:
                    break;
            }
        } else if (Keys.isRight(keyCode)) {
            switch (gameState) {
                case 0:
                case 2:
                    // Right cycles through the actions and wraps from the last chip to check; once
                    // chips are in the bet, fold (index 1) is skipped in both directions.
                    betIndex++;
                    if (betIndex > betSteps.length - 1) {
                        betIndex = 0;
                        break;
                    }
                    if (betAmount > 0 && betIndex > 0 && betIndex < 2) {
                        betIndex = 2;
                    }
                    break;
                case 1:
                    cardCursor++;
                    if (cardCursor > 4) {
                        cardCursor = 4;
                    }
                    break;
                case 5:
                    // wraps within the current row
                    if (pickFinished == 0 && exitFocused == 0) {
                        // Right moves within the row and wraps to its first tile. Example:
                        // pickSlot 5: 6 > (1 + 1) * 3 - 1 = 5, so it returns to 3.
                        pickSlot = pickSlot + 1 > (pickSlot / 3 + 1) * 3 - 1 ? pickSlot / 3 * 3 : pickSlot + 1;
                    }
                    break;
                default:
                    break;
            }
        } else if (Keys.isUp(keyCode)) {
            switch (gameState) {
                case 0:
                case 2:
                    // Up moves one chip of the selected value into the bet; when that would pass
                    // 250, only the rest up to 250 is taken and the stacks are rebuilt from the
                    // new money. Example: bet 240 with a 25 chip: 265 > 250, so 10 is taken and
                    // the bet becomes 250.
                    if (betIndex >= 2 && chipStacks[betIndex - 2] > 0 && betAmount < 250) {
                        if (betAmount + betSteps[betIndex] <= 250) {
                            chipStacks[betIndex - 2]--;
                            playerMoney -= betSteps[betIndex];
                            betAmount += betSteps[betIndex];
                            break;
                        }
                        playerMoney -= 250 - betAmount;
                        betAmount = 250;
                        fillChipStacks(playerMoney, (short) 1);
                    }
                    break;
                case 1:
                    playerExchangeMask = toggleExchange(playerExchangeMask, cardCursor);
                    break;
                case 5:
                    if (pickFinished == 0) {
                        if (exitFocused == 1) {
                            // Up from EXIT returns to the last tile, 8.
                            pickSlot = lastSlot - 1;
                            exitFocused = 0;
                            break;
                        }
                        if (exitFocused == 0 && pickSlot - 3 >= 0) {
                            pickSlot -= 3;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (Keys.isLeft(keyCode)) {
            switch (gameState) {
                case 0:
                case 2:
                    betIndex--;
                    if (betIndex < 0) {
                        betIndex = (short) (betSteps.length - 1);
                        break;
                    }
                    if (betAmount > 0 && betIndex > 0 && betIndex < 2) {
                        betIndex = 0;
                    }
                    break;
                case 1:
                    cardCursor--;
                    if (cardCursor < 0) {
                        cardCursor = 0;
                    }
                    break;
                case 5:
                    // wraps within the current row
                    if (pickFinished == 0 && exitFocused == 0) {
                        // Left wraps to the end of the row. Example: pickSlot 3: 2 < 3, so it
                        // becomes 3 + 3 - 1 = 5; pickSlot 4 goes to 3.
                        pickSlot = (pickSlot - 1 < pickSlot / 3 * 3 ? pickSlot / 3 * 3 + 3 : pickSlot) - 1;
                    }
                    break;
                default:
                    break;
            }
        } else if (Keys.isFire(keyCode)) {
            switch (gameState) {
                case 0:
                case 2:
                    // A raise below the smallest chip value isn't committed; otherwise the call of
                    // the previous bet, if any, and the raise both go into the pot.
                    if (betAmount > 0) {
                        if (betAmount < betSteps[2]) {
                            return;
                        }
                        // The call was already taken from playerMoney by adjustBet, so only the
                        // pot grows by it here.
                        if (lastBetAmount > 0 || bettingRound > 0 && lastBetIndex > 1 && lastBetIndex < betSteps.length) {
                            potAmount += lastBetAmount;
                            gameLog.append("- Player holds for $" + lastBetAmount + ": Pot + " + lastBetAmount + "\n");
                        }
                        potAmount += betAmount;
                        gameLog.append("- Player raises for $" + betAmount + ": Pot + " + betAmount + "\n");
                    } else {
                        // With no chips in the bet, fire on a chip value is ignored; only check or
                        // call and fold are accepted.
                        if (betIndex >= 2) {
                            return;
                        }
                        switch (betSteps[betIndex]) {
                            case 0:
                                // bettingRound 0 is an opening check; at 1 it also calls the
                                // bank's bet if there was one and ends the betting; later rounds
                                // always call and end it.
                                playerMoney += betAmount;
                                betAmount = 0;
                                fillChipStacks(playerMoney, (short) 1);
                                switch (bettingRound) {
                                    case 0:
                                        gameLog.append("- Player passes while first move\n");
                                        break;
                                    case 1:
                                        if (lastBetAmount > 0 || lastBetIndex > 1 && lastBetIndex < betSteps.length) {
                                            potAmount += lastBetAmount;
                                            fillChipStacks(playerMoney, (short) 1);
                                            gameLog.append("- Player passes while second move after computer has already bet: Pot + "
                                                    + lastBetAmount + "\n");
                                        }
                                        stateAdvance = 1;
                                        break;
                                    default:
                                        potAmount += lastBetAmount;
                                        fillChipStacks(playerMoney, (short) 1);
                                        gameLog.append("- Player passes after second move: Pot + " + lastBetAmount + "\n");
                                        stateAdvance = 1;
                                        break;
                                }
                                break;
                            case 127:
                                gameLog.append("- Player folds\n");
                                playerMoney += betAmount;
                                betAmount = 0;
                                fillChipStacks(playerMoney, (short) 1);
                                // A fold jumps straight to the showdown state, where evaluateHands
                                // awards the pot to the bank.
                                playerFolded = 1;
                                gameState = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    gameLog.append("- Pot after Players turn = " + potAmount + "\n");
                    break;
                case 1:
                    // ask before drawing no cards at all
                    if (playerExchangeMask == 0 && exitConfirmed == 0) {
                        exitConfirmPending = 1;
                        updateMessage();
                        return;
                    }
                    exitConfirmed = 0;
                    // Marked cards are disabled, so only their border shows until applyExchanges
                    // replaces them.
                    for (short i = 0; i < playerHand.length; i++) {
                        if ((playerExchangeMask & 1 << i) == 1 << i) {
                            playerCardEnabled[i] = 0;
                        }
                    }
                    break;
                case 5:
                    // Fire after the picture is complete only moves focus to EXIT.
                    if (pickFinished == 1) {
                        pickSlot = lastSlot;
                        exitFocused = 1;
                        stateAdvance = 0;
                    }
                    if (exitFocused == 0 && pickFinished == 0) {
                        // buy the selected tile of the picture
                        if (slots[pickSlot] != -1 && playerMoney > slots[pickSlot] * 5) {
                            // A tile costs five times its value and is bought only if money
                            // remains afterwards. Example: with 40 money a tile of value 8 (40) is
                            // refused.
                            playerMoney -= slots[pickSlot] * 5;
                            fillChipStacks(playerMoney, (short) 1);
                            slots[pickSlot] = -1;
                        }
                        // After any fire on a tile the picture counts as finished only if no tile
                        // is left unbought.
                        pickFinished = 1;
                        for (int i = 0; i < slots.length; i++) {
                            if (slots[i] != -1) {
                                pickFinished = 0;
                                break;
                            }
                        }
                        if (pickFinished == 1) {
                            // A finished picture is unlocked and saved at once, and focus moves to
                            // EXIT.
                            unlockPicture();
                            pickSlot = lastSlot;
                            exitFocused = 1;
                            stateAdvance = 0;
                            return;
                        }
                        break;
                    }
                    // Fire on EXIT closes the pick screen through state 7, which returns to
                    // savedState.
                    if (savedState == 5 || savedState == 7) {
                        savedState = 6;
                    }
                    gameState = 7;
                    break;
                default:
                    break;
            }
            // Outside the pick screen fire ends the player's turn, and the bank's turn follows
            // unless the state is finishing; on the pick screen a focused EXIT lets update resolve
            // state 7.
            if (gameState != 5 && gameState != 7) {
                endTurn();
                if (stateAdvance == 0) {
                    messagePending = 1;
                }
            } else if (exitFocused == 1) {
                stateAdvance = 1;
            }
        }
        updateMessage();
    }

    /**
     * Amount the computer bets for the given bet index
     */
    private static int computeBet(short betIndex) {
        int i;
        int b;
        // c = 100 / 6 = 16, so each chip step is worth 16 percent of the player's money, rounded
        // down to a multiple of 5 and then raised by one more 5. Example: 100 money at index 3: m
        // = 100 * 16 * 2 / 100 = 32, 32 / 5 = 6, so the bet is (6 + 1) * 5 = 35.
        int c = 100 / (betSteps.length - 2 + 1);
        int m = playerMoney * c * (betIndex - 2 + 1) / 100;
        b = m / betSteps[2];
        b = betSteps[2] * (b + 1);
        // Never more than the 250 table limit.
        if (b > 250) {
            b = 250;
        }
        // If calling would leave the player under 5, the bet becomes 75 percent of the player's
        // money rounded down to a multiple of 5, or 0 if that is 5 or less. Example: 25 money at
        // index 6 gives 25, leaving 0, so i = 25 * 75 / 100 = 18 and the bet is 15.
        if ((playerMoney - b) < betSteps[2]) {
            i = playerMoney * 75 / 100;
            b = i - (i % betSteps[2]);
            if (b <= betSteps[2]) {
                b = 0;
            }
        }
        return b;
    }

    /**
     * Plays the bank's turn for the current state. In betting it chooses an action, where mode 1
     * forces a fold, and moves the call of the player's last bet and its own raise from bankMoney
     * into the pot; in the draw it marks cards to exchange; in other states it only asks to
     * advance. Afterwards it ends the turn and, except in the draw and the showdown, starts the
     * 2.5 s wait.
     */
    private static void computerAct(short mode) {
        switch (gameState) {
            case 0:
            case 2:
                if (mode == 1) {
                    betIndex = 1;
                } else {
                    chooseComputerBet();
                }
                switch (betSteps[betIndex]) {
                    case 0:
                        switch (bettingRound) {
                            case 0:
                                gameLog.append("- Computer passes while first move\n");
                                break;
                            case 1:
                                // bettingRound 1 means the player acted first: a bet by the player
                                // is called, and either way the betting ends.
                                if (lastBetAmount > 0 || lastBetIndex > 1 && lastBetIndex < betSteps.length) {
                                    bankMoney -= lastBetAmount;
                                    bankContribution += lastBetAmount;
                                    potAmount += lastBetAmount;
                                    gameLog.append("- Computer passes while second move after player has already bet: Pot + "
                                            + lastBetAmount + "\n");
                                }
                                stateAdvance = 1;
                                break;
                            default:
                                bankMoney -= lastBetAmount;
                                bankContribution += lastBetAmount;
                                potAmount += lastBetAmount;
                                gameLog.append("- Computer passes after second move: Pot + " + lastBetAmount + "\n");
                                stateAdvance = 1;
                                break;
                        }
                        break;
                    case 127:
                        gameLog.append("- Computer folds\n");
                        bankFolded = 1;
                        gameState = 3;
                        break;
                    default:
                        // computeBet returning 0 means no raise fits the player's money, so the
                        // turn is played again with mode 1, which folds and ends the turn.
                        betAmount = computeBet(betIndex);
                        if (betAmount == 0) {
                            computerAct((short) 1);
                            return;
                        }
                        if (lastBetAmount > 0 || bettingRound > 0 && lastBetIndex > 1 && lastBetIndex < betSteps.length) {
                            bankMoney -= lastBetAmount;
                            bankContribution += lastBetAmount;
                            potAmount += lastBetAmount;
                            gameLog.append("- Computer holds for $" + lastBetAmount + ": Pot + " + lastBetAmount + "\n");
                        }
                        bankMoney -= betAmount;
                        bankContribution += betAmount;
                        potAmount += betAmount;
                        gameLog.append("- Computer raises for $" + betAmount + ": Pot + " + betAmount + "\n");
                        break;
                }
                gameLog.append("- Pot after computers turn = " + potAmount + "\n");
                break;
            case 1:
                // bettingRound isn't reset when the draw begins, so it still holds the count from
                // the first betting state here.
                chooseExchanges();
                for (short i = 0; i < bankHand.length; i++) {
                    if ((bankExchangeMask & 1 << i) == 1 << i) {
                        bankCardEnabled[i] = 0;
                    }
                }
                if (bettingRound > 0) {
                    stateAdvance = 1;
                }
                break;
            default:
                stateAdvance = 1;
                break;
        }
        endTurn();
        computerTimer = System.currentTimeMillis();
        // The draw and the showdown skip the 2.5 s pause.
        if (gameState != 1 && gameState != 3) {
            computerWaiting = 1;
        }
    }

    /**
     * Does the work that closes a state: exchanges the marked cards, scores the hands and plays
     * the result sound, pays out, starts the next hand, or returns from the pick screen.
     */
    private static void resolveState() {
        switch (gameState) {
            case 1:
                // Counted before the masks are cleared, for the bank's draw message.
                bankDrawCount = countSetBits(bankExchangeMask);
                applyExchanges();
                playerExchangeMask = 0;
                bankExchangeMask = 0;
                return;
            case 3:
                evaluateHands();
                SoundPlayer.play(handWinner == 1 ? winSoundId : loseSoundId, 1);
                stateAdvance = 1;
                return;
            case 4:
                payOut();
                stateAdvance = 1;
                return;
            case 6:
                gameLog.append(">>>>> EXITING GPS _ END _ ROUND <<<<<\n");
                // After game over no new hand is dealt; onKeyPressed waits for a key to leave.
                if (gameOver != 1) {
                    gameLog.append(">>>>> END OF ROUND <<<<<\n");
                    gameActive = 0;
                    newHand();
                }
                break;
            case 7:
                // a completed picture is replaced by the next one
                if (pickFinished == 1) {
                    pickFinished = 0;
                    // The next picture costs one unit more per tile, because buildSlots adds
                    // priceOffset to every price.
                    pictureIndex++;
                    priceOffset++;
                    buildSlots();
                }
                // An interrupted play state is restored without advancing; saved state 6 ends the
                // round instead.
                if (savedState != 6) {
                    gameState = savedState;
                    stateAdvance = 0;
                    advanceRequested = 1;
                    return;
                }
                stateAdvance = 1;
                gameState = 6;
                return;
            default:
                break;
        }
    }

    /**
     * Enters the following state when stateAdvance is set and runs its setup: a deal animation and
     * bet reset for the betting states, cleared masks for the draw, revealing the bank's cards at
     * the showdown, and the pick screen only when a tile is affordable. From state 6 it returns to
     * savedState with a pending message.
     */
    private static void nextState() {
        if (gameState != 7 && gameState != 6) {
            if (stateAdvance == 1) {
                gameState++;
            }
            savedState = gameState;
            // From the showdown on, except the pick screen, each state opens with a message held
            // for the computer's 2.5 s pause.
            messagePending = gameState > 2 && gameState != 5 ? (short) 1 : (short) 0;
            stateAdvance = 0;
            // the pick screen is only shown if a tile can be bought
            if (gameState == 5) {
                gameState = 6;
                for (int i = 0; i < slots.length; i++) {
                    // Example: with 30 money a tile of value 5 (25) qualifies, one of value 6 (30)
                    // doesn't, and bought tiles (-1) never do.
                    if (slots[i] > 0 && slots[i] * 5 < playerMoney) {
                        gameState = 5;
                        break;
                    }
                }
            }
        } else if (gameState == 6) {
            gameState = savedState;
            messagePending = 1;
            stateAdvance = 1;
        }
        switch (gameState) {
            case 0:
                // pendingDeal 2 asks paintFrame for a face-up animation of the new hand.
                pendingDeal = 2;
                initCardState();
                playerHand = sortCards(playerHand);
                bettingRound = 0;
                updateMessage();
                return;
            case 1:
                playerExchangeMask = 0;
                bankExchangeMask = 0;
                return;
            case 2:
                initCardState();
                playerHand = sortCards(playerHand);
                bettingRound = 0;
                return;
            case 3:
                // Unless someone folded, the bank's cards are sorted and turned face up by a new
                // animation; clearing bankHidden lets it turn them.
                if (playerFolded == 0 && bankFolded == 0) {
                    pendingDeal = 2;
                    bankHidden = 0;
                    initCardState();
                    bankHand = sortCards(bankHand);
                    return;
                }
                break;
            case 5:
                // A player who folded or has no money skips the pick screen and the round ends.
                if (playerFolded != 1 && playerMoney >= 1) {
                    setupPickScreen();
                    break;
                }
                messagePending = 1;
                gameState = 6;
                return;
            default:
                break;
        }
    }

    /**
     * Closes a turn: builds the message for the action just taken, then stores that action as the
     * last one for the next actor and clears the pending bet. The message must come first because
     * it reads betIndex and betAmount before they are reset.
     */
    private static void endTurn() {
        updateMessage();
        lastBetIndex = betIndex;
        lastBetAmount = betAmount;
        betIndex = 0;
        betAmount = 0;
        raiseDirection = 0;
        if (gameState == 0 || gameState == 2) {
            bettingRound++;
        }
    }

    /**
     * Prepares the picture for the pick screen
     */
    private static void setupPickScreen() {
        // The picture must be loaded before layoutPicture reads its size.
        loadPickPicture();
        layoutPicture();
        resetPickState();
    }

    /**
     * Frees the pick picture except while the pick screen or its exit state is active; during
     * renderFrame it is freed in any state.
     */
    private static void releaseStalePicture() {
        if (((gameState == 5) || (gameState == 7)) && drawingNow != 1) {
            return;
        }
        if (pickPicture != null) {
            pickPicture = null;
            gcPause();
        }
    }

    /**
     * Lays out the table, the cards and the chip stacks
     */
    private static void layoutBox() {
        // The table is a fixed 128 x 128 square centred on the screen; on smaller screens boxX and
        // boxY go negative and the box edges are clamped.
        boxWidth = 128;
        boxHeight = 128;
        boxX = (screenWidth - boxWidth) / 2;
        boxY = (screenHeight - boxHeight) / 2;
        // Five card borders with 1 px gaps are centred horizontally. Example: a 176 px screen and
        // a 23 px border give start = (176 - 5 * 24) / 2 = 28.
        int start = (screenWidth - (1 + cardBorderImage.getWidth()) * 5) / 2;
        for (int i = 0; i < cardX.length; i++) {
            cardX[i] = start + (1 + cardBorderImage.getWidth()) * i;
        }
        // The two rows sit about half a card above and below the screen centre, separated by 2 px.
        handTopY = (screenHeight - cardBorderImage.getHeight()) / 2 - cardBorderImage.getHeight() / 2 - 1;
        handBottomY = (screenHeight - cardBorderImage.getHeight()) / 2 + cardBorderImage.getHeight() / 2 + 1;
        cardInsetX = (cardBorderImage.getWidth() - 15) / 2;
        cardInsetY = (cardBorderImage.getHeight() - 23) / 2;
        boxLeft = boxX < 0 ? 0 : boxX;
        boxTop = boxY < 0 ? 0 : boxY;
        boxRight = boxX + boxWidth > screenWidth ? screenWidth : boxX + boxWidth;
        boxBottom = boxY + boxHeight > screenHeight ? screenHeight : boxY + boxHeight;
        // One sprite column per 14 px of the chip sheet; the arrays are created only once, so
        // their length stays fixed from the first layout.
        chipColumns = chipImage.getWidth() / 14;
        if (chipStacks == null) {
            chipStacks = new int[chipColumns];
        }
        if (chipOffsetsX == null) {
            chipOffsetsX = new int[chipColumns];
        }
        if (chipOffsetsY == null) {
            chipOffsetsY = new int[chipColumns];
        }
        int perRow = 5;
        int w = 0;
        int h = 0;
        // Stacks are laid out 14 px apart, 5 in the first row; later rows move 77 px left and 13
        // px down. With five columns only the first row is used, giving offsets 0, 14, 28, 42 and
        // 56.
        for (int k = 0; k < chipColumns; k++) {
            if (k > 0 && k % perRow == 0) {
                w -= 14 * perRow + 7;
                perRow += perRow + 1;
                h++;
            }
            if (k >= 0 && k < chipOffsetsY.length) {
                chipOffsetsY[k] = 13 * h;
            }
            if (k >= 0 && k < chipOffsetsX.length) {
                chipOffsetsX[k] = w;
            }
            w += 14;
        }
        // The message panel starts at the clamped top-left of the table and is as wide as the
        // visible part of it.
        panelX = boxX < 0 ? 0 : boxX;
        panelY = boxY < 0 ? 0 : boxY;
        panelWidth = panelX + boxWidth > screenWidth ? screenWidth - panelX : boxWidth;
    }

    /**
     * Computes the frame size around the current picture
     */
    private static void layoutPicture() {
        // Half of the spare width is kept as margin: 128 - (128 - 20 - 78) / 2 = 113 for a 78 px
        // picture; the height also makes room for one text line.
        frameWidth = boxWidth - (boxWidth - 20 - pickPicture.getWidth()) / 2;
        frameHeight = boxHeight - (boxHeight - 20 - pickPicture.getHeight() - fontHeight) / 2;
        imageWidth = pickPicture.getWidth();
        imageHeight = pickPicture.getHeight();
        // Uses fontHeight, which is 0 until the first paintFrame.
        layoutPickGrid();
    }

    private static void setClipToBox(Graphics g) {
        g.setClip(boxX, boxY, boxWidth, boxHeight);
    }

    /**
     * Splits an amount of money into chip stacks
     */
    private static void fillChipStacks(int amount, short reset) {
        // With reset 1 the stacks are recounted from scratch, with 0 the amount is added on top.
        // Each pass takes at most one chip of every value that still fits, spreading money over
        // all stacks. Example: 100 gives 5, 10, 15, 20, 25 (25 left), then 5 and 10 (10 left),
        // then 5, then 5: four 5s, two 10s and one each of 15, 20 and 25.
        if (reset == 1) {
            for (int i = 0; i < chipStacks.length; i++) {
                chipStacks[i] = 0;
            }
        }
        while (amount > 0) {
            for (int i = 0; i < chipStacks.length; i++) {
                if (amount - betSteps[i + 2] >= 0) {
                    amount -= betSteps[i + 2];
                    chipStacks[i]++;
                }
            }
        }
    }

    /**
     * Loads every table image still missing and builds its sprite with fixed frame sizes: suits
     * 15x23, ranks 8x7, buttons 23x15, chips 14x13, yes/no 19x19, hand 13x17. Drawing code calls
     * this whenever an image or sprite it needs is null and skips that part for the frame;
     * imagesChanged then forces another redraw.
     */
    private static void loadCardImages() {
        if (soundPlayer != null) {
            SoundPlayer.stop();
            GameManager.soundPlaying = 0;
        }
        if (tableImage == null) {
            tableImage = GraphicsUtil.loadImage("/table.png");
            imagesChanged = 1;
        }
        if (cardBorderImage == null) {
            cardBorderImage = GraphicsUtil.loadImage("/cardborder.png");
            imagesChanged = 1;
        }
        if (suitImage == null) {
            suitImage = GraphicsUtil.loadImage("/cardcolors.png");
            suitSprites = new Sprite(suitImage, 15, 23);
            imagesChanged = 1;
        }
        if (rankImage == null) {
            rankImage = GraphicsUtil.loadImage("/cardnames.png");
            rankSprites = new Sprite(rankImage, 8, 7);
            imagesChanged = 1;
        }
        if (buttonImage == null) {
            buttonImage = GraphicsUtil.loadImage("/buttons.png");
            buttonSprites = new Sprite(buttonImage, 23, 15);
            imagesChanged = 1;
        }
        if (chipImage == null) {
            chipImage = GraphicsUtil.loadImage("/chips.png");
            chipSprites = new Sprite(chipImage, 14, 13);
            imagesChanged = 1;
        }
        if (yesNoImage == null) {
            yesNoImage = GraphicsUtil.loadImage("/yn.png");
            yesNoSprites = new Sprite(yesNoImage, 19, 19);
            imagesChanged = 1;
        }
        if (handImage == null) {
            handImage = GraphicsUtil.loadImage("/hand.png");
            handSprites = new Sprite(handImage, 13, 17);
            imagesChanged = 1;
        }
        gcPause();
    }

    /**
     * Frees the menu background; renderFrame loads it again when needed.
     */
    private static void releaseBackground() {
        if (GameManager.backgroundImage != null) {
            GameManager.backgroundImage = null;
            gcPause();
        }
    }

    /**
     * Drops the images but not their sprites; loadCardImages rebuilds both for every image it
     * finds null.
     */
    private static void unloadImages() {
        tableImage = null;
        cardBorderImage = null;
        suitImage = null;
        rankImage = null;
        buttonImage = null;
        chipImage = null;
        yesNoImage = null;
        handImage = null;
        gcPause();
    }

    /**
     * Loads the pick picture for pictureIndex, wrapping indexes above 5 to 0; called lazily when
     * drawing finds it missing.
     */
    private static void loadPickPicture() {
        if (soundPlayer != null) {
            SoundPlayer.stop();
            GameManager.soundPlaying = 0;
        }
        if (pictureIndex > 5) {
            pictureIndex = 0;
        }
        if (pickPicture == null) {
            pickPicture = GraphicsUtil.loadImage("/image" + pictureIndex);
            imagesChanged = 1;
        }
        gcPause();
    }

    private static void loadSounds() {
        winSoundId = SoundPlayer.load("/w.ott");
        loseSoundId = SoundPlayer.load("/l.ott");
    }

    /**
     * Starts a hand: empties the deck and both hands, turns every card face down, collects the
     * blinds, fills and deals the deck, clears the per-hand state and enters state 0 through
     * nextState. potAmount isn't cleared, so a tied pot carries into this hand.
     */
    private static void newHand() {
        messagePending = 0;
        pickFinished = 0;
        for (int i = 0; i < shuffledDeck.length; i++) {
            shuffledDeck[i] = 127;
        }
        for (int i = 0; i < bankHand.length; i++) {
            bankHand[i] = 127;
        }
        for (int i = 0; i < playerHand.length; i++) {
            playerHand[i] = 127;
        }
        // All cards start face down; the deal animation then turns the player's face up.
        resetCardFlags();
        postBlind();
        fillShuffledDeck();
        dealInitial();
        bankHidden = 1;
        cardCursor = 0;
        playerExchangeMask = 0;
        bankExchangeMask = 0;
        playerHandRank = 0;
        bankHandRank = 0;
        playerFolded = 0;
        bankFolded = 0;
        handWinner = 0;
        betIndex = 2;
        gameState = 0;
        stateAdvance = 0;
        betAmount = 0;
        lastBetAmount = 0;
        raiseDirection = 0;
        betIndex = 0;
        lastBetIndex = betIndex;
        bankContribution = 0;
        handCount++;
        messageText = "";
        messageHighlight = 0;
        computerWaiting = 0;
        needsRepaint = 1;
        gameActive = 1;
        // With stateAdvance 0, nextState stays in state 0 and runs its setup: the deal animation,
        // sorting and bettingRound 0.
        nextState();
    }

    /**
     * Prepares a new game: prices the tiles, loads the images and lays out the table, gives the
     * player 100 and the bank 10000, and deals the first hand unless the last-money question is
     * open.
     */
    private static void setupGame() {
        releaseBackground();
        gameOver = 0;
        gameActive = 0;
        fontHeight = 0;
        // Nine tiles in a 3x3 grid; the slots array is allocated once with that length.
        lastSlot = 9;
        if (slots == null) {
            slots = new short[lastSlot];
        }
        priceOffset = 0;
        buildSlots();
        loadCardImages();
        layoutBox();
        blinkState = 0;
        // the next picture after the last unlocked one
        pictureIndex = GameManager.unlockedPictures != -1 ? (short) (GameManager.shownPicture + 1) : GameManager.shownPicture;
        // So far in the past that the first update toggles blinkState at once.
        blinkTimer = 500L;
        potAmount = 0;
        playerMoney = 100;
        bankMoney = 10000;
        for (int i = 0; i < chipStacks.length; i++) {
            chipStacks[i] = 0;
        }
        fillChipStacks(playerMoney, (short) 1);
        if (offerLastMoney == 0) {
            newHand();
        }
    }

    /**
     * Both sides pay the blind bet into the pot
     */
    private static void postBlind() {
        // Each side pays the smallest chip value, 5, so the pot grows by 10; only the player's
        // chip stacks are rebuilt.
        betIndex = 2;
        playerMoney -= betSteps[betIndex];
        bankMoney -= betSteps[betIndex];
        potAmount += betSteps[betIndex] * 2;
        fillChipStacks(playerMoney, (short) 1);
    }

    /**
     * Performs as many random swaps of two distinct positions as the array has elements; the inner
     * loop redraws the second position until it differs from the first.
     */
    private static void shuffle(short[] arr) {
        int swap1 = 0;
        int swap2 = 0;
        short tmp = 0;
        for (int i = 0; i < arr.length; i++) {
            swap2 = swap1 = Math.abs(random.nextInt() % (arr.length - 1));
            while (swap1 == swap2) {
                swap2 = Math.abs(random.nextInt() % (arr.length - 1));
            }
            tmp = arr[swap1];
            arr[swap1] = arr[swap2];
            arr[swap2] = tmp;
        }
    }

    /**
     * Chooses the rank names and sprite offset for the deck type and fills fullDeck suit by suit.
     * Example: in the 32-card deck the Queen of Hearts is suit 1 and rank 5, code 0x15 = 21.
     */
    private static void buildDeck() {
        int i = 0;
        switch (deckType) {
            case 0:
                rankNames = highRanks;
                // The rank sprites follow allRanks order, so offset 5 puts rank 0 of the short
                // deck, the 7, on frame 5.
                rankOffset = 5;
                break;
            case 1:
                rankNames = allRanks;
                rankOffset = 0;
                break;
            default:
                break;
        }
        // a card is the suit in the high nibble and the rank in the low nibble
        for (short s = 0; s < suitNames.length; s++) {
            for (short r = 0; r < rankNames.length; r++) {
                if (i >= 0 && i < fullDeck.length) {
                    fullDeck[i++] = (short) (s << 0x04 | r);
                }
            }
        }
    }

    /**
     * Fills the shuffled deck with random cards without duplicates
     */
    private static void fillShuffledDeck() {
        // Picks random cards from fullDeck and keeps one only if it isn't already in the filled
        // part, retrying until every slot holds a card, so the result contains the whole deck
        // once.
        short p = 0;
        boolean success;
        while (p < shuffledDeck.length) {
            shuffledDeck[p] = fullDeck[Math.abs(random.nextInt() % deckSizes[deckType])];
            success = true;
            if (p > 0) {
                for (short j = 0; j <= p && success; j++) {
                    if (p != j && shuffledDeck[p] == shuffledDeck[j]) {
                        success = false;
                    }
                }
            }
            if (success) {
                p++;
            }
        }
        // Cards are dealt from the end, so deckTop starts at the last index, 31 or 51.
        deckTop = (short) (p - 1);
        shuffle(shuffledDeck);
    }

    /**
     * Gives every tile of the picture a distinct price
     */
    private static void buildSlots() {
        // Each tile gets a random value from 1 to 9, redrawn until it differs from the earlier
        // tiles, so before the offset the nine prices are 1..9 in some order, $5 to $45.
        boolean available;
        for (short p = 0; p < slots.length; ) {
            slots[p] = 0;
            while (!(slots[p] >= 1 && slots[p] <= slots.length)) {
                slots[p] = (short) (Math.abs(random.nextInt()) % 32);
            }
            available = true;
            if (p > 0) {
                for (short j = 0; j <= p && available; j++) {
                    if (p != j && slots[p] == slots[j]) {
                        available = false;
                    }
                }
            }
            if (available || p < 1) {
                p++;
            }
        }
        shuffle(slots);
        for (short p = 0; p < slots.length; p++) {
            // Offset added after shuffling; setupGame sets priceOffset to 0 before its call,
            // and resolveState raises it before each later one.
            slots[p] += priceOffset;
        }
    }

    /**
     * Deals five cards to each side
     */
    private static void dealInitial() {
        // Cards alternate player then bank from the top, so ten leave the deck: in the 32-card
        // deck deckTop goes from 31 to 21.
        for (short i = 0; i < 5; i++) {
            playerHand[i] = shuffledDeck[deckTop];
            shuffledDeck[deckTop] = 127;
            deckTop--;
            bankHand[i] = shuffledDeck[deckTop];
            shuffledDeck[deckTop] = 127;
            deckTop--;
        }
        // Only the player's hand is sorted here; the bank's is sorted when the showdown reveals
        // it.
        playerHand = sortCards(playerHand);
    }

    /**
     * Bits 4-5 hold the suit 0..3 and bits 0-3 the rank within rankNames, 0 the lowest.
     */
    private static short suitOf(short code) {
        return (short) ((code >> 0x04) & 0x03);
    }

    private static short rankOf(short code) {
        return (short) (code & 0x0F);
    }

    private static void drawHandSprite(Graphics g, int f, int x, int y) {
        handSprites.setFrame(f);
        handSprites.setPosition(x, y);
        handSprites.paint(g);
    }

    /**
     * Draws both rows: borders first, then per enabled card either its face (suit sprite plus rank
     * sprite inset by 3, 8) or the back; cards that are face down or marked for exchange show the
     * back, disabled cards only the border. In the draw it adds the pointing hand under the cursor
     * card.
     */
    private static void drawCards(Graphics g) {
        for (int i = 0; i < 5; i++) {
            if (cardBorderImage == null) {
                loadCardImages();
            } else {
                GraphicsUtil.drawImage(g, cardBorderImage, cardX[i], handTopY, 0);
                GraphicsUtil.drawImage(g, cardBorderImage, cardX[i], handBottomY, 0);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (bankCardEnabled[i] == 1) {
                if (bankCardFlipped[i] == 0 && (bankExchangeMask & 1 << i) != 1 << i) {
                    if (suitSprites == null || rankSprites == null) {
                        loadCardImages();
                    } else {
                        suitSprites.setFrame(suitOf(bankHand[i]));
                        // Rank frame is rankOffset plus the rank, which lines both decks up with
                        // the same sprite sheet.
                        rankSprites.setFrame(rankOffset + rankOf(bankHand[i]));
                        suitSprites.setPosition(cardX[i] + cardInsetX, handTopY + cardInsetY);
                        rankSprites.setPosition(cardX[i] + cardInsetX + 3, handTopY + cardInsetY + 8);
                        suitSprites.paint(g);
                        rankSprites.paint(g);
                    }
                } else if (suitSprites == null) {
                    loadCardImages();
                } else {
                    // card back
                    suitSprites.setFrame(suitNames.length);
                    suitSprites.setPosition(cardX[i] + cardInsetX, handTopY + cardInsetY);
                    suitSprites.paint(g);
                }
            }
            if (playerCardEnabled[i] == 1) {
                if (playerCardFlipped[i] == 0 && (playerExchangeMask & 1 << i) != 1 << i) {
                    if (suitSprites == null || rankSprites == null) {
                        loadCardImages();
                        continue;
                    }
                    suitSprites.setFrame(suitOf(playerHand[i]));
                    rankSprites.setFrame(rankOffset + rankOf(playerHand[i]));
                    suitSprites.setPosition(cardX[i] + cardInsetX, handBottomY + cardInsetY);
                    rankSprites.setPosition(cardX[i] + cardInsetX + 3, handBottomY + cardInsetY + 8);
                    suitSprites.paint(g);
                    rankSprites.paint(g);
                } else {
                    if (suitSprites == null) {
                        loadCardImages();
                        continue;
                    }
                    suitSprites.setFrame(suitNames.length);
                    suitSprites.setPosition(cardX[i] + cardInsetX, handBottomY + cardInsetY);
                    suitSprites.paint(g);
                }
            }
        }
        // cursor of the draw phase
        if (gameState == 1 && messagePending == 0) {
            if (suitSprites == null) {
                loadCardImages();
                return;
            }
            // The second hand sprite sits right of the first and moves 26 px to the left when it
            // would cross the table edge.
            int offsetX = cardX[cardCursor] + cardInsetX + 1;
            int offsetY = handBottomY + cardInsetY + 15;
            drawHandSprite(g, 0, offsetX, offsetY);
            offsetX = cardX[cardCursor] + cardInsetX + 1 + 13;
            if (offsetX + 13 > boxRight) {
                offsetX -= 26;
            }
            drawHandSprite(g, 1, offsetX, offsetY);
            drawHandSprite(g, 2, offsetX, offsetY);
        }
    }

    /**
     * Draws the bet buttons, the chip stacks and the bet cursor
     */
    private static void drawBetPanel(Graphics g, int ty) {
        int cursorX = 0;
        int cursorY = 0;
        if (buttonSprites == null) {
            loadCardImages();
        } else {
            // Without chips in the bet the panel shows a first pair of frames (0/1 before any
            // action, 2/3 after) and the fold pair 4/5, the odd frame when selected; with chips in
            // the bet a single button with frames 6/7 replaces them.
            boolean betting = (gameState == 0 || gameState == 2) && messagePending == 0;
            if (!betting || betAmount <= 0) {
                buttonSprites.setFrame(bettingRound < 1 ? (betting && betIndex == 0 ? 1 : 0)
                        : (betting && betIndex == 0 ? 3 : 2));
                buttonSprites.setPosition(boxLeft + 2, boxBottom - ty - 15);
                buttonSprites.paint(g);
                buttonSprites.setFrame(betting && betIndex == 1 ? 5 : 4);
                buttonSprites.setPosition(boxLeft + 23 + 4, boxBottom - ty - 15);
            } else {
                buttonSprites.setFrame(betIndex == 0 ? 7 : 6);
                buttonSprites.setPosition(boxLeft + 2, boxBottom - ty - 15);
            }
            buttonSprites.paint(g);
        }
        if (chipSprites == null || handSprites == null) {
            loadCardImages();
            return;
        }
        // At most five chips per stack are drawn, each 2 px above the previous one.
        for (int i = 0; i < chipStacks.length; i++) {
            for (int j = 0; j < 5 && j < chipStacks[i]; j++) {
                chipSprites.setFrame(i);
                chipSprites.setPosition(boxRight - 14 - (5 + chipStackOffset) * 14 + chipOffsetsX[i] + 10,
                        boxBottom - ty - 13 * (chipColumns / 5) + chipOffsetsY[i] - j * 2);
                chipSprites.paint(g);
            }
        }
        if ((gameState == 0 || gameState == 2) && messagePending == 0) {
            if (betIndex < 2) {
                if (betIndex == 0) {
                    cursorX = boxLeft + 2 + 5;
                    cursorY = boxBottom - ty - 3;
                } else if (betIndex == 1) {
                    cursorX = boxLeft + 23 + 4 + 5;
                    cursorY = boxBottom - ty - 3;
                }
                drawHandSprite(g, 0, cursorX, cursorY);
            } else {
                // The selected stack gets a highlighted chip on top, its frame shifted by
                // chipColumns, plus the hand cursor; hand frame 2 appears while chips of this
                // value remain and frame 1 while at least one is in the bet.
                int j = chipStacks[betIndex - 2];
                if (j > 5) {
                    j = 5;
                }
                int stackX = boxRight - 14 - (5 + chipStackOffset) * 14 + chipOffsetsX[betIndex - 2] + 10;
                // highlighted chip on top of the selected stack
                chipSprites.setFrame(betIndex - 2 + chipColumns);
                chipSprites.setPosition(stackX, boxBottom - ty - 13 * (chipColumns / 5) + chipOffsetsY[betIndex - 2] - (j - 1) * 2);
                chipSprites.paint(g);
                cursorY = boxBottom - ty - 13 * (chipColumns / 5) + chipOffsetsY[betIndex - 2] - (j - 1) * 2 + 13 - 3;
                drawHandSprite(g, 0, stackX, cursorY);
                cursorX = stackX + 13;
                if (cursorX + 13 > boxRight) {
                    cursorX -= 26;
                }
                if (chipStacks[betIndex - 2] > 0) {
                    drawHandSprite(g, 2, cursorX, cursorY);
                }
                if (betAmount < betSteps[betIndex]) {
                    return;
                }
                drawHandSprite(g, 1, cursorX, cursorY);
            }
        }
    }

    /**
     * Draws the colored border and the white background of the pick screen
     */
    private static void drawGridFrame(Graphics g) {
        int k;
        // ci is 10 / 10 = 1, so ring k uses color k; the white fill then starts on the innermost
        // ring, 9 px in.
        int ci = 10 / frameColors.length;
        for (k = 0; k < 10; k++) {
            GraphicsUtil.setColor(g, ci > 0 ? frameColors[k / ci] : frameColors[k]);
            g.drawRect(frameX + k, frameY + k, frameWidth - k * 2, frameHeight - k * 2);
        }
        GraphicsUtil.setColor(g, 0xffffff);
        g.fillRect(frameX + (k - 1), frameY + (k - 1), frameWidth - (k - 1) * 2, frameHeight - (k - 1) * 2);
    }

    /**
     * Redraws one tile of the picture grid, or all of them when redrawSlot is -1
     */
    private static void drawSlotGrid(Graphics g, int redrawSlot, int startX, int startY) {
        if (pickPicture == null) {
            loadPickPicture();
            return;
        }
        // Tiles are 26 x 32 px and numbered 3 * row + column. A single tile is painted only if it
        // wasn't the last one painted; unbought tiles are filled white, bought tiles show the
        // picture clipped to their cell.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                int slot = 3 * i + j;
                if (redrawSlot < 0 || redrawSlot >= slots.length) {
                    redrawSlot = -1;
                }
                if (slot == redrawSlot && redrawSlot != lastDrawnSlot || redrawSlot == -1) {
                    lastDrawnSlot = redrawSlot;
                    int x = startX + 26 * j;
                    int y = startY + 32 * i;
                    int h = y + 32 - boxY;
                    if (h < 0) {
                        h = 0;
                    }
                    GraphicsUtil.setColor(g, 0xffffff);
                    if (y > boxY) {
                        g.clipRect(x, y, 26, 32);
                    } else {
                        g.clipRect(x, boxY, 26, h);
                    }
                    // bought tiles show the picture, the rest are covered
                    if (slots[slot] != -1) {
                        if (y > boxY) {
                            g.fillRect(x, y, 26, 32);
                        } else {
                            g.fillRect(x, boxY, 26, h);
                        }
                    } else {
                        GraphicsUtil.drawImage(g, pickPicture, imageX, imageY, 0);
                    }
                }
                setClipToBox(g);
            }
        }
    }

    /**
     * Draws the pick screen: the frame on full redraws, the tile that lost the highlight, grid
     * lines and prices of the other unbought tiles, then the highlighted tile with its price, the
     * player's money, the EXIT label and the hand cursor. After completion only the picture's
     * outline is added.
     */
    private static void drawPickScreen(Graphics g, boolean dirty) {
        String s;
        int startX = 0;
        int startY = 0;
        if (dirty || needsRepaint == 1) {
            drawGridFrame(g);
            highlightedSlot = -1;
        }
        drawSlotGrid(g, highlightedSlot, imageX, imageY);
        // Stored so the next frame repaints this tile and erases its highlight.
        highlightedSlot = pickSlot;
        if (pickFinished == 0) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    int slot = 3 * i + j;
                    startX = imageX + 26 * j;
                    startY = imageY + 32 * i;
                    GraphicsUtil.setColor(g, 0x000000);
                    g.drawRect(imageX + 26 * i, imageY + 32 * j, 26, 32);
                    if (pickSlot != slot && slots[slot] > 0) {
                        GraphicsUtil.setColor(g, 0x808080);
                        // Prices are shown in dollars, five times the slot value.
                        s = "$" + slots[slot] * 5;
                        GraphicsUtil.drawString(g, s, startX + (26 - smallFont.stringWidth(s)) / 2,
                                startY + (32 - fontHeight) / 2, 128);
                    }
                }
            }
        } else {
            GraphicsUtil.setColor(g, 0x000000);
            g.drawRect(imageX, imageY, pickPicture.getWidth(), pickPicture.getHeight());
        }
        if (gameState == 5 && pickFinished == 0) {
            if (pickSlot >= 0 && pickSlot < slots.length) {
                startX = imageX + 26 * (pickSlot - pickSlot / 3 * 3);
                startY = imageY + 32 * (pickSlot / 3);
                if (exitFocused == 0) {
                    // The highlighted tile is striped only while a tile, not EXIT, has focus.
                    fillStripedRect(g, startX, startY, 27, 33, 0);
                }
                // green when affordable, red otherwise
                if (slots[pickSlot] != -1 && playerMoney > slots[pickSlot] * 5) {
                    GraphicsUtil.setColor(g, exitFocused == 0 && blinkState == 1 ? 0x00ff00 : 0xffff00);
                } else {
                    GraphicsUtil.setColor(g, exitFocused == 0 && blinkState == 1 ? 0xff0000 : 0xffff00);
                }
                g.drawRect(startX, startY, 26, 32);
                if (slots[pickSlot] > 0) {
                    s = "$" + slots[pickSlot] * 5;
                    GraphicsUtil.drawString(g, s, startX + (26 - smallFont.stringWidth(s)) / 2,
                            startY + (32 - fontHeight) / 2, 128);
                }
            }
            GraphicsUtil.setColor(g, 0x000000);
            GraphicsUtil.drawString(g, "$" + playerMoney, imageX, imageY + 96 + 3, 0);
            GraphicsUtil.setColor(g, exitFocused == 1 && blinkState == 1 ? 0xff0000 : 0x000000);
            s = "EXIT";
            GraphicsUtil.drawString(g, s, imageX + 78 - smallFont.stringWidth(s), imageY + 96 + 3, 0);
            if (handSprites == null) {
                loadCardImages();
                return;
            }
            handSprites.setFrame(0);
            if (exitFocused == 0) {
                // The hand sits below the price text but stays at least 1 px inside the bottom of
                // the 32 px tile.
                int handY = startY + 7 + fontHeight;
                if (handY > startY + 32 - 17 - 1) {
                    handY = startY + 32 - 17 - 1;
                }
                handSprites.setPosition(startX + 6, handY);
            } else {
                handSprites.setPosition(imageX + 78 - (smallFont.stringWidth(s) + 13) / 2, imageY + 96 + 3 + fontHeight / 2);
            }
            handSprites.paint(g);
        }
    }

    /**
     * Draws bold text into the given area
     *
     * @param g Graphics reference to the current canvas
     * @param s The string to be drawn
     */
    private static void drawTextBox(Graphics g, String s, int x, int y, int right, int bottom) {
        // The text is wrapped in %b markers before being handed to messageBox; the box is cleared
        // and placed again on every call and takes right and bottom edges, so callers pass x + w
        // and y + h.
        if (messageBox != null && s != null) {
            messageBox.clear();
            messageBox.setText("%b" + s + "%b");
            messageBox.setBounds(x, y, right, bottom, 8);
            messageBox.paint(g, true, false);
        }
    }

    /**
     * The message panel is two text lines high at the top of the table.
     */
    private static void drawMessageBox(Graphics g) {
        panelHeight = fontHeight * 2;
        fillStripedRect(g, panelX, panelY, panelWidth, panelHeight, 0);
        GraphicsUtil.setColor(g, messageHighlight == 1 ? 0xffff00 : 0xff0000);
        drawTextBox(g, messageText, panelX, panelY, panelX + panelWidth, panelY + panelHeight);
    }

    /**
     * Fills a rectangle with every second line and draws its border
     */
    private static void fillStripedRect(Graphics g, int x, int y, int w, int h, int col) {
        // The clip keeps the lines inside the rectangle; afterwards the clip is set to the table
        // box rather than to its earlier value.
        GraphicsUtil.setColor(g, col);
        g.setClip(x, y, w, h);
        for (int i = 0; i < h; i += 2) {
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
        g.drawRect(x, y, w - 1, h - 1);
        setClipToBox(g);
    }

    private static void resetPickState() {
        pickSlot = 0;
        exitFocused = 0;
    }

    /**
     * All ten cards enabled and face down; the animation turns them over one by one.
     */
    private static void resetCardFlags() {
        for (int i = 0; i < 5; i++) {
            playerCardEnabled[i] = 1;
            bankCardEnabled[i] = 1;
            playerCardFlipped[i] = 1;
            bankCardFlipped[i] = 1;
        }
    }

    /**
     * Re-enables every card and sets which side each shows for the coming state: the player's
     * cards start face down only at the first deal, the bank's stay face down while bankHidden is
     * set, and with dealAnimSkipped in state 3 the bank's cards are turned up at once. It also
     * restarts the animation at the bank's first card.
     */
    private static void initCardState() {
        for (int i = 0; i < 5; i++) {
            playerCardEnabled[i] = 1;
            bankCardEnabled[i] = 1;
            playerCardFlipped[i] = gameState == 0 && dealAnimSkipped == 0 ? (short) 1 : (short) 0;
            if (gameState != 3 && dealAnimSkipped == 0) {
                bankCardFlipped[i] = bankHidden == 1 ? (short) 1 : (short) 0;
            }
        }
        if (gameState == 3 && dealAnimSkipped == 1) {
            for (int i = 0; i < 5; i++) {
                bankCardFlipped[i] = 0;
            }
        }
        dealSide = 0;
        dealIndex = 0;
    }

    /**
     * Centres the frame in the table and the picture, plus a 3 px gap and one text line, inside
     * the frame.
     */
    private static void layoutPickGrid() {
        frameX = boxX + (boxWidth - frameWidth) / 2;
        frameY = boxY + (boxHeight - frameHeight) / 2;
        imageX = frameX + (frameWidth - imageWidth) / 2;
        imageY = frameY + (frameHeight - (imageHeight + 3 + fontHeight)) / 2;
    }

    /**
     * Turns pendingDeal into a running animation: 1 only resets the card faces, 2 starts a face-up
     * pass at the bank's row. dealAnimRunning then holds the game logic until the pass ends.
     */
    private static void startDealAnim() {
        dealAnimSkipped = 0;
        switch (pendingDeal) {
            case 1:
                initCardState();
                break;
            case 2:
                dealSide = 0;
                animPhase = 2;
                break;
            default:
                break;
        }
        dealAnimRunning = 1;
        pendingDeal = 0;
    }

    /**
     * Turns the cards over one at a time, first the bank's hand, then the player's
     */
    private static void animateDeal() {
        // In the showdown an idle phase becomes a face-up pass.
        if (gameState == 3 && animPhase == 0) {
            animPhase = 2;
        }
        switch (gameState) {
            case 0:
            case 3:
                break;
            case 2:
                switch (animPhase) {
                    case 0:
                        animPhase = 1;
                        break;
                    case 2:
                        playerHand = sortCards(playerHand);
                        animPhase = 0;
                        dealAnimRunning = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return;
        }
        switch (animPhase) {
            case 0:
            case 2:
                // One card turns every 150 ms and disabled cards are skipped; during a face-up
                // pass the bank's cards stay hidden while bankHidden is set.
                if ((System.currentTimeMillis() - flipTimer) > 150L) {
                    flipTimer = System.currentTimeMillis();
                    short[] arr;
                    short[] flip;
                    if (dealSide == 1) {
                        arr = playerCardEnabled;
                        flip = playerCardFlipped;
                    } else {
                        arr = bankCardEnabled;
                        flip = bankCardFlipped;
                    }
                    while (dealIndex < arr.length && arr[dealIndex] == 0) {
                        dealIndex++;
                    }
                    if (dealIndex < arr.length && arr[dealIndex] == 1) {
                        if (animPhase == 0) {
                            flip[dealIndex] = 1;
                        } else if (dealSide == 1 || bankHidden == 0) {
                            flip[dealIndex] = 0;
                        }
                        dealIndex++;
                    }
                    // When a side is finished all its flags are set the same way and the bank side
                    // hands over to the player's; after the player's side a face-down pass turns
                    // idle and a face-up pass ends the animation. Example: a first deal takes
                    // about ten steps, 1.5 s.
                    if (dealIndex == arr.length) {
                        for (int i = 0; i < flip.length; i++) {
                            if (animPhase == 0) {
                                flip[i] = 1;
                            } else if (dealSide == 1 || bankHidden == 0) {
                                flip[i] = 0;
                            }
                        }
                        dealIndex = 0;
                        if (dealSide == 1) {
                            dealSide = 0;
                            if (animPhase == 0) {
                                animPhase = 1;
                                return;
                            }
                            animPhase = 0;
                            dealAnimRunning = 0;
                            return;
                        }
                        dealSide = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the message for the current state: the result in the showdown and payout states,
     * otherwise the player's highlighted prompt when messagePending is 0 or the bank's action when
     * it is 1.
     */
    private static void updateMessage() {
        messageHighlight = 0;
        switch (gameState) {
            case 3:
            case 4:
                switch (handWinner) {
                    case 0:
                        messageText = "Game ended in a tie\nPot stays";
                        break;
                    case 1:
                        messageText = bankFolded == 1 ? "Bank folds\nYou win"
                                : playerHandRank > 0 ? "You win with:\n" + handNames[playerHandRank] : "You win with:\nHigher card";
                        break;
                    case 2:
                        messageText = playerFolded == 1 ? "You fold\nBank wins"
                                : bankHandRank > 0 ? "Bank wins with:\n" + handNames[bankHandRank] : "Bank wins with:\nHigher card";
                        break;
                    default:
                        needsRepaint = 1;
                        return;
                }
                break;
            default:
                switch (messagePending) {
                    case 0:
                        buildPlayerMessage();
                        messageHighlight = 1;
                        break;
                    case 1:
                        buildBankMessage();
                        messageHighlight = 0;
                        break;
                    default:
                        needsRepaint = 1;
                        return;
                }
                break;
        }
        needsRepaint = 1;
    }

    /**
     * Describes the bank's action just taken; it runs through endTurn before betIndex, betAmount
     * and bettingRound change, so they still describe that action.
     */
    private static void buildBankMessage() {
        switch (gameState) {
            case 0:
            case 2:
                switch (betSteps[betIndex]) {
                    case 0:
                        switch (bettingRound) {
                            case 0:
                                messageText = "Bank checks";
                                break;
                            case 1:
                                // bettingRound 1 means the player acted first: after a player
                                // check the bank's pass reads as a check, after a bet as a call.
                                messageText = lastBetIndex == 0 ? "Bank checks" : "Bank calls $" + lastBetAmount;
                                break;
                            default:
                                messageText = "Bank calls $" + lastBetAmount;
                                break;
                        }
                        break;
                    case 127:
                        messageText = "Bank folds\nYou win";
                        break;
                    default:
                        if (bettingRound > 0) {
                            if (bettingRound == 1 && lastBetIndex == 0) {
                                messageText = "Bank bets $" + betAmount;
                            } else {
                                messageText = "Bank raises $" + betAmount;
                            }
                        } else {
                            messageText = "Bank bets $" + betAmount;
                        }
                        break;
                }
                break;
            case 1:
                if (bankDrawCount > 0) {
                    messageText = "Bank takes " + bankDrawCount + " new cards";
                } else {
                    messageText = "Bank doesn't take any new cards";
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the action the player has currently selected and is rebuilt after every key: bet or
     * raise with the pending amount, check, call of the bank's last bet, or fold; in the draw, the
     * exchange prompt or the confirmation question.
     */
    private static void buildPlayerMessage() {
        switch (gameState) {
            case 0:
            case 2:
                if (betIndex >= 2 || betAmount > 0) {
                    if (bettingRound > 0) {
                        messageText = "Your Action:\n Raise $" + betAmount;
                    } else {
                        messageText = "Your Action:\n Bet $" + betAmount;
                    }
                } else {
                    switch (betSteps[betIndex]) {
                        case 0:
                            switch (bettingRound) {
                                case 0:
                                    messageText = "Your Action:\n Check";
                                    break;
                                case 1:
                                    if (lastBetIndex == 0) {
                                        messageText = "Your Action:\n Check";
                                    } else {
                                        messageText = "Your Action:\n Call $" + lastBetAmount;
                                    }
                                    break;
                                default:
                                    messageText = "Your Action:\n Call $" + lastBetAmount;
                                    break;
                            }
                            break;
                        case 127:
                            messageText = "Your Action:\n Fold";
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                messageText = exitConfirmPending == 0 ? "Change your cards" : "Exit without changing cards?";
                break;
            default:
                break;
        }
    }

    /**
     * Chooses which cards the computer exchanges in the draw phase
     */
    private static void chooseExchanges() {
        // Works on a sorted copy of the bank hand. Straights, flushes and better keep every card;
        // with any group of equal ranks, every card whose rank occurs once is marked for exchange;
        // otherwise cards that break a run are marked, and part of the time a random choice
        // replaces the result.
        short mask = 0;
        sortHandCopy(bankHand);
        if (royalFlush(sortedHand) == 127 && straightFlush(sortedHand) == 127 && flushRank(sortedHand) == 127
                && straightRank(sortedHand) == 127) {
            short pairs = 0;
            short[][] groups = countRanksGroups(sortedHand);
            for (short k = 0; k < groups.length; k++) {
                if (groups[k][1] > 1) {
                    pairs++;
                }
            }
            // Example: 7 7 9 Q K has one group of sevens, so 9, Q and K are marked and three cards
            // are exchanged.
            if (pairs > 0) {
                // exchange all cards that don't belong to a group
                for (short k = 0; k < groups.length; k++) {
                    if (groups[k][0] != 127 && groups[k][1] < 2) {
                        for (short c = 0; c < sortedHand.length; c++) {
                            if (rankOf(sortedHand[c]) == rankOf(groups[k][0])) {
                                mask = toggleExchange(mask, c);
                            }
                        }
                    }
                }
            } else {
                short gaps = 0;
                short i;
                // A card is marked when the next card's rank isn't exactly one higher.
                for (i = 0; i < sortedHand.length - 1; i++) {
                    if (rankOf(sortedHand[i + 1]) - rankOf(sortedHand[i]) != 1) {
                        gaps++;
                        sortedHand[i] = 127;
                    }
                }
                if (sortedHand[i] == 127) {
                    gaps++;
                    sortedHand[i + 1] = 127;
                }
                if (gaps < 4) {
                    for (short c = 0; c < sortedHand.length; c++) {
                        if (sortedHand[c] == 127) {
                            mask = toggleExchange(mask, c);
                        }
                    }
                } else {
                    short suitGaps = 0;
                    short n;
                    for (n = 0; n < sortedHand.length - 1; n++) {
                        if (suitOf(sortedHand[n + 1]) - suitOf(sortedHand[n]) != 1) {
                            suitGaps++;
                            sortedHand[n] = 127;
                        }
                    }
                    if (sortedHand[n] == 127) {
                        suitGaps++;
                        sortedHand[n + 1] = 127;
                    }
                    if (suitGaps < 4) {
                        short suitIndex = 127;
                        short suitCount = 0;
                        for (short suit = 0; suit < suitNames.length; suit++) {
                            short count = 0;
                            for (short c = 0; c < sortedHand.length; c++) {
                                if (suitOf(sortedHand[c]) == suit) {
                                    count++;
                                }
                            }
                            if (count > suitCount) {
                                suitCount = count;
                                suitIndex = suit;
                            }
                        }
                        if (suitCount > 1) {
                            for (short c = 0; c < sortedHand.length; c++) {
                                if (suitOf(sortedHand[c]) != suitIndex) {
                                    mask = toggleExchange(mask, c);
                                }
                            }
                        } else {
                            for (short c = 0; c < sortedHand.length; c++) {
                                mask = toggleExchange(mask, c);
                            }
                        }
                    }
                }
                // sometimes the choice is replaced by a random one
                if (Math.abs(random.nextInt() % 2) == 0) {
                    mask = 0;
                    // Within that random case, half the time 0 to 3 distinct random cards are
                    // marked, otherwise positions 0, 2 and 4.
                    if (Math.abs(random.nextInt() % 2) == 0) {
                        short wanted = (short) Math.abs(random.nextInt() % 4);
                        for (short picked = 0; picked < wanted; ) {
                            short c = (short) Math.abs(random.nextInt() % sortedHand.length);
                            if ((mask & 1 << c) == 0) {
                                mask = toggleExchange(mask, c);
                                picked++;
                            }
                        }
                    } else {
                        for (short c = 0; c < sortedHand.length; c++) {
                            if (c % 2 == 0) {
                                mask = toggleExchange(mask, c);
                            }
                        }
                    }
                }
            }
        }
        // The marks above overwrite cards of the copy with 127, so it is sorted again before each
        // marked card is looked up in bankHand.
        sortHandCopy(bankHand);
        for (short c = 0; c < sortedHand.length; c++) {
            for (short j = 0; j < bankHand.length; j++) {
                if ((mask & 1 << c) == 1 << c && bankHand[j] == sortedHand[c]) {
                    bankExchangeMask |= 1 << j;
                    break;
                }
            }
        }
    }

    /**
     * Flips a bit of an exchange mask; at most four cards can be marked
     */
    private static short toggleExchange(short mask, short bit) {
        // A set bit can always be cleared, but a new bit is set only while fewer than four are
        // set. Example: 0b01111 toggling bit 4 is refused; toggling bit 0 gives 0b01110.
        if (countSetBits(mask) < 4 || (mask & 1 << bit) == 1 << bit) {
            mask ^= 1 << bit;
        }
        return mask;
    }

    /**
     * Counts only bits 0 to 4, one per card position.
     */
    private static short countSetBits(short mask) {
        short count = 0;
        for (short i = 0; i < 5; i++) {
            if ((mask & 1 << i) == 1 << i) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the marked cards of both hands with cards from the deck
     */
    private static void applyExchanges() {
        // Replacements come from the deck top, alternating per position between the player and
        // then the bank; each used deck slot becomes 127.
        for (short i = 0; i < 5; i++) {
            if ((playerExchangeMask & 1 << i) == 1 << i) {
                playerHand[i] = shuffledDeck[deckTop];
                shuffledDeck[deckTop] = 127;
                deckTop--;
            }
            if ((bankExchangeMask & 1 << i) == 1 << i) {
                bankHand[i] = shuffledDeck[deckTop];
                shuffledDeck[deckTop] = 127;
                deckTop--;
            }
        }
    }

    /**
     * Chooses the computer's bet index from its hand and the last bet
     */
    private static void chooseComputerBet() {
        // Stronger hands choose higher indexes: royal and straight flush 6, four of a kind and
        // full house 5, flush and straight 4, three of a kind and two pairs 3, one pair 2.
        // computeBet turns the index into an amount. Without a pair the bank checks in the first
        // betting state and sometimes bluffs in the second.
        if (royalFlush(bankHand) != 127) {
            betIndex = 6;
        } else if (straightFlush(bankHand) != 127) {
            betIndex = 6;
        } else if (fourRank(bankHand) != 127) {
            betIndex = 5;
        } else if (fullHouseRank(bankHand) != 127) {
            betIndex = 5;
        } else if (flushRank(bankHand) != 127) {
            betIndex = 4;
        } else if (straightRank(bankHand) != 127) {
            betIndex = 4;
        } else if (threeRank(bankHand) != 127) {
            betIndex = 3;
        } else if (twoPairRank(bankHand) != 127) {
            betIndex = 3;
        } else if (onePairRank(bankHand) != 127) {
            betIndex = 2;
        } else {
            switch (gameState) {
                case 0:
                    betIndex = 0;
                    break;
                case 2:
                    // occasional bluff
                    if ((random.nextInt() & 0xf) % 5 == 0) {
                        while (betIndex < 1 || betIndex > betSteps.length - 1) {
                            betIndex = (short) (random.nextInt() & 7);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        short diff;
        // Compared with the player's last index: equal, one time in four it rerolls (then one in
        // four to check, else a random chip); one below, it matches; two below, a coin flip
        // between check and an index 2..4; three or more below, one in four folds and the rest
        // check.
        if (betIndex > 1 && betIndex < betSteps.length && (diff = (short) (lastBetIndex - betIndex)) >= 0) {
            switch (diff) {
                case 0:
                    if ((random.nextInt() & 0xf) % 5 == 0) {
                        switch ((random.nextInt() & 0xf) % 5) {
                            case 0:
                                betIndex = 0;
                                break;
                            default:
                                while (!(betIndex >= 2 && betIndex <= betSteps.length - 1)) {
                                    betIndex = (short) (random.nextInt() & 7);
                                }
                                break;
                        }
                    }
                    break;
                case 1:
                    betIndex = lastBetIndex;
                    break;
                case 2:
                    switch (random.nextInt() & 1) {
                        case 0:
                            betIndex = 0;
                            break;
                        case 1:
                            while (!(betIndex >= 2 && betIndex <= 4)) {
                                betIndex = (short) (random.nextInt() & 7);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    switch ((random.nextInt() & 0xf) % 5) {
                        case 0:
                            betIndex = 1;
                            break;
                        default:
                            betIndex = 0;
                            break;
                    }
                    break;
            }
        }
        evaluateHands();
        // Final limits: no raise when it would leave the bank or the player under 5, or once
        // bettingRound exceeds (bankHandScore + 1) / 2. Example: a score of 3 allows raising only
        // up to bettingRound 2.
        if (betIndex > 1 && (bankMoney - betSteps[betIndex] < betSteps[2] || playerMoney - betSteps[2] < betSteps[2]
                || bettingRound > (bankHandScore + 1) / 2)) {
            betIndex = 0;
        }
    }

    /**
     * Scores both hands from royal flush (9) down to high card (0), keeping the rank the matching
     * test returned as the score; equal categories are decided by score, then card by card from
     * the top. A fold decides the winner regardless of the cards.
     */
    private static void evaluateHands() {
        handWinner = 0;
        if ((playerHandScore = royalFlush(playerHand)) != 127) {
            playerHandRank = 9;
        } else if ((playerHandScore = straightFlush(playerHand)) != 127) {
            playerHandRank = 8;
        } else if ((playerHandScore = fourRank(playerHand)) != 127) {
            playerHandRank = 7;
        } else if ((playerHandScore = fullHouseRank(playerHand)) != 127) {
            playerHandRank = 6;
        } else if ((playerHandScore = flushRank(playerHand)) != 127) {
            playerHandRank = 5;
        } else if ((playerHandScore = straightRank(playerHand)) != 127) {
            playerHandRank = 4;
        } else if ((playerHandScore = threeRank(playerHand)) != 127) {
            playerHandRank = 3;
        } else if ((playerHandScore = twoPairRank(playerHand)) != 127) {
            playerHandRank = 2;
        } else if ((playerHandScore = onePairRank(playerHand)) != 127) {
            playerHandRank = 1;
        } else {
            playerHandRank = 0;
            playerHandScore = highCard(playerHand);
        }

        if ((bankHandScore = royalFlush(bankHand)) != 127) {
            bankHandRank = 9;
        } else if ((bankHandScore = straightFlush(bankHand)) != 127) {
            bankHandRank = 8;
        } else if ((bankHandScore = fourRank(bankHand)) != 127) {
            bankHandRank = 7;
        } else if ((bankHandScore = fullHouseRank(bankHand)) != 127) {
            bankHandRank = 6;
        } else if ((bankHandScore = flushRank(bankHand)) != 127) {
            bankHandRank = 5;
        } else if ((bankHandScore = straightRank(bankHand)) != 127) {
            bankHandRank = 4;
        } else if ((bankHandScore = threeRank(bankHand)) != 127) {
            bankHandRank = 3;
        } else if ((bankHandScore = twoPairRank(bankHand)) != 127) {
            bankHandRank = 2;
        } else if ((bankHandScore = onePairRank(bankHand)) != 127) {
            bankHandRank = 1;
        } else {
            bankHandRank = 0;
            bankHandScore = highCard(bankHand);
        }
        short winner;
        if (playerFolded == 0 && bankFolded == 0) {
            // Example: both have two pairs, the player's top pair at rank 9 and the bank's at 7;
            // categories are equal and 9 > 7, so the player wins.
            winner = playerHandRank == bankHandRank
                    ? playerHandScore > bankHandScore ? (short) 1
                    : bankHandScore > playerHandScore ? (short) 2 : compareHands(playerHand, bankHand)
                    : playerHandRank > bankHandRank ? (short) 1 : (short) 2;
        } else if (playerFolded != 0) {
            winner = 2;
        } else if (bankFolded != 0) {
            winner = 1;
        } else {
            if (playerFolded == 0 || bankFolded == 0) {
                return;
            }
            winner = 0;
        }
        handWinner = winner;
    }

    /**
     * Pays the pot to the winner; a tie leaves the pot for the next hand
     */
    private static void payOut() {
        switch (handWinner) {
            case 1:
                // Winnings grow only by what the bank paid into this pot beyond its blind, while
                // the player receives the whole pot; its chips are added on top of the existing
                // stacks.
                GameManager.winnings += bankContribution;
                playerMoney += potAmount;
                fillChipStacks(potAmount, (short) 0);
                break;
            case 2:
                bankMoney += potAmount;
                // A loss that leaves the player with no money ends the game.
                if (playerMoney < 1) {
                    gameOver = 1;
                    SoundPlayer.play(loseSoundId, 1);
                }
                break;
            default:
                break;
        }
        if (handWinner != 0) {
            potAmount = 0;
        }
    }

    /**
     * Sorts cards by rank, then by code
     */
    private static short[] sortCards(short[] arr) {
        boolean changed = true;
        // Repeats bubble-sort passes until one makes no swap; cards of equal rank are ordered by
        // their full code, so by suit.
        for (int i = 0, tmp = 0; changed; tmp = 0) {
            changed = false;
            for (i = 0; i < arr.length - 1; i++) {
                if (rankOf(arr[i]) > rankOf(arr[i + 1])
                        || (rankOf(arr[i]) == rankOf(arr[i + 1]) && arr[i] > arr[i + 1])) {
                    tmp = arr[i + 1];
                    arr[i + 1] = arr[i];
                    arr[i] = (short) tmp;
                    changed = true;
                }
            }
        }
        return arr;
    }

    /**
     * Copies a hand into the shared sortedHand and sorts it; every scoring helper uses this
     * buffer, so each call overwrites the previous result, and helpers passing sortedHand copy it
     * onto itself.
     */
    private static void sortHandCopy(short[] arr) {
        for (int i = 0; i < arr.length; i++) {
            sortedHand[i] = arr[i];
        }
        sortedHand = sortCards(sortedHand);
    }

    /**
     * Compares two hands card by card from the highest position
     *
     * @return 1 if the first hand wins, 2 if the second wins, 0 on a tie
     */
    private static short compareHands(short[] arr1, short[] arr2) {
        // Reads from index 4 down, the highest card of a hand sorted by sortCards; only ranks
        // count, so suits never break a tie.
        for (int i = 4; i > -1; i--) {
            if (rankOf(arr1[i]) > rankOf(arr2[i])) {
                return 1;
            }
            if (rankOf(arr2[i]) > rankOf(arr1[i])) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Rank of the highest card, read from the end of the sorted copy.
     */
    private static short highCard(short[] arr) {
        sortHandCopy(arr);
        return rankOf(sortedHand[sortedHand.length - 1]);
    }

    /**
     * Groups the cards of a hand by rank
     *
     * @return pairs of rank and count, unused entries are 127
     */
    private static short[][] countRanksGroups(short[] arr) {
        short count = 0;
        sortHandCopy(arr);
        // Example: sorted 3 3 8 8 J gives rows (3, 2), (8, 2), (J, 1) and two rows of 127.
        short[][] map = new short[sortedHand.length][2];
        for (short i = 0; i < sortedHand.length; i++) {
            for (short j = 0; j < 2; j++) {
                map[i][j] = 127;
            }
        }
        short i = 0;
        while (i < sortedHand.length) {
            short size = 1;
            short next;
            // The group grows while the next card has the same rank; next ends on the first card
            // of the following group, where the outer loop continues.
            for (short k = i; (next = (short) (k + 1)) < sortedHand.length && rankOf(sortedHand[i]) == rankOf(sortedHand[next]); k = next) {
                size++;
            }
            map[count][0] = rankOf(sortedHand[i]);
            map[count][1] = size;
            count++;
            i = next;
        }
        return map;
    }

    /**
     * Looks for rank groups of the given size
     *
     * @return the rank of the last such group if exactly countTested groups exist, else 127
     */
    private static short findOfKind(short[] arr, int countWanted, int countTested) {
        short found = 0;
        short last = 0;
        short[][] map = countRanksGroups(arr);
        // Stops at the first unused row; last ends on the last group of the wanted size, which has
        // the highest rank because the rows are in ascending order.
        for (short i = 0; i < map.length && map[i][0] != 127; i++) {
            if (map[i][1] == countWanted) {
                last = i;
                found++;
            }
        }
        if (found == countTested) {
            return map[last][0];
        }
        return 127;
    }

    private static short onePairRank(short[] arr) {
        return findOfKind(arr, 2, 1);
    }

    private static short twoPairRank(short[] arr) {
        return findOfKind(arr, 2, 2);
    }

    private static short threeRank(short[] arr) {
        return findOfKind(arr, 3, 1);
    }

    private static short fourRank(short[] arr) {
        return findOfKind(arr, 4, 1);
    }

    /**
     * Needs exactly one three of a kind and exactly one pair; the score is the three's rank.
     */
    private static short fullHouseRank(short[] arr) {
        short three = findOfKind(arr, 3, 1);
        short pair = findOfKind(arr, 2, 1);
        if (three != 127 && pair != 127) {
            return three;
        }
        return 127;
    }

    /**
     * Every suit must equal the first card's; the score is the highest rank.
     */
    private static short flushRank(short[] arr) {
        boolean sameSuit = true;
        sortHandCopy(arr);
        for (int i = 1; i < sortedHand.length; i++) {
            if (suitOf(sortedHand[0]) != suitOf(sortedHand[i])) {
                sameSuit = false;
            }
        }
        if (sameSuit) {
            return highCard(sortedHand);
        }
        return 127;
    }

    /**
     * Each sorted card must be exactly one rank above the previous one, and the loop stops at the
     * first other difference. The ace counts only high, so 2-3-4-5-A isn't a straight.
     */
    private static short straightRank(short[] arr) {
        short step = 1;
        sortHandCopy(arr);
        for (int i = 0; step == 1 && i < sortedHand.length - 1; i++) {
            step = (short) (rankOf(sortedHand[i + 1]) - rankOf(sortedHand[i]));
        }
        if (step == 1) {
            return highCard(sortedHand);
        }
        return 127;
    }

    /**
     * Both tests run on sortedHand itself, and the score is the high card of the straight.
     */
    private static short straightFlush(short[] arr) {
        sortHandCopy(arr);
        if (flushRank(sortedHand) == 127 || straightRank(sortedHand) == 127) {
            return 127;
        }
        return highCard(sortedHand);
    }

    /**
     * A straight flush with the ace as its highest card
     */
    private static short royalFlush(short[] arr) {
        // The ace is the last index of rankNames: 7 in the 32-card deck, 12 in the 52-card deck.
        sortHandCopy(arr);
        if (straightFlush(sortedHand) == 127 || rankOf(sortedHand[4]) != rankNames.length - 1) {
            return 127;
        }
        return highCard(sortedHand);
    }
}
