/*
 * Runs a three-lane driving minigame on a view 130 pixels wide and tall. The player steers a car
 * between lanes, speeds up or brakes, avoids lane traffic, and collects roadside items from the
 * outer lanes until a goal count is reached or time runs out. A phase machine in state[0] is
 * changed only through enterState, which first calls exitState. It moves from intro dialogs
 * through a level dialog, countdown and play to a result dialog and a hand-off to the hiscore
 * screen. update advances the simulation, render draws it, and onKey and clearKey take input. All
 * of them share the static fields, which initGame must fill first and release frees when the game
 * ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and nearly every method is static, so all instances share one game state; the
 * constructor only stores the engine used for loading progress, score formatting and menus.
 */
public final class RoadGame implements GameCallback {
    /**
     * Difficulty index read by setDifficulty; initGame maps level id 100 to 4.
     */
    private static int level;
    private static int gaugeRadius;
    /**
     * Speed bounds: acceleration stops at upperLimit, braking stops at lowerLimit, and resetSpeed
     * never lets speed fall below lowerLimit. Like the other tuning values, both are set in
     * initGame from the player sprite's height.
     */
    private static int upperLimit;
    private static int lowerLimit;
    /**
     * Size of the acceleration used for speeding up, braking and slowing after a crash, in the
     * same units per second squared as verticalSpeed.
     */
    private static int dropSpeed;
    /**
     * Current signed acceleration; update integrates it from startSpeed, measured from startTime,
     * to get speed and scrollY.
     */
    private static int verticalSpeed;
    /**
     * Centre value around which lane traffic speeds are drawn in spawnObstacles.
     */
    private static int spawnCenter;
    /**
     * Time of the last resetSpeed; together with baseY, startSpeed and targetX it is the reference
     * point from which update's position formulas are measured.
     */
    private static long startTime;
    /**
     * Signed sideways speed in pixels per second during lane changes, zero in other modes.
     */
    private static int lateralSpeed;
    private static int speed;
    private static int startSpeed;
    /**
     * Play time limit; setDifficulty writes it in seconds and then multiplies it by 1000.
     */
    private static int durationMs;
    private static int goal;
    /**
     * Sideways speed magnitude for lane changes, refreshed by resetSpeed from the current speed,
     * so lane changes are quicker at higher speed.
     */
    private static int lateralStep;
    /**
     * World length of the current track, which spawnObstacles sets to the distance covered in
     * durationMs at upperLimit plus one 130 screen.
     */
    private static int trackLength;
    /**
     * World y of the player car's centre. World y grows in the driving direction, the view top is
     * scrollY + Layout.panelY, and screen y is view top minus world y.
     */
    private static int scrollY;
    /**
     * Slot 0 holds the phase and slot 1 the intro step; the array is null after release, which
     * enterState checks.
     */
    private static int[] state;
    /**
     * Entry time of each state slot, or -1 once it is exited; traffic positions and several
     * animations use stateTimes[0] as the start of play.
     */
    private static long[] stateTimes;
    /**
     * Set when goal items have been collected; it chooses the score dialog over the retry dialog
     * and enables the time bonus in exitState.
     */
    private static boolean finished;
    private static int score;
    /**
     * Crash count for the run, turned into a penalty of three per crash, capped at 50, when play
     * ends.
     */
    private static int crashes;
    /**
     * Set by render when the countdown or intro animation stops playing; update reads it to leave
     * the countdown.
     */
    private static boolean introPlaying;
    private static Engine canvas;
    private static Image[] backgroundImages;
    private static SpriteSheet atlas;
    /**
     * Last key code pressed, cleared by clearKey; a still-held 52 or 54 carries a lane change on
     * into the next lane.
     */
    private static int lastKey;
    private static int roadWidth;
    private static int roadHeight;
    /**
     * Player movement mode: 0 cruise, 1 accelerate, 2 brake, 3 change lane left, 4 change lane
     * right, 5 crash into a car ahead, 6 and 7 side crash while moving left or right.
     */
    private static int carMode;
    private static int carWidth;
    private static int carHeight;
    private static int carHalfWidth;
    private static int carHalfHeight;
    /**
     * Screen x of the player car's centre; its lane is (carX - roadLeft) / laneWidth.
     */
    private static int carX;
    /**
     * x from which the lane-change formula in update measures; resetSpeed sets it to carX.
     */
    private static int targetX;
    /**
     * scrollY at startTime, the start point of the scroll formula.
     */
    private static int baseY;
    /**
     * Sideways jump applied at once when a lane change starts, a quarter of the car width as
     * passed to AnimationLib.percent.
     */
    private static int laneStep;
    /**
     * Time of the last setMode; crash timers and the crash blinking are measured from it.
     */
    private static long moveStartTime;
    /**
     * Start time of each item's label animation, set when the item is created and again when it is
     * collected.
     */
    private static long[] leftItemTimes;
    private static long[] rightItemTimes;
    private static int rightVergeX;
    /**
     * x of the road's left edge; the three-lane road is centred in the view.
     */
    private static int roadLeft;
    /**
     * True while play is active; it is cleared when time runs out or the goal is reached, and the
     * next update then enters the result phase.
     */
    private static boolean running;
    /**
     * False until the first play tick, which resets playStartTime.
     */
    private static boolean started;
    /**
     * Collection effect flags: heartActive and vizActive stay set while their animations play, and
     * effectsActive stays set while either one does.
     */
    private static boolean effectsActive;
    private static boolean heartActive;
    private static boolean vizActive;
    private static int collected;
    // Four ints per car (sprite type, start y, current y, half height), lanes stored one after another.
    private static int[] traffic;
    // Per lane: first and last index of the cars near the player.
    private static int[] trafficRange;
    /**
     * Traffic speed of each lane in world units per second.
     */
    private static int[] laneSpeeds;
    // Three ints per item: y, collected flag, label variant.
    private static int[] leftItems;
    private static int[] rightItems;
    // Two ints per scenery object: type, y.
    private static int[] leftScenery;
    private static int[] rightScenery;
    /**
     * Index of the last scenery entry found below the view; drawScenery only draws entries after
     * it, and resetRoad sets both start indexes back to 0.
     */
    private static int leftSceneryStart;
    private static int rightSceneryStart;
    /**
     * Road-wide rectangle whose left and right edges are the x positions of left and right item
     * labels.
     */
    private static Frame labelRect;
    private static int laneWidth;
    private static int stripeHeight;
    private static int stripeTileHeight;
    /**
     * Start of the play timer; update ends play once now passes it by more than durationMs.
     */
    private static long playStartTime;
    /**
     * Time of the current update or input event, read by every time-based formula.
     */
    private static long now;
    /**
     * Player collision rectangle, with x in screen pixels and y in world units, built by
     * updateCarBox.
     */
    private static Frame playerBox;
    /**
     * Lane the car is in and the lane it is moving into; they are equal except during a lane
     * change, and both are -1 before the car is first placed.
     */
    private static int lane = -1;
    private static int targetLane = -1;
    /**
     * Animation names, two per item variant: the even index for an uncollected item and the odd
     * index for a collected one.
     */
    private static String[] leftLabels;
    private static String[] rightLabels;
    private static int[] signFrameIds;

    /**
     * Runs the clean-up for leaving the value now in slot index, then marks the slot exited with
     * -1. Leaving the intro, level or result phase closes the dialog and resets the road. Leaving
     * play turns the score into the final score. On success, half of the play time divided by
     * durationMs / goal is added, crashes times three (capped at 50) is the penalty, and
     * AnimationLib.percent(score, 100 - penalty) gives the result. A run that did not finish
     * scores 0.
     */
    private static void exitState(int index) {
        switch (index) {
            case 0:
                switch (state[0]) {
                    case 1:
                    case 2:
                    case 5:
                        Engine.closeDialog();
                        resetRoad();
                        stateTimes[index] = -1L;
                        return;
                    case 4:
                        int finalScore;
                        if (finished) {
                            // Example: durationMs 40000 and goal 4 give 10000 ms per item; 25000
                            // ms in play gives 25000 / 10000 = 2, shifted right to a bonus of 1.
                            int msPerItem = durationMs / goal;
                            score += (int) ((now - stateTimes[0]) / msPerItem >> 1);
                            // Example: 4 crashes give a penalty of 12, while 20 crashes would give
                            // 60 and are held at 50.
                            crashes *= 3;
                            if (crashes > 50) {
                                crashes = 50;
                            }
                            finalScore = AnimationLib.percent(score, 100 - crashes);
                        } else {
                            finalScore = 0;
                        }
                        score = finalScore;
                        stateTimes[index] = -1L;
                        return;
                }
                break;
        }
        stateTimes[index] = -1L;
    }

