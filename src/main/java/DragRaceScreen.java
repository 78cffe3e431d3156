/*
 * Runs a two-car braking drag race on a 176x208 play area, together with the loading, menu dialog,
 * lose and result screens around it, all chosen in paint by screenState. A race moves through
 * raceState. resetRace starts the light countdown (3), drawLights switches to racing (1) after 27
 * ticks, and updateRace then moves both cars each frame until both scores are nonzero. At that
 * point the result (2) is scored into GameUtils.backupData and shown with paged dialog. The player
 * brakes by holding key 14, while the opponent brakes on reaching rightFinishY, a braking-distance
 * sum plus a random offset. Loading is spread over frames: drawLoading calls loadSprites once per
 * frame until step 12 sets loading, and clearSprites releases those same slots before the next
 * load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas relies on BaseGameCanvas for shared state such as screenState, stage, pressedKey,
 * lines, the scores and the badge images, and it changes screens through setScreen.
 */
public final class DragRaceScreen extends BaseGameCanvas {
    /**
     * Front-facing sprites, used while a car is in phase 0. Row 0 is the player, indexed by
     * carType. Row 1 is the opponent, indexed by stage + 1. loadSprites fills only [0][0..4] and
     * [i][1..3].
     */
    public Sprite[][] carSprites = new Sprite[2][5];
    /**
     * Sprites for phase 1 (braking), indexed the same way as carSprites.
     */
    public Sprite[][] rearCarSprites = new Sprite[2][5];
    /**
     * Sprites for phase 3, when the car also moves toward smaller X. Indexed the same way as
     * carSprites.
     */
    public Sprite[][] sideCarSprites = new Sprite[2][5];
    /**
     * Drawn in place of a car in phase 2, for as many frames as burstFrames holds.
     */
    public Sprite burstSprite = null;
    public Sprite[] lightSprites = new Sprite[3];
    /**
     * Two scenery images per road tile, loaded from /back<stage+1><i>.png, for example /back10.png
     * and /back11.png on stage 0.
     */
    public Image[] backImages = new Image[2];
    /**
     * Index 0 is the repeating road tile. Index 1 is drawn only for tile numbers below 1, at the
     * top of the course.
     */
    public Image[] roadImages = new Image[2];
    /**
     * Indexed by GameUtils.raceResult: 0 loss, 1 tie, 2 win.
     */
    public Image[] resultImages = new Image[3];
    /**
     * Labels drawn above the player car (0) and the opponent car (1).
     */
    public Image[] hudImages = new Image[2];
    /**
     * Added only to the opponent's brake point. A larger value means a larger Y, so the opponent
     * brakes sooner, because cars move toward smaller Y.
     */
    public int randomOffset;
    /**
     * Countdown tick for drawLights. It runs 0..26, then the race starts.
     */
    public int lightTick = 0;
    /**
     * Set to 40 by resetRace and decremented on every result-state frame.
     */
    public byte resultTimer = 0;
    public byte messageTimer = 0;
    /**
     * Frames of burst left to draw. Index 0 is the player and index 1 the opponent.
     */
    public byte[] burstFrames = new byte[2];
    /**
     * Copied from GameUtils.backupData[0]. It selects the row of leftParams and the player's
     * sprite column.
     */
    public byte carType;
    /**
     * Number of the road tile below the screen top, recomputed from scrollY by updateScroll.
     * drawRoad draws this tile and the one before it.
     */
    public byte roadSegment;
    /**
     * World Y shown at the top of the screen. Every world Y is drawn at Y - scrollY.
     */
    public int scrollY;
    /**
     * Car phase: 0 accelerating, 1 brake force ramping up, 2 crashed (burst), 3 slowing at full
     * brake while moving toward smaller X.
     */
    public byte leftPhase;
    public byte rightPhase;
    /**
     * World Y of the car. It starts at 1440, falls as the car advances and is floored at 45.
     */
    public int leftCarY;
    public int leftCarX;
    public int rightCarY;
    public int rightCarX;
    // per car: initial speed, speed limit, acceleration, initial brake, brake step
    public final int[][] leftParams = { { 0, 1500, 60, 16, 2 }, { 0, 1600, 50, 10, 2 }, { 0, 1700, 56, 12, 2 }, { 0, 1800, 60, 15, 2 }, { 0, 2000, 70, 20, 4 } };
    /**
     * Opponent parameters, one row per stage, with the same five columns as leftParams.
     */
    public final int[][] rightParams = { { 0, 1600, 56, 10, 2 }, { 0, 1700, 56, 12, 2 }, { 0, 1800, 60, 15, 2 } };
    /**
     * Sideways speed in hundredths of a pixel per frame. It starts from column 0 and grows only in
     * phase 3; each frame leftCarX loses leftLateral / 100.
     */
    public int leftLateral;
    /**
     * Forward speed in hundredths of a pixel per frame, so 1500 moves the car 15 pixels up the
     * course per frame.
     */
    public int leftSpeed;
    public int leftSpeedLimit;
    public int leftAccel;
    /**
     * Current deceleration. It grows by leftBrakeStep per frame in phase 1 until it reaches
     * leftAccel, then stays there in phase 3.
     */
    public int leftBrake;
    public int leftBrakeStep;
    public int rightLateral;
    public int rightSpeed;
    public int rightSpeedLimit;
    public int rightAccel;
    public int rightBrake;
    public int rightBrakeStep;
    /**
     * World Y of the stripe drawn across the road: 45 plus the distance computeLeftFinish predicts
     * for a full stop from top speed.
     */
    public int leftFinishY;
    public int stripeHeight;
    /**
     * World Y at which the opponent switches from phase 0 to braking.
     */
    public int rightFinishY;
    /**
     * Once true, updateLeftCar no longer changes the player car.
     */
    public boolean leftDone;
    public boolean rightDone;
    /**
     * Set per stage when a win is scored with backupData[1] at or above the stage threshold. The
     * menu dialog uses it to skip or end the dialog.
     */
    public boolean[] levelUnlocked = new boolean[3];
    /**
     * 0 waits for a key, 3 runs the light countdown, 1 runs the race, 2 shows the result.
     */
    public byte raceState;

    /**
     * Starts in raceState 0 with no stage unlocked or cleared. The loop also clears the first
     * three entries of the shared stageCleared array.
     */
    public DragRaceScreen(GameMIDlet midlet) {
        super(midlet);
        raceState = 0;
        for (int i = 0; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
            stageCleared[i] = false;
        }
    }

