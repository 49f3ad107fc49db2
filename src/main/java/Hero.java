/*
 * Drives one fighting actor: team 0 takes keyboard input, and every actor runs a per-update state
 * machine over states 0 (idle), 1 (walk), 5 (hit reaction), 6 (move) and 16 (pick-up recovery).
 * update() ticks the timers, dispatches on state, then refreshes the frame images and the status
 * bits. changeState is the common entry for switching state. startAction loads one row of
 * moveTable into velocity, animation, effects and damage. performAction turns an incoming hit into
 * guard, flinch or knockdown plus damage, and updateWait plays the reaction out through aiState 2,
 * 3 and 6. init must run before any state change, because changeState(0) clears actionTable, which
 * init allocates.
 */
import javax.microedition.lcdui.Image;

public class Hero extends Actor
{
    short[] defenseBase = { 0, 0, 0 }; // 0当前值,1初始化值,2加减修改附加值
    /**
     * Column [0] is what performAction subtracts from incoming power, and computeStats and
     * initStats both copy it from defenseBase[0].
     */
    short[] defenseValue = { 0, 0, 0 };
    short[] attackBase = { 0, 0, 0 };// 基础攻击力 0当前值,1初始化值,2加减修改附加值
    /**
     * Slot [2] holds the temporary bonus from status bit 0x20, half of attackValue[0].
     * computeDamage and getStatValues add it to slot [0], and computeStats never touches it.
     */
    short[] attackValue = { 0, 0, 0 };// 攻击力 0当前值,1初始化值,2加减修改附加值
    short[] agilityBase = { 0, 0, 0 };// 0当前值,1初始化值,2加减修改附加值
    /**
     * Slot [2] is set to 60 by status bit 0x40. Half of [0] plus [2] is the crit chance in percent
     * used by computeDamage.
     */
    short[] agilityValue = { 0, 0, 0 };// 0当前值,1初始化值,2加减修改附加值
    short[] staminaBase = { 0, 0, 0 };// 最大体力
    short[] staminaValue = { 0, 0 };// 体力
    /**
     * Slots are read on keys 2 and 8 in changeState case 6 and in updateAction. The stored byte
     * becomes the action group passed to startAction.
     */
    byte[] pendingItems = { -127, -127 }; // -127表示没有
    byte[] reserveItems = { -127, -127 };
    /**
     * A clean hit sets this to 10. While it is non-zero, performAction skips the guard roll.
     * update() lowers it by 1 per call, down to a floor of 0.
     */
    byte cooldownTimer; // 防护间隔计时器
    byte bonusLevel;
    /**
     * Counts guards since the last return to idle; changeState(0) zeroes it. When a guard makes it
     * exactly 4, performAction forces a type 2 knockdown.
     */
    byte guardCount;
    /**
     * Set to 1 by chance when an actor with a partner recovers. init resets it to 0.
     */
    byte strikeBack;
    byte pendingFlag;
    boolean isActive;
    /**
     * One 5-byte row per hitter id. Byte [0] of -1 marks a free row and byte [3] counts the hits
     * still allowed. tryRecordHit grows the table on demand.
     */
    private byte[][] actionTable;
    byte[] partner;
    /**
     * Set to 10 for team 0 after getting up, and lowered with a floor of 0 in update().
     */
    byte stunTimer; // 硬直计时
    /**
     * When this is 1 and the actor is in state 6, hits deal damage but do not interrupt the move.
     */
    byte fightMode;
    Image[] imageSet; // 图片集
    /**
     * Each animation fills frameSlots images, so frameIndices has this length. In the regular
     * layout, animation n uses images n*2 and n*2+1.
     */
    static byte frameSlots = 2; // 图片帧数
    /**
     * Besides choosing animations through getAnimIndex, this is the row index into
     * GameConfig.heroStats used by computeStats. Only 9, 19 and values from 21 up cycle frame
     * variants.
     */
    byte stateIndex = 0; // 状态索引
    byte[] frameIndices; // 帧索引
    /**
     * FloatingText.render also reads offsetY and offsetCenterX to place the crit marker.
     */
    public int offsetX, offsetY, offsetCenterX, anchorX, anchorY; // 画图偏移量
    boolean showMarker; // 是否显示标记
    /**
     * The health bar is 35 by 6 pixels; the filled interior can reach 34 pixels wide.
     */
    private final byte barWidth = 35;
    private final byte barHeight = 6; // 血条的规格
    private int[] barColors; // 血条的颜色
    int padding;
    /**
     * Third index into animationData for irregular animations. It is taken from variantCycle each
     * update.
     */
    private byte frameVariant; // 帧变体编号
    /**
     * Indexed by frameCounter mod 10. Over ten updates, variant 0 shows for 4 of them, variant 1
     * for 4 (in two runs of 2) and variant 2 for 2.
     */
    final byte[] variantCycle = {
            0, 0, 0, 0, 1, 1, 2, 2, 1, 1 };
    /**
     * Indexed as [animIndex - 9][slot][frameVariant] and holding image numbers into imageSet.
     */
    byte[][][] animationData;
    /**
     * Each entry names an imagePool slot that loadFrames overwrites. Its length must not exceed
     * frameSlots, because entry i takes frameIndices[i].
     */
    byte[] slotIndices; // 图片编号
    private byte animIndex; // 动画索引
    boolean moveStarted;
    int reserved;
    /**
     * 74 means coins were picked up; any other value above -126 is an item code shown through
     * itemName.
     */
    byte pickupCode; // -127没有, -126背包满了
    final byte ACTION_NONE = 0;
    final byte ACTION_ATTACK = 1;
    final byte ACTION_DEFEND = 2;
    short maxLevel = 3;
    int lastSpeed;
    int lastVerticalVel; // 上一次y轴速度
    int reserved2;
    byte resetFlag;
    /**
     * The horizontal step is currentSpeed times dirX, so speed is a magnitude and the sign comes
     * from the direction. speedAccel is added to it on every moveHero call.
     */
    int currentSpeed; // 当前移动速度
    int speedAccel; // 移动加速度
    /**
     * heightSpeed is signed and is added to z directly; depthSpeed, like currentSpeed, is
     * multiplied by dirY.
     */
    int heightSpeed;
    int heightAccel;
    int depthSpeed;
    int depthAccel;
    byte direction;
    /**
     * After performAction folds 5 into 2, this is 0 to 4. It indexes the rows of
     * GameData.actionParams and decides flinch (0), knockdown (1 to 3) or delayed knockdown (4).
     */
    byte actionType; // 攻击过来的类型
    /**
     * changeState(5) reads this to choose animId 4 (guard) instead of 5. updateWait keeps sliding
     * while it is 2.
     */
    byte attackPhase;
    /**
     * One bit per drop slot 0 to 8. Bits are set when a drop spawns and cleared by
     * onPhaseStart(1).
     */
    short usedDropSlots;
    /**
     * Counts updates in death state aiState 6. Drops and the end of the sequence begin once it has
     * passed 5.
     */
    byte deathTimer;
    byte dropSlot;
    /**
     * A type 4 hit sets this to 4. updateWait counts it down, and at 0 on the ground it turns the
     * hit into a type 2 knockdown.
     */
    byte knockdownDelay;
    /**
     * -1 means no combo continuation is queued. updateAction then goes back to step 0 unless the
     * finished step's row[10] is positive.
     */
    int selectedIndex;
    /**
     * Precomputed once per move step by computeDamage and handed to the scene through canTrigger.
     */
    short damageAmount; // 伤害值
    /**
     * -127 means no status effect rides on the move. Otherwise it holds the result of rollStatus.
     */
    byte hitStatus;
    boolean isCritical;
    /**
     * A fixed pool of five texts. A slot is reused once its life drops below 1, and when all five
     * are live a new text is dropped.
     */
    FloatingText[] popups = new FloatingText[5];
    /**
     * Indexed by the bit position of each statusFlags bit, so bit 0x20 uses effectTimers[5].
     */
    short[] effectTimers = new short[8];
    /**
     * Bits: 1 periodic damage, 2 keeps the actor down in state 5, 4 halves move speed, 8 reverses
     * directions, 0x10 blocks items, 0x20 attack bonus, 0x40 agility +60, 0x80 clears and refuses
     * bits 0 to 4.
     */
    short statusFlags; // 异状态的处理标识
    /**
     * Sets no-combo (-1) and no-status (-127) markers. Sprite data, stats and actionTable still
     * come from init, setImages and initStats.
     */
    public Hero(MainCanvas main)
    {
        super(main);
        heightSpeed = 0;
        heightAccel = 0;
        actionType = 0;
        selectedIndex = -1;
        hitStatus = -127;
    }
    
    /**
     * Draws the sprite, then the bobbing marker arrow, then a health bar for living actors not on
     * team 0, then every live floating text.
     */
    void drawHero()
    {
        super.drawSprite();
        if (showMarker)
        {
            // This local y shadows the field. It is the screen y minus height z, plus a value from
            // the current frame box.
            int y = this.y - z + this.frameBoxes[frame][1][1];
            // The arrow sits 10 pixels above that point and drops 2 more pixels on odd
            // frameCounter values, so it bobs.
            this.canvas.drawImage(this.canvas.arrowImage, x, y
                    - 10 + (MainCanvas.frameCounter % 2) * 2, 33, 0);
        }
        if (hp[0] != 0 && team != 0)
        {
            // The local y is out of scope here, so this is the field. x - 17 centres the 35-pixel
            // bar on x.
            this.drawHealthBar(x - 17, y + 6);
        }
        for (int i = 0; i < this.popups.length; i++) // 绘制伤害、回复数字
        {
            if (this.popups[i] != null && this.popups[i].life > 0)
            {
                this.popups[i].render();
            }
        }
    }
    