    /**
     * Writes value into state slot index and timestamps it. Slot 0 is the phase: 1 intro, 2
     * level dialog, 3 countdown, 4 play, 5 result, 6 leaving. Slot 1 is the intro step.
     */
    private static void enterState(int index, int value) {
        // release sets state to null, so any call after it does nothing.
        if (state == null) {
            return;
        }
        // Exit work for the old value runs before the new value's entry work, so leaving play
        // fixes the final score before the result dialog formats it.
        exitState(index);
        switch (index) {
            case 0: {
                switch (value) {
                    default: {
                        break;
                    }
                    case 4: {
                        // Play starts at the current lane's traffic speed with all counters
                        // cleared, and setMode(0) rebases the motion at now.
                        speed = laneSpeeds[getCurrentLane()];
                        crashes = 0;
                        score = 0;
                        running = true;
                        started = false;
                        collected = 0;
                        finished = false;
                        setMode(0);
                        effectsActive = false;
                        running = true;
                        playStartTime = now;
                        break;
                    }
                    case 3: {
                        introPlaying = false;
                        // The countdown animation starts here; render draws it, and update enters
                        // play once render reports it finished.
                        AnimationLib.startAnimation("10", "pre.anm2", now);
                        break;
                    }
                    case 2: {
                        // The car is placed at the centre of the middle lane: lane 1's left edge
                        // plus half a lane width.
                        carX = targetX = roadLeft + laneWidth + (laneWidth >> 1);
                        lane = targetLane = (carX - roadLeft) / laneWidth;
                        setMode(0);
                        Engine.setSoftKeys(2, 0);
                        // setDifficulty spawns traffic and items and lengthens trackLength, so the
                        // scenery is rebuilt afterwards to cover the new track.
                        setDifficulty(level);
                        buildScenery(trackLength);
                        Engine.showDialog(0, getHorizonY(), AnimationLib.getText(26), AnimationLib.getText(Engine.getLevelTextId()), now, false, true, 0, 0);
                        break;
                    }
                    case 1: {
                        carX = targetX = roadLeft + laneWidth + (laneWidth >> 1);
                        baseY = scrollY;
                        lane = targetLane = (carX - roadLeft) / laneWidth;
                        setMode(0);
                        // Intro step 1 shows the first dialog; onKey moves to step 2 and then on
                        // to the level dialog.
                        state[1] = 1;
                        Engine.showDialog(0, getHorizonY(), AnimationLib.getText(29), AnimationLib.getText(Engine.getIntroTextId()), now, true, true, 0, 0);
                        resetRoad();
                        break;
                    }
                    case 5: {
                        // A finished run shows its score; otherwise the dialog offers a retry
                        // choice on two soft keys.
                        if (finished) {
                            Engine.setSoftKeys(2, 0);
                            Engine.showDialog(0, 0, "", canvas.formatScore(score), now, false, true, 0, 0);
                            break;
                        }
                        Engine.setSoftKeys(3, 4);
                        Engine.showDialog(0, 0, "", AnimationLib.getText(35), now, false, true, 3, 4);
                        break;
                    }
                    case 6: {
                        // Phase 6 waits in update until the hiscore screen is ready, then submits
                        // the score.
                        Engine.openHiscores();
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (value) {
                    default: {
                        break;
                    }
                    case 2: {
                        introPlaying = false;
                        AnimationLib.startAnimation("viz_big", "anim_interface.anm2", now);
                        // One size, summed from a font height, several UI frame heights and
                        // padding, is used for both dialog arguments.
                        int dialogSize = AnimationLib.fontHeights[0] + 2 * (2 + Engine.uiFrames[26].height) + (Engine.uiFrames[80].height + 2 * (2 + Engine.uiFrames[26].height)) + AnimationLib.getSheet("gfx_picup.obj", "interface_detali.png").frames[19].height + 4;
                        Engine.showDialog(dialogSize, dialogSize, AnimationLib.getText(29), "", now, true, false, 0, 0);
                        break;
                    }
                }
            }
        }
        // The new value and its time are written last, after exitState has read the old value.
        state[index] = value;
        stateTimes[index] = now;
    }

    /**
     * Puts the player back at the start of the track, rewinds scenery drawing, and clears the
     * near-car ranges of all three lanes, two ints per lane.
     */
    private static void resetRoad() {
        scrollY = 130 - Layout.panelY;
        rightSceneryStart = 0;
        leftSceneryStart = 0;
        trafficRange = new int[6];
    }

    /**
     * Places roadside objects along both verges of a track of length trackLen, two per 130 units
     * per side. Existing entries are copied over and kept, and only slots of type 0 get a random
     * type and a y. A cursor walks up the track. A new object goes one gap beyond the cursor; if
     * its sprite would reach back past the cursor, it moves to the cursor plus its height plus a
     * random extra, so objects do not overlap.
     */
    private static void buildScenery(int trackLen) {
        // Example: trackLen 130 gives count 2, so 4 ints per side, and a first gap of 130 / 2 >> 1
        // = 32.
        int count = trackLen / 130 * 2;
        int[] newArr = new int[count * 2];
        if (leftScenery != null) {
            System.arraycopy(leftScenery, 0, newArr, 0, Math.min(newArr.length, leftScenery.length));
        }
        leftScenery = newArr;
        int gap = trackLen / count >> 1;
        int cursor = AnimationLib.random(65);
        int idx = 0;
        int iter = 0;
        while (idx < leftScenery.length) {
            int next;
            if (leftScenery[idx] == 0) {
                leftScenery[idx] = 1 + AnimationLib.random(6);
                Frame f = atlas.frames[getSpriteId(leftScenery[idx], true)];
                leftScenery[idx + 1] = cursor + gap;
                // The first slot always takes the plain spacing; later ones are checked for
                // overlap with the cursor.
                if (idx == 0 || leftScenery[idx + 1] - f.height > cursor) {
                    next = cursor + (gap + AnimationLib.random(gap));
                } else {
                    leftScenery[idx + 1] = cursor + f.height + AnimationLib.random(gap);
                    next = leftScenery[idx + 1];
                }
            } else {
                next = leftScenery[idx + 1];
            }
            cursor = next;
            // The next gap is the remaining distance over the slots still to fill; count - iter
            // stays at least 1 because iter < count inside the loop.
            gap = (trackLen - cursor) / (count - iter);
            idx += 2;
            ++iter;
        }
        // The right verge repeats the same steps with its own random start and the right-hand
        // sprites.
        int[] newArr2 = new int[count * 2];
        if (rightScenery != null) {
            System.arraycopy(rightScenery, 0, newArr2, 0, Math.min(newArr2.length, rightScenery.length));
        }
        rightScenery = newArr2;
        int gap2 = trackLen / count >> 1;
        int cursor2 = AnimationLib.random(65);
        int idx2 = 0;
        int iter2 = 0;
        while (idx2 < rightScenery.length) {
            int next;
            if (rightScenery[idx2] == 0) {
                rightScenery[idx2] = 1 + AnimationLib.random(6);
                Frame f = atlas.frames[getSpriteId(rightScenery[idx2], false)];
                rightScenery[idx2 + 1] = cursor2 + gap2;
                if (idx2 == 0 || rightScenery[idx2 + 1] - f.height > cursor2) {
                    next = cursor2 + (gap2 + AnimationLib.random(gap2));
                } else {
                    rightScenery[idx2 + 1] = cursor2 + f.height + AnimationLib.random(gap2);
                    next = rightScenery[idx2 + 1];
                }
            } else {
                next = rightScenery[idx2 + 1];
            }
            cursor2 = next;
            gap2 = (trackLen - cursor2) / (count - iter2);
            idx2 += 2;
            ++iter2;
        }
    }

    private static int getHorizonY() {
        return 130 - 2 * Engine.uiFrames[33].height;
    }

    /**
     * Sets the level's goal, time limit in seconds, items per verge and cars per lane, then
     * converts the time to milliseconds and spawns the track. Only levels 0 to 4 set goal and
     * duration.
     */
    private static void setDifficulty(int lvl) {
        int carCount = 10;
        int itemCount = 4;
        switch (lvl) {
            case 0: {
                itemCount = 6;
                goal = 4;
                carCount = 14;
                durationMs = 40;
                break;
            }
            case 1: {
                itemCount = 5;
                goal = 6;
                carCount = 19;
                durationMs = 60;
                break;
            }
            case 2: {
                itemCount = 6;
                goal = 8;
                carCount = 25;
                durationMs = 80;
                break;
            }
            case 3: {
                goal = 12;
                carCount = 32;
                durationMs = 105;
                itemCount = 11;
                break;
            }
            case 4: {
                itemCount = 13;
                goal = 15;
                carCount = 36;
                durationMs = 120;
            }
        }
        durationMs *= 1000;
        spawnObstacles(durationMs, itemCount, carCount);
    }

    /**
     * Stores the engine in the static field shared by all methods.
     */
    public RoadGame(final Engine engine) {
        RoadGame.canvas = engine;
    }

    /**
     * Loads the package, images and animations while reporting loading progress. It then derives
     * sizes and speed limits from atlas frame sizes, pre-renders the road, verge and stripe
     * images, and ends in the intro phase. update, render and onKey all read the state it creates,
     * so it must run first.
     */
    static void initGame(final long time, final int levelId) {
        // Level id 100 is played as level 4.
        level = levelId == 100 ? 4 : levelId;
        state = new int[3];
        stateTimes = new long[state.length];
        AnimationLib.openPackage("gfx_picup.obj");
        canvas.setLoadingProgress(10);
        AnimationLib.addImage("gfx_picup.obj", "doroga.png", AnimationLib.loadImage("/doroga.png"));
        AnimationLib.addImage("gfx_picup.obj", "interface_detali.png", AnimationLib.loadImage("/interface_detali.png"));
        canvas.setLoadingProgress(30);
        AnimationLib.addImage("gfx_picup.obj", "bliki.png", AnimationLib.loadImage("/bliki.png"));
        AnimationLib.addImage("gfx_picup.obj", "girl.png", AnimationLib.loadImage("/girl.png"));
        canvas.setLoadingProgress(50);
        atlas = AnimationLib.getSheet("gfx_picup.obj", "doroga.png");
        AnimationLib.loadAnimation("anim_girl2.anm2");
        canvas.setLoadingProgress(60);
        AnimationLib.loadAnimation("anim_car2.anm2");
        canvas.setLoadingProgress(70);
        AnimationLib.loadAnimation("anim_interface.anm2");
        canvas.setLoadingProgress(80);
        final Frame[] frames = atlas.frames;
        // The starting track is one screen long; setDifficulty lengthens it later.
        trackLength = 130;
        laneSpeeds = new int[3];
        stripeHeight = frames[13].height;
        laneWidth = frames[12].width;
        carWidth = frames[1].width;
        carHeight = frames[1].height;
        carHalfWidth = carWidth >> 1;
        carHalfHeight = carHeight >> 1;
        // Speed tuning is tied to the car sprite: lane jump and speed limits pass 25, 380, 90, 210
        // and 500 to AnimationLib.percent with the car width or height.
        laneStep = AnimationLib.percent(carWidth, 25);
        upperLimit = AnimationLib.percent(carHeight, 380);
        lowerLimit = AnimationLib.percent(carHeight, 90);
        spawnCenter = AnimationLib.percent(carHeight, 210);
        dropSpeed = AnimationLib.percent(carHeight, 500);
        // Length of the speed gauge needle in pixels.
        gaugeRadius = AnimationLib.getSheet("gfx_picup.obj", "interface_detali.png").frames[31].height - 1;
        backgroundImages = new Image[4];
        final int tileHeight = frames[12].height;
        roadWidth = frames[12].width * 3;
        // Road image height is rounded up to whole tiles so it covers the view; for example, tile
        // height 40 gives 130 / 40 = 3, plus 1 for the remainder, so 160.
        roadHeight = (130 / tileHeight + ((130 % tileHeight != 0) ? 1 : 0)) * tileHeight;
        // Stripe column height is rounded down to whole stripes so repeated copies join without a
        // cut stripe.
        stripeTileHeight = 130 / stripeHeight * stripeHeight;
        final Image image = AnimationLib.createImage(roadWidth, roadHeight);
        backgroundImages[0] = image;
        final Graphics graphics = image.getGraphics();
        int x = 0;
        // Fills the road image with frame 12, three lanes across and as many tiles down as fit.
        while (x < roadWidth) {
            int y = 0;
            while (y < roadHeight) {
                AnimationLib.drawFrameClipped(graphics, atlas, 12, x, y, 0, 0, image.getWidth(), image.getHeight());
                y += tileHeight;
            }
            x += laneWidth;
        }
        final int leftTileHeight = frames[14].height;
        // The left verge is half the space beside the road, and its tiles are drawn flush against
        // its right edge next to the road.
        final Image image2 = AnimationLib.createImage(130 - roadWidth >> 1, 130 / leftTileHeight * leftTileHeight);
        backgroundImages[1] = image2;
        final Graphics graphics2 = image2.getGraphics();
        int y2 = 0;
        while (y2 < image2.getHeight()) {
            AnimationLib.drawFrameClipped(graphics2, atlas, 14, image2.getWidth() - frames[14].width, y2, 0, 0, image2.getWidth(), image2.getHeight());
            y2 += leftTileHeight;
        }
        final int rightTileHeight = frames[16].height;
        // The right verge takes the rest of the width, so an odd leftover pixel goes to the right
        // side.
        final Image image3 = AnimationLib.createImage(130 - roadWidth - backgroundImages[1].getWidth(), 130 / rightTileHeight * rightTileHeight);
        backgroundImages[2] = image3;
        final Graphics graphics3 = image3.getGraphics();
        int y3 = 0;
        while (y3 < image3.getHeight()) {
            AnimationLib.drawFrameClipped(graphics3, atlas, 16, 0, y3, 0, 0, image3.getWidth(), image3.getHeight());
            y3 += rightTileHeight;
        }
        rightVergeX = 130 - backgroundImages[2].getWidth();
        final Image image4 = AnimationLib.createImage(frames[13].width, stripeTileHeight);
        backgroundImages[3] = image4;
        drawStripes(image4.getGraphics(), 0, 0, image4.getWidth(), image4.getHeight());
        // The road is centred, so its left edge equals the left verge width.
        roadLeft = 130 - roadWidth >> 1;
        leftLabels = new String[6];
        rightLabels = new String[6];
        leftLabels[0] = "3";
        leftLabels[1] = "3.2";
        leftLabels[2] = "4";
        leftLabels[3] = "4.2";
        leftLabels[4] = "5";
        leftLabels[5] = "5.2";
        rightLabels[0] = "1";
        rightLabels[1] = "1.2";
        rightLabels[2] = "2";
        rightLabels[3] = "2.2";
        rightLabels[4] = "6";
        rightLabels[5] = "6.2";
        // The label rectangle spans the road and stops short of the bottom by the height of UI
        // frame 17.
        labelRect = new Frame(roadLeft, 0, laneWidth * 3, 130 - Engine.uiSheet.frames[17].height);
        signFrameIds = new int[3];
        signFrameIds[0] = 18;
        signFrameIds[1] = 19;
        signFrameIds[2] = 20;
        // Scenery for the one-screen intro track.
        buildScenery(130);
        now = time;
        // Entering phase 1 places the car, shows the intro dialog and resets the road.
        enterState(0, 1);
        canvas.setLoadingProgress(100);
    }

    /**
     * Repeats frame 13 down the given rectangle, one stripe height per step, clipped to the
     * rectangle.
     */
    private static void drawStripes(final Graphics graphics, final int x, final int y, final int width, final int height) {
        for (int i = y; i < y + height; i += stripeHeight) {
            AnimationLib.drawFrameClipped(graphics, atlas, 13, x, i, x, y, width, height);
        }
    }

    /**
     * Advances one frame. It leaves the countdown once its animation is done and runs the play
     * simulation while running. Once running is false it switches to the result phase, and in
     * phase 6 it submits the score when the hiscore screen is ready. It returns true only when the
     * game is over, after release has freed everything.
     */
    final boolean update(final long time) {
        now = time;
        boolean done = false;
        switch (state[0]) {
            case 3: {
                if (introPlaying) {
                    enterState(0, 4);
                }
                break;
            }
            case 4: {
                if (running) {
                    // playStartTime is taken again on the first play tick, so the timer starts
                    // from the first frame actually simulated.
                    if (!started) {
                        playStartTime = now;
                        started = true;
                    }
                    // traffic holds 3 lanes of 4 ints per car, so its length divided by 12 is the
                    // number of cars per lane.
                    final int perLane = traffic.length / 12;
                    boolean crashed = false;
                    int newMode = -1;
                    switch (carMode) {
                        case 3:
                        case 4: {
                            final boolean movingLeft = carMode == 3;
                            // During a lane change the target lane is tested first; a hit turns
                            // the move into a side crash back toward the current lane and costs 22
                            // points.
                            crashed = checkCollision(traffic, trafficRange, perLane);
                            if (crashed) {
                                targetX = roadLeft + lane * laneWidth + laneWidth / 2;
                                setMode(movingLeft ? 6 : 7);
                                crashed = false;
                                score -= 22;
                                break;
                            }
                            // Sideways position grows linearly in time from targetX, set when the
                            // move started; for example, lateralSpeed -60 over 500 ms moves the
                            // car 30 pixels left.
                            carX = (int) (targetX + (now - startTime) * lateralSpeed / 1000L);
                            // The car never goes past the centres of the outer lanes.
                            if (carX < roadLeft + laneWidth / 2) {
                                carX = roadLeft + laneWidth / 2;
                                newMode = 0;
                            } else if (carX > roadLeft + 3 * laneWidth - laneWidth / 2) {
                                carX = roadLeft + 3 * laneWidth - laneWidth / 2;
                                newMode = 0;
                            }
                            final int laneCenter = roadLeft + targetLane * laneWidth + laneWidth / 2;
                            // Keep moving while the car has not yet reached or passed the target
                            // lane centre in its direction of travel.
                            if (Math.abs(laneCenter - carX) >= 1 && (!movingLeft || carX >= laneCenter)
                                    && (movingLeft || carX <= laneCenter)) {
                                break;
                            }
                            // 52 and 54 are the MIDP codes for number keys 4 and 6, the keys onKey
                            // uses to start left and right lane changes.
                            if (lastKey != 52 && lastKey != 54) {
                                carX = laneCenter;
                                newMode = 0;
                                break;
                            }
                            // Key still held: continue into the next lane if there is one.
                            if (!movingLeft) {
                                if (targetLane != 2) {
                                    lane++;
                                    targetLane++;
                                    newMode = 4;
                                } else {
                                    carX = laneCenter;
                                    newMode = 0;
                                }
                            } else if (targetLane > 0) {
                                lane--;
                                targetLane--;
                                newMode = 3;
                            } else {
                                carX = laneCenter;
                                newMode = 0;
                            }
                            // Carrying on into the next lane repeats the collision test for the
                            // new target lane.
                            if (carMode != 0 && newMode != 0) {
                                crashed = checkCollision(traffic, trafficRange, perLane);
                                if (crashed) {
                                    targetX = roadLeft + lane * laneWidth + laneWidth / 2;
                                    newMode = movingLeft ? 6 : 7;
                                    score -= 22;
                                    crashed = false;
                                }
                            }
                            break;
                        }
                        case 5:
                        case 6:
                        case 7: {
                            // Crash modes end after one second; after 350 ms the car is moved to
                            // the centre of the lane that setMode computed from carX.
                            if (now - moveStartTime > 1000L) {
                                setMode(0);
                            }
                            if (now - moveStartTime > 350L && carX == targetX) {
                                carX = roadLeft + lane * laneWidth + laneWidth / 2;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final int elapsed = (int) (now - startTime);
                    // Position under constant acceleration since startTime, with elapsed in ms:
                    // baseY + v0*t/1000 + a*t*t/2/1000000. Example: startSpeed 100, verticalSpeed
                    // 50 and elapsed 2000 give baseY + 200 + 100, and speed 200.
                    scrollY = baseY + startSpeed * elapsed / 1000 + verticalSpeed * elapsed / 2 * elapsed / 1000000;
                    speed = startSpeed + verticalSpeed * elapsed / 1000;
                    // When acceleration reaches upperLimit or braking reaches lowerLimit,
                    // acceleration stops and resetSpeed rebases, so the car keeps its current
                    // speed and position.
                    if ((speed >= upperLimit && verticalSpeed > 0) || (speed <= lowerLimit && verticalSpeed < 0)) {
                        verticalSpeed = 0;
                        resetSpeed();
                    }
                    // A mode change chosen above is applied only after the new scroll position is
                    // known, so setMode rebases from it.
                    if (newMode != -1) {
                        setMode(newMode);
                    }
                    // Refresh the player box at the new scroll position for the traffic test
                    // below.
                    updateCarBox(scrollY);
                    final int viewTop = scrollY + Layout.panelY;
                    // Traffic collisions are checked in every lane the car occupies, which is two
                    // lanes during a lane change.
                    final int minLane = (lane == targetLane) ? lane : Math.min(lane, targetLane);
                    final int maxLane = (lane == targetLane) ? lane : Math.max(lane, targetLane);
                    // Walks each lane from its highest slot, the car furthest ahead, backwards,
                    // recomputing each car's y from its start y and the time since play began.
                    for (int laneIdx = 0; laneIdx < 3; ++laneIdx) {
                        boolean foundFirst = false;
                        int slot = perLane - 1;
                        int pos = (laneIdx + 1) * perLane * 4 - 4;
                        while (slot >= 0) {
                            traffic[pos + 2] = (int) (traffic[pos + 1] + (now - stateTimes[0]) * laneSpeeds[laneIdx] / 1000L);
                            // The range's second index ends as the lowest slot whose rear is ahead
                            // of the player's front, and the first index as the highest slot that
                            // is not; checkCollision scans between them.
                            if (traffic[pos + 2] - traffic[pos + 3] > scrollY + carHalfHeight) {
                                trafficRange[laneIdx * 2 + 1] = slot;
                            } else if (!foundFirst) {
                                trafficRange[laneIdx * 2] = slot;
                                foundFirst = true;
                            }
                            final int length = traffic[pos + 3] + traffic[pos + 3];
                            // Only cars in the last screen of the track are candidates for
                            // recycling.
                            if (traffic[pos + 2] > trackLength - 130) {
                                // Half the distance to the car in the slot below, reused as
                                // spacing for the recycled car.
                                final int gap = traffic[pos + 2] - traffic[pos - 4 + 2] >> 1;
                                if (traffic[pos + 2] - length > trackLength) {
                                    // Car left the track: move it behind the rest of its lane.
                                    final int type = traffic[pos + 0];
                                    final int half = traffic[pos + 3];
                                    final int laneStart = laneIdx * perLane * 4;
                                    // Shifting the lane up one slot overwrites the top slot and
                                    // frees slot 0; slot, pos and both range indexes are raised by
                                    // one so they still point at the same cars.
                                    System.arraycopy(traffic, laneStart, traffic, laneStart + 4, 4 * (perLane - 1));
                                    slot++;
                                    pos += 4;
                                    trafficRange[laneIdx * 2]++;
                                    trafficRange[laneIdx * 2 + 1]++;
                                    traffic[laneStart + 0] = type;
                                    traffic[laneStart + 3] = half;
                                    // The new start y sits behind the car now in slot 1 by both
                                    // half heights, the gap and a random extra.
                                    traffic[laneStart + 1] = traffic[laneStart + 4 + 2] - half;
                                    traffic[laneStart + 1] -= traffic[laneStart + 4 + 3] + gap + AnimationLib.random(gap);
                                    // The recycled car also starts fully below the bottom of the
                                    // view, so it never appears in the middle of the screen.
                                    if (traffic[laneStart + 1] + length > viewTop - 130) {
                                        traffic[laneStart + 1] = viewTop - 130 - length;
                                    }
                                    // Elapsed play time times the lane speed is subtracted, so the
                                    // position formula gives exactly this y right now.
                                    traffic[laneStart + 1] = (int) (traffic[laneStart + 1] - (now - stateTimes[0]) * laneSpeeds[laneIdx] / 1000L);
                                    traffic[laneStart + 2] = traffic[laneStart + 1];
                                }
                            } else if (laneIdx >= minLane && laneIdx <= maxLane) {
                                // Car box in world y over the car's full height, one pixel wider
                                // than the lane on each side.
                                final Frame frame = new Frame(roadLeft + laneIdx * laneWidth - 1, traffic[pos + 2] - traffic[pos + 3], laneWidth + 2, length);
                                if (AnimationLib.intersects(playerBox, frame)) {
                                    if (frame.y <= playerBox.y) {
                                        // Player is hit from behind: push the cars behind it back.
                                        final int overlap = frame.y + frame.height - playerBox.y + 1;
                                        int idx = (laneIdx * perLane + slot) * 4;
                                        for (int k = slot; k >= 0 && traffic[idx + 2] < scrollY; k--, idx -= 4) {
                                            traffic[idx + 1] -= overlap;
                                            traffic[idx + 2] -= overlap;
                                        }
                                        break;
                                    }
                                    // A car ahead only causes a crash when the player is not
                                    // changing lanes; the scroll is pulled back by the overlap so
                                    // the boxes no longer touch.
                                    if (minLane == maxLane) {
                                        crashed = true;
                                        scrollY -= playerBox.y + playerBox.height - frame.y + 1;
                                    }
                                }
                            }
                            slot--;
                            pos -= 4;
                        }
                    }
                    if (crashed) {
                        // A crash into a car ahead costs 22 points, as side crashes do.
                        setMode(5);
                        score -= 22;
                    }
                    // Once the time limit passes, running goes false and the next tick enters the
                    // result phase.
                    if (now - playStartTime > durationMs) {
                        running = false;
                    }
                    break;
                }
                enterState(0, 5);
                break;
            }
            case 6:
                if (Engine.hiscoreReady) {
                    Engine.submitScore(score);
                    done = true;
                }
                break;
        }
        if (done) {
            release();
        }
        return done;
    }

    /**
     * Tests the player box against the near cars of targetLane, the slots between its two range
     * indexes, and returns false for a target lane outside 0 to 2. Only y is compared: two spans
     * overlap when the span covering both is shorter than their summed heights. Example: player
     * 100 to 120 and car 110 to 140 give 140 - 100 = 40, which is less than 20 + 30, so it is a
     * hit.
     */
    private static boolean checkCollision(final int[] cars, final int[] range, final int perLane) {
        if (targetLane < 0 || targetLane >= 3) {
            return false;
        }
        boolean hit = false;
        final int left = roadLeft + targetLane * laneWidth - 1;
        for (int i = range[targetLane * 2]; i <= range[targetLane * 2 + 1]; ++i) {
            final int pos = (targetLane * perLane + i) * 4;
            final Frame frame = new Frame(left, cars[pos + 2] - cars[pos + 3], laneWidth + 2, cars[pos + 3] + cars[pos + 3]);
            if (Math.max(playerBox.y + playerBox.height, frame.y + frame.height) - Math.min(playerBox.y, frame.y) < frame.height + playerBox.height) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Enters a movement mode. lane and targetLane are recomputed from carX first, then each mode
     * sets the lateral speed, the acceleration and any shift of the target lane. Lane changes also
     * jump laneStep sideways at once. Crash modes drop speed to the lane's traffic speed, slow
     * down further, count the crash and play a sound and vibration. resetSpeed then rebases all
     * motion at now.
     */
    private static void setMode(final int mode) {
        targetLane = (lane = (carX - roadLeft) / laneWidth);
        switch (mode) {
            case 0: {
                lateralSpeed = 0;
                verticalSpeed = 0;
                break;
            }
            case 1: {
                verticalSpeed = dropSpeed;
                lateralSpeed = 0;
                break;
            }
            case 2: {
                // Braking only starts while the car is above the minimum speed.
                verticalSpeed = speed > lowerLimit ? -dropSpeed : 0;
                lateralSpeed = 0;
                break;
            }
            case 3: {
                lateralSpeed = -lateralStep;
                targetLane = lane - 1;
                carX -= laneStep;
                verticalSpeed = 0;
                break;
            }
            case 4: {
                lateralSpeed = lateralStep;
                targetLane = lane + 1;
                carX += laneStep;
                verticalSpeed = 0;
                break;
            }
            case 5:
            case 6:
            case 7: {
                speed = laneSpeeds[getCurrentLane()];
                lateralSpeed = 0;
                verticalSpeed = -dropSpeed;
                ++crashes;
                SoundPlayer.play(4);
                SummerHot.vibrate(150);
                break;
            }
        }
        if (verticalSpeed < 0) {
            // Any deceleration restarts the animation that drawCarSprite shows while braking.
            AnimationLib.startAnimation("6", "anim_car2.anm2", now);
        }
        // resetSpeed runs after carX has moved, so a lane change starts from the shifted position.
        resetSpeed();
        carMode = mode;
        moveStartTime = now;
        updateCarBox(scrollY);
    }

    /**
     * Makes the current position, speed and time the new reference for update's motion formulas,
     * raising speed to lowerLimit if needed, and sets lateralStep from AnimationLib.percent(speed,
     * 75).
     */
    private static void resetSpeed() {
        if (speed < lowerLimit) {
            speed = lowerLimit;
        }
        targetX = carX;
        baseY = scrollY;
        startSpeed = speed;
        startTime = now;
        lateralStep = AnimationLib.percent(speed, 75);
    }

    /**
     * Builds playerBox with its top half a car height below the given world y. While the car
     * changes lanes, the box covers both lanes from the left one of the pair, so traffic in either
     * lane counts.
     */
    private static void updateCarBox(int top) {
        top -= carHalfHeight;
        Frame frame = null;
        switch (carMode) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7: {
                frame = new Frame(carX - carHalfWidth, top, carWidth, carHeight);
                break;
            }
            case 3: {
                frame = new Frame(roadLeft + targetLane * laneWidth, top, laneWidth * 2, carHeight);
                break;
            }
            case 4: {
                frame = new Frame(roadLeft + lane * laneWidth, top, laneWidth * 2, carHeight);
                break;
            }
            default: {
                return;
            }
        }
        playerBox = frame;
    }

    /**
     * Drops all arrays, images and loaded assets; afterwards enterState does nothing because state
     * is null.
     */
    static void release() {
        clearArrays();
        laneSpeeds = null;
        state = null;
        stateTimes = null;
        AnimationLib.closePackage("gfx_picup.obj");
        AnimationLib.unloadAnimation("anim_girl2.anm2");
        AnimationLib.unloadAnimation("anim_car2.anm2");
        AnimationLib.unloadAnimation("anim_interface.anm2");
        backgroundImages = null;
        playerBox = null;
        rightLabels = null;
        leftLabels = null;
        rightItems = null;
        leftItems = null;
        signFrameIds = null;
        trafficRange = null;
        labelRect = null;
        atlas = null;
    }

    /**
     * Draws the road, scenery and player car, then the countdown animation or, in play, traffic
     * and items. It then draws the HUD: speed gauge, time bar, interface animation, phase dialogs,
     * the count of items still needed, and collection effects. It always returns false.
     */
    final boolean render(final Graphics graphics) {
        final int viewY = scrollY + Layout.panelY;
        drawRoad(graphics, viewY);
        drawScenery(graphics, viewY);
        drawCarSprite(graphics, viewY);
        switch (state[0]) {
            case 3: {
                // introPlaying becomes true when drawAnimation returns false, which update takes
                // as the end of the countdown.
                introPlaying = !AnimationLib.drawAnimation(graphics, "10", "pre.anm2", 65, 65, now, -1L, false);
                break;
            }
            case 4: {
                if (running) {
                    drawTraffic(graphics, viewY);
                    drawItems(graphics, viewY);
                }
                break;
            }
        }
        drawBar(graphics);
        drawTimer(graphics, state[0], stateTimes[0], durationMs);
        AnimationLib.drawAnimation(graphics, "viz0", "anim_interface.anm2", 0, 122, now, now, true);
        switch (state[0]) {
            case 1: {
                Engine.drawDialog(graphics, 65, 65, now);
                if (state[1] == 2) {
                    // The big intro animation is centred inside the text area of the dialog.
                    introPlaying = !AnimationLib.drawAnimation(graphics, "viz_big", "anim_interface.anm2", 65, 65 - Engine.dialogHeight / 2 + Engine.textTop + (Engine.textBottom - Engine.textTop) / 2, now, -1L, false);
                }
                break;
            }
            case 2:
            case 5: {
                Engine.drawDialog(graphics, 65, 65, now);
                break;
            }
            case 4: {
                AnimationLib.drawText(graphics, 0, 122 - AnimationLib.fontHeights[1], String.valueOf(goal - collected), 1);
                if (effectsActive) {
                    if (heartActive) {
                        String heart;
                        if (getCurrentLane() == 0) {
                            heart = "hart_left";
                        } else {
                            heart = "hart_right";
                        }
                        // The heart effect is drawn on the car: viewY - scrollY equals
                        // Layout.panelY, the car's screen y.
                        heartActive = AnimationLib.drawAnimation(graphics, heart, "anim_interface.anm2", carX, viewY - scrollY, now, -1L, false);
                    }
                    if (vizActive) {
                        vizActive = AnimationLib.drawAnimation(graphics, "viz", "anim_interface.anm2", 0, 122, now, -1L, false);
                    }
                    // effectsActive clears once both effect animations have returned false.
                    effectsActive = heartActive || vizActive;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Draws the speedometer and, in play, a needle pivoting near the bottom-right corner. Speed's
     * position between lowerLimit and upperLimit, clamped to 0 to 100 percent, becomes an angle
     * between 0 and 90. Sine and cosine are handled in thousandths, so dy and dx are the needle's
     * reach over gaugeRadius. Example: sine 707 and radius 20 give dy = 14, and cosine
     * sqrt(1000000 - 499849) = 707 gives dx = 14.
     */
    private static void drawBar(final Graphics graphics) {
        AnimationLib.drawAnimation(graphics, "speed", "anim_interface.anm2", 130, 130 - 17, now, stateTimes[0], false);
        if (state[0] == 4) {
            int percent = AnimationLib.toPercent(speed - lowerLimit, upperLimit - lowerLimit);
            if (percent < 0) {
                percent = 0;
            }
            if (percent > 100) {
                percent = 100;
            }
            final int angle = AnimationLib.percent(90, percent);
            int sine = AnimationLib.sin(angle);
            if (sine > 1000) {
                sine = 1000;
            }
            int dy = sine * gaugeRadius / 1000;
            // Minimum offsets keep the needle from shrinking to a point at either end of the
            // range.
            if (dy == 0) {
                dy = 2;
            }
            final int cosine = AnimationLib.sqrt(1000000 - sine * sine);
            int dx = cosine * gaugeRadius / 1000;
            if (dx == 0) {
                dx = 1;
            }
            final int endX = 130 - dx;
            final int endY = 130 - 17 - dy;
            // The needle is four parallel lines one pixel apart: white in the middle and RGB 128
            // at both edges.
            graphics.setColor(128);
            graphics.drawLine(129, 130 - 17, endX, endY);
            graphics.setColor(16777215);
            graphics.drawLine(128, 130 - 17, endX, endY);
            graphics.drawLine(127, 130 - 17, endX, endY);
            graphics.setColor(128);
            graphics.drawLine(126, 130 - 17, endX, endY);
        }
    }

    /**
     * Items from the view top down to 195 units below it are drawn as labels. Items still ahead of
     * the view that the player would reach within 2500 ms at the current speed show a warning at
     * the top of that verge. Example: an item 500 units ahead at speed 250 is 2000 ms away, so the
     * warning shows.
     */
    private static void drawItems(final Graphics graphics, final int viewY) {
        for (int i = 0; i < leftItems.length; i += 3) {
            if (leftItems[i] < viewY && leftItems[i] > viewY - 130 - 65) {
                drawLabel(graphics, leftItems, i, viewY);
            } else if (leftItems[i] > viewY && (leftItems[i] - viewY) * 1000 / speed < 2500) {
                AnimationLib.drawAnimation(graphics, "znak2", "anim_interface.anm2", atlas.frames[14].width >> 1, 0, now, stateTimes[0], true);
            }
        }
        for (int j = 0; j < rightItems.length; j += 3) {
            if (rightItems[j] < viewY && rightItems[j] > viewY - 130 - 65) {
                drawLabel(graphics, rightItems, j, viewY);
            } else if (rightItems[j] > viewY && (rightItems[j] - viewY) * 1000 / speed < 2500) {
                AnimationLib.drawAnimation(graphics, "znak2", "anim_interface.anm2", rightVergeX + (atlas.frames[14].width >> 1), 0, now, stateTimes[0], true);
            }
        }
    }

    /**
     * Draws every car inside the view at its lane centre, with the car's world y as the sprite's
     * centre. For each car still ahead of the view that the player is catching up with, it shows a
     * warning at the top of its lane when the gap closes in under 2000 ms. Example: rear 300 past
     * the view top, player speed 250 and lane speed 100 give 300 * 1000 / 150 = 2000, so no
     * warning yet.
     */
    private static void drawTraffic(final Graphics graphics, final int viewY) {
        final int perLane = traffic.length / 12;
        for (int i = 0; i < 3; ++i) {
            final int centerX = roadLeft + i * laneWidth + laneWidth / 2;
            int slot = perLane - 1;
            int pos = (i + 1) * perLane * 4 - 4;
            while (slot >= 0) {
                final int spriteIndex = getSpriteIndex(traffic[pos + 0]);
                final Frame frame = atlas.frames[spriteIndex];
                final int top = traffic[pos + 2] - traffic[pos + 3];
                // The car is drawn while its bottom is below the view top and its top is
                // above the view bottom.
                if (traffic[pos + 2] - traffic[pos + 3] < viewY && traffic[pos + 2] + traffic[pos + 3] > viewY - 130) {
                    AnimationLib.drawFrame(graphics, atlas, spriteIndex, centerX - frame.width / 2, viewY - traffic[pos + 2] - frame.height / 2);
                }
                if (speed > laneSpeeds[i] && top > viewY && (top - viewY) * 1000 / (speed - laneSpeeds[i]) < 2000) {
                    AnimationLib.drawAnimation(graphics, "7", "anim_interface.anm2", centerX, 0, now, stateTimes[0], true);
                }
                --slot;
                pos -= 4;
            }
        }
    }

    /**
     * Tiles the pre-rendered road, the two lane stripes and both verges down the screen, offset by
     * viewY modulo each image height so they scroll with the view. Example: image height 40 and
     * viewY 130 give offset 10, so copies go at -30, 10, 50 and 90, covering 0 to 130. A zero or
     * negative remainder starts at 0.
     */
    private static void drawRoad(final Graphics graphics, final int viewY) {
        final int height = backgroundImages[0].getHeight();
        final int height2 = backgroundImages[1].getHeight();
        final int offset = viewY % height;
        int i;
        if (offset > 0) {
            i = offset - height;
        } else {
            i = 0;
        }
        while (i < 130) {
            graphics.drawImage(backgroundImages[0], roadLeft, i, Graphics.TOP | Graphics.LEFT);
            i += height;
        }
        final int offset2 = viewY % stripeTileHeight;
        int j;
        if (offset2 > 0) {
            j = offset2 - stripeTileHeight;
        } else {
            j = 0;
        }
        while (j < 130) {
            graphics.drawImage(backgroundImages[3], roadLeft + laneWidth, j, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(backgroundImages[3], roadLeft + 2 * laneWidth, j, Graphics.TOP | Graphics.LEFT);
            j += stripeTileHeight;
        }
        final int offset3 = viewY % height2;
        int k;
        if (offset3 > 0) {
            k = offset3 - height2;
        } else {
            k = 0;
        }
        while (k < 130) {
            graphics.drawImage(backgroundImages[1], 0, k, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(backgroundImages[2], rightVergeX, k, Graphics.TOP | Graphics.LEFT);
            k += height2;
        }
    }

    /**
     * Walks both verges' scenery together, skipping empty slots and entries up to each side's
     * start index. Entries already below the view move the start index forward so later frames
     * skip them. Since entries lie in rising y, the first one found above the view stops that
     * side. The loop ends when both sides have stopped or the arrays run out.
     */
    private static void drawScenery(final Graphics graphics, final int viewY) {
        boolean leftVisible = true;
        boolean rightVisible = true;
        int i = 0;
        int index = 0;
        while (i < leftScenery.length && (leftVisible || rightVisible)) {
            if (leftScenery[i + 0] != 0 && index > leftSceneryStart) {
                final int spriteId = getSpriteId(leftScenery[i + 0], true);
                final Frame frame = atlas.frames[spriteId];
                if (leftScenery[i + 1] < viewY - 130) {
                    leftSceneryStart = index;
                } else if (leftScenery[i + 1] - frame.height > viewY) {
                    leftVisible = false;
                } else {
                    AnimationLib.drawFrame(graphics, atlas, spriteId, 0, viewY - leftScenery[i + 1]);
                }
            }
            if (rightScenery[i + 0] != 0 && index > rightSceneryStart) {
                final int spriteId2 = getSpriteId(rightScenery[i + 0], false);
                final Frame frame2 = atlas.frames[spriteId2];
                if (rightScenery[i + 1] < viewY - 130) {
                    rightSceneryStart = index;
                } else if (rightScenery[i + 1] - frame2.height > viewY) {
                    rightVisible = false;
                } else {
                    AnimationLib.drawFrame(graphics, atlas, spriteId2, 130 - frame2.width, viewY - rightScenery[i + 1]);
                }
            }
            i += 2;
            ++index;
        }
    }

    /**
     * Chooses the straight, left-leaning or right-leaning frame from the mode; side crashes lean
     * for their first 350 ms. In play, cruising, accelerating and braking draw the car animation
     * instead, with the braking animation under it. Outside play, the plain frame is drawn at the
     * same screen position.
     */
    private static void drawCarSprite(final Graphics graphics, final int viewY) {
        int frameId = 1;
        switch (carMode) {
            case 3: {
                frameId = 2;
                break;
            }
            case 4: {
                frameId = 3;
                break;
            }
            case 6: {
                if (now - moveStartTime < 350L) {
                    frameId = 2;
                }
                break;
            }
            case 7: {
                if (now - moveStartTime < 350L) {
                    frameId = 3;
                }
                break;
            }
        }
        switch (carMode) {
            case 0:
            case 1:
            case 2: {
                if (state[0] == 4) {
                    if (carMode == 2 && verticalSpeed < 0) {
                        AnimationLib.drawAnimation(graphics, "6", "anim_car2.anm2", carX, viewY - scrollY, now, -1L, false);
                    }
                    AnimationLib.drawAnimation(graphics, "1", "anim_car2.anm2", carX, viewY - scrollY, now, playStartTime, true);
                    return;
                }
                AnimationLib.drawFrame(graphics, atlas, frameId, carX - carHalfWidth, Layout.panelY - carHalfHeight);
                return;
            }
            case 5:
            case 6:
            case 7: {
                // Blink after a crash.
                final int phase = (int) ((now - moveStartTime) % 500L);
                if (carMode == 5 && phase > 250 || carMode != 5 && phase < 250) {
                    break;
                }
                return;
            }
        }
        AnimationLib.drawFrame(graphics, atlas, frameId, carX - carHalfWidth, viewY - scrollY - carHalfHeight);
    }

    /**
     * Draws the time bar measured from since over duration; the last argument tells the engine
     * whether the phase is play.
     */
    private static void drawTimer(final Graphics graphics, final int stateId, final long since, final long duration) {
        switch (stateId) {
            case 3: {
                Engine.drawTimeBar(graphics, since, duration, stateId == 4);
                return;
            }
            default: {
                Engine.drawTimeBar(graphics, since, duration, stateId == 4);
                return;
            }
        }
    }

    /**
     * Draws one item's label animation at the left or right edge of labelRect, chosen by which
     * array was passed. The animation name comes from the item's variant and collected flag, and
     * it runs from the item's stored time. While the item is still ahead of the player, a "5"
     * blinks next to it on the outer side, 250 ms on and 250 ms off.
     */
    private static void drawLabel(final Graphics graphics, final int[] items, final int offset, final int viewY) {
        String label = null;
        final boolean left = items == leftItems;
        final String[] labels;
        final long itemTime;
        final int x;
        if (left) {
            labels = leftLabels;
            itemTime = leftItemTimes[offset / 3];
            x = labelRect.x;
        } else {
            labels = rightLabels;
            itemTime = rightItemTimes[offset / 3];
            x = labelRect.x + labelRect.width;
        }
        switch (items[offset + 1]) {
            case 0: {
                label = labels[items[offset + 2] * 2];
                break;
            }
            case 1: {
                label = labels[items[offset + 2] * 2 + 1];
                break;
            }
        }
        AnimationLib.drawAnimation(graphics, label, "anim_girl2.anm2", x, viewY - items[offset + 0], now, itemTime, true);
        if (items[offset + 0] > scrollY && now % 500L < 250L) {
            final int width = AnimationLib.textWidth("5", 1);
            AnimationLib.drawText(graphics, x + (left ? -width : width), viewY - items[offset + 0] - AnimationLib.fontHeights[1], "5", 1);
        }
    }

    /**
     * Routes a key code by phase. 53 and -1 confirm, and 50 and 56 scroll dialog text or toggle
     * retry. In play, 52 and 54 change lanes, 50 accelerates, 56 brakes, 49 rebases the motion, 53
     * or 8 collect an item, and -1 opens the pause menu. In MIDP numbering, 49 to 56 are number
     * keys 1 to 8.
     */
    static void onKey(final int key) {
        lastKey = key;
        switch (state[0]) {
            case 1: {
                switch (state[1]) {
                    case 1: {
                        switch (key) {
                            // In the intro, confirm first goes to step 2 with the big animation,
                            // and from there to the level dialog.
                            case -1:
                            case 53: {
                                enterState(1, 2);
                                return;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (key) {
                            case -1:
                            case 53: {
                                enterState(0, 2);
                                return;
                            }
                        }
                        break;
                    }
                }
                switch (key) {
                    case 50: {
                        Engine.scrollText(-1);
                        return;
                    }
                    case 56: {
                        Engine.scrollText(1);
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (lastKey) {
                    case -1:
                    case 53: {
                        // Confirm is ignored until the engine reports the dialog ready.
                        if (!Engine.dialogReady) {
                            return;
                        }
                        enterState(0, 3);
                        return;
                    }
                    case 50: {
                        Engine.scrollText(-1);
                        return;
                    }
                    case 56: {
                        Engine.scrollText(1);
                        return;
                    }
                }
                return;
            }
            case 3: {
                switch (key) {
                    case -1:
                    case 53: {
                        enterState(0, 4);
                        break;
                    }
                }
                return;
            }
            case 4: {
                if (running) {
                    switch (key) {
                        case -1: {
                            // Each press creates a new menu screen and opens it with mode 7.
                            canvas.menu = new MenuScreen(canvas);
                            canvas.menu.open((byte) 7);
                            break;
                        }
                        case 8:
                        case 53: {
                            switch (carMode) {
                                case 0:
                                case 1:
                                case 2: {
                                    // Items can be collected only while cruising, accelerating or
                                    // braking, not while changing lanes or crashed.
                                    collectItem();
                                    break;
                                }
                            }
                            return;
                        }
                        case 49: {
                            resetSpeed();
                            return;
                        }
                        case 50: {
                            switch (carMode) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7: {
                                    return;
                                }
                                default: {
                                    setMode(1);
                                    return;
                                }
                            }
                        }
                        case 52: {
                            // A lane change starts only from cruising and never toward the road
                            // edge.
                            if (carMode == 0 && getCurrentLane() > 0) {
                                setMode(3);
                                return;
                            }
                            break;
                        }
                        case 54: {
                            if (carMode == 0 && getCurrentLane() < 2) {
                                setMode(4);
                                return;
                            }
                            break;
                        }
                        case 56: {
                            switch (carMode) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7: {
                                    return;
                                }
                                default: {
                                    setMode(2);
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 5: {
                switch (key) {
                    case -1:
                    case 53: {
                        if (!Engine.dialogReady) {
                            return;
                        }
                        // Retry returns to the level dialog, which respawns traffic; a finished
                        // run always goes on to the hiscores.
                        if (!finished && Engine.retrySelected) {
                            enterState(0, 2);
                        } else {
                            enterState(0, 6);
                        }
                        break;
                    }
                    case 50:
                    case 56: {
                        Engine.retrySelected = !Engine.retrySelected;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Only the outer lanes can collect: lane 0 from the left verge and lane 2 from the right.
     * Items lie in rising y, so the scan takes the first uncollected item within half a car height
     * of scrollY and stops at the first item past that window. A hit marks the item collected,
     * stamps its label time and adds 45 points. It also starts the effects, plays a sound, and
     * ends play when the goal is reached.
     */
    private static void collectItem() {
        final int currentLane = getCurrentLane();
        int[] items = null;
        long[] times = null;
        if (currentLane == 0) {
            items = leftItems;
            times = leftItemTimes;
        } else if (currentLane == 2) {
            items = rightItems;
            times = rightItemTimes;
        }
        if (items != null) {
            for (int i = 0; i < items.length; i += 3) {
                if (items[i + 0] <= scrollY + carHalfHeight && items[i + 0] >= scrollY - carHalfHeight && items[i + 1] != 1) {
                    items[i + 1] = 1;
                    times[i / 3] = now;
                    score += 45;
                    startEffects();
                    if (++collected == goal) {
                        finished = true;
                        running = false;
                    }
                    SoundPlayer.play(5);
                    return;
                }
                if (items[i + 0] > scrollY + carHalfHeight) {
                    return;
                }
            }
        }
    }

    /**
     * Sets all effect flags and restarts the four effect animations at now; render clears the
     * flags as the animations end.
     */
    private static void startEffects() {
        effectsActive = true;
        heartActive = true;
        vizActive = true;
        AnimationLib.startAnimation("viz", "anim_interface.anm2", now);
        AnimationLib.startAnimation("viz0", "anim_interface.anm2", now);
        AnimationLib.startAnimation("hart_left", "anim_interface.anm2", now);
        AnimationLib.startAnimation("hart_right", "anim_interface.anm2", now);
    }

    /**
     * Lane index from carX; during a move it is the lane whose column holds the car's centre.
     */
    private static int getCurrentLane() {
        return (carX - roadLeft) / laneWidth;
    }

    /**
     * Clears the held key, which also stops a lane change from carrying on into the next lane; in
     * play, it ends accelerating or braking by returning to cruise.
     */
    static void clearKey() {
        switch (state[0]) {
            case 4: {
                switch (carMode) {
                    case 1:
                    case 2: {
                        setMode(0);
                        lastKey = 0;
                        return;
                    }
                    default: {
                        lastKey = 0;
                        return;
                    }
                }
            }
        }
        lastKey = 0;
    }

    /**
     * Maps scenery type 1 to 6 to its atlas frame for the left or right verge; any other type
     * gives -1.
     */
    private static int getSpriteId(final int type, final boolean left) {
        int spriteId = -1;
        switch (type) {
            case 1: {
                if (!left) {
                    spriteId = 10;
                    break;
                }
                spriteId = 11;
                break;
            }
            case 2: {
                if (!left) {
                    spriteId = 8;
                    break;
                }
                spriteId = 9;
                break;
            }
            case 3: {
                if (!left) {
                    spriteId = 15;
                    break;
                }
                spriteId = 17;
                break;
            }
            case 4: {
                if (!left) {
                    spriteId = 21;
                    break;
                }
                spriteId = 22;
                break;
            }
            case 5: {
                if (!left) {
                    spriteId = 23;
                    break;
                }
                spriteId = 24;
                break;
            }
            case 6: {
                if (!left) {
                    spriteId = 25;
                    break;
                }
                spriteId = 26;
                break;
            }
        }
        return spriteId;
    }

    /**
     * Maps traffic car type 1 to 4 to atlas frames 4 to 7; any other type gives -1.
     */
    private static int getSpriteIndex(final int type) {
        switch (type) {
            default: {
                return -1;
            }
            case 1: {
                return 4;
            }
            case 2: {
                return 5;
            }
            case 3: {
                return 6;
            }
            case 4: {
                return 7;
            }
        }
    }

    /**
     * Builds a fresh track for the level, with trackLength set to the distance at top speed over
     * the duration plus one screen. Each lane gets a random speed around spawnCenter, at least a
     * quarter of spawnCenter away from the previous lane's speed. Each lane then gets carCount
     * cars placed backwards from one screen before the end. Items on both verges are placed the
     * same way.
     */
    private static void spawnObstacles(final int duration, final int itemCount, final int carCount) {
        // Example: duration 40000 and upperLimit 100 give 4000 + 130 = 4130.
        trackLength = duration * upperLimit / 1000 + 130;
        traffic = new int[3 * carCount * 4];
        final int minGap = AnimationLib.percent(spawnCenter, 25);
        for (int i = 0; i < 3; ++i) {
            laneSpeeds[i] = AnimationLib.randomAround(spawnCenter, 25, 0);
            if (i != 0) {
                // Keep neighbouring lanes at clearly different speeds.
                while (Math.abs(laneSpeeds[i] - laneSpeeds[i - 1]) < minGap) {
                    // Each retry passes 1 as the last argument when the previous lane is below
                    // spawnCenter and -1 otherwise, until the required difference is met.
                    if (laneSpeeds[i - 1] < spawnCenter) {
                        laneSpeeds[i] = AnimationLib.randomAround(spawnCenter, 25, 1);
                    } else {
                        laneSpeeds[i] = AnimationLib.randomAround(spawnCenter, 25, -1);
                    }
                }
            }
            int y = trackLength - 130;
            int remaining = carCount + 1;
            final int laneStart = i * carCount * 4;
            for (int slot = carCount - 1; slot >= 0; slot--) {
                final int pos = laneStart + slot * 4;
                final int divisor = remaining;
                remaining = divisor - 1;
                // Example: y 1000 with 11 cars still to place gives a gap of 1000 / 11 >> 1 = 45,
                // so the car goes 45 plus a random amount below y, and the next car is measured
                // from it.
                final int gap = y / divisor >> 1;
                traffic[pos + 0] = 1 + AnimationLib.random(4);
                // Each car's half height comes from the sprite of its random type.
                traffic[pos + 3] = atlas.frames[getSpriteIndex(traffic[pos + 0])].height >> 1;
                traffic[pos + 1] = y - gap - AnimationLib.random(gap);
                y = traffic[pos + 1];
                traffic[pos + 2] = traffic[pos + 1];
            }
        }
        leftItems = new int[itemCount * 3];
        rightItems = new int[itemCount * 3];
        leftItemTimes = new long[itemCount];
        rightItemTimes = new long[itemCount];
        int remaining = itemCount;
        // Left items start two screens before the end of the track and are stored in rising y from
        // index 0.
        int k = trackLength - 260;
        for (int n = itemCount - 1; n >= 0; n--) {
            final int pos = n * 3;
            final int divisor = remaining;
            remaining = divisor - 1;
            final int gap = k / divisor >> 1;
            leftItems[pos + 2] = AnimationLib.random(3);
            leftItems[pos + 0] = k - gap - AnimationLib.random(gap);
            leftItems[pos + 1] = 0;
            k = leftItems[pos + 0];
            // Each item's label animation time starts when the item is created.
            leftItemTimes[n] = now;
        }
        // Right items start from the very end and divide by one more than the count, so their gaps
        // are smaller than a plain split.
        int remaining2 = itemCount + 1;
        int k2 = trackLength;
        for (int n = itemCount - 1; n >= 0; n--) {
            final int pos = n * 3;
            final int divisor = remaining2;
            remaining2 = divisor - 1;
            final int gap = k2 / divisor >> 1;
            rightItems[pos + 2] = AnimationLib.random(3);
            rightItems[pos + 0] = k2 - gap - AnimationLib.random(gap);
            rightItems[pos + 1] = 0;
            k2 = rightItems[pos + 0];
            rightItemTimes[n] = now;
        }
    }

    /**
     * Drops the per-track arrays; release calls it before freeing the rest.
     */
    private static void clearArrays() {
        traffic = null;
        leftItems = null;
        rightItems = null;
        rightItemTimes = null;
        leftItemTimes = null;
        rightScenery = null;
        leftScenery = null;
    }
}