    /**
     * Dispatches drawing on screenState. Any exception from a screen method is dropped, so the
     * rest of that screen's frame is skipped but the border fill below still runs.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            // The game always draws into a fixed 176x208 area, whatever the display size.
            graphics.setClip(0, 0, 176, 208);
            switch (screenState) {
                case 1:
                    drawLoading(graphics);
                    break;
                case 3:
                    drawIntro(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    // Anchor 20 is TOP|LEFT, so the footer's bottom edge sits 2 pixels above the
                    // bottom of the play area.
                    if (footerImage != null) graphics.drawImage(footerImage, 0, 208 - footerImage.getHeight() - 2, 20);
                    break;
                case 4:
                    drawRaceFrame(graphics);
                    break;
                case 5:
                    drawTitle(graphics);
                    break;
                case 6:
                    drawMap(graphics);
                    break;
                case 7:
                    drawShop(graphics);
                    break;
                case 8:
                    drawOptions(graphics);
                    break;
                case 9:
                    drawPause(graphics);
                    break;
                case 11:
                    drawHelp(graphics);
                    break;
                case 12:
                    drawCredits(graphics);
                    break;
                case 13:
                    drawMenuScreen(graphics);
                    break;
                case 14:
                    drawLoseScreen(graphics);
                    break;
                case 15:
                    drawEnd(graphics);
                    break;
            }
        } catch (Exception ex) {}
        finally {
            // Clearing the key here means each press is seen by exactly one paint. Screen methods
            // test pressedKey != 0 as "any key this frame".
            pressedKey = 0;
        }
        // Paints colour 0 over any display area to the right of and below the 176x208 play area,
        // so nothing stale shows there on larger screens.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        graphics.fillRect(176, 0, getWidth() - 176, getHeight());
        graphics.fillRect(0, 208, 176, getHeight() - 208);
    }

    /**
     * Prepares a new race: cars at Y 1440 (192 pixels down the screen, since scrollY is 1248),
     * player at X 70 and opponent at X 110. It copies car and stage parameters, places both brake
     * points and goes straight into the light countdown. It must run after stage and backupData[0]
     * are set.
     */
    private void resetRace() {
        // This value indexes leftParams (5 rows) and the player sprite column (0..4). Any other
        // value would fail here or at draw time.
        carType = GameUtils.backupData[0];
        this.burstFrames[1] = 0;
        this.burstFrames[0] = 0;
        this.resultTimer = 40;
        this.messageTimer = 40;
        this.scrollY = 1248;
        this.roadSegment = 6;
        // Scores stay 0 until a car finishes. The race ends only when both are nonzero.
        this.leftScore = 0;
        this.rightScore = 0;
        this.setRaceState((byte)3);
        this.leftCarY = 1440;
        this.leftCarX = 70;
        this.rightCarY = 1440;
        this.rightCarX = 110;
        // Both rows use column 0 as the starting value for sideways and forward speed, so each car
        // starts from that speed with no sideways motion.
        this.leftLateral = this.leftParams[this.carType][0];
        this.leftSpeed = this.leftParams[this.carType][0];
        this.leftSpeedLimit = this.leftParams[this.carType][1];
        this.leftAccel = this.leftParams[this.carType][2];
        this.leftBrake = this.leftParams[this.carType][3];
        this.leftBrakeStep = this.leftParams[this.carType][4];
        // Opponent parameters come from the stage, not from any car choice, so stage must be 0..2
        // here.
        this.rightLateral = this.rightParams[this.stage][0];
        this.rightSpeed = this.rightParams[this.stage][0];
        this.rightSpeedLimit = this.rightParams[this.stage][1];
        this.rightAccel = this.rightParams[this.stage][2];
        this.rightBrake = this.rightParams[this.stage][3];
        this.rightBrakeStep = this.rightParams[this.stage][4];
        // Picks the opponent's brake-offset range from GameUtils.recordData[1]. Other values leave
        // randomOffset unchanged from the previous race.
        switch(GameUtils.recordData[1]) {
            case 0:
                this.randomOffset = GameUtils.randomRange(-30, 80);
                break;
            case 1:
                this.randomOffset = GameUtils.randomRange(-70, -20);
                break;
            case 2:
                this.randomOffset = GameUtils.randomRange(-60, -10);
                break;
        }

        // Both brake points add the same 45 as the Y floor in the update methods. A car that
        // starts braking at its point from top speed should therefore come to rest near Y 45.
        this.leftFinishY = 45 + this.computeLeftFinish();
        // With a negative offset the opponent brakes later than its predicted point, and with a
        // positive one sooner.
        this.rightFinishY = 45 + this.computeRightFinish() + this.randomOffset;
        this.stripeHeight = 20;
        this.leftPhase = 0;
        this.rightPhase = 0;
        this.leftDone = false;
        this.rightDone = false;
        this.playerCrashed = false;
        // Road images depend on stage, so they are reloaded on every reset.
        this.loadRoadImages();
    }

    /**
     * Releases exactly the sprite and image slots that loadSprites steps 0..4 fill, so the next
     * pass through drawLoading rebuilds them. Road images and badges are handled elsewhere.
     */
    private void clearSprites() {
        this.burstSprite = null;
        this.lightSprites[0] = null;
        this.lightSprites[1] = null;
        this.lightSprites[2] = null;

        int i;
        for(i = 0; i < 3; ++i) {
            this.resultImages[i] = null;
        }

        for(i = 0; i < 2; ++i) {
            this.carSprites[i][1] = null;
            this.carSprites[i][2] = null;
            this.carSprites[i][3] = null;
            this.rearCarSprites[i][1] = null;
            this.rearCarSprites[i][2] = null;
            this.rearCarSprites[i][3] = null;
            this.sideCarSprites[i][1] = null;
            this.sideCarSprites[i][2] = null;
            this.sideCarSprites[i][3] = null;
        }

        this.carSprites[0][0] = null;
        this.carSprites[0][4] = null;
        this.rearCarSprites[0][0] = null;
        this.rearCarSprites[0][4] = null;
        this.sideCarSprites[0][0] = null;
        this.sideCarSprites[0][4] = null;
        this.hudImages[0] = null;
        this.hudImages[1] = null;
    }