    /**
     * Fill width is (barWidth - 1) * hp / maxHp; hp 50 of 100 gives 34 * 50 / 100 = 17 pixels.
     * maxHp[0] must be non-zero.
     */
    private void drawHealthBar(int x, int y)
    {
        // The darker colour fills the full 5-pixel interior first.
        this.canvas.graphics.setColor(this.barColors[1]);
        this.canvas.graphics.fillRect(x + 1, y + 1, (barWidth - 1) * hp[0]
                / maxHp[0], barHeight - 1);
        // The lighter colour then covers the top 4 rows, leaving a 1-pixel darker band under it.
        this.canvas.graphics.setColor(this.barColors[0]);
        this.canvas.graphics.fillRect(x + 1, y + 1, (barWidth - 1) * hp[0]
                / maxHp[0], barHeight - 2);
        // The black outline is drawn last so the fills never cover it.
        this.canvas.graphics.setColor(0x000000);
        this.canvas.graphics.drawRect(x, y, barWidth, barHeight);
    }
    
    void handleInput()
    {
        // Mask 65536 opens a panel and skips every other key this update.
        if (KeyInput.isPressed(65536))
        {
            this.canvas.gameConfig.openPanel((byte) 2, (byte) 12);
            return;
        }
        if (team == 0)
        {
            this.canvas.battleScene.allowPickup();
        }
        // Mask 327712, pressed or held, starts the base move unless the actor is already in a move
        // or picking up. Holding it keeps retrying each update.
        if ((KeyInput.isPressed(327712)
                || KeyInput.isHeld(327712))
                && state != 6 && state != 16)
        {
            changeState((byte) 6, dirX, dirY);
        }
        // Mask 10 equals 2 | 8, the two item keys. During a move a press goes through only in
        // group 0 before step 3, and changeState then accepts only an item move.
        if (KeyInput.isPressed(10)
                && (state != 6 || (isSpecial == 0 && actionIndex < 3)))
        {
            changeState((byte) 6, dirX, dirY);
        }
        // Vertical keys are checked separately from horizontal ones, so one of each can combine
        // into a diagonal.
        if (KeyInput.isPressed(4100))
        {
            changeState((byte) 1, dirX, (byte) -1);
        }
        else if (KeyInput.isPressed(8448))
        {
            changeState((byte) 1, dirX, (byte) 1);
        }
        else if (KeyInput.isReleased(12548))
        {
            setDirection(dirX, (byte) 0);
        }
        if (KeyInput.isPressed(16400))
        {
            changeState((byte) 1, (byte) -1, dirY);
        }
        else if (KeyInput.isPressed(32832))
        {
            changeState((byte) 1, (byte) 1, dirY);
        }
        else
        {
            // Mask 49232 is 16400 | 32832. Releasing a horizontal key stops horizontal movement
            // only while walking.
            if (KeyInput.isReleased(49232)
                    && state == 1)
            {
                setDirection((byte) 0, dirY);
            }
        }
    }
    
    /**
     * Re-reads the held direction keys so walking resumes after an idle reset or when a speed or
     * direction status ends. It does nothing while paused or when canvas.phase is not 3.
     */
    void reapplyHeldKeys()
    {
        if (!GameConfig.paused && canvas.phase == 3)
        {
            if (KeyInput.isHeld(4100))
            {
                changeState((byte) 1, dirX, (byte) -1);
            }
            else if (KeyInput.isHeld(8448))
            {
                changeState((byte) 1, dirX, (byte) 1);
            }
            if (KeyInput.isHeld(16400))
            {
                changeState((byte) 1, (byte) -1, dirY);
            }
            else if (KeyInput.isHeld(32832))
            {
                changeState((byte) 1, (byte) 1, dirY);
            }
        }
    }
    
    void update()
    {
        resetFlag = 0;
        // The pre-decrement floors the byte at 0, so a timer already at 0 stays there.
        cooldownTimer = --cooldownTimer < 0 ? 0 : cooldownTimer;
        stunTimer = --stunTimer < 0 ? 0 : stunTimer;
        switch (state)
        {
        case 1:
            updateIdle();
            break;
        case 5:
            updateWait();
            break;
        case 6:
            updateAction();
            break;
        case 16:
            updateRecovery();
            break;

        }
        // Outside state 6 the combo timer set by startAction runs down. From 5 it reaches 0 after
        // five updates, and the sixth resets the combo to step 0.
        if (state != 6)
        {
            if (timer > -1 && timer-- < 1)
            {
                timer = -1;
                actionIndex = 0;
                selectedIndex = -1;
            }
        }
        // changeFrame and updateStatusEffects run after the state handler, so they see this
        // update's state changes.
        changeFrame();
        updateStatusEffects();
    }
    
    /**
     * Sets up sprite data, stores group as the level, allocates a 17-row actionTable and marks
     * every row free. It also picks the bar colours for the team and resets deathTimer.
     */
    void init(Image[] set, byte group, byte side, short[][][] spriteShorts,
            byte[][][] spriteBytesA, byte[][][] spriteBytesB,
            byte[][][] spriteBytesC, byte frameCount, byte frameSpeed)
    {
        this.initSprite(set, group, side, spriteShorts, spriteBytesA,
                spriteBytesB, spriteBytesC, frameCount, frameSpeed);
        setLevel(group);
        // Rows are 5 bytes to match the hitData copied in by tryRecordHit.
        actionTable = new byte[17][5];
        usedDropSlots = 0;
        strikeBack = 0;
        clearActionTable();
        initBarColors();
    }
    
    /**
     * loadFrames needs imageSet, animationData and slotIndices, so they are stored first.
     * computeStats also refills health and stamina, so this call heals the actor.
     */
    void setImages(Image[] set, byte[][][] map, byte[] index)
    {
        imageSet = set;
        animationData = map;
        slotIndices = index;
        loadFrames();
        computeStats();
    }
    
    void changeFrame()
    {
        // Other stateIndex values keep the images loaded by setImages; only these three ranges
        // cycle variants each update.
        if (stateIndex == 9 || stateIndex == 19
                || stateIndex >= 21)
        {
            if (imageSet != null)
            {
                frameVariant = this.variantCycle[MainCanvas.frameCounter
                        % this.variantCycle.length];
                loadFrames();
            }
        }
    }
    
    void loadFrames()
    {
        // Allocated lazily, then reused for every later load.
        if (frameIndices == null)
        {
            frameIndices = new byte[frameSlots];
        }
        animIndex = this.canvas.battleScene.getAnimIndex(stateIndex);
        // Irregular animations look up each slot's image in animationData by variant. Regular ones
        // use consecutive images, so animIndex 3 gives images 6 and 7.
        if (animIndex >= 9) // 不规则
        {
            for (int i = 0; i < frameSlots; i++)
            {
                frameIndices[i] = animationData[animIndex - 9][i][frameVariant];
            }
        }
        else
        {
            for (int i = 0; i < frameSlots; i++)
            {
                frameIndices[i] = (byte) ((animIndex * frameSlots) + i);
            }
        }
        // The chosen images are copied into imagePool at the slots the sprite drawing reads.
        for (int i = 0; i < slotIndices.length; i++)
        {
            this.imagePool[slotIndices[i]] = imageSet[frameIndices[i]];
        }
    }
    
    public void computeStats()
    {
        // heroStats columns are attack, defense, health, stamina and agility. Health and stamina
        // count 5 per point: maxHp[1] of 100 plus 4 gives 120. Current health and stamina are
        // refilled.
        attackBase[0] = (short) (attackBase[1] + GameConfig.heroStats[stateIndex][0]);
        // The [2] modifiers are not touched, so an active status bonus in attackValue[2] or
        // agilityValue[2] survives a recompute.
        attackValue[0] = attackBase[0];
        defenseBase[0] = (short) (defenseBase[1] + GameConfig.heroStats[stateIndex][1]);
        defenseValue[0] = defenseBase[0];
        maxHp[0] = (short) (maxHp[1] + GameConfig.heroStats[stateIndex][2] * 5);
        hp[0] = maxHp[0];
        staminaBase[0] = (short) (staminaBase[1] + GameConfig.heroStats[stateIndex][3] * 5);
        staminaValue[0] = staminaBase[0];
        agilityBase[0] = (short) (agilityBase[1] + GameConfig.heroStats[stateIndex][4]);
        agilityValue[0] = agilityBase[0];
    }
    
    /**
     * Only byte [0] is reset. tryRecordHit treats a -1 row as new and overwrites the rest.
     */
    void clearActionTable()
    {
        for (int i = 0; i < actionTable.length; i++)
        {
            actionTable[i][0] = -1;
        }
    }
    