    /**
     * One loading step per call, driven by drawLoading with loadProgress 0, 1, 2 and so on. Steps
     * 5..11 do nothing and only pace the progress bar. Step 12 sets loading, which makes the next
     * drawLoading call finish the load.
     */
    private void loadSprites(int step) {
        switch(step) {
            case 0:
                this.burstSprite = new Sprite("/burst.png", 4, 16, 16);
                break;
            case 1:
                this.lightSprites[0] = new Sprite("/red.png", 3, 6, 6);
                this.lightSprites[1] = new Sprite("/yellow.png", 3, 6, 6);
                this.lightSprites[2] = new Sprite("/green.png", 3, 6, 6);
                break;
            case 2:
                for(int i = 0; i < 3; ++i) {
                    // Builds /result0.png to /result2.png, one image per raceResult value.
                    this.resultImages[i] = GameUtils.loadImage(new StringBuffer("/result").append(i).append(".png").toString());
                }
                break;
            case 3:
                // For each row i, tiles 1..3 come from paths such as /car<i>1.png, /zcar<i>1.png
                // and /hcar<i>1.png: "car" for front, "zcar" for rear and "hcar" for side views.
                for(int i = 0; i < 2; ++i) {
                    this.carSprites[i][1] = new Sprite(new StringBuffer("/car").append(i).append("1.png").toString(), 1, 10, 16);
                    this.carSprites[i][2] = new Sprite(new StringBuffer("/car").append(i).append("2.png").toString(), 1, 10, 16);
                    this.carSprites[i][3] = new Sprite(new StringBuffer("/car").append(i).append("3.png").toString(), 1, 9, 18);
                    this.rearCarSprites[i][1] = new Sprite(new StringBuffer("/zcar").append(i).append("1.png").toString(), 1, 16, 16);
                    this.rearCarSprites[i][2] = new Sprite(new StringBuffer("/zcar").append(i).append("2.png").toString(), 1, 16, 16);
                    this.rearCarSprites[i][3] = new Sprite(new StringBuffer("/zcar").append(i).append("3.png").toString(), 1, 18, 17);
                    this.sideCarSprites[i][1] = new Sprite(new StringBuffer("/hcar").append(i).append("1.png").toString(), 1, 16, 10);
                    this.sideCarSprites[i][2] = new Sprite(new StringBuffer("/hcar").append(i).append("2.png").toString(), 1, 17, 10);
                    this.sideCarSprites[i][3] = new Sprite(new StringBuffer("/hcar").append(i).append("3.png").toString(), 1, 18, 9);
                }

                // Tiles 0 and 4 exist only for the player row, because the opponent uses stage +
                // 1, which stays within 1..3.
                this.carSprites[0][0] = new Sprite("/car00.png", 1, 10, 16);
                this.carSprites[0][4] = new Sprite("/car04.png", 1, 11, 19);
                this.rearCarSprites[0][0] = new Sprite("/zcar00.png", 1, 16, 16);
                this.rearCarSprites[0][4] = new Sprite("/zcar04.png", 1, 18, 18);
                this.sideCarSprites[0][0] = new Sprite("/hcar00.png", 1, 16, 10);
                this.sideCarSprites[0][4] = new Sprite("/hcar04.png", 1, 19, 10);
                break;
            case 4:
                this.hudImages[0] = GameUtils.loadImage("/1p.png");
                this.hudImages[1] = GameUtils.loadImage("/cpu.png");
                break;
            case 12:
                loading = true;
                break;
            default:
                break;
        }

    }

    /**
     * Clears then reloads the two road tiles and two scenery images for the current stage. Stages
     * 0 and 1 share /road10.png and differ only in the top tile. A stage outside 0..2 leaves the
     * road images null.
     */
    private void loadRoadImages() {
        int i;
        for(i = 0; i < this.backImages.length; ++i) {
            this.backImages[i] = null;
        }

        for(i = 0; i < this.roadImages.length; ++i) {
            this.roadImages[i] = null;
        }

        switch(this.stage) {
            case 0:
                this.roadImages[0] = GameUtils.loadImage("/road10.png");
                this.roadImages[1] = GameUtils.loadImage("/road11.png");
                break;
            case 1:
                this.roadImages[0] = GameUtils.loadImage("/road10.png");
                this.roadImages[1] = GameUtils.loadImage("/road21.png");
                break;
            case 2:
                this.roadImages[0] = GameUtils.loadImage("/road30.png");
                this.roadImages[1] = GameUtils.loadImage("/road31.png");
        }

        for(i = 0; i < this.backImages.length; ++i) {
            this.backImages[i] = GameUtils.loadImage(new StringBuffer("/back").append(this.stage + 1).append(i).append(".png").toString());
        }

    }

    /**
     * Has two modes. While loading is false, each frame runs one loadSprites step and draws a
     * progress screen. Once loading is true, the next frame starts the race and changes the
     * screen.
     */
    private void drawLoading(Graphics graphics) {
        if (loading) {
            // Reset here so the next load sequence starts again from step 0.
            loadProgress = 0;
            // resetRace runs before setScreen(4) so the race screen's first frame already has
            // positions and road images.
            resetRace();
            raceRunning = true;
            setScreen((byte)4);
            switch(stage) {
                case 0:
                    // Drops the three badge images and asks for a collection before loadStage
                    // loads the stage's data. This is the same for every stage; only the loadStage
                    // argument differs.
                    badgeImages[2] = (badgeImages[1] = (badgeImages[0] = null));
                    System.gc();
                    loadStage(0);
                    break;
                case 1:
                    badgeImages[2] = (badgeImages[1] = (badgeImages[0] = null));
                    System.gc();
                    loadStage(1);
                    break;
                case 2:
                    badgeImages[2] = (badgeImages[1] = (badgeImages[0] = null));
                    System.gc();
                    loadStage(2);
            }

        } else {
            // Post-increment passes the current step, then advances. For example, on the 13th
            // frame step 12 runs and sets loading.
            loadSprites(loadProgress++);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(1048560);
            graphics.drawString("\u767d\u8272\u5239\u8f66\u5e26\u5904\u63095\u952e\u5239\u8f66", 88, 104, 17);
            graphics.setColor(16777215);
            // The bar grows 10 pixels per step and stops after 10 steps. At loadProgress 3 the
            // main bar is 76 pixels wide, and at 10 and beyond it is 146. The second fillRect is 2
            // pixels wider and half as tall, which rounds the bar's ends.
            graphics.fillRect(15, 175, 46 + (loadProgress > 10 ? 10 : loadProgress) * 10, 4);
            graphics.fillRect(14, 176, 48 + (loadProgress > 10 ? 10 : loadProgress) * 10, 2);
            GameUtils.drawOutlinedString(graphics, "\u8bfb\u53d6\u4e2d", 22, 155, 16777215, 0, 20);
        }

    }

    /**
     * Returns true only when key 18 was pressed this frame and the pause screen has been set. The
     * caller then skips the rest of the race frame.
     */
    private boolean handleInput() {
        if (pressedKey == 0) return false;
        if (isKeyPressed((byte)18)) {
            setScreen((byte)9);
            return true;
        }
        return false;
    }

    /**
     * Entering state 3 restarts the light countdown from tick 0. Other states only store the
     * value.
     */
    private void setRaceState(byte state) {
        raceState = state;
        switch (raceState) {
            case 3:
                lightTick = 0;
                break;
        }
    }

    /**
     * Shows the failure message until a key is pressed or messageTimer reaches 0. It then replaces
     * GameUtils.backupData with a fresh 6-byte record (index 0 = -1, index 1 = 14, the rest 0),
     * resets the round and goes to screen 3.
     */
    private void drawLoseScreen(Graphics graphics) {
        byte[] backup;
        // The exit check runs before drawing, so the frame that leaves this screen still draws its
        // text over whatever setScreen prepared.
        if (pressedKey != 0 || messageTimer == 0) {
            raceRunning = false;
            backup = new byte[6];
            backup[0] = -1;
            backup[1] = 14;
            GameUtils.backupData = backup;
            BaseGameCanvas.resetRound();
            setScreen((byte)3);
        }
        if (messageTimer > 0) {
            GameUtils.fillScreen(graphics, 0);
            GameUtils.drawOutlinedString(graphics, "\u4f60\u5931\u8d25\u4e86", 88, 104, 16777215, 0, 17);
        }
        // The second line appears only during the first 30 counts of the timer.
        if (messageTimer > 10) {
            GameUtils.drawOutlinedString(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 188, 16777215, 16711680, 17);
        }

        // Counts down only on frames where GameUtils.frameTick is even, so 40 lasts about 80
        // frames. The continue prompt shows while the timer is above 10.
        if (GameUtils.frameTick % 2 == 0) messageTimer--;
    }

    // distance covered while braking, used to place the finish stripe
    private int computeLeftFinish() {
        // sum1 adds the speed after each frame of the brake ramp and sum2 adds it after each frame
        // at full brake. Dividing by 100 turns hundredths into pixels. Example for carType 0
        // (limit 1500, accel 60, brake 16, step 2): steps1 = (60 - 16) / 2 = 22, the speed falls
        // to 642 with sum1 = 24904, then steps2 = 642 / 60 = 10 gives sum2 = 3120. The result is
        // 28024 / 100 = 280, so leftFinishY is 325.
        int sum1 = 0;
        int sum2 = 0;
        int speed = this.leftSpeedLimit;
        // Ramp length: how many steps of brakeStep it takes for brake to climb from its start to
        // accel. Integer division drops any remainder.
        int steps1 = (this.leftAccel - this.leftBrake) / this.leftBrakeStep;

        byte i;
        for(i = 1; i <= steps1; ++i) {
            speed -= this.leftBrake + this.leftBrakeStep * i;
            sum1 += speed;
        }

        // After the ramp, the remaining speed is spent in whole accel-sized steps. Any remainder
        // smaller than accel is not counted.
        int steps2 = speed / this.leftAccel;

        for(i = 1; i <= steps2; ++i) {
            speed -= this.leftAccel;
            sum2 += speed;
        }

        return (sum1 + sum2) / 100;
    }

    /**
     * Same calculation as computeLeftFinish, using the opponent's stage parameters. For stage 0
     * (limit 1600, accel 56, brake 10, step 2) the ramp lasts 23 steps.
     */
    private int computeRightFinish() {
        int sum1 = 0;
        int sum2 = 0;
        int speed = this.rightSpeedLimit;
        int steps1 = (this.rightAccel - this.rightBrake) / this.rightBrakeStep;

        byte i;
        for(i = 1; i <= steps1; ++i) {
            speed -= this.rightBrake + this.rightBrakeStep * i;
            sum1 += speed;
        }

        int steps2 = speed / this.rightAccel;

        for(i = 1; i <= steps2; ++i) {
            speed -= this.rightAccel;
            sum2 += speed;
        }

        return (sum1 + sum2) / 100;
    }

    /**
     * Runs one race step. First it decides phase changes: the player leaves phase 0 while key 14
     * is held, and the opponent when it reaches its brake point. Then it moves both cars and
     * finally the camera, which follows the player.
     */
    private void updateRace() {
        switch(this.leftPhase) {
            case 0:
                if (this.isKeyHeld((byte)14)) {
                    this.leftPhase = 1;
                }
                break;
            case 1:
            case 2:
            default:
                break;
        }

        switch(this.rightPhase) {
            case 0:
                if (this.rightCarY <= this.rightFinishY) {
                    this.rightPhase = 1;
                }
        }

        this.updateLeftCar();
        this.updateRightCar();
        this.updateScroll();
    }

    /**
     * Keeps the player car no higher than screen Y 104 by dragging scrollY along with it. Once
     * scrollY is 20 or less, following stops and the view eases up 2 pixels per frame until
     * scrollY is 0 or below.
     */
    private void updateScroll() {
        if (this.scrollY > 20) {
            if (this.leftCarY - this.scrollY <= 104) {
                this.scrollY = this.leftCarY - 104;
            }
        } else if (this.scrollY > 0) {
            this.scrollY -= 2;
        }

        // Each road tile is 208 pixels tall. At the start scrollY is 1248, so the tile is 1248 /
        // 208 + 1 = 7, with tile 6 drawn at the top of the screen.
        this.roadSegment = (byte)(this.scrollY / 208 + 1);
    }