    void initBarColors()
    {
        // Resetting deathTimer here starts every init with a fresh death sequence.
        deathTimer = 0;
        int[][] colors =
        {
                { 0xffe1a2, 0xe06300 }, // 黄
                { 0xd3ff6b, 0xba83 } // 绿
        };
        // Team 0 gets the green pair and every other team the yellow one. Index [0] is the lighter
        // top colour and [1] the darker band.
        if (team == 0)
        {
            barColors = colors[1];
        }
        else
        {
            barColors = colors[0];
        }
    }
    
    void setLevel(byte val)
    {
        this.level = val;
    }
    
    /**
     * Every accepted switch ends by restarting the animation at step 0. The early returns leave
     * the current animation untouched.
     */
    void changeState(byte originalType, byte newDirX, byte newDirY)
    {
        // During a hit reaction (state 5), only idle and a fresh reaction are accepted.
        if (originalType != 5 && state == 5 && originalType != 0)
        {
            return; // 行动结束前不接受键盘方向操作
        }
        switch (originalType)
        {
            case 0: // 空闲
                // Resets direction, animation and combat counters. Clearing actionTable lets
                // earlier hitters land again.
                setDirection((byte) 0, (byte) 0);
                state = 0;
                animId = 0;
                frame = 0;
                attackPhase = 0;
                guardCount = 0;
                // For team 0 a held key can switch the state to 1 through a nested changeState
                // before this case finishes. The resets below still apply.
                if (team == 0)
                {
                    this.reapplyHeldKeys();
                }
                aiState = 5;
                clearActionTable();
                break;
            case 1: // 行走
                // Walking is refused during pick-up recovery.
                if (state == 16)
                {
                    return;
                }
                // During a move only group 7 can be steered, and it changes direction without
                // leaving state 6.
                if (state == 6)
                {
                    if (this.actionGroup == 7)
                    {
                        // Status bit 8 re-reads the keys and swaps the signs: key 4100 gives dirY
                        // +1 instead of -1, and key 16400 gives dirX +1.
                        if ((statusFlags & 8) != 0)
                        {
                            if (KeyInput.isPressed(4100)
                                    || KeyInput.isHeld(4100))
                            {
                                newDirY = 1;
                            }
                            else if (KeyInput.isPressed(8448)
                                    || KeyInput.isHeld(8448))
                            {
                                newDirY = -1;
                            }
                            if (KeyInput.isPressed(16400)
                                    || KeyInput.isHeld(16400))
                            {
                                newDirX = 1;
                            }
                            else if (KeyInput.isPressed(32832)
                                    || KeyInput.isHeld(32832))
                            {
                                newDirX = -1;
                            }
                        }
                        setDirection(newDirX, newDirY);
                    }
                    return;
                }
                else
                {
                    if ((statusFlags & 8) != 0)
                    {
                        if (KeyInput.isPressed(4100)
                                || KeyInput.isHeld(4100))
                        {
                            newDirY = 1;
                        }
                        else if (KeyInput.isPressed(8448)
                                || KeyInput.isHeld(8448))
                        {
                            newDirY = -1;
                        }
                        if (KeyInput.isPressed(16400)
                                || KeyInput.isHeld(16400))
                        {
                            newDirX = 1;
                        }
                        else if (KeyInput.isPressed(32832)
                                || KeyInput.isHeld(32832))
                        {
                            newDirX = -1;
                        }
                    }
                    setDirection(newDirX, newDirY);
                    // state is set to 1 before setVelocity, which halves speeds only when it sees
                    // state 1 and status bit 4.
                    state = 1; // 状态改变
                    animId = 1;
                    // Walking uses the constant speeds speedX and speedY with no acceleration and
                    // no height change.
                    this.setVelocity(
                            this.speedX,
                            0,
                            0,
                            0,
                            this.speedY,
                            0);
                    // setFacing ignores 0, so walking straight up or down keeps the old facing.
                    this.setFacing(newDirX);
                    lastActionKind = 1;
                }
                break;
            case 5: // 等待攻击完成
                state = 5;
                animId = 5;
                // performAction sets attackPhase before calling this, so a guard shows animId 4
                // and a flinch animId 5.
                if (attackPhase == 2)
                {
                    animId = 4;
                }
                break;
            case 6: // 攻击动作
                pickupCode = -127;
                // A pick-up is tried first. Any result above -127, including a full bag, puts team
                // 0 into state 16 instead of attacking.
                if (KeyInput.isPressed(327712)
                        || KeyInput.isHeld(327712))
                {
                    pickupCode = this.canvas.battleScene.pickUp();
                }
                if (team == 0 && pickupCode > -127)
                {
                    if (pickupCode == -126)
                    {
                        this.showMessage("背包满了", (byte) 10, (byte) 0);
                    }
                    else if (pickupCode == 74)
                    {
                        this.showMessage("金币+"
                                + this.canvas.battleScene.coinCount, (byte) 10,
                                (byte) 0);
                    }
                    else
                    {
                        this.showMessage("" + this.canvas.gameConfig.itemName(pickupCode),
                                (byte) 10, (byte) 0);
                    }
                    lastSpeed = 0;
                    state = 16;
                    animId = 16;
                    break;
                }
                // Item 0 is the base move group. Item moves exist only for team 0 on the ground.
                byte item = 0;
                if (z == 0 && team == 0)
                {
                    // Pressing an item key whose slot is empty cancels the whole request.
                    if ((KeyInput.isPressed(2) && pendingItems[0] == -127)
                            || (KeyInput.isPressed(8) && pendingItems[1] == -127))
                    {
                        return;
                    }
                    else if (KeyInput.isPressed(2)
                            && pendingItems[0] != -127)
                    {
                        item = pendingItems[0];
                    }
                    else if (KeyInput.isPressed(8)
                            && pendingItems[1] != -127)
                    {
                        item = pendingItems[1];
                    }
                }
                // While a move is running, only an item can interrupt it. Base combo steps are
                // chained by updateAction.
                if (state == 6 && item == 0)
                {
                    return;
                }
                // Status bit 0x10 blocks item moves but not the base group.
                if (item != 0 && (statusFlags & 0x10) != 0)
                {
                    return;
                }
                // For team 0 every move, group 0 included, must pass canUseSkill before useSkill
                // is charged.
                if (team == 0 && !this.canvas.battleScene.canUseSkill(item))
                {
                    return;
                }
                lastSpeed = 0;
                this.canvas.battleScene.useSkill(item);
                // Passing actionIndex keeps the combo step if the group is unchanged; startAction
                // resets it to 0 on a group change.
                startAction(item, actionIndex);
                state = 6;
                break;
            case 16:
                setDirection((byte) 0, (byte) 0);
                state = 16;
                animId = 16;
                break;
        }
        this.animStep = 0;
        this.subTick = 0;
        this.animEnded = false;
    }
    
    /**
     * Also zeroes lastSpeed, so any direction change drops the remembered speed.
     */
    void setDirection(byte x, byte y)
    {
        this.dirY = y;
        this.dirX = x;
        this.lastSpeed = 0;
    }
    
    void setFacing(byte val)
    {
        if (val != 0)
        {
            this.facing = val;
        }
    }
    
    void updateIdle()
    {
        if (this.team == 0)
        {
            // Mask 61780 is the union of all four direction masks. With none held, or no direction
            // set, team 0 drops to idle unless the scene is busy.
            if (!KeyInput.isHeld(61780)
                    || (dirX == 0 && dirY == 0))
            {
                if (!this.canvas.battleScene.isBusy)
                {
                    this.changeState((byte) 0, dirX, dirY);
                    lastSpeed = 0;
                    return;
                }
            }
        }
        moveHero();
    }
    
    /**
     * Loads step nextIndex of group index from moveTable and sets the combo timer to 5. It then
     * applies velocity, hit data, the first frame, the direction, effects and damage.
     */
    void startAction(byte index, byte nextIndex)
    {
        lastActionKind = 2;
        moveStarted = true;
        timer = 5;
        selectedIndex = -1;
        lastSpeed = 0;
        // An index past the group's end wraps. With 3 steps, nextIndex 3 gives step 0.
        actionIndex = (nextIndex > (moveTable[index].length - 1)) ? 0
                : nextIndex;
        // Switching groups always starts from step 0, whatever was passed.
        if (this.actionGroup != index)
        {
            actionIndex = 0;
        }
        this.actionGroup = index;
        isSpecial = this.actionGroup > 0 ? (byte) 1 : (byte) 0;
        
        // animStep must be 0 before the frame lookup below reads it.
        this.animStep = 0;
        // Row layout as used here: [0] effect list or -1, [1] animId, [2] signed horizontal speed,
        // [3] height speed, [4] signed depth speed, [5] to [7] their accelerations, [8] trigger
        // id, [10] chain flag, [11] hitType, [12] hitMode, [13] damage scale, [14] onward status
        // data.
        this.subTick = 0;
        this.animEnded = false;
        
        animId = moveTable[actionGroup][actionIndex][1];
        // The speed magnitude is passed with Math.abs, because the sign goes into dirX below.
        this.setVelocity(Math.abs(moveTable[actionGroup][actionIndex][2]),
                moveTable[actionGroup][actionIndex][5],
                moveTable[actionGroup][actionIndex][3],
                moveTable[actionGroup][actionIndex][6],
                moveTable[actionGroup][actionIndex][4],
                moveTable[actionGroup][actionIndex][7]);
        hitMode = moveTable[actionGroup][actionIndex][12];
        hitType = moveTable[actionGroup][actionIndex][11];
        frame = (short) animations[animId][animStep][0];
        // dirX is the sign of facing times row[2]. Facing 1 with row[2] of -6 gives -1, a step
        // backward; row[2] of 0 gives 0.
        dirX = facing * moveTable[actionGroup][actionIndex][2] > 0 ?
                (byte) 1 : (byte) -1; // 攻击方向
        if (moveTable[actionGroup][actionIndex][2] == 0)
        {
            dirX = 0;
        }
        // The depth direction follows the sign of row[4] alone, regardless of facing.
        dirY = moveTable[actionGroup][actionIndex][4] > 0 ? (byte) 1
                : (byte) -1; // 攻击方向
        if (moveTable[actionGroup][actionIndex][4] == 0)
        {
            dirY = 0;
        }
        // Effects and damage are fixed once per step, so canTrigger reuses the same damage all
        // through the step.
        loadEffectList();
        computeDamage();
    }
    