    /**
     * Advances the player car by one frame according to leftPhase, moves it, then checks both end
     * conditions: reaching the Y floor, or running off to X below 48 while still below world Y
     * 128.
     */
    private void updateLeftCar() {
        if (!this.leftDone) {
            switch(this.leftPhase) {
                case 0:
                    // Acceleration snaps to the limit one step early. With limit 1500 and accel
                    // 60, speed is 1440 after 24 frames, and since 1440 + 60 >= 1500 it is set to
                    // 1500 on that same frame.
                    this.leftSpeed += this.leftAccel;
                    if (this.leftSpeed + this.leftAccel >= this.leftSpeedLimit) {
                        this.leftSpeed = this.leftSpeedLimit;
                    }
                    break;
                case 1:
                    // The brake force ramps up by one step per frame. For carType 0 (brake 16,
                    // step 2) it reaches 58 on frame 21, and since 58 + 2 >= 60 it is set to 60
                    // and the phase moves to 3.
                    this.leftBrake += this.leftBrakeStep;
                    if (this.leftBrake + this.leftBrakeStep >= this.leftAccel) {
                        this.leftBrake = this.leftAccel;
                        this.leftPhase = 3;
                    }

                    this.leftSpeed -= this.leftBrake;
                    break;
                case 2:
                default:
                    break;
                case 3:
                    // Sideways speed builds like forward acceleration did and is capped at the
                    // same speed limit.
                    this.leftLateral += this.leftAccel;
                    if (this.leftLateral + this.leftAccel >= this.leftSpeedLimit) {
                        this.leftLateral = this.leftSpeedLimit;
                    }

                    this.leftSpeed -= this.leftBrake;
                    // Adding the brake back tests the speed from before this frame's subtraction,
                    // so the clamp to 0 applies on the frame after speed reached 0 or less.
                    if (this.leftSpeed + this.leftBrake <= 0) {
                        this.leftSpeed = 0;
                    }

                    // The score rises by one on each phase 3 frame while the car is at X 0 or
                    // less.
                    if (this.leftCarX <= 0) {
                        ++this.leftScore;
                    }
                    break;
            }

            // Speed is in hundredths, so any part below 100 does not move the car on that frame.
            this.leftCarY -= this.leftSpeed / 100;
            // Reaching Y 45 while still in phase 0 or 1 is a crash. It starts the burst, moves to
            // phase 2 and sets playerCrashed.
            if (this.leftCarY <= 45) {
                this.leftCarY = 45;
                switch(this.leftPhase) {
                    case 0:
                    case 1:
                        this.burstFrames[0] = (byte)(this.burstSprite.frameCount * 2);
                        this.leftPhase = 2;
                        this.playerCrashed = true;
                        GameUtils.backupData[0] = -1;
                        this.leftScore = -1;
                        break;
                    default:
                        break;
                }

                this.leftDone = true;
            }

            // Sideways motion applies in every phase, but only phase 3 makes leftLateral nonzero.
            this.leftCarX -= this.leftLateral / 100;
            if (this.leftCarX < 48 && this.leftCarY > 128) {
                this.leftCarX = 48;
                this.leftDone = true;
            }

            // A car that finished by either condition ends with score -2. This also replaces the
            // -1 set in the crash branch above.
            if (this.leftDone) {
                this.leftScore = -2;
            }
        }

    }

    /**
     * Same per-frame rules as updateLeftCar, applied to the opponent. A crash here starts burst
     * slot 1 and sets rightScore to -1 but does not touch playerCrashed or backupData.
     */
    private void updateRightCar() {
        if (!this.rightDone) {
            switch(this.rightPhase) {
                case 0:
                    this.rightSpeed += this.rightAccel;
                    if (this.rightSpeed + this.rightAccel >= this.rightSpeedLimit) {
                        this.rightSpeed = this.rightSpeedLimit;
                    }
                    break;
                case 1:
                    this.rightBrake += this.rightBrakeStep;
                    if (this.rightBrake + this.rightBrakeStep >= this.rightAccel) {
                        this.rightBrake = this.rightAccel;
                        this.rightPhase = 3;
                    }

                    this.rightSpeed -= this.rightBrake;
                    break;
                case 2:
                default:
                    break;
                case 3:
                    this.rightLateral += this.rightAccel;
                    if (this.rightLateral + this.rightAccel >= this.rightSpeedLimit) {
                        this.rightLateral = this.rightSpeedLimit;
                    }

                    this.rightSpeed -= this.rightBrake;
                    if (this.rightSpeed + this.rightBrake <= 0) {
                        this.rightSpeed = 0;
                    }

                    if (this.rightCarX <= 0) {
                        ++this.rightScore;
                    }
            }

            this.rightCarY -= this.rightSpeed / 100;
            if (this.rightCarY <= 45) {
                this.rightCarY = 45;
                switch(this.rightPhase) {
                    case 0:
                    case 1:
                        this.burstFrames[1] = (byte)(this.burstSprite.frameCount * 2);
                        this.rightPhase = 2;
                        this.rightScore = -1;
                        break;
                    default:
                        break;
                }

                this.rightDone = true;
            }

            this.rightCarX -= this.rightLateral / 100;
            if (this.rightCarX < 48 && this.rightCarY > 128) {
                this.rightCarX = 48;
                this.rightDone = true;
            }

            if (this.rightDone) {
                this.rightScore = -2;
            }
        }

    }

    /**
     * Draws the road first and the cars after, so the cars appear over the road.
     */
    private void drawScene(Graphics graphics) {
        this.drawRoad(graphics);
        this.drawCars(graphics);
    }

    /**
     * Fills the stage's ground colour, then draws the stripe at the player's brake point, then the
     * two visible road tiles over it. The stripe shows only where the tile images leave it
     * uncovered.
     */
    private void drawRoad(Graphics graphics) {
        graphics.setColor(this.stage == 2 ? 6710886 : 4741233);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.fillRect(0, this.leftFinishY - this.scrollY, 176, this.stripeHeight);
        this.drawRoadTile(graphics, this.roadSegment);
        this.drawRoadTile(graphics, (byte)(this.roadSegment - 1));
    }

    /**
     * Tile n covers world Y from n*208 up to (n+1)*208. Tiles numbered 1 or more get scenery on
     * both edges plus the road, anchored right (24) and left (20). Tile 0 gets only the top road
     * image.
     */
    private void drawRoadTile(Graphics graphics, byte tile) {
        int y = tile * 208 - this.scrollY;
        if (tile < 1) {
            graphics.drawImage(this.roadImages[1], 0, y, 20);
        } else {
            graphics.drawImage(this.backImages[0], 176, y, 24);
            graphics.drawImage(this.backImages[1], 0, y, 20);
            graphics.drawImage(this.roadImages[0], 0, y, 20);
        }

    }

    /**
     * Picks each car's sprite by phase: front in 0, rear in 1, burst in 2 and side in 3. The
     * player uses carType and the opponent uses stage + 1. After the burst frames run out, a
     * crashed car is not drawn.
     */
    private void drawCars(Graphics graphics) {
        int hudY;
        switch(this.leftPhase) {
            case 0:
                this.carSprites[0][this.carType].drawAnimated(graphics, this.leftCarX, this.leftCarY - this.scrollY);
                break;
            case 1:
                this.rearCarSprites[0][this.carType].drawAnimated(graphics, this.leftCarX, this.leftCarY - this.scrollY);
                break;
            case 2:
                if (this.burstFrames[0] > 0) {
                    this.burstSprite.drawAnimated(graphics, this.leftCarX, this.leftCarY - this.scrollY);
                    this.burstFrames[0]--;
                }
                break;
            case 3:
                this.sideCarSprites[0][this.carType].drawAnimated(graphics, this.leftCarX, this.leftCarY - this.scrollY);
        }

        switch(this.rightPhase) {
            case 0:
                this.carSprites[1][this.stage + 1].drawAnimated(graphics, this.rightCarX, this.rightCarY - this.scrollY);
                break;
            case 1:
                this.rearCarSprites[1][this.stage + 1].drawAnimated(graphics, this.rightCarX, this.rightCarY - this.scrollY);
                break;
            case 2:
                if (this.burstFrames[1] > 0) {
                    this.burstSprite.drawAnimated(graphics, this.rightCarX, this.rightCarY - this.scrollY);
                    this.burstFrames[1]--;
                }
                break;
            case 3:
                this.sideCarSprites[1][this.stage + 1].drawAnimated(graphics, this.rightCarX, this.rightCarY - this.scrollY);
        }

        // Sprite drawing may change the clip, so it is reset before the labels.
        graphics.setClip(0, 0, 176, 208);
        // Labels sit 14 pixels left of and 40 pixels above the car. Only the opponent's label is
        // kept on screen, because the camera follows the player and the opponent can be far off.
        graphics.drawImage(this.hudImages[0], this.leftCarX - 14, this.leftCarY - this.scrollY - 40, 20);
        hudY = this.rightCarY - this.scrollY - 40;
        if (hudY <= 0) {
            hudY = 0;
        } else if (hudY >= 208) {
            // When pushed below the play area, the label is placed so its bottom edge touches 208.
            hudY = 208 - this.hudImages[1].getHeight();
        }

        graphics.drawImage(this.hudImages[1], this.rightCarX - 14, hudY, 20);
    }

    /**
     * Draws one race-screen frame and runs the race logic for the current raceState. Unless pause
     * was requested, it ends by calling stopRaceSoundAtFinish.
     */
    private void drawRaceFrame(Graphics graphics) {
        if (this.handleInput()) return;
        if (GameUtils.recordData[0] == 0) {
            // Called on every race frame while GameUtils.recordData[0] is 0.
            this.startRaceSound();
        }

        this.drawScene(graphics);
        // drawLights leaves the clip set to its light band, so later drawing in states 0 and 1 is
        // limited to that band.
        this.drawLights(graphics);
        switch(this.raceState) {
            case 0:
                if (pressedKey != 0) {
                    this.setRaceState((byte)3);
                }
                GameUtils.drawOutlinedString(graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 104, 16777215, 16711680, 17);
                break;
            case 1:
                this.updateRace();
                // The result is decided once both cars have a nonzero score. raceResult 0 is a
                // loss, 1 a tie and 2 a win.
                if (this.leftScore != 0 && this.rightScore != 0) {
                    // The result is decided once, because state 2 no longer runs updateRace.
                    // stageCleared and the two-line dialog offset are set before scoring.
                    this.setRaceState((byte)2);
                    this.stageCleared[this.stage] = true;
                    BaseGameCanvas.lineOffset = 2;
                    if (this.leftScore < this.rightScore) {
                        GameUtils.raceResult = 0;
                    } else if (this.leftScore == this.rightScore && this.leftScore != 0) {
                        GameUtils.raceResult = 1;
                    } else if (this.leftScore > this.rightScore) {
                        GameUtils.raceResult = 2;
                    }

                    switch (GameUtils.raceResult) {
                        case 0:
                            // A loss costs points in backupData[1], floored at 0: 1 on stage 0 and
                            // 2 on stages 1 and 2. A crash loss costs nothing here.
                            if (!this.playerCrashed) {
                                switch (this.stage) {
                                    case 0:
                                        if (GameUtils.backupData[1] >= 1) {
                                            GameUtils.backupData[1]--;
                                        } else {
                                            GameUtils.backupData[1] = 0;
                                        }
                                        break;
                                    case 1:
                                        if (GameUtils.backupData[1] >= 2) {
                                            GameUtils.backupData[1] -= 2;
                                        } else {
                                            GameUtils.backupData[1] = 0;
                                        }
                                        break;
                                    case 2:
                                        if (GameUtils.backupData[1] >= 2) {
                                            GameUtils.backupData[1] -= 2;
                                        } else {
                                            GameUtils.backupData[1] = 0;
                                        }
                                        break;
                                }
                            }
                            break;
                        case 2:
                            // A win adds 2 points on stage 0 and 4 on stages 1 and 2. The unlock
                            // threshold (8, 12, 20) is checked before the points are added. For
                            // example, a stage 1 win at 12 unlocks the stage and leaves 16, while
                            // a win at 10 leaves 14 without unlocking.
                            switch (this.stage) {
                                case 0:
                                    if (GameUtils.backupData[1] >= 8) {
                                        if (GameUtils.backupData[3] == 0) {
                                            GameUtils.backupData[3] = 1;
                                        }
                                        this.levelUnlocked[this.stage] = true;
                                    }
                                    GameUtils.backupData[1] += 2;
                                    break;
                                case 1:
                                    if (GameUtils.backupData[1] >= 12) {
                                        if (GameUtils.backupData[4] == 0) {
                                            GameUtils.backupData[4] = 1;
                                        }
                                        this.levelUnlocked[this.stage] = true;
                                    }
                                    GameUtils.backupData[1] += 4;
                                    break;
                                case 2:
                                    if (GameUtils.backupData[1] >= 20) {
                                        if (GameUtils.backupData[5] == 0) {
                                            GameUtils.backupData[5] = -1;
                                        }
                                        this.levelUnlocked[this.stage] = true;
                                    }
                                    GameUtils.backupData[1] += 4;
                                    break;
                            }
                            // Caps the points at 99, which keeps the byte store in range.
                            if (GameUtils.backupData[1] >= 99) {
                                GameUtils.backupData[1] = 99;
                            }
                            break;
                    }
                }
                break;
            default:
                break;
            case 2:
                // In the result state, a key press either pages the dialog by two lines or leaves.
                // It leaves on a tie, once all lines have been paged, or when the stage's badge
                // level is 4.
                --this.resultTimer;
                if (this.pressedKey != 0) {
                    if (GameUtils.raceResult == 1 || BaseGameCanvas.lineOffset >= lines.length || GameUtils.backupData[this.stage + 2] == 4) {
                        BaseGameCanvas.lineOffset = 2;
                        switch (GameUtils.raceResult) {
                            case 0:
                                // A crash loss with fewer than 10 points goes to the lose screen,
                                // where messageTimer must be full. With 10 or more points, stage
                                // is set to 3 before returning to screen 5.
                                if (this.playerCrashed) {
                                    if (GameUtils.backupData[1] < 10) {
                                        this.messageTimer = 40;
                                        this.setScreen((byte)14);
                                    } else {
                                        BaseGameCanvas.resetRound();
                                        this.stage = 3;
                                        this.setScreen((byte)5);
                                    }
                                } else {
                                    BaseGameCanvas.resetRound();
                                    this.setScreen((byte)5);
                                }
                                break;
                            case 1:
                                if (this.playerCrashed) {
                                    if (GameUtils.backupData[1] < 10) {
                                        this.messageTimer = 40;
                                        this.setScreen((byte)14);
                                    } else {
                                        // A crash tie with 10 or more points also sets the stage's
                                        // badge level to 4.
                                        GameUtils.backupData[this.stage + 2] = 4;
                                        BaseGameCanvas.resetRound();
                                        this.stage = 3;
                                        this.setScreen((byte)5);
                                    }
                                } else {
                                    BaseGameCanvas.resetRound();
                                    this.setScreen((byte)5);
                                }
                                break;
                            case 2:
                                // Same thresholds as when the result was decided, now also setting
                                // badge level 4. The check uses the points after the win was
                                // added, so a win that reached the threshold counts here.
                                switch(this.stage) {
                                    case 0:
                                        if (GameUtils.backupData[1] >= 8) {
                                            if (GameUtils.backupData[3] == 0) {
                                                GameUtils.backupData[3] = 1;
                                            }
                                            GameUtils.backupData[this.stage + 2] = 4;
                                            this.levelUnlocked[this.stage] = true;
                                        }
                                        break;
                                    case 1:
                                        if (GameUtils.backupData[1] >= 12) {
                                            if (GameUtils.backupData[4] == 0) {
                                                GameUtils.backupData[4] = 1;
                                            }
                                            GameUtils.backupData[this.stage + 2] = 4;
                                            this.levelUnlocked[this.stage] = true;
                                        }
                                        break;
                                    case 2:
                                        if (GameUtils.backupData[1] >= 20) {
                                            if (GameUtils.backupData[5] == 0) {
                                                GameUtils.backupData[5] = -1;
                                            }
                                            GameUtils.backupData[this.stage + 2] = 4;
                                            this.levelUnlocked[this.stage] = true;
                                        }
                                        break;
                                }

                                BaseGameCanvas.resetRound();
                                this.setScreen((byte)5);
                                break;
                        }
                    } else {
                        BaseGameCanvas.lineOffset += 2;
                    }
                }

                graphics.setClip(0, 0, 176, 208);
                byte linesPos;
                // Loss display: while the badge level is below 4, shows the badge and the stage's
                // loss dialog. At level 4 it shows the result image and a fixed line.
                if (GameUtils.raceResult == 0) {
                    if (GameUtils.backupData[this.stage + 2] != 4) {
                        switch(GameUtils.backupData[this.stage + 2]) {
                            case 1:
                                graphics.drawImage(this.badgeImages[0], 12, 0, 20);
                                break;
                            case 2:
                                graphics.drawImage(this.badgeImages[1], 12, 0, 20);
                                break;
                            case 3:
                                graphics.drawImage(this.badgeImages[2], 12, 0, 20);
                        }

                        graphics.setColor(16777215);
                        graphics.fillRect(8, 168, 160, 35);
                        graphics.setColor(6710886);
                        graphics.drawRect(8, 168, 160, 35);
                        graphics.setColor(0);
                        graphics.setClip(8, 168, 160, 35);
                        // Re-split on every frame, so a change in lineOffset shows on the next
                        // paint.
                        lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 2), 10);
                        linesPos = 0;

                        // Lines start at index lineOffset - 2, one every 16 pixels from Y 170.
                        // With the 35-pixel clip, only the first two rows are fully visible.
                        while(linesPos + BaseGameCanvas.lineOffset - 2 < lines.length) {
                            graphics.drawString(lines[linesPos + BaseGameCanvas.lineOffset - 2], 9, 174 + 16 * linesPos - 4, 20);
                            ++linesPos;
                        }
                    }

                    if (GameUtils.backupData[this.stage + 2] == 4) {
                        graphics.drawImage(this.resultImages[GameUtils.raceResult], 88, 104, 17);
                        switch(this.stage) {
                            case 0:
                                // x = 88 - width / 2 with a TOP|LEFT anchor centres the text on
                                // the play area.
                                graphics.drawString("\u635f\u5931\u91d1\u94b11000", 88 - graphics.getFont().stringWidth("\u635f\u5931\u91d1\u94b11000") / 2, 154, 20);
                                break;
                            case 1:
                                graphics.drawString("\u635f\u5931\u91d1\u94b12000", 88 - graphics.getFont().stringWidth("\u635f\u5931\u91d1\u94b12000") / 2, 154, 20);
                                break;
                            case 2:
                                graphics.drawString("\u635f\u5931\u91d1\u94b12000", 88 - graphics.getFont().stringWidth("\u635f\u5931\u91d1\u94b12000") / 2, 154, 20);
                        }
                    }
                } else if (GameUtils.raceResult == 2) {
                    // Win display: chooses dialog 3, 4 or 5 from the stage's point bands and
                    // raises the badge level to 1, 2 or 3, never lowering it. For example, on
                    // stage 0 with 6 points, dialog 4 is shown and a badge of 0 or 1 becomes 2.
                    if (GameUtils.backupData[this.stage + 2] != 4) {
                        switch(this.stage) {
                            case 0:
                                if (GameUtils.backupData[1] < 5) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 3), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 0) {
                                        GameUtils.backupData[this.stage + 2] = 1;
                                    }
                                } else if (GameUtils.backupData[1] >= 5 && GameUtils.backupData[1] < 8) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 4), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 1) {
                                        GameUtils.backupData[this.stage + 2] = 2;
                                    }
                                } else if (GameUtils.backupData[1] >= 8) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 5), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 2) {
                                        GameUtils.backupData[this.stage + 2] = 3;
                                    }
                                }
                                break;
                            case 1:
                                if (GameUtils.backupData[1] < 10) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 3), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 0) {
                                        GameUtils.backupData[this.stage + 2] = 1;
                                    }
                                } else if (GameUtils.backupData[1] >= 10 && GameUtils.backupData[1] < 12) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 4), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 1) {
                                        GameUtils.backupData[this.stage + 2] = 2;
                                    }
                                } else if (GameUtils.backupData[1] >= 12) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 5), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 2) {
                                        GameUtils.backupData[this.stage + 2] = 3;
                                    }
                                }
                                break;
                            case 2:
                                if (GameUtils.backupData[1] < 15) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 3), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 0) {
                                        GameUtils.backupData[this.stage + 2] = 1;
                                    }
                                } else if (GameUtils.backupData[1] >= 15 && GameUtils.backupData[1] < 20) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 4), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 1) {
                                        GameUtils.backupData[this.stage + 2] = 2;
                                    }
                                } else if (GameUtils.backupData[1] >= 20) {
                                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, 5), 10);
                                    if (GameUtils.backupData[this.stage + 2] <= 2) {
                                        GameUtils.backupData[this.stage + 2] = 3;
                                    }
                                }
                        }

                        switch(GameUtils.backupData[this.stage + 2]) {
                            case 1:
                                graphics.drawImage(this.badgeImages[0], 12, 0, 20);
                                break;
                            case 2:
                                graphics.drawImage(this.badgeImages[1], 12, 0, 20);
                                break;
                            case 3:
                                graphics.drawImage(this.badgeImages[2], 12, 0, 20);
                        }

                        graphics.setColor(16777215);
                        graphics.fillRect(8, 168, 160, 35);
                        graphics.setColor(6710886);
                        graphics.drawRect(8, 168, 160, 35);
                        graphics.setColor(0);
                        graphics.setClip(8, 168, 160, 35);
                        linesPos = 0;

                        while(linesPos + BaseGameCanvas.lineOffset - 2 < lines.length) {
                            graphics.drawString(lines[linesPos + BaseGameCanvas.lineOffset - 2], 9, 174 + 16 * linesPos - 4, 20);
                            ++linesPos;
                        }
                    }

                    if (GameUtils.backupData[this.stage + 2] == 4) {
                        graphics.drawImage(this.resultImages[GameUtils.raceResult], 88, 104, 17);
                        switch(this.stage) {
                            case 0:
                                graphics.drawString("\u8d62\u53d6\u91d1\u94b12000", 88 - graphics.getFont().stringWidth("\u8d62\u53d6\u91d1\u94b12000") / 2, 154, 20);
                                break;
                            case 1:
                                graphics.drawString("\u8d62\u53d6\u91d1\u94b14000", 88 - graphics.getFont().stringWidth("\u8d62\u53d6\u91d1\u94b14000") / 2, 154, 20);
                                break;
                            case 2:
                                graphics.drawString("\u8d62\u53d6\u91d1\u94b14000", 88 - graphics.getFont().stringWidth("\u8d62\u53d6\u91d1\u94b14000") / 2, 154, 20);
                        }
                    }
                } else if (GameUtils.raceResult == 1) {
                    graphics.drawImage(this.resultImages[GameUtils.raceResult], 88, 104, 17);
                }
                break;
        }

        this.stopRaceSoundAtFinish();
    }

    /**
     * Lights up red, yellow, then green for 9 ticks each. Within a lamp's 9 ticks, (tick - start)
     * / 3 picks row 0, 1 or 2 of that lamp, while the other lamps show row 0. After 27 ticks the
     * race begins.
     */
    private void drawLights(Graphics graphics) {
        graphics.setClip(0, 92, 176, 12);
        switch(this.raceState) {
            default:
                break;
            case 3:
                switch(this.lightTick / 9) {
                    case 0:
                        this.lightSprites[0].drawRow(this.lightTick / 3, graphics, 76, 104);
                        this.lightSprites[1].drawRow(0, graphics, 88, 104);
                        this.lightSprites[2].drawRow(0, graphics, 100, 104);
                        break;
                    case 1:
                        this.lightSprites[0].drawRow(0, graphics, 76, 104);
                        this.lightSprites[1].drawRow((this.lightTick - 9) / 3, graphics, 88, 104);
                        this.lightSprites[2].drawRow(0, graphics, 100, 104);
                        break;
                    case 2:
                        this.lightSprites[0].drawRow(0, graphics, 76, 104);
                        this.lightSprites[1].drawRow(0, graphics, 88, 104);
                        this.lightSprites[2].drawRow((this.lightTick - 18) / 3, graphics, 100, 104);
                }

                // The tick advances once per drawn frame, so pausing or skipped frames stretch the
                // countdown.
                if (++this.lightTick >= 27) {
                    this.setRaceState((byte)1);
                }
        }

    }

    /**
     * Draws the stage-select map and steps through the stage's dialog. When the dialog ends it
     * releases sprites and starts the stepwise load for the race on screen 1.
     */
    private void drawMenuScreen(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.bannerImage, this.menuPositions[3][0] - 4, this.menuPositions[3][1] + 10, 20);

        // Draws one row of rowSprites at each menu position. The banner and cursor reuse position
        // 3 and the current stage's position.
        for(int i = 0; i < this.rowSprites.frameCount; ++i) {
            this.rowSprites.drawRow(i, graphics, this.menuPositions[i][0], this.menuPositions[i][1] + 10);
        }

        this.cursorSprite.drawAnimated(graphics, this.menuPositions[this.stage][0], this.menuPositions[this.stage][1]);
        graphics.setClip(0, 0, 176, 208);
        switch(GameUtils.backupData[this.stage + 2]) {
            case 1:
                graphics.drawImage(this.badgeImages[0], 12, 0, 20);
                break;
            case 2:
                graphics.drawImage(this.badgeImages[1], 12, 0, 20);
                break;
            case 3:
                graphics.drawImage(this.badgeImages[2], 12, 0, 20);
        }

        graphics.setColor(16777215);
        graphics.fillRect(8, 168, 160, 35);
        graphics.setColor(6710886);
        graphics.drawRect(8, 168, 160, 35);
        graphics.setColor(0);
        graphics.setClip(8, 168, 160, 35);
        if (this.pressedKey != 0) {
            // A key pages through the current text two lines at a time. On stages already
            // unlocked, any key ends the dialog at once.
            if (!this.levelUnlocked[this.stage] && BaseGameCanvas.lineOffset < this.lines.length) {
                BaseGameCanvas.lineOffset += 2;
            } else {
                BaseGameCanvas.lineOffset = 2;
                if (this.levelUnlocked[this.stage]) {
                    this.lines = null;
                    this.dialogEnded = true;
                } else if (this.stage != 0 && (this.stage < 1 || !this.levelUnlocked[this.stage - 1])) {
                    if (!this.levelUnlocked[this.stage]) {
                        this.lines = GameUtils.splitText(GameUtils.getDialog(3, 0), 10);
                    }
                } else if (this.stageCleared[this.stage]) {
                    this.dialogEnded = true;
                    this.lines = null;
                } else if (GameUtils.rules[this.stage][++this.ruleIndex] == 9) {
                    this.lines = null;
                    this.dialogEnded = true;
                } else {
                    this.lines = GameUtils.splitText(GameUtils.getDialog(this.stage, this.ruleIndex), 10);
                }

                if (this.dialogEnded) {
                    // Clearing sprites and setting loading to false makes screen 1 run the full
                    // step-by-step load again from step 0.
                    this.resetDialog();
                    this.clearSprites();
                    this.loading = false;
                    this.setScreen((byte)1);
                }
            }
        }

        int i = 0;

        // Draws the current dialog from index lineOffset - 2, in the same two-line layout as the
        // result screen.
        while(i + BaseGameCanvas.lineOffset - 2 < this.lines.length) {
            graphics.drawString(this.lines[i + BaseGameCanvas.lineOffset - 2], 9, 174 + 16 * i - 4, 20);
            ++i;
        }

    }
}