    void loadEffectList()
    {
        // A row[0] of -1 means the step has no effect list.
        byte index = this.moveTable[this.actionGroup][this.actionIndex][0];
        if (index != -1)
        {
            this.effectList = this.effectTable[index];
        }
        else
        {
            this.effectList = null;
        }
    }
    
    /**
     * Each entry reads kind, effect, priority, tick, ahead, rise, depth and duration. It fires
     * when animStep equals tick and subTick is 0. Kinds other than 13 and 14 are ignored.
     */
    private void playEffects()
    {
        if (this.effectList != null)
        {
            for (int i = 0; i < this.effectList.length; i++)
            {
                byte kind = this.effectList[i][0];
                byte effect = this.effectList[i][1];
                byte priority = this.effectList[i][2];
                byte tick = this.effectList[i][3];
                byte ahead = this.effectList[i][4];
                byte rise = this.effectList[i][5];
                byte depth = this.effectList[i][6];
                byte duration = this.effectList[i][7];
                if (subTick == 0)
                {
                    // ahead is mirrored by facing, so ahead 20 with facing -1 spawns at x - 20.
                    if (tick == this.animStep)
                    {
                        if (kind == 13)
                        {
                            // Kind 13 is a free scene effect turned to face back toward the actor
                            // (-facing).
                            this.canvas.battleScene.spawnEffect(
                                    effect,
                                    x + (facing * ahead), // facing 1/-1
                                    z + rise,
                                    y + depth,
                                    duration,
                                    (byte) (-1 * facing),
                                    priority);
                        }
                        else if (kind == 14)
                        {
                            // Kind 14 goes through playEffect, which passes this actor to the
                            // scene.
                            this.playEffect(
                                    effect,
                                    x + (facing * ahead),
                                    z + rise,
                                    y + depth,
                                    duration,
                                    priority);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Positions come in as (x, height, depth).
     */
    void playEffect(byte index, int x, int height, int depth, byte duration, byte priority)
    {
        this.canvas.battleScene.spawnEffectAt(this, index, x, height, depth, duration, priority);
    }
    
    /**
     * Builds fresh outer arrays that mirror imageIndices, filled from the current imagePool. The
     * result reflects whatever variant loadFrames last installed.
     */
    Image[][] getImages()
    {
        Image[][] images = new Image[this.imageIndices.length][];
        for (int i = 0; i < images.length; i++)
        {
            images[i] = new Image[this.imageIndices[i].length];
            for (int j = 0; j < images[i].length; j++)
            {
                images[i][j] = this.imagePool[this.imageIndices[i][j]];
            }
        }
        return images;
    }
    
    /**
     * animEnded marks the end of the current animation; only then is the next combo step chosen.
     */
    void updateAction()
    {
        if (animEnded)
        {
            if (this.canvas.gameConfig.isCursorAtEnd())
            {
                KeyInput.clearKeys();
            }
            // previous keeps the finished step, because its row[10] is checked after actionIndex
            // has moved on.
            byte previous = actionIndex;
            // With nothing queued and no positive row[10] (or a row shorter than 11), the combo
            // restarts. Otherwise it advances and wraps: step 3 of a 4-step group goes to 0.
            if (selectedIndex == -1
                    && (moveTable[this.actionGroup][actionIndex].length <= 10 || moveTable[this.actionGroup][actionIndex][10] <= 0))
            {
                actionIndex = 0;
            }
            else
            {
                selectedIndex = -1;
                actionIndex = ++actionIndex > (moveTable[actionGroup].length - 1) ? 0
                        : actionIndex;
            }
            if (team == 0)
            {
                // Team 0's cursor is reset whenever the combo returns to step 0.
                if (actionIndex == 0)
                {
                    this.canvas.gameConfig.resetCursor();
                }
                // 此处逻辑为连击时是否保持连按动作
                if (KeyInput.isHeld(327712) && this.actionGroup == 0)
                {
                    // Holding the base key chains the next base step even when row[10] would not.
                    this.startAction(actionGroup, actionIndex);
                }
                else if (((KeyInput.isHeld(2) && pendingItems[0] != -127) || (KeyInput.isHeld(8) && pendingItems[1] != -127))
                        && (this.actionGroup == 0 && previous < 3 || this.actionGroup != 0
                                && this.actionGroup != 7 && previous == moveTable[actionGroup].length - 2 || this.actionGroup != 0
                                && this.moveTable[this.actionGroup].length == 1))
                {
                    // If both item keys are held, key 2 wins.
                    byte item = KeyInput.isHeld(2) ? pendingItems[0]
                            : pendingItems[1];
                    // If the item is blocked by bit 0x10 or unusable, the actor continues its own
                    // combo when row[10] allows it, and otherwise goes idle.
                    if ((statusFlags & 0x10) != 0 || !this.canvas.battleScene.canUseSkill(item))
                    {
                        if (moveTable[this.actionGroup][previous][10] > 0)
                        {
                            this.canvas.battleScene.useSkill(item);
                            this.startAction(actionGroup, actionIndex);
                        }
                        else
                        {
                            this.changeState((byte) 0, dirX, dirY);
                        }
                    }
                    else
                    {
                        // The item group starts fresh at step 0 and the state stays 6.
                        lastSpeed = 0;
                        actionIndex = 0;
                        this.canvas.battleScene.useSkill(item);
                        this.startAction(item, actionIndex);
                        state = 6;
                        animStep = 0;
                        subTick = 0;
                        animEnded = false;
                    }
                }
                else
                {
                    if (moveTable[this.actionGroup][previous][10] > 0)
                    {
                        // Chaining a step charges useSkill for the current group again.
                        this.canvas.battleScene.useSkill(actionGroup);
                        this.startAction(actionGroup, actionIndex);
                    }
                    else
                    {
                        this.changeState((byte) 0, dirX, dirY);
                    }
                }
            }
            else if (moveTable[actionGroup][previous][10] > 0)
            {
                this.startAction(actionGroup, actionIndex);
            }
            else
            {
                this.changeState((byte) 0, dirX, dirY);
            }
        }
        // This runs after any chaining above, so a new step's tick-0 effects fire in the same
        // update.
        playEffects();
        // Group 7 is steerable. At step 4 it stops, and at other steps held keys set the direction
        // through changeState case 1 at a fixed horizontal speed of 4.
        if (team == 0 && state == 6
                && this.actionGroup == 7)
        {
            if (this.actionIndex == 4)
            {
                setDirection((byte) 0, (byte) 0);
            }
            else
            {
                this.reapplyHeldKeys();
                this.setVelocity(
                        4,
                        moveTable[actionGroup][actionIndex][5],
                        moveTable[actionGroup][actionIndex][3],
                        moveTable[actionGroup][actionIndex][6],
                        speedY,
                        moveTable[actionGroup][actionIndex][7]);
                this.setFacing(dirX);
                moveHero();
            }
        }
        else
        {
            moveHero();
        }
        // A row[10] of 2 chains as soon as the scene reports trigger row[8]; ++actionIndex wraps
        // inside startAction.
        if (this.canTrigger(moveTable[this.actionGroup][actionIndex][8])
                && moveTable[this.actionGroup][actionIndex][10] == 2)
        {
            this.startAction(actionGroup, ++actionIndex);
        }
        // The sound request is made on every update while a hitType 3 step is active.
        if (hitType == 3)
        {
            this.canvas.gameConfig.playHitSound();
        }
    }
    
    void updateRecovery()
    {
        // Pick-up recovery lasts exactly one full play of its animation.
        if (animEnded) // 动画帧的一整轮播放到最后一张
        {
            this.changeState((byte) 0, dirX, dirY); // 回到待机状态
        }
    }
    
    void moveHero() // 移动控制
    {
        // lastSpeed keeps the speed from before this frame's acceleration, or 0 when there is
        // no horizontal direction.
        if (dirX == 0)
        {
            // Zeroing here keeps a pure vertical walk from reporting horizontal speed.
            lastSpeed = 0;
        }
        else
        {
            lastSpeed = currentSpeed;
        }
        // Acceleration is added before the step. setVelocity(9, -3, ...) moves 6, then 3, then 0,
        // which totals 9 pixels.
        currentSpeed += speedAccel;
        if (speedAccel < 0)
        {
            // Negative acceleration is clamped at 0, so a slowing slide never reverses.
            currentSpeed = currentSpeed < 0 ? 0 : currentSpeed;
        }
        x += dirX * currentSpeed;
        // Only team 0 is held inside the camera window [minX, minX + rangeX]. Every actor is held
        // inside the depth band below.
        if (team == 0)
        {
            x = x > GameConfig.minX + GameConfig.rangeX ? (short) (GameConfig.minX
                    + GameConfig.rangeX) : x;
            x = x < GameConfig.minX ? GameConfig.minX : x;
        }
        depthSpeed += depthAccel;
        y += dirY * depthSpeed;
        y = y > GameConfig.maxY ? GameConfig.maxY : y;
        y = y < GameConfig.minY ? GameConfig.minY : y;
        if (dirY != 0)
        {
            lastVerticalVel = dirY * depthSpeed;
        }
        // Height moves by the speed before acceleration is added, the opposite order from x.
        // Landing below 0 zeroes both height values.
        z += heightSpeed;
        heightSpeed += heightAccel;
        if (z < 0)
        {
            z = 0;
            heightSpeed = 0;
            heightAccel = 0;
        }
        // The camera follows team 0 only while it walks.
        if (state == 1 && team == 0)
        {
            this.canvas.gameConfig.updateCamera(this);
        }
    }
    
    /**
     * Arguments arrive as (horizontal, its accel, height, its accel, depth, its accel). For
     * example, setVelocity(9, -3, 0, 0, 0, 0) is a pure horizontal slide.
     */
    void setVelocity(int x, int xAcceleration, int z, int zAcceleration,
            int y, int yAcceleration)// 设置移动速度
    {
        // Status bit 4 halves horizontal and depth speed, but not height, during walking or a
        // group 7 move. Integer division turns 5 into 2.
        if ((state == 1 || (state == 6 && actionGroup == 7))
                && (statusFlags & 4) != 0)
        {
            y = (y * 50) / 100;
            x = (x * 50) / 100;
        }
        this.heightSpeed = z;
        this.heightAccel = zAcceleration;
        this.currentSpeed = x;
        this.speedAccel = xAcceleration;
        this.depthSpeed = y;
        this.depthAccel = yAcceleration;
    }
    
    void setMoveDirection(byte val)
    {
        direction = val;
    }
    
    /**
     * Reacts to a hit from an attacker at attackerX. Type 5 moves like type 2 but keeps its own
     * impact effect below. attackPhase ends as 0 (no damage), 1 (hit) or 2 (guarded).
     */
    void performAction(int[] pos, byte targetType, byte hitEffect,
            short power, boolean crit, short attackerX)
    {
        attackPhase = 0;
        actionType = targetType;
        // Type 5 moves exactly like 2; the original targetType is still used for the impact effect
        // below.
        actionType = actionType == 5 ? (byte) 2 : actionType;
        switch (actionType)
        {
        // Type 4 arms knockdownDelay and then falls through into the case 0 handling.
        case 4:
            knockdownDelay = 4;
        case 0:
            // Ground reactions apply only when the actor is not already mid-reaction, or its
            // reaction has reached aiState 5.
            if (z == 0 && (state != 5 || aiState == 5))
            {
                // A move in fightMode 1 takes the damage without being interrupted.
                if (state == 6 && fightMode == 1)
                {
                    attackPhase = 1;
                }
                else
                {
                    // The actor turns toward the attacker: an attacker on the right gives facing
                    // 1.
                    if (attackerX > x)
                    {
                        setFacing((byte) 1);
                    }
                    else if (attackerX < x)
                    {
                        setFacing((byte) -1);
                    }
                    moveToward(GameData.actionParams[actionType][0],
                            GameData.actionParams[actionType][2]);
                    // The direction is then forced to -facing, pushing the actor away from the
                    // attacker.
                    setDirection((byte) (-1 * facing), dirY);
                    // A guard needs guard frames (animations[4]), a zero cooldown and a team other
                    // than 0. It happens when already guarding, or when randomInt(100) falls below
                    // chanceBase[team]. The slide 9 with -3 travels 9 pixels.
                    if (this.animations[4].length > 0
                            && cooldownTimer == 0 && team != 0
                            && (animId == 4
                                    || this.canvas.gameConfig.randomInt(100) < GameData.chanceBase[team]))
                    {
                        moveToward((byte) 6, (byte) 0);
                        setVelocity(9, -3, 0, 0, 0, 0);
                        attackPhase = 2;
                        ++guardCount;
                        // The fourth guard in a row does not enter state 5; guardCount reaching 4
                        // forces the knockdown below instead. guardCount is cleared on return to
                        // idle.
                        if (guardCount < 4)
                        {
                            this.changeState((byte) 5, dirX, dirY);
                        }
                    }
                    else if (hp[0] > 0)
                    {
                        moveToward((byte) 2, (byte) 0);
                        setVelocity(2, 0, 0, 0, 0, 0);
                        moveHero();
                        lastSpeed = 0;
                        attackPhase = 1;
                        this.changeState((byte) 5, dirX, dirY);
                        if (team == 0)
                        {
                            animId = (byte) (5 + this.canvas.gameConfig.randomInt(2));
                        }
                    }
                }
            }
            else if (z != 0 || aiState == 2)
            {
                if (attackerX > x)
                {
                    setFacing((byte) 1);
                }
                else if (attackerX < x)
                {
                    setFacing((byte) -1);
                }
                this.moveToward(GameData.actionParams[actionType][0], GameData.actionParams[actionType][2]);
                this.performCharge(pos, hitEffect, power, crit, attackerX);
            }
            break;
        case 1:
        case 2:
        case 3:
            if (z == 0 && (state != 5 || aiState == 5))
            {
                // In fightMode 1 the actor is shoved away from the attacker without leaving its
                // move. The slide 20 with -5 travels 15 + 10 + 5 = 30 pixels.
                if (state == 6 && fightMode == 1)
                {
                    if (attackerX > x)
                    {
                        dirX = -1;
                    }
                    else if (attackerX < x)
                    {
                        dirX = 1;
                    }
                    attackPhase = 1;
                    setVelocity(20, -5, 0, 0, 0, 0);
                    break;
                }
                if (attackerX > x)
                {
                    setFacing((byte) 1);
                }
                else if (attackerX < x)
                {
                    setFacing((byte) -1);
                }
                this.moveToward(GameData.actionParams[actionType][0], GameData.actionParams[actionType][2]);
                // Heavy hits can also be guarded. Their slide 12 with -3 travels 18 pixels.
                if (this.animations[4].length > 0 && cooldownTimer == 0
                        && team != 0)
                {
                    if (animId == 4
                            || this.canvas.gameConfig.randomInt(100) < GameData.chanceBase[team])
                    {
                        moveToward((byte) 6, (byte) 0);
                        setVelocity(12, -3, 0, 0, 0, 0);
                        attackPhase = 2;
                        ++guardCount;
                        if (guardCount < 4)
                        {
                            this.changeState((byte) 5, dirX, dirY);
                        }
                        break;
                    }
                }
            }
            else
            {
                if (attackerX > x)
                {
                    setFacing((byte) 1);
                }
                else if (attackerX < x)
                {
                    setFacing((byte) -1);
                }
                this.moveToward(GameData.actionParams[actionType][0], GameData.actionParams[actionType][2]);
            }
            // Any unguarded heavy hit launches a knockdown, which enterRecovery refuses while the
            // actor is getting up.
            if (attackPhase != 2)
            {
                enterRecovery(actionType);
            }
            break;
        default:
            attackPhase = 0;
        }
        if (attackPhase != 0)
        {
            if (attackPhase == 1)
            {
                // A clean hit stops guard rolls for the next 10 updates.
                cooldownTimer = 10;
            }
            // defenseValue works as damage reduction, a guard halves the rest, and the floor is 1.
            // With power 30 and defenseValue 12 the damage is 18, or 9 when guarded; power
            // 5 still deals 1.
            int damage = power - defenseValue[0];
            if (attackPhase == 2)
            {
                damage /= 2;
            }
            damage = damage < 1 ? 1 : damage;
            this.spawnDamageNumber(damage, crit);
            // During hit stop the number still shows but no health is lost. When the scene is
            // busy, health is kept but team 0's display is still refreshed.
            if (this.canvas.gameConfig.hitStop <= 0)
            {
                if (!this.canvas.battleScene.isBusy)
                {
                    this.adjustHealth(-damage);
                }
                if (team == 0)
                {
                    this.canvas.gameConfig.showHp(hp[0]);
                }
                if (hp[0] < 1)
                {
                    // An actor with a partner drops an item once on death (deathState 2 guards the
                    // repeat). Setting resultFlag also freezes every floating text.
                    if (partner != null && deathState != 2)
                    {
                        this.canvas.battleScene.dropItem(this, (byte) 0);
                        deathState = 2;
                        GameConfig.resultFlag = true;
                    }
                    // A fatal flinch is upgraded to a type 2 knockdown, so the dying actor falls.
                    if (actionType == 0)
                    {
                        actionType = 2;
                        moveToward(GameData.actionParams[actionType][0], GameData.actionParams[actionType][2]);
                        enterRecovery((byte) 2);
                    }
                    else
                    {
                        enterRecovery(actionType);
                    }
                }
                else
                {
                    // This fires only when guardCount is exactly 4; the fourth guard never entered
                    // state 5.
                    if (guardCount == 4)
                    {
                        actionType = 2;
                        moveToward(GameData.actionParams[actionType][0], GameData.actionParams[actionType][2]);
                        enterRecovery((byte) 2);
                    }
                }
            }
            lastActionKind = 0;
        }
        if (attackPhase == 1)
        {
            // The impact effect is 0, 5 or 4 by hitEffect. Type 5 hits place effect 4 on the
            // victim's body at z + 10 rather than at pos (x, height, depth).
            if (hitEffect == 0)
            {
                this.canvas.battleScene.spawnEffect((byte) 0,
                        pos[0],
                        pos[1],
                        pos[2],
                        (byte) -2,
                        facing,
                        (byte) 0);
            }
            else if (hitEffect == 1)
            {
                this.canvas.battleScene.spawnEffect((byte) 5,
                        pos[0],
                        pos[1],
                        pos[2],
                        (byte) -2,
                        facing,
                        (byte) 0);
            }
            else
            {
                if (targetType == 5)
                {
                    this.canvas.battleScene.spawnEffect((byte) 4,
                            x,
                            z + 10,
                            y,
                            (byte) -2,
                            facing,
                            (byte) 0);
                }
                else
                {
                    this.canvas.battleScene.spawnEffect((byte) 4,
                            pos[0],
                            pos[1],
                            pos[2],
                            (byte) -2,
                            facing,
                            (byte) 0);
                }
            }
        }
        else if (attackPhase == 2)
        {
            this.canvas.battleScene.spawnEffect((byte) 3,
                    pos[0],
                    pos[1],
                    pos[2],
                    (byte) -2,
                    facing,
                    (byte) 0);
        }
        // Every hit on team 0 sets comboTimer, even one that dealt no damage.
        if (team == 0)
        {
            this.canvas.comboTimer = 1;
        }
    }
    
    /**
     * Sets the hit reaction state and launches into the air (aiState 2) with
     * actionParams[targetType]. Columns [0] to [2] are horizontal, height and depth speeds and [3]
     * to [5] their accelerations. While getting up (aiState 3) it does nothing.
     */
    private void enterRecovery(byte targetType)
    {
        if (aiState != 3)
        {
            attackPhase = 1;
            this.changeState((byte) 5, dirX, dirY);
            aiState = 2;
            animId = 2;
            setVelocity(
                    GameData.actionParams[targetType][0],
                    GameData.actionParams[targetType][3],
                    GameData.actionParams[targetType][1],
                    GameData.actionParams[targetType][4],
                    GameData.actionParams[targetType][2],
                    GameData.actionParams[targetType][5]);
        }
    }
    
    /**
     * An actor not in state 5 is handled by re-entering performAction as type 2, whose airborne
     * path launches through enterRecovery. One already in a reaction is relaunched with
     * actionParams row 2.
     */
    private void performCharge(int[] pos, byte hitEffect, short power,
            boolean crit, short attackerX)
    {
        if (state != 5)
        {
            performAction(pos,
                    (byte) 2,
                    hitEffect,
                    power,
                    crit,
                    attackerX);
            return;
        }
        attackPhase = 1;
        actionType = 2;
        aiState = 2;
        animId = 2;
        // aiState has just been set to 2, so this uses the type 2 launch row.
        setVelocity(
                GameData.actionParams[aiState][0],
                GameData.actionParams[aiState][3],
                GameData.actionParams[aiState][1],
                GameData.actionParams[aiState][4],
                GameData.actionParams[aiState][2],
                GameData.actionParams[aiState][5]);
    }
    
    /**
     * A positive targetX moves against facing and a negative one toward it; with facing 1, targetX
     * 3 gives dirX -1. Zero stops that axis, and targetY only contributes its sign.
     */
    void moveToward(byte targetX, byte targetY)
    {
        if (targetX != 0)
        {
            dirX = (targetX > 0) ? (byte) (-1 * facing) : facing;
        }
        else
        {
            dirX = 0;
        }
        if (targetY != 0)
        {
            dirY = (targetY > 0) ? (byte) 1 : (byte) -1;
        }
        else
        {
            dirY = 0;
        }
    }
    
    void updateWait() // 等待攻击完成
    {
        // Flinches and guards (type 0 or attackPhase 2) end when their animation ends. Every other
        // reaction runs the aiState sequence: 2 (airborne), 3 (down), 6 (dead).
        if (!(actionType == 0 || attackPhase == 2) || !animEnded)
        {
            if (actionType != 0)
            {
                // A type 4 hit waits 4 updates, then turns into a type 2 knockdown once on the
                // ground.
                if (actionType == 4 && knockdownDelay > 0)
                {
                    knockdownDelay = --knockdownDelay < 0 ? 0 : knockdownDelay;
                    if (knockdownDelay == 0 && z == 0)
                    {
                        actionType = 2;
                        enterRecovery((byte) 2);
                    }
                }
                moveHero();
                switch (aiState)
                {
                case 2:
                    // Landing switches to the down animation and restarts it from frame 0.
                    if (z == 0)
                    {
                        aiState = 3;
                        animId = 3;
                        subTick = 0;
                        frame = 0;
                        animEnded = false;
                    }
                    break;
                case 3:
                    // The actor stays put while lying down.
                    dirX = 0;
                    dirY = 0;
                    if (animEnded)
                    {
                        // A dead actor restarts the same animation in the death state and tells
                        // the peer when it is not team 0.
                        if (hp[0] < 1)
                        {
                            this.moveToward((byte) 0, (byte) 0);
                            aiState = 6;
                            animId = 3;
                            subTick = 0;
                            frame = 0;
                            animEnded = false;
                            deathTimer = 0;
                            if (team != 0)
                            {
                                this.canvas.gameConfig.notifyPeer((byte) 1, new byte[]
                                { team, 1 });
                            }
                            break;
                        }
                        // Status bit 2 keeps the actor down in state 5. aiState 5 lets
                        // performAction accept the next hit.
                        if ((statusFlags & 2) != 0)
                        {
                            animId = 5;
                            aiState = 5;
                            actionType = 0;
                            clearActionTable();
                            break;
                        }
                        this.changeState((byte) 0, dirX, dirY);
                        aiState = 5;
                        // On getting up, an actor with a partner gets an 80% chance of strikeBack.
                        if (partner != null
                                && this.canvas.gameConfig.randomInt(100) < 80)
                        {
                            strikeBack = 1;
                        }
                        if (team == 0)
                        {
                            stunTimer = 10;
                        }
                    }
                    break;
                case 6: // 死亡
                    // For the first six updates the actor blinks. From the seventh, team 0 opens
                    // the defeat panel and other teams spawn drops.
                    if (deathTimer++ > 5)
                    {
                        visible = true;
                        lingerTime = 0;
                        if (team == 0)
                        {
                            this.canvas.gameConfig.hudText.faceIndex = 1;
                            this.canvas.gameConfig.currentFace = this.canvas.gameConfig.faceImages[this.canvas.gameConfig.hudText.faceIndex];
                            this.canvas.gameConfig.openPanel((byte) 2,
                                    (byte) 15);
                            break;
                        }
                        // enemyCount goes down only for actors without a partner.
                        if (partner == null)
                        {
                            this.canvas.battleScene.enemyCount--;
                        }
                        dropSlot = 4;
                        int item = 0;
                        short x = this.x;
                        short y = this.y;
                        // The drop centre stays 50 pixels inside the horizontal limits and 20
                        // inside the depth band: x 10 becomes 50.
                        if (x + 50 > GameConfig.limitX)
                        {
                            x = (short) (GameConfig.limitX - 50);
                        }
                        else if (x - 50 < 0)
                        {
                            x = 50;
                        }
                        if (y + 20 > GameConfig.maxY)
                        {
                            y = (short) (GameConfig.maxY - 20);
                        }
                        else if (y - 20 < GameConfig.minY)
                        {
                            y = (short) (GameConfig.minY + 20);
                        }
                        // Without a partner the pickup gets count 80 and 2 extra drops. With one,
                        // count is 100 and there are 2 to 5 extra drops.
                        int count = 80;
                        if (partner != null)
                        {
                            item = this.canvas.gameConfig.randomInt(4);
                            count = 100;
                        }
                        if (this.canvas.battleScene.spawnPickup(team, x, y, dropSlot, (byte) count))
                        {
                            // usedDropSlots holds one bit per drop slot, 0 to 8. The loop below draws
                            // random slots until it finds an unused one.
                            usedDropSlots |= 1 << dropSlot;
                        }
                        for (int i = 0; i < 2 + item; i++)
                        {
                            // 跳过已经使用过的编号
                            while ((usedDropSlots & 1 << dropSlot) >= 1)
                            {
                                // Unused slots are drawn at random from 0 to 8. At most six drops
                                // are placed, so a free slot always remains.
                                dropSlot = (byte) this.canvas.gameConfig.randomInt(9);
                            }
                            if (this.canvas.battleScene.spawnDrop(team, x, y, dropSlot))
                            {
                                usedDropSlots |= 1 << dropSlot;
                            }
                        }
                        // Victory is checked after the drops are placed.
                        this.canvas.gameConfig.checkVictory();
                    }
                    else
                    {
                        if (MainCanvas.frameCounter % 2 == 1)
                        {
                            visible = false;
                        }
                        else
                        {
                            visible = true;
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            if ((statusFlags & 2) == 0)
            {
                // After a guard, an actor with a partner gets a 50% chance of strikeBack before
                // going idle.
                if (partner != null && animId == 4
                        && this.canvas.gameConfig.randomInt(100) < 50)
                {
                    strikeBack = 1;
                }
                this.changeState((byte) 0, dirX, dirY);
                aiState = 5;
            }
            else
            {
                // With bit 2 set, the actor stays in state 5 and only its hit records are cleared.
                this.clearActionTable();
            }
        }
        // A guard slide keeps moving every update, apart from the other branches.
        if (attackPhase == 2)
        {
            moveHero();
        }
    }
    
    void adjustHealth(int amount)
    {
        // Health always ends within 0 to maxHp[0]. amount is negative for damage.
        hp[0] += amount;
        hp[0] = hp[0] < 0 ? 0 : hp[0];
        hp[0] = hp[0] > maxHp[0] ? maxHp[0] : hp[0];
    }
    
    // 初始化参数
    void initStats(short[] stats)
    {
        // stats order is maxHp, defense, attack, agility, stamina. Each array holds current [0],
        // initial [1] and modifier [2].
        maxHp[0] = stats[0]; // 生命值
        maxHp[1] = stats[0];
        defenseBase[0] = stats[1];
        defenseBase[1] = stats[1];
        defenseBase[2] = 0;
        attackBase[0] = stats[2];
        attackBase[1] = stats[2];
        attackBase[2] = 0;
        agilityBase[0] = stats[3];
        agilityBase[1] = stats[3];
        agilityBase[2] = 0;
        staminaBase[0] = stats[4]; // 体力值
        staminaBase[1] = stats[4];
        staminaBase[2] = 0;
        // Doubling touches the current and initial values alike, so later computeStats calls keep
        // the doubled base.
        if (team != 0 && this.canvas.gameConfig.doubleStats)
        {
            int multiplier = 2;
            maxHp[0] *= multiplier;
            maxHp[1] *= multiplier;
            defenseBase[0] *= multiplier;
            defenseBase[1] *= multiplier;
            attackBase[0] *= multiplier;
            attackBase[1] *= multiplier;
            agilityBase[0] *= multiplier;
            agilityBase[1] *= multiplier;
            staminaBase[0] *= multiplier;
            staminaBase[1] *= multiplier;
        }
        // Health and every current value start at their maxima with zero modifiers.
        hp[0] = maxHp[0];
        hp[1] = 0;
        defenseValue[0] = defenseBase[0];
        defenseValue[1] = defenseBase[1];
        defenseValue[2] = 0;
        attackValue[0] = attackBase[0];
        attackValue[1] = attackBase[1];
        attackValue[2] = 0;
        agilityValue[0] = agilityBase[0];
        agilityValue[1] = agilityBase[1];
        agilityValue[2] = 0;
        staminaValue[0] = staminaBase[0];
        staminaValue[1] = 0;
    }
    
    void onPhaseStart(int id)
    {
        switch (id)
        {
        // Phase 1 clears the drop slot bits and undoes the death blink.
        case 1:
            usedDropSlots = 0;
            visible = true;
            break;
        }
    }
    
    /**
     * Returns whether a hit from id may land. hitData must have 5 entries, and byte [3] is the
     * number of hits allowed. With [3] of 2, the first and second hits pass and the third is
     * refused.
     */
    boolean tryRecordHit(byte id, byte[] hitData)
    {
        // The table grows to id + 1 rows and keeps the old rows. New middle rows are zero-filled,
        // so their byte [0] is 0 rather than -1.
        if (id > actionTable.length - 1)
        {
            byte[][] newTable = new byte[id + 1][5];
            for (int i = 0; i < actionTable.length; i++)
            {
                newTable[i] = actionTable[i];
            }
            System.arraycopy(
                    hitData,
                    0,
                    newTable[newTable.length - 1],
                    0,
                    hitData.length);
            actionTable = newTable;
        }
        else
        {
            // The same attack is matched on bytes 1, 2 and 4 of an active row. Any difference
            // replaces the row and restarts its count.
            if (actionTable[id][0] != -1
                    && hitData[1] == actionTable[id][1]
                    && hitData[2] == actionTable[id][2]
                    && hitData[4] == actionTable[id][4])
            {
                if (actionTable[id][3] == 0)
                {
                    return false;
                }
            }
            else
            {
                System.arraycopy(hitData, 0, actionTable[id], 0, hitData.length);
            }
        }
        // Every accepted hit uses up one count from the stored row.
        actionTable[id][3]--;
        return true;
    }
    
    void clearHitEntry(byte id)
    {
        // Ids beyond the table are ignored.
        if (id < actionTable.length)
        {
            actionTable[id][0] = -1;
        }
    }
    
    boolean canTrigger(byte id)
    {
        // Uses the damage, crit and status fixed by computeDamage for the current step.
        return this.canvas.battleScene.canTriggerAction(this,
                id,
                this.damageAmount,
                this.isCritical,
                this.hitStatus);
    }
    
    void computeDamage() // 计算招式伤害
    {
        // Attack is scaled by row[13] in tenths: attack 40 with row value 15 gives 40 * 150 / 100 =
        // 60, before the random bonus. Multiplying first keeps the fraction.
        damageAmount = (short) (attackValue[0] + attackValue[2]);
        // Multiplying before dividing keeps precision. The short cast wraps large products.
        damageAmount = (short) (damageAmount
                * (moveTable[actionGroup][actionIndex][13] * 10) / 100);
        // The random bonus is added before the crit roll, so a crit scales it too.
        damageAmount += this.canvas.gameConfig.randomBonus(6);
        // Only rows longer than 14 carry status data for rollStatus.
        if (moveTable[actionGroup][actionIndex].length > 14)
        {
            hitStatus = this.canvas.battleScene.rollStatus(moveTable[actionGroup][actionIndex]);
        }
        else
        {
            hitStatus = -127;
        }
        // Crit chance in percent is half the total agility, so 30 gives 15%. A crit adds 50%,
        // turning 60 into 90.
        if (this.canvas.gameConfig.randomInt(100) < ((agilityValue[0] + agilityValue[2]) >> 1))
        {
            damageAmount += damageAmount * 50 / 100;
            isCritical = true;
        }
        else
        {
            isCritical = false;
        }
    }
    
    void setSpriteData(short[][] indices, short[][][][] shorts,
            byte[][][][] bytesA, byte[][][][] bytesB)
    {
        imageIndices = indices;
        spriteShorts = shorts;
        spriteBytesA = bytesA;
        spriteBytesB = bytesB;
    }
    
    /**
     * Returns {current, base}. Agility and attack include their modifier [2]; an unknown index
     * gives null.
     */
    short[] getStatValues(byte statIndex)
    {
        // Each call allocates a new two-element array.
        switch (statIndex)
        {
        case 0:
            return new short[]
            { hp[0], maxHp[0] };
        case 1: // 体力
            return new short[]
            { staminaValue[0], staminaBase[0] };
        case 2:
            return new short[]
            { (short) (agilityValue[0] + agilityValue[2]),
                    agilityBase[0] };
        case 3:
            return new short[]
            { (short) (attackValue[0] + attackValue[2]),
                    attackBase[0] };
        case 4:
            return new short[]
            { defenseValue[0], defenseBase[0] };
        default:
            return null;
        }
    }
    
    /**
     * Puts the text in the first free slot, creating it if needed, at head height above the actor
     * and rising 1 pixel per update. Type 1 follows the actor. When every slot is live the text is
     * dropped.
     */
    void showMessage(String text, byte duration, byte type)
    {
        int slot;
        for (slot = 0; slot < popups.length; slot++)
        {
            if (popups[slot] == null)
            {
                popups[slot] = new FloatingText();
            }
            if (popups[slot].life < 1)
            {
                popups[slot].setText(
                        text,
                        duration,
                        0,
                        -1,
                        x,
                        y - z - heightOffset,
                        type);
                break;
            }
        }
        // No free slot means nothing was placed, so there is nothing to space out.
        if (slot == popups.length)
        {
            return;
        }
        for (int i = 0; i < popups.length; i++)
        {
            if (i != slot)
            {
                if (popups[i] != null && popups[i].life > 0)
                {
                    // Keeps texts 22 px apart. If another live text sits less than 22 px above the
                    // new one, all others move up by the shortfall: new at 100 and another at 90
                    // shifts all by -12. Only the first such text is handled.
                    if (popups[i].y > popups[slot].y - 22 && popups[i].y <= popups[slot].y)
                    {
                        // hy is negative or zero, so this moves the other texts up.
                        int hy = (popups[slot].y - 22) - popups[i].y;
                        for (int j = 0; j < popups.length; j++)
                        {
                            if (j != slot && popups[j] != null)
                            {
                                popups[j].y += hy;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Numbers live 6 updates and rise 3 pixels each, 18 pixels in all, and do not follow the
     * actor. When no slot is free the number is dropped.
     */
    private void spawnDamageNumber(int value, boolean isCrit)
    {
        for (int i = 0; i < popups.length; i++)
        {
            if (popups[i] == null)
            {
                popups[i] = new FloatingText();
            }
            if (popups[i].life < 1)
            {
                popups[i].setNumber(
                        value,
                        6,
                        0,
                        -3,
                        x,
                        y - z - heightOffset,
                        isCrit);
                break;
            }
        }
    }
    
    /**
     * item is a single statusFlags bit: 1, 2, 4 and so on up to 128. Its bit position selects the
     * timer and name. It returns false for dead actors, whose flags are wiped, and for refused
     * effects. -127 changes nothing and returns true.
     */
    boolean applyItem(short item)
    {
        if (hp[0] < 1)
        {
            statusFlags = 0;
            return false;
        }
        boolean applied = true;
        if (item != -127)
        {
            int eff = 0;
            switch (item)
            {
            // Any value not listed uses effect slot 0.
            default: // case 1
                eff = 0;
                break;
            case 2:
                eff = 1;
                // A stun shows animId 5 unless the actor is already reacting to a hit.
                if (actionType == 0)
                {
                    animId = 5;
                }
                break;
            case 4:
                eff = 2;
                break;
            case 8:
                eff = 3;
                break;
            case 16:
                eff = 4;
                break;
            case 32:
                // The bonus effects 0x20, 0x40 and 0x80 are refused while active, so their timers
                // are not refreshed. Bits 1 to 0x10 restart their timers when applied again.
                if ((statusFlags & 1 << 5) != 0)
                {
                    applied = false;
                    break;
                }
                eff = 5;
                attackValue[2] = (short) (attackValue[0] / 2);
                break;
            case 64:
                if ((statusFlags & 1 << 6) != 0)
                {
                    applied = false;
                    break;
                }
                eff = 6;
                agilityValue[2] = 60;
                break;
            case 128:
                if ((statusFlags & 1 << 7) != 0)
                {
                    applied = false;
                    break;
                }
                eff = 7;
                // Keeping only bits 5 to 7 clears the harmful bits 0 to 4.
                statusFlags &= 0xe0;
                break;
            }
            // While bit 0x80 is set, every effect from 0 to 4 is refused.
            if ((statusFlags & 1 << 7) != 0 && eff < 5)
            {
                applied = false;
            }
            if (applied)
            {
                statusFlags |= item;
                // The status name shows for 30 updates and follows the actor.
                effectTimers[eff] = GameData.statusDurations[eff];
                this.showMessage(GameData.statusNames[eff], (byte) 30, (byte) 1);
            }
        }
        return applied;
    }
    
    private void updateStatusEffects()
    {
        // Pausing freezes every status timer.
        if (GameConfig.paused)
        {
            return;
        }
        if ((statusFlags & 1 << 0) != 0)
        {
            // Periodic damage is 4% of maxHp[0] whenever the decremented timer is a multiple of
            // 19. A timer of 60 deals damage at 57, 38, 19 and 0. Hit stop skips the damage but
            // not the countdown.
            if (--effectTimers[0] % 19 == 0 && this.canvas.gameConfig.hitStop <= 0)
            {
                int damage = maxHp[0] * 4 / 100;
                this.adjustHealth(-damage);
                if (team == 0)
                {
                    this.canvas.gameConfig.showHp(hp[0]);
                }
                this.spawnDamageNumber(damage, false);
                // Death from periodic damage wipes all status bits and launches a type 2
                // knockdown.
                if (hp[0] < 1)
                {
                    statusFlags = 0;
                    actionType = 2;
                    moveToward(GameData.actionParams[actionType][0], GameData.actionParams[actionType][2]);
                    enterRecovery((byte) 2);
                }
            }
            if (effectTimers[0] == 0)
            {
                statusFlags &= ~(1 << 0);
            }
        }
        if ((statusFlags & 2) != 0)
        {
            if (--effectTimers[1] == 0)
            {
                // XOR clears the bit here because the test above proved it set.
                statusFlags ^= 2;
            }
        }
        if ((statusFlags & 4) != 0)
        {
            if (--effectTimers[2] == 0)
            {
                statusFlags ^= 4;
                // When slow or reversal ends, re-reading the held keys resets walking speed and
                // direction.
                this.reapplyHeldKeys();
            }
        }
        if ((statusFlags & 8) != 0)
        {
            if (--effectTimers[3] == 0)
            {
                statusFlags ^= 8;
                this.reapplyHeldKeys();
            }
        }
        if ((statusFlags & 0x10) != 0)
        {
            if (--effectTimers[4] == 0)
            {
                statusFlags ^= 0x10;
            }
        }
        if ((statusFlags & 1 << 5) != 0)
        {
            if (--effectTimers[5] == 0)
            {
                // Expiry removes the attack bonus together with its bit.
                attackValue[2] = 0;
                statusFlags ^= 1 << 5;
            }
        }
        if ((statusFlags & 1 << 6) != 0)
        {
            if (--effectTimers[6] == 0)
            {
                agilityValue[2] = 0;
                statusFlags ^= 1 << 6;
            }
        }
        if ((statusFlags & 1 << 7) != 0)
        {
            if (--effectTimers[7] == 0)
            {
                statusFlags ^= 1 << 7;
            }
        }
    }
    
    boolean isInRange()
    {
        // The x range is the camera window widened by rangeMargin on both sides. The y band runs
        // from topY to topY + heightY + heightOffset, with every bound exclusive.
        if (this.x < GameConfig.minX + GameConfig.rangeX + rangeMargin
                && this.x > GameConfig.minX - rangeMargin && y > GameConfig.topY
                && y < GameConfig.topY + GameConfig.heightY + heightOffset)
        {
            return true;
        }
        return false;
    }
    
    /**
     * A non-static inner class, so render reads the hero's canvas, offsets and movement directly.
     * Mode 0 is outlined text and mode 1 is a digit number.
     */
    class FloatingText
    {
        private byte mode; // 显示模式 描边文字或数字
        private byte followsHero; // 跟随 0固定;1跟随
        private byte life; // 显示生存时间
        private String text; // 显示的文字
        private Image[] digitImages; // 显示数字的图片集
        private short x, y; // 显示坐标
        private byte dx, dy; // 位移
        boolean showDigits;
        /**
         * digits[0] holds the ones, up to digits[3] for thousands.
         */
        byte[] digits = new byte[4];
        byte digitCount;
        byte frame;
        
        void setText(String text, int life, int hx, int hy, int x, int y,
                byte follow)
        {
            this.text = text;
            this.digitImages = null;
            this.mode = 0;
            this.followsHero = follow;
            this.setMotion((byte) life, (byte) hx, (byte) hy, x, y);
        }
        
        void setNumber(int number, int life, int dx, int dy, int x, int y,
                boolean show)
        {
            text = null;
            this.digitImages = canvas.battleScene.digitImages;
            this.showDigits = show;
            this.frame = 0;
            // Only the last four digits are kept, so 12345 shows as 2345.
            number %= 10000;
            this.digits[3] = (byte) (number / 1000);
            this.digits[2] = (byte) ((number % 1000) / 100);
            this.digits[1] = (byte) ((number % 100) / 10);
            this.digits[0] = (byte) (number % 10);
            // digitCount ends as one past the highest non-zero digit: 305 gives 3. It is written
            // only when some digit is non-zero.
            for (int i = 0; i < digits.length; i++)
            {
                if (digits[i] > 0)
                {
                    this.digitCount = (byte) (i + 1);
                }
            }
            this.mode = 1;
            this.followsHero = 0;
            this.setMotion((byte) life, (byte) dx, (byte) dy, x, y);
        }
        
        void setMotion(byte life, byte hx, byte hy, int x, int y)
        {
            this.x = (short) x;
            this.y = (short) y;
            this.dx = hx;
            this.dy = hy;
            this.life = life;
        }
        
        void render()
        {
            // Expired texts draw nothing and stop moving.
            if (this.life < 1)
            {
                return;
            }
            switch (mode)
            {
            case 0: // 描边文字
                canvas.drawOutlinedText(
                        text,
                        x,
                        y,
                        65,
                        0xfff9e0,
                        0xd06700);
                break;
            case 1: // 数字
                // Above life 3, a crit marker alternates between the last two images in
                // digitImages, switching with the parity of life.
                if (life > 3 && showDigits)
                {
                    canvas.drawImage(
                            digitImages[digitImages.length - 2 + life % 2],
                            offsetY + x,
                            offsetCenterX + y,
                            33,
                            0);
                }
                for (int i = 0; i < digitCount; i++)
                {
                    // Digits are drawn most significant first. Image digit + frame * 10 uses the
                    // first set of ten on the first render and the second set after. Spacing is
                    // the width of image 4 minus 3, centred on x.
                    canvas.drawImage(
                            digitImages[digits[digitCount - 1 - i] + frame
                                    * 10],
                            x + ((i * 2) - digitCount)
                                    * (digitImages[4 + frame
                                            * 10].getWidth() - 3)
                                    / 2,
                            y - 10,
                            36,
                            0);
                }
                break;
            }
            // While resultFlag is set, texts neither age nor move.
            if (!GameConfig.resultFlag)
            {
                life--;
                frame = 1;
                x += dx;
                y += dy;
                if (followsHero == 1)
                {
                    // Following texts add the hero's own step, matching the horizontal and depth
                    // moves in moveHero.
                    x += dirX * currentSpeed;
                    y += dirY * depthSpeed;
                }
            }
        }
    }
}
