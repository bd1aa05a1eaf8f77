/*
 * Runs a turn-based battle screen. The constructor sizes a 22 by 26 cell grid and resets shared
 * GameMain state. getType feeds "<r>..." server lines to handleCommand, which adds units, opens
 * the turn menu or targeting, and queues ScriptCommand events. paint draws each frame, counts the
 * turn timer down and plays queued events through runActions, runAction and playFrameScript, which
 * spawn MarqueeText effects. handleKey and handlePointer move through the five-entry menu and the
 * target cursor, then send the chosen command with GameMain.enqueueMessage; menuIndex, targetMode,
 * cursorIndex, busy and petMenuOpen carry that state between calls.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Combat screen widget. Renders the battle field with actors, handles the
 * turn-based menu (attack / skill / item / auto / escape) and plays back the
 * server's animation packets.
 */
public final class CombatView implements Widget {
    /**
     * Fighting units as ButtonFactory objects, in the order their "<r>person" lines arrived;
     * cursorIndex indexes this vector and findUnitById searches it by npcId.
     */
    public Vector actors;
    /**
     * Pending ScriptCommand events, polled once per paint; an event leaves the vector as soon as
     * runAction returns non-zero for it.
     */
    public Vector actions;
    /**
     * Live MarqueeText effects; paint removes each one once its drawFrame call reports it
     * finished.
     */
    public Vector effects;
    /**
     * npcId of the player's own unit, set on the view that a "<r>combat" line creates; it picks
     * the two-bar HP/MP display and the unit that target mode 5 matches.
     */
    public int selfId;
    /**
     * Index into actors of the current target; being a byte, only the first 127 actors can be
     * reached.
     */
    public byte cursorIndex;
    /**
     * Selected turn-menu entry 0 to 4, or -1 while the menu is hidden; left and right wrap around.
     */
    public byte menuIndex;
    /**
     * -1 when no target is being chosen; 0, 1, 5 and 6 are matched by matchesTarget, 2 and 3 send
     * without a target, and 7 targets the first actor at once.
     */
    public byte targetMode;
    /**
     * Turn timer that paint lowers every 10 frames; -1 hides it, and the fight and menu commands
     * set it back to 25.
     */
    public int countdown;
    /**
     * Command word plus a trailing space; the chosen target's npcId is appended to it, so "attack
     * " with target 12 sends "attack 12".
     */
    public String actionPrefix;
    /**
     * While true, paint animates every unit's HP bar toward its target value, not only the units
     * flagged as animating.
     */
    public boolean busy;
    /**
     * Set by "<r>endfight"; once set, the end of an action batch no longer schedules the next turn
     * menu.
     */
    public boolean fightEnded;
    /**
     * The first "<r>quake" line after construction is ignored and clears this flag; later quakes
     * shake the screen.
     */
    public boolean skipQuake;
    public Image autoIcon;
    /**
     * Skill option text from "<r>skill"; null makes the skill entry show a message instead of an
     * option panel.
     */
    public String skillName;
    public String itemName;
    public String petSkillName;
    /**
     * npcId of the player's pet from "<r>ownpet"; while it is 0 or less, resetPetMenu never opens
     * the pet phase.
     */
    public int petId;
    /**
     * True while the menu chooses the pet's action; the same five entries then send pet commands
     * and show each row's last label.
     */
    public boolean petMenuOpen;
    /**
     * Grid geometry set in the constructor; static, so every CombatView and gridToScreen share the
     * latest values.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int gridOriginX;
    public static int gridOriginY;
    /**
     * Frames left before the turn menu reopens; opcode '9' sets 6, paint counts down only outside
     * auto battle, and -1 marks the countdown as done.
     */
    public byte delayFrames;
    /**
     * Battle-field size, clamped to 240 by 320 even on larger screens so the grid keeps that size.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Backdrop painted first each frame; a "<r>combat" line hands it on to the replacing view.
     */
    public Image background;
    public int anchorX;
    public int anchorY;
    /**
     * Static, so its entries are kept across fights; at the end of each action batch only its
     * even-indexed entries are sent in the "eft " message.
     */
    public static Vector scriptCache = new Vector(40);
    /**
     * One row of labels per menu entry; paint uses column 0 for the player and the row's last
     * column for the pet, so rows with one label show it in both phases.
     */
    public String[][] menuLabels;

    public static boolean isDemoMode;
    // long '*' toggle (GameMain)
    public static boolean fireMode;
    public String petItemName;

    /**
     * Sets up a fresh battle: turn timer at 25, menu hidden until a fight or fmenu line arrives,
     * and shared GameMain screen shake, page stack and input state cleared.
     */
    public CombatView() {
        countdown = 25;
        menuIndex = -1;
        skipQuake = true;
        GameMain.controller.phase = 0;
        GameMain.controller.countdown = 0;

        screenWidth = GameMain.screenWidth;
        // Both sizes are capped so the grid never exceeds 240 by 320 pixels, whatever the screen
        // size.
        if (screenWidth > 240) screenWidth = 240;
        screenHeight = GameMain.screenHeight;
        if (screenHeight > 320) screenHeight = 320;

        // Grid: 22 columns x 26 rows covering the battle field
        cellWidth  = screenWidth  / 22;
        // With the full 240 by 320 field, a cell is 240/22 = 10 pixels wide and 320/26 = 12 pixels
        // high; integer division leaves a margin.
        cellHeight = screenHeight / 26;
        // The origin centres the grid on the real screen: on a 360 wide screen, cells of 10 span
        // 220 pixels, so gridOriginX = (360 - 220) >> 1 = 70.
        gridOriginX = (GameMain.screenWidth  - cellWidth  * 22) >> 1;
        gridOriginY = (GameMain.screenHeight - cellHeight * 26) >> 1;

        // Screen shake starts disabled; only a "<r>quake" line or opcode 'q' sets these values
        // again.
        GameMain.shakeDuration = -1;
        GameMain.shakeFrames = -1;
        GameMain.shakeX = 0;
        GameMain.shakeY = 0;

        // Blank out pending <pmg messages
        for (int i = 0; i < GameMain.pendingLines.size(); i++) {
            String msg = (String) GameMain.pendingLines.elementAt(i);
            if (msg.startsWith("<pmg")) {
                GameMain.pendingLines.setElementAt("", i);
            }
        }

        actors  = new Vector();
        actions = new Vector();
        effects = new Vector();
        targetMode = -1;
        autoIcon = GameMain.getImage("auto");
        GameMain.controller.pageStack.removeAllElements();
        GameMain.controller.dialogOpen = false;
        GameMain.inputLocked = false;
        GameMain.loadingProgress = -1;

        menuLabels = new String[][]{
            {"普通攻击", "宠物攻击"},
            {"使用技能", "宠物技能"},
            {"使用物品"},
            {"进入自动战斗"},
            {"逃跑"}
        };
    }

    // ----- Input handling -----

    public final int handleKey(int keyCode) {
        // Every path through this method returns -1000, whichever key was pressed.
        if (keyCode == -1000) return -1000;

        if (keyCode == Canvas.KEY_STAR) {
            // The star key sends its request only while no page is stacked on top of the battle.
            if (GameMain.controller.pageStack.size() == 0) {
                GameMain.enqueueMessage("\u001cfModeSet");
            }
            return -1000;
        }

        // Digit keys map to 0 to 9; any other key gives a value outside that range and falls
        // through to the menu and targeting branches.
        int numpad = keyCode - Canvas.KEY_NUM0;     // 0-9
        int action = GameMain.mapKeyAction(keyCode);

        // The auto-battle flag is read before the key is handled, and while it is set, menu and
        // targeting keys are ignored.
        boolean wasAuto = GameMain.autoBattle;
        if (numpad == 1 || numpad == 3 || numpad == 7 || numpad == 0) {
            // Keys 1, 3, 7 and 0 send the same prefix followed by the digit, so key 3 sends the
            // prefix and "3".
            GameMain.enqueueMessage("\u001cf" + String.valueOf(numpad));
        } else if (numpad == 9) {
            // "9" toggles auto-battle
            GameMain.enqueueMessage("f9");
            // The local flag flips at once, ahead of the server's "<r>auto" reply, which sets it
            // again.
            GameMain.autoBattle = !GameMain.autoBattle;
            GameMain.controller.addSimplePanel("<msg>正在" + (GameMain.autoBattle ? "打开" : "关闭") + "自动战斗，请等待");
            // Switching auto off hides the menu and clears busy; the next "<r>fight" or "<r>fmenu"
            // line brings the menu back.
            if (!GameMain.autoBattle) {
                menuIndex = -1;
                busy = false;
            }
        } else if (menuIndex >= 0 && !wasAuto) {
            // Menu is active and not in auto-battle: handle navigation
            if (action == Canvas.LEFT) {
                menuIndex--;
                // Wrap-around: left from entry 0 selects entry 4, and right from entry 4 selects
                // entry 0.
                if (menuIndex < 0) menuIndex = 4;
            } else if (action == Canvas.RIGHT) {
                menuIndex++;
                if (menuIndex > 4) menuIndex = 0;
            } else if (action == Canvas.FIRE || keyCode == -6) {  // confirm
                if (petMenuOpen) {
                    if (menuIndex == 0) {
                        targetMode = 1; busy = true; cursorIndex = 0;
                        actionPrefix = "peta ";
                        // With cursorIndex at 0, the forward search tries indices 1 to the end
                        // first and index 0 last.
                        findTarget(targetMode, true);
                    } else if (menuIndex == 2) {
                        if (petItemName == null) {
                            GameMain.controller.processCommand("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                        } else if (GameMain.resolveItemName(petItemName) != null) {
                            // When resolveItemName knows the pet item text, its result is shown
                            // instead of the raw text; the skill entries below use the same
                            // lookup.
                            GameMain.controller.addOptionPanel(GameMain.resolveItemName(petItemName), true);
                        } else {
                            GameMain.controller.addOptionPanel(petItemName, true);
                        }
                        menuIndex = -1;
                    } else if (menuIndex == 1) {
                        if (petSkillName == null) {
                            GameMain.controller.processCommand("<pmg(g:z)>你的宠物还没有学会任何技能。");
                        } else if (GameMain.resolveItemName(petSkillName) != null) {
                            GameMain.controller.addOptionPanel(GameMain.resolveItemName(petSkillName), true);
                        } else {
                            GameMain.controller.addOptionPanel(petSkillName, true);
                        }
                    } else if (menuIndex == 4) {
                        GameMain.enqueueMessage("pete");
                        // resetPetMenu closes the pet phase here, because petMenuOpen is true in
                        // this branch.
                        resetPetMenu();
                    } else if (menuIndex == 3) {
                        GameMain.enqueueMessage("~f9");
                        resetPetMenu();
                    }
                    // Every confirm in the pet phase hides the menu, including those that opened a
                    // panel.
                    menuIndex = -1;
                } else {
                    if (menuIndex == 0) {
                        targetMode = 1; busy = true; cursorIndex = 0;
                        actionPrefix = "attack ";
                        findTarget(targetMode, true);
                        // Entering targeting hides the menu; a cancel can restore it through the
                        // state pushed at the end of this branch.
                        menuIndex = -1;
                    } else if (menuIndex == 2) {
                        if (itemName == null) {
                            GameMain.controller.processCommand("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                        } else {
                            GameMain.controller.addOptionPanel(itemName, true);
                        }
                        menuIndex = -1;
                    } else if (menuIndex == 1) {
                        if (skillName == null) {
                            GameMain.controller.processCommand("<pmg(g:z)>你当前没有可用的战斗技能。");
                        } else if (GameMain.resolveItemName(skillName) != null) {
                            GameMain.controller.addOptionPanel(GameMain.resolveItemName(skillName), true);
                        } else {
                            GameMain.controller.addOptionPanel(skillName, true);
                        }
                        menuIndex = -1;
                    } else if (menuIndex == 4) {
                        GameMain.enqueueMessage("escape");
                        // After escape, resetPetMenu opens the pet phase when a pet exists, so the
                        // pet's action is chosen next.
                        resetPetMenu();
                    } else if (menuIndex == 3) {
                        GameMain.enqueueMessage("~f9");
                    }
                    // Every player-side confirm pushes "<r>fmenu", so a cancel in targeting can
                    // requeue it from stateStack and reopen the menu.
                    GameMain.pushState("<r>fmenu", 'a');
                }
            }
        } else if (targetMode >= 0 && !wasAuto) {
            // Targeting mode: navigate targets
            if (action == Canvas.FIRE || keyCode == -6) {
                // Confirm target
                ButtonFactory target = (ButtonFactory) actors.elementAt(cursorIndex);
                // The command is the saved prefix plus the target's id, e.g. "peta " and npcId 7
                // give "peta 7".
                GameMain.enqueueMessage(actionPrefix + target.npcId);
                clearSelection();
                busy = false;
                // Clearing stateStack drops the saved "<r>fmenu", so a confirmed action does not
                // reopen the menu.
                GameMain.stateStack.removeAllElements();
                // Toggles the phase: after the player's action the pet phase opens if a pet
                // exists, after the pet's action it closes.
                resetPetMenu();
            } else if (action == Canvas.UP) {          // previous
                findTarget(targetMode, false);
            } else if (action == Canvas.DOWN) {          // next
                findTarget(targetMode, true);
            } else if (keyCode == -7) {        // cancel
                busy = false;
                clearSelection();
                try {
                    // When stateStack is empty, the peek throws, and that failure is what hides
                    // the menu.
                    GameMain.pendingLines.addElement(GameMain.stateStack.peek());
                } catch (Exception _ex) {
                    menuIndex = -1;
                }
                actionPrefix = "";
            }
        }
        return -1000;
    }

    /**
     * Every path returns null; a tap or held press is turned into a handleKey call or a change of
     * menuIndex or cursorIndex.
     */
    public final int[] handlePointer(int[] coords) {
        if (coords != null) {
            if (GameMain.inLeftSoftKey(coords)) { handleKey(-6); return null; }
            if (GameMain.inRightSoftKey(coords)) { handleKey(-7); return null; }

            // Check menu bar icon clicks (5 icons)
            if (menuIndex != -1) {
                // Five 34-pixel hit cells start 3 pixels inside the bar drawn by drawMenuBar; on a
                // 240 wide screen, entry 2 covers x 105 to 138.
                int barX = GameMain.screenWidth / 2 - 86 + 3;
                int barY = GameMain.screenHeight * 3 / 4 - 16;
                for (int i = 0; i < 5; i++) {
                    if (GameMain.inRect(coords, barX + i * 34, barY, 34, 34)) {
                        // The first tap on an entry selects it, and a second tap on the same entry
                        // confirms it like the left soft key.
                        if (menuIndex != i) menuIndex = (byte) i;
                        else handleKey(-6);
                        return null;
                    }
                }
            }

            // Check actor click for targeting
            if (targetMode >= 0 && !GameMain.autoBattle) {
                SpriteSheet sprite = null;
                for (int i = 0; i < actors.size(); i++) {
                    int unitMode = 10000;
                    ButtonFactory a = (ButtonFactory) actors.elementAt(i);
                    if (a.spriteCode != null) sprite = ButtonFactory.loadEntry(a.spriteCode);
                    if (sprite == null) sprite = ButtonFactory.loadEntry("54");
                    // The hit box is the sprite frame centred on baseX + 8 and standing on baseY,
                    // so it follows the unit's base position, not its animated one.
                    if (GameMain.inRect(coords, a.baseX + 8 - sprite.frameWidth / 2, a.baseY - sprite.frameHeight, sprite.frameWidth, sprite.frameHeight)) {
                        // The target mode number is derived the same way as in matchesTarget: 5
                        // for self in mode 5, 0 for visible side 0, 1 for visible side 1, 5 for
                        // self otherwise, and 6 for hidden side 0.
                        if (a.npcId == selfId && targetMode == 5) unitMode = 5;
                        else if (a.side == 0 && !a.hidden) unitMode = 0;
                        else if (a.side == 1 && !a.hidden) unitMode = 1;
                        else if (a.npcId == selfId) unitMode = 5;
                        else if (a.side == 0 && a.hidden) unitMode = 6;
                        // Only a unit of the active target kind responds: the first tap moves the
                        // cursor to it, and a second tap confirms it.
                        if (unitMode == targetMode) {
                            if (cursorIndex != i) {
                                ((ButtonFactory) actors.elementAt(cursorIndex)).selected = false;
                                cursorIndex = (byte) i;
                                a.selected = true;
                            } else handleKey(-6);
                            return null;
                        }
                    }
                }
            }

            // Auto-battle icon click
            if (GameMain.autoBattle
                    && GameMain.inRect(coords, GameMain.screenWidth / 2 - 52, GameMain.fontHeight, 104, 13)) {
                handleKey(Canvas.KEY_NUM9);
                return null;
            }

            // Taps that hit nothing above are passed to the shared menu handler.
            if (GameMain.handleMenuTap(this)) return null;
        } else if (GameMain.dragPos != null && menuIndex != -1) {
            // Held pointer press on the menu bar
            int barX = GameMain.screenWidth / 2 - 86 + 3;
            int barY = GameMain.screenHeight * 3 / 4 - 16;
            for (int i = 0; i < 5; i++) {
                // A held press acts once it has been held for more than 7 frames.
                if (GameMain.inRect(GameMain.dragPos, barX + i * 34, barY, 34, 34) && GameMain.pointerHold > 7) {
                    handleKey(-6);
                    GameMain.dragPos = null;
                    return null;
                }
            }
        }
        return null;
    }

    // ----- Command reader: handled lines are removed, a negative result stops processing -----

    public final byte getType(Vector vec) {
        // idx only advances on a 0 result, because removing a handled line shifts the next one
        // into idx; e.g. for "<r>skill x" then an unknown line, the first is removed and the
        // second is kept and stepped over.
        int idx = 0;
        while (idx < vec.size()) {
            byte r = 0;
            Object obj = vec.elementAt(idx);
            // Array elements are stepped over untouched; only strings are offered to
            // handleCommand.
            if (!obj.getClass().isArray()) {
                r = handleCommand((String) obj);
            }
            if (r == 0) { idx++; continue; }
            // A result of -2 means the current screen has been replaced, so the line is left in
            // place for the new screen. Any other non-zero result removes the handled line.
            if (vec.size() > idx && r != -2) vec.removeElementAt(idx);
            // A negative result returns at once, leaving any later lines in the vector for the
            // next reader.
            if (r < 0) return r;
        }
        return 0;
    }

    // ----- Paint -----

    public final void paint(Graphics g) {
        // The frame is built in order: background, actors, actions, effects, HP bars, menu label,
        // bubbles, then the auto icon or the timer, menu bar and soft labels.
        g.setColor(0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // The delay only counts down outside auto battle; when it reaches 0 the menu opens at
        // entry 0 with a fresh timer, and -1 stops the countdown.
        if (delayFrames > 0) {
            if (!GameMain.autoBattle) {
                delayFrames--;
                if (delayFrames == 0) {
                    menuIndex = 0;
                    countdown = 25;
                    busy = true;
                    delayFrames = -1;
                }
            }
        }

        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawActors(g, actors);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Actors are drawn before they are marked active again, so a '%' or '!' step in a frame
        // script hides a unit only on the next frame.
        for (int i = 0; i < actors.size(); i++) {
            ButtonFactory a = (ButtonFactory) actors.elementAt(i);
            a.active = true;
        }

        runActions(g);

        // Render marquee effects
        for (int ei = effects.size() - 1; ei >= 0; ei--) {
            MarqueeText eff = (MarqueeText) effects.elementAt(ei);
            boolean dead = eff.drawFrame(g, GameMain.frameCount);
            if (dead) effects.removeElementAt(ei);
        }

        // Paint HP bars and damage numbers
        for (int i = 0; i < actors.size(); i++) {
            ButtonFactory a = (ButtonFactory) actors.elementAt(i);
            int barX = a.x;
            int barY = a.y;
            if (a.damageTimer > 0) {
                // The number sits damageTimer pixels below its anchor, so it rises one pixel per
                // frame as the timer counts down from 15; positive totals get a "+", e.g. 30 shows
                // "+30".
                drawDamageNumbers(g, a.damageX, a.damageY + a.damageTimer,
                    ((a.damageValue <= 0) ? "" : "+") + a.damageValue);
                a.damageTimer--;
            } else {
                // Once the timer runs out, the total is cleared, so the next hit starts a new sum.
                a.damageValue = 0;
            }
            // HP only moves while the turn is busy or the unit is still animating from a hit.
            if (busy || a.animating) {
                // Animate HP transition
                if (a.hpIncreasing) {
                    // HP moves by hpStep (rounded up) each frame, then holds for holdTicks frames.
                    if (a.hp < a.targetHp) a.hp += a.hpStep;
                    else if (a.holdTicks > 0) a.holdTicks--;
                    else a.animating = false;
                } else {
                    // Example: hp 100 toward 60 with step 10 goes 90, 80, 70, 60 over four frames,
                    // then holds four frames before animating ends.
                    if (a.hp > a.targetHp) a.hp -= a.hpStep;
                    else if (a.holdTicks > 0) a.holdTicks--;
                    else a.animating = false;
                }

                // A bar is shown for a visible unit that is self, the pet, animating or selected,
                // or for every visible unit while modeEnabled[2] is set.
                if (!a.hidden && ((!GameMain.modeEnabled[2] && a.selected)
                        || GameMain.modeEnabled[2] || a.animating
                        || a.npcId == selfId || a.npcId == petId)) {
                    if (a.npcId != selfId && a.npcId != petId) {
                        // Regular actor: one-line HP bar
                        g.setColor(0);
                        // The bar is 20 pixels wide and fills (hp + 4) / 5 pixels, rounded up, so
                        // a value of 100 fills it and 37 gives 8 pixels.
                        g.drawRect(barX - 1, barY - 1, 21, 4);
                        g.setColor(0x651832);
                        g.fillRect(barX, barY, 20, 3);
                        if (a.hpIncreasing) {
                            g.setColor(0xFF9D33);
                            g.fillRect(barX, barY, (a.hp + 4) / 5, 3);
                        } else {
                            g.setColor(0xF60058);
                            g.fillRect(barX, barY, (a.hp + 4) / 5, 3);
                            g.setColor(0xFF9D33);
                            g.fillRect(barX, barY, (a.targetHp + 4) / 5, 3);
                        }
                    } else {
                        // Self/pet: two-line HP + MP bars
                        g.setColor(0);
                        // Self and pet get a two-pixel HP bar with a two-pixel MP bar under it,
                        // both on the same 20-pixel scale.
                        g.drawRect(barX - 1, barY - 1, 21, 3);
                        g.setColor(0x651832);
                        g.fillRect(barX, barY, 20, 2);
                        if (a.hpIncreasing) {
                            g.setColor(0xFF9D33);
                            g.fillRect(barX, barY, (a.hp + 4) / 5, 2);
                        } else {
                            g.setColor(0xF60058);
                            g.fillRect(barX, barY, (a.hp + 4) / 5, 2);
                            g.setColor(0xFF9D33);
                            g.fillRect(barX, barY, (a.targetHp + 4) / 5, 2);
                        }
                        g.setColor(0);
                        g.drawRect(barX - 1, barY + 2, 21, 3);
                        g.setColor(0x4A54FF);
                        g.fillRect(barX, barY + 3, 20, 2);
                        g.setColor(0x2AFBFF);
                        g.fillRect(barX, barY + 3, (a.mp + 4) / 5, 2);
                    }
                }
            }
        }

        // Show the selected menu entry's label
        if (menuIndex >= 0) {
            int labelIdx = 0;
            if (petMenuOpen) {
                // In the pet phase the row's last label is used; single-label rows show the same
                // text in both phases.
                labelIdx = menuLabels[menuIndex].length - 1;
            } else {
                labelIdx = 0;
            }
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(0);
            // The label is drawn twice, in black one pixel lower right and then in white, giving
            // it a shadow.
            g.drawString(menuLabels[menuIndex][labelIdx], GameMain.screenWidth >> 1, GameMain.screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(menuLabels[menuIndex][labelIdx], (GameMain.screenWidth >> 1) - 1, GameMain.screenHeight / 4 - 1, Graphics.TOP | Graphics.HCENTER);
        }

        // Speech bubbles for actors
        for (int i = 0; i < actors.size(); i++) {
            ButtonFactory a = (ButtonFactory) actors.elementAt(i);
            int bubbleY = a.y - 16;
            if (a.segments != null && a.emotionTicks > 0) {
                int bw = a.segments[0].lineWidth;
                int bx = a.x - bw / 2 + 8;
                if (a.overrideX > -1) {
                    bx = a.overrideX;
                    bubbleY = a.overrideY;
                }
                // The bubble is kept at least 5 pixels from the left edge and 9 pixels from the
                // right edge.
                if (bx < 5) bx = 5;
                if (bx > GameMain.screenWidth - bw - 9) bx = GameMain.screenWidth - bw - 9;

                a.emotionTicks--;
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                // A single line uses that segment's own height; two lines use two font rows plus 4
                // pixels each.
                int textH = (a.segments[1] == null) ? a.segments[0].lineHeight : (GameMain.fontHeight + 4) * 2;
                g.setColor(0xFFFFFF);
                g.fillRoundRect(bx - 4, bubbleY - a.spriteHeight - textH - 4, bw + 8, textH + 4, 8, 8);
                g.setColor(0);
                g.drawRoundRect(bx - 4, bubbleY - a.spriteHeight - textH - 4, bw + 8, textH + 4, 8, 8);
                int lineY = 0;
                for (int li = 0; li < 2 && a.segments[li] != null; li++) {
                    a.segments[li].drawText(g, 0xFFFFFF, bx, bubbleY - a.spriteHeight - textH + lineY, false);
                    lineY += a.segments[li].lineHeight;
                }
                // The tail points at the unit but stays at least 20 pixels inside the bubble's
                // left and right ends.
                int tipX = a.x + 8;
                if (tipX < bx + 20) tipX = bx + 20;
                else if (tipX > bx + bw - 20) tipX = bx + bw - 20;
                Image tipImg = GameMain.loadImage("sa");
                if (tipImg != null) {
                    g.drawImage(tipImg, tipX, bubbleY - a.spriteHeight, Graphics.TOP | Graphics.HCENTER);
                }
            } else a.segments = null;
        }

        // Auto-battle mode: draw switch icon and return
        if (GameMain.autoBattle) {
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.drawImage(autoIcon, GameMain.screenWidth / 2 - 52, GameMain.fontHeight, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Countdown timer icon
        if (countdown >= 0) {
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            GameMain.instance.drawIcon(g, GameMain.screenWidth / 2 - 17, GameMain.screenHeight - 16, 36 + GameMain.frameCount % 4, false);
            GameMain.instance.drawNumber(g, GameMain.screenWidth / 2, GameMain.screenHeight - 13, String.valueOf(countdown), 0, -1);
            // The timer drops by one every 10 frames; from 25 it takes 26 drops, about 260 frames,
            // to reach -1, which ends any targeting.
            if (GameMain.frameCount % 10 == 0) countdown--;

            if (countdown < 0) {
                clearSelection();
            }
        }

        // Draw menu bar icons
        if (menuIndex >= 0 && menuIndex <= 4) {
            // The bar is 172 pixels wide, centred across the screen, with its top 16 pixels above
            // three quarters of the screen height.
            drawMenuBar(g, (GameMain.screenWidth - 172) / 2, GameMain.screenHeight * 3 / 4 - 16, menuIndex);
            GameMain.leftIconIndex = 34;
            GameMain.instance.drawSoftLabels(g, "确定", null, false);
            if (petMenuOpen) {
                GameMain.drawColoredText(g, 0, 0, "选择宠物的动作", 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Targeting mode display
        if (targetMode >= 0) {
            GameMain.leftIconIndex = 34;
            GameMain.rightIconIndex = 35;
            GameMain.instance.drawSoftLabels(g, "确定", "返回", false);
        }
        // The "choose a target" prompt appears only for target modes 1 and 3.
        if (targetMode == 1 || targetMode == 3) {
            GameMain.drawColoredText(g, 0, 0, "请选择目标", 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ----- Action/animation paint loop -----

    private void runActions(Graphics g) {
        // Results are collected first and removals made afterwards from the end, so indices match
        // results while events are being played.
        int n = actions.size();
        byte[] cmdResults = new byte[n];

        for (int i = 0; i < n; i++) {
            ScriptCommand ev = (ScriptCommand) actions.elementAt(i);
            cmdResults[i] = runAction(g, ev);
        }
        for (int i = n - 1; i >= 0; i--) {
            // Both 1 (event done) and 2 (batch done) remove the event.
            if (cmdResults[i] != 0) actions.removeElementAt(i);
        }
    }

    // ----- Menu bar drawing (5 icons: attack / skill / item / auto / escape) -----

    private static void drawMenuBar(Graphics g, int x, int y, int sel) {
        // The "fmenu" image holds the bar, the highlight frame and the selected icons; the clip
        // picks which part of it shows.
        Image spritesheet = GameMain.loadImage("fmenu");
        // The clip shows rows 1 to 30 of the first 172 columns of the sheet as the bar, on top of
        // the "tou7" image.
        g.setClip(x, y + 1, 172, 30);

        g.drawImage(GameMain.loadImage("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(spritesheet, x, y, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 5; i++) {
            // Only the selected entry gets extra drawing; a sel outside 0 to 4 draws just the
            // plain bar.
            if (i != sel) continue;  // only highlight selected
            // Highlight frame behind the selected icon
            g.setClip(x - 2 + i * 34, y - 3, 40, 40);
            // The highlight is a 40-pixel square read from 175 pixels into the sheet, placed 2
            // pixels left of the icon's 34-pixel slot.
            g.drawImage(spritesheet, x - 2 + 3 + i * 34 - 178, y + 1 - 3, Graphics.TOP | Graphics.LEFT);
            // Selected icon image
            g.setClip(x + 9 + i * 34, y + 6, 20, 20);
            // The selected icon is a 20-pixel square read from the sheet at column 20 times the
            // index, 48 rows down.
            g.drawImage(spritesheet, x + 9 + i * 34 - i * 20, y + 5 - 47, Graphics.TOP | Graphics.LEFT);
            GameMain.instance.drawMenuButton(g, x + 19 + i * 34, y - 17, sel);
        }
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }

    // ----- Command dispatch -----

    private byte handleCommand(String cmd) {
        // The checks are ordered by prefix; 1 means handled and removed, 0 leaves the line, -1
        // replaces the view and stops reading, and -2 replaces it but keeps the line.
        if (cmd.startsWith("<r>act")) {
            busy = false;
            GameMain.loadingProgress = -1;
            menuIndex = -1;
            countdown = -1;
            ScriptCommand ev = new ScriptCommand();
            // The event is stamped with the current frame, and runAction plays it when frameCount
            // reaches ev.time.
            ev.parse(cmd, GameMain.frameCount);
            actions.addElement(ev);
            // Server actions end any targeting in progress and hide the menu and timer.
            if (targetMode != -1) clearSelection();
            return 1;
        } else if (cmd.equals("<r>fight")) {
            countdown = 25;
            if (!GameMain.autoBattle) {
                menuIndex = 0;
                busy = true;
            }
            return 1;
        } else if (cmd.startsWith("<r>combat")) {
            CombatView newCombat = new CombatView();
            // The new view keeps this view's background and anchor; the constructor resets the
            // rest of the battle state.
            newCombat.background = background;
            newCombat.anchorX = anchorX;
            newCombat.anchorY = anchorY;
            GameMain.controller.title = null;
            // The id follows "<r>combat" and one separator, e.g. "<r>combat 42" gives selfId 42.
            newCombat.selfId = (short) Integer.parseInt(cmd.substring(10));
            GameMain.activeScreen = newCombat;
            GameMain.controller.pageStack.removeAllElements();
            // Returning -1 makes getType remove this line and stop, so the following lines stay
            // for the new view.
            return -1;
        } else if (cmd.startsWith("<r>fmenu")) {
            if (!GameMain.autoBattle) {
                menuIndex = 0;
                busy = true;
            }
            // Clearing stateStack stops an older saved "<r>fmenu" from being replayed by a later
            // cancel.
            GameMain.stateStack.removeAllElements();
            return 1;
        } else if (cmd.startsWith("<r>cnt")) {
            GameMain.inputLocked = false;
            GameMain.loadingProgress = -1;
            return 1;
        } else if (cmd.startsWith("<r>select")) {
            // The digit right after "<r>select" is the target mode, and the command text starts
            // two characters later, e.g. "<r>select1 attack" gives mode 1 and prefix "attack ".
            targetMode = (byte) (cmd.charAt(9) - '0');
            if (targetMode == 2 || targetMode == 3) {  // sent directly without choosing a target
                // Modes 2 and 3 send the command text as it is, with no target id.
                GameMain.enqueueMessage(cmd.substring(11));
                targetMode = -1;
                resetPetMenu();
            } else if (targetMode == 7) {
                actionPrefix = cmd.substring(11) + " ";
                busy = true;
                cursorIndex = 0;
                // Mode 7 sends straight away with the first actor's id, e.g. "<r>select7 heal"
                // sends "heal " plus that actor's npcId.
                ButtonFactory a = (ButtonFactory) actors.elementAt(cursorIndex);
                GameMain.enqueueMessage(actionPrefix + a.npcId);
                clearSelection();
                busy = false;
                GameMain.stateStack.removeAllElements();
                resetPetMenu();
            } else {
                actionPrefix = cmd.substring(11) + " ";
                busy = true;
                cursorIndex = 0;
                // A quick slot can target while the turn menu is open: close it, and let a cancel
                // reopen it.
                menuIndex = -1;
                GameMain.pushState("<r>fmenu", 'a');
                // Modes other than 2, 3 and 7 search forward from index 0; a mode that
                // matchesTarget does not know finds nothing.
                ButtonFactory target = findTarget(targetMode, true);
                // With no target, the menu comes back at entry 0 and a message line is queued.
                if (target == null) {
                    menuIndex = 0;
                    targetMode = -1;
                    actionPrefix = null;
                    GameMain.pendingLines.addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        } else if (cmd.startsWith("<r>step")) {
            int unitId = Integer.parseInt(cmd.substring(8));
            ButtonFactory a = findUnitById(unitId);
            if (a != null) {
                // The unit stands 16 pixels off its base: to the right when combatFacing is 1, to
                // the left when it is 0.
                a.x = a.baseX + 16 * (a.combatFacing * 2 - 1);
            }
            return 1;
        } else if (cmd.startsWith("<r>lm")) {
            // The tokens after "<r>lm" are the unit id, its new target HP and its MP; hp then
            // animates toward the target in paint.
            GameMain.instance.setTokens(cmd, 6, ",");
            ButtonFactory a = findUnitById(Integer.parseInt(GameMain.instance.nextToken()));
            if (a != null) {
                a.targetHp = Integer.parseInt(GameMain.instance.nextToken());
                a.mp = Integer.parseInt(GameMain.instance.nextToken());
            }
            return 1;
        } else if (cmd.startsWith("<r>auto")) {
            // The character after "<r>auto" and a separator decides: '1' turns auto battle on and
            // ends menu and targeting, anything else turns it off.
            if (cmd.charAt(8) == '1') {
                GameMain.autoBattle = true;
                GameMain.controller.processMessage("<msg>开始自动战斗");
                menuIndex = -1;
                targetMode = -1;
                clearSelection();
            } else {
                GameMain.autoBattle = false;
                GameMain.controller.processMessage("<msg>自动战斗已经关闭");
            }
            return 1;
        } else if (cmd.startsWith("<r>walk") || cmd.startsWith("<r>follow")) {
            // Leaving the battle swaps in a new screen; -2 keeps this line in the vector for that
            // screen to read.
            GameMain.activeScreen = new ImageCodec();
            System.gc();
            return -2;
        } else if (cmd.startsWith("<r>person")) {
            actors.addElement(parseUnit(cmd));
            return 1;
        } else if (cmd.startsWith("<r>skill")) {
            // "<r>skill" with no text after its separator clears the skill; "<r>skill x" sets it
            // to "x".
            if (cmd.length() < 10) skillName = null;
            else skillName = cmd.substring(9);
            return 1;
        } else if (cmd.startsWith("<r>item")) {
            if (cmd.length() < 9) itemName = null;
            else itemName = cmd.substring(8);
            return 1;
        } else if (cmd.startsWith("<r>ownpet")) {
            // The pet id follows the prefix directly, e.g. "<r>ownpet5" gives 5.
            petId = Integer.parseInt(cmd.substring(9));
            return 1;
        } else if (cmd.startsWith("<r>peti")) {
            // Unlike the skill lines, a bare "<r>peti" leaves the previous pet item unchanged.
            if (cmd.length() >= 8) petItemName = cmd.substring(7);
            return 1;
        } else if (cmd.startsWith("<r>pets")) {
            if (cmd.length() < 8) petSkillName = null;
            else petSkillName = cmd.substring(7);
            return 1;
        } else if (cmd.startsWith("<r>endfight")) {
            fightEnded = true;
            return 1;
        } else if (cmd.startsWith("<r>quake")) {
            if (skipQuake) {
                skipQuake = false;
            } else {
                GameMain.instance.setTokens(cmd, 9, ",");
                // The tokens after "<r>quake" are the shake frame counter and the shake duration.
                GameMain.shakeFrames = Integer.parseInt(GameMain.instance.nextToken());
                GameMain.shakeDuration = Integer.parseInt(GameMain.instance.nextToken());
            }
            return 1;
        } else if (cmd.startsWith("<r>dXYZ")) {
            GameMain.instance.setTokens(cmd, 8, ",");
            ButtonFactory a = findUnitById(Integer.parseInt(GameMain.instance.nextToken()));
            int gridX = Integer.parseInt(GameMain.instance.nextToken());
            int gridY = Integer.parseInt(GameMain.instance.nextToken());
            if (a != null) {
                // Only the base position changes; the unit moves there when it is next placed back
                // at its base, e.g. by opcode '9' or 'r'.
                a.baseX = gridToScreen(gridX, gridY)[0];
                a.baseY = gridToScreen(gridX, gridY)[1];
            }
            if (a != null) try {
                // A missing or bad token falls back to frame 10 or 11 depending on side.
                a.defaultFrame = Integer.parseInt(GameMain.instance.nextToken());
            } catch (NumberFormatException _ex) {
                a.defaultFrame = (a.side != 0) ? 10 : 11;
            }
            return 1;
        } else if (cmd.startsWith("<r>emotion")) {
            GameMain.instance.setTokens(cmd, 11, ",");
            ButtonFactory a = findUnitById(Integer.parseInt(GameMain.instance.nextToken()));
            // An unknown unit returns 0, so the line stays in the vector and getType steps past
            // it.
            if (a == null) return 0;
            a.emotionTicks = Integer.parseInt(GameMain.instance.nextToken());
            a.parseSegments(GameMain.instance.nextToken());
            // A fourth token "n" fixes the bubble above the unit's current spot, so it no longer
            // follows a.x and a.y.
            if ("n".equals(GameMain.instance.nextToken())) {
                a.overrideX = a.x - a.segments[0].lineWidth / 2 + 8;
                a.overrideY = a.y - 16;
            }
            return 1;
        }
        return 0;
    }

    // ----- Pet menu state -----

    private void resetPetMenu() {
        // This toggles between the player and pet phases. Opening the pet phase requires petId
        // above 0, and closing it ends targeting.
        if (petMenuOpen) { petMenuOpen = false; targetMode = -1; }
        else if (petId > 0) { petMenuOpen = true; actionPrefix = null; menuIndex = 0; }
    }

    // ----- Unit parsing -----

    private ButtonFactory parseUnit(String data) {
        // The tokens after the first 15 characters are label, sprite id, npc id, HP, MP, hidden
        // flag, base x and base y; characters 10 and 12 of the line hold the side and facing
        // digits.
        ButtonFactory unit = new ButtonFactory();
        unit.active = true;
        GameMain.instance.setTokens(data, 15, ",");
        String label = GameMain.instance.nextToken();
        int spriteId = Integer.parseInt(GameMain.instance.nextToken());
        // The last digit of the sprite id becomes a letter: 120 gives code "12", and 123 gives
        // "12c".
        if (spriteId % 10 == 0) unit.spriteCode = "" + spriteId / 10;
        else unit.spriteCode = "" + spriteId / 10 + (char) (97 + spriteId % 10 - 1);
        unit.npcId = (short) Integer.parseInt(GameMain.instance.nextToken());
        unit.targetHp = Integer.parseInt(GameMain.instance.nextToken());
        unit.hp = unit.targetHp;
        unit.mp = Integer.parseInt(GameMain.instance.nextToken());
        unit.hidden = "1".equals(GameMain.instance.nextToken());
        boolean hasLoc = false;
        String baseXStr = GameMain.instance.nextToken();
        String baseYStr = GameMain.instance.nextToken();
        // An empty or "0" coordinate leaves that base value unset; only a usable base y marks the
        // unit as placed.
        if (baseXStr != null && !"".equals(baseXStr) && !"0".equals(baseXStr)) {
            unit.baseX = Integer.parseInt(baseXStr);
        }
        if (baseYStr != null && !"".equals(baseYStr) && !"0".equals(baseYStr)) {
            unit.baseY = Integer.parseInt(baseYStr);
            hasLoc = true;
        } else hasLoc = false;
        unit.parseLines(label, 1000);
        // A leading ':' on the first label line is removed before the name is drawn.
        if (unit.lines[0].startsWith(":")) unit.lines[0] = unit.lines[0].substring(1);
        unit.combatFacing = (byte) (data.charAt(12) - '0');
        // Only placed units get a side, facing, sprite size and screen position; the grid base is
        // then replaced by screen pixels.
        if (hasLoc) {
            unit.side = (data.charAt(10) == '0') ? (byte)0 : (byte)1;
            // Facing 10 is used for combatFacing 0 and 11 otherwise, and it also becomes the frame
            // the unit returns to after a walk.
            unit.facing = (unit.combatFacing == 0) ? (byte)10 : (byte)11;
            unit.defaultFrame = unit.facing;
            SpriteSheet ss = ButtonFactory.loadEntry(unit.spriteCode);
            if (ss != null) {
                unit.spriteWidth = ss.frameWidth;
                unit.spriteHeight = ss.frameHeight;
            } else {
                unit.spriteWidth = 0;
                unit.spriteHeight = 0;
            }
            // The grid cell centre is shifted by half the sprite size: with cell centre (35, 54)
            // and a 32 by 48 sprite, x = 35 + 16 - 8 = 43 and y = 54 + 24 = 78.
            unit.x = gridToScreen(unit.baseX, unit.baseY)[0] + unit.spriteWidth / 2 - 8;
            unit.y = gridToScreen(unit.baseX, unit.baseY)[1] + (unit.spriteHeight + 1) / 2;
            // From here on baseX and baseY are screen pixels, which steps, runs and walks return
            // the unit to.
            unit.baseX = unit.x;
            unit.baseY = unit.y;
        }
        return unit;
    }

    // ----- Actor rendering -----

    private static void drawActors(Graphics g, Vector actors) {
        for (int i = 0; i < actors.size(); i++) {
            ButtonFactory a = (ButtonFactory) actors.elementAt(i);
            int x = a.x;
            int y = a.y;

            // Units switched off by a '%' or '!' frame-script step are skipped for this frame.
            if (!a.active) continue;
            String name = a.lines[0];
            // Names are drawn above the sprite when modeEnabled[0] is set; otherwise name is
            // cleared so the mark below is not raised for it.
            if (GameMain.modeEnabled[0]) {
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(0);
                g.drawString(name, x + 8 + 1, a.y - a.spriteHeight - GameMain.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(a.lineColors[0]);
                g.drawString(name, x + 8, a.y - a.spriteHeight - GameMain.fontHeight, Graphics.TOP | Graphics.HCENTER);
            } else name = null;

            SpriteSheet sprite = null;
            if (a.spriteCode != null) sprite = ButtonFactory.loadEntry(a.spriteCode);
            // An actor with no sheet is skipped; the actors after it are still drawn.
            if (sprite == null) continue;
            // An actor without a sheet was already skipped above, so drawToItem is reached only
            // with a loaded sheet.
            if (sprite != null) {
                sprite.drawToItem(g, a, x, y, GameMain.frameCount);
            }
            if (a.hidden) {
                GameMain.instance.drawIcon(g, x, y - 16, 32, false);
            }

            // The selection arrow sits 20 pixels to the side the unit faces, half a sprite height
            // above its feet.
            if (a.combatFacing == 1) x += 20; else x -= 20;
            y -= a.spriteHeight / 2;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

            if (a.selected) {
                y -= 2;
                // The arrow icon, 40 or 41, depends on both side and facing; side-0 arrows are
                // shifted 10 pixels further right.
                if (a.side == 0) {
                    if (a.combatFacing == 1) GameMain.instance.drawIcon(g, x + 10, y, 40, false);
                    else GameMain.instance.drawIcon(g, x + 10, y, 41, false);
                } else {
                    if (a.combatFacing == 0) GameMain.instance.drawIcon(g, x, y, 41, false);
                    else GameMain.instance.drawIcon(g, x, y, 40, false);
                }
            }

            // A selected unit's name is drawn even when names are turned off, so the target can be
            // identified.
            if (a.selected) {
                int tx = a.x + 8;
                int ty = a.y - a.spriteHeight - GameMain.fontHeight;
                GameMain.drawColoredText(g, tx + 1, ty + 1, a.lines[0], 0, Graphics.TOP | Graphics.HCENTER);
                GameMain.drawColoredText(g, tx, ty, a.lines[0], a.lineColors[0], Graphics.TOP | Graphics.HCENTER);
            }

            if (GameMain.modeEnabled[1] && a.markCode != null) {
                int markY = a.y - a.spriteHeight;
                // The mark sits on top of the sprite, and one font row higher when a name is
                // shown.
                if (name != null && !"".equals(name)) markY -= GameMain.fontHeight;
                SpriteSheet markSprite = ButtonFactory.loadEntry(a.markCode);
                if (markSprite != null) {
                    markSprite.drawFrame(g, a.x, markY, 0, GameMain.frameCount);
                }
            }
        }
    }

    // ----- Target finding -----

    private ButtonFactory findTarget(int mode, boolean forward) {
        // Every selection flag is cleared first; if nothing matches, null is returned with no unit
        // selected and cursorIndex unchanged.
        ButtonFactory a = null;
        if (mode == 7) return null;  // handled in the select command
        int count = actors.size();
        for (int i = 0; i < count; i++) {
            a = (ButtonFactory) actors.elementAt(i);
            a.selected = false;
        }
        if (forward) {
            // Forward search checks the indices after the cursor, then wraps to 0 and ends at the
            // cursor itself; e.g. with matches at 1 and 3 and the cursor at 3, it picks 1.
            for (int i = cursorIndex + 1; i < count; i++) {
                ButtonFactory b = (ButtonFactory) actors.elementAt(i);
                if (!matchesTarget(mode, b)) continue;
                cursorIndex = (byte) i;
                b.selected = true;
                return b;
            }
            for (int i = 0; i <= cursorIndex; i++) {
                ButtonFactory b = (ButtonFactory) actors.elementAt(i);
                if (!matchesTarget(mode, b)) continue;
                cursorIndex = (byte) i;
                b.selected = true;
                return b;
            }
        } else {
            // Backward search checks the indices before the cursor, then wraps from the end down
            // to the cursor; with matches at 1 and 3 and the cursor at 1, it picks 3.
            for (int i = cursorIndex - 1; i >= 0; i--) {
                ButtonFactory b = (ButtonFactory) actors.elementAt(i);
                if (!matchesTarget(mode, b)) continue;
                cursorIndex = (byte) i;
                b.selected = true;
                return b;
            }
            for (int i = count - 1; i >= cursorIndex; i--) {
                ButtonFactory b = (ButtonFactory) actors.elementAt(i);
                if (!matchesTarget(mode, b)) continue;
                cursorIndex = (byte) i;
                b.selected = true;
                return b;
            }
        }
        return null;
    }

    /**
     * Mode 0 takes any side-0 unit, hidden or not, mode 1 visible side-1 units, mode 5 the
     * player's own unit and mode 6 hidden side-0 units; any other mode matches nothing.
     */
    private boolean matchesTarget(int mode, ButtonFactory a) {
        if (mode == 0) {
            if (a.side == 0) return true;
        } else if (mode == 1) {
            if (a.side == 1 && !a.hidden) return true;
        } else if (mode == 5) {
            if (a.npcId == selfId) return true;
        } else if (mode == 6) {
            if (a.side == 0 && a.hidden) return true;
        }
        return false;
    }

    // ----- Script action player -----

    /**
     * Play back one animation event (act packet line).
     * Return 0 = still animating,
     *        1 = finished (remove from actions),
     *        2 = action batch finished.
     */
    private byte runAction(Graphics g, ScriptCommand ev) {
        // Events wait until their start frame; tick counts the frames since then.
        if (GameMain.frameCount < ev.time) return 0;
        int tick = GameMain.frameCount - ev.time;
        // An event naming a unit that is not in the fight is dropped.
        if (ev.unitId > 0 && findUnitById(ev.unitId) == null || (ev.opcode == '1' || ev.opcode == '3'
                && ev.extra != -1 && ev.extra != 0) && findUnitById(ev.extra) == null) return 1;

        if (ev.opcode == '0') {
            // Step forward, apply hit effects, then return to position
            ButtonFactory actor = findUnitById(ev.unitId);
            // The new HP is only a target; paint moves the shown HP toward it.
            actor.targetHp = ev.extra;
            // For the first two ticks the unit moves 8 pixels per frame: left when combatFacing is
            // 1, right otherwise.
            if (tick < 2) {
                if (actor.combatFacing == 1) actor.x -= 8;
                else actor.x += 8;
            }
            // Each spawner clears its text on the event, so repeated calls on later ticks add
            // nothing.
            if (ev.hitText != null) addHitText(actor, ev);
            if (ev.numberText != null) addNumberEffect(actor, ev);
            if (ev.text != null) addSideText(actor, ev);
            // From tick 4 the unit stands 16 pixels off its base, as after "<r>step"; without a
            // frame script the event already ends at tick 2.
            if (tick >= 4) {
                actor.x = actor.baseX + (actor.combatFacing * 2 - 1) * 16;
                actor.y = actor.baseY;
            }
            if (ev.frameScript != null) {
                int r = playFrameScript(g, ev, actor.x, actor.y, actor.x, actor.y, ev.time, GameMain.frameCount);
                if (r > 0) return 1;
            } else if (tick >= 2) return 1;
        } else if (ev.opcode == '1') {
            // Run up to the target unit, then return to position
            ButtonFactory a = findUnitById(ev.unitId);
            ButtonFactory b = findUnitById(ev.extra);
            if (tick < 4) {
                // Each of the first four ticks closes a quarter of the remaining gap: a gap of 80
                // shrinks by 20, 15, 11 and 8, then tick 4 snaps to the target.
                a.x += (b.x - a.x) / 4;
                a.y += (b.y - a.y) / 4;
            } else {
                // The runner stops 4 pixels short of the target on the side it came from.
                if (a.side == 0) a.x = b.x - 4;
                else a.x = b.x + 4;
                a.y = b.y;
            }
            if (ev.text != null) addBuffEffect(a, ev);
            if (tick > 4) {
                // Afterwards the unit stands 16 pixels off its base, to the right for side 0 and
                // to the left for side 1.
                a.x = a.baseX + (a.side * -2 + 1) * 16;
                a.y = a.baseY;
                return 1;
            }
        } else if (ev.opcode == '2') {
            // Effect played on the unit itself
            int r = 0;
            ButtonFactory a = findUnitById(ev.unitId);
            a.targetHp = ev.extra;
            if (ev.text != null) addSideText(a, ev);
            // The hit text waits until tick 3, while the number effect appears at once.
            if (tick > 2 && ev.hitText != null) addHitText(a, ev);
            if (ev.numberText != null) addNumberEffect(a, ev);
            r = playFrameScript(g, ev, a.x, a.y, a.x, a.y, ev.time, GameMain.frameCount);
            if (r > 0) return 1;
        } else if (ev.opcode == '3') {
            // Effect travelling from the unit to a target or a screen side
            int r = 0;
            int tx;
            int ty;
            ButtonFactory a = findUnitById(ev.unitId);
            tx = a.x;
            ty = a.y;
            int toX = 0;
            int toY = 0;
            // Extra -1 sends the effect toward the unit's own screen edge and 0 toward the
            // opposite edge, 32 pixels in and at mid-height, the start also moving to mid-height;
            // any other value targets that unit.
            if (ev.extra == -1) {
                if (a.side == 0) toX = 32;
                else toX = screenWidth - 32;
                toY = ty = screenHeight / 2;
            } else if (ev.extra == 0) {
                if (a.side == 0) toX = screenWidth - 32;
                else toX = 32;
                toY = ty = screenHeight / 2;
            } else {
                ButtonFactory b = findUnitById(ev.extra);
                toX = b.x;
                toY = b.y;
            }
            if (ev.text != null) {
                addBuffEffect(a, ev);
            }
            r = playFrameScript(g, ev, tx, ty, toX, toY, ev.time, GameMain.frameCount);
            if (r > 0) return 1;
        } else if (ev.opcode == '4') {
            // Mark unit hidden
            ButtonFactory a = findUnitById(ev.unitId);
            a.hidden = true;
            return 1;
        } else if (ev.opcode == '5') {
            // Clear hidden mark
            ButtonFactory a = findUnitById(ev.unitId);
            a.hidden = false;
            return 1;
        } else if (ev.opcode == '6') {
            // Place unit one step off its base position
            ButtonFactory a = findUnitById(ev.unitId);
            // The unit is placed 16 pixels from its base, right for side 0 and left for side 1.
            if (a != null) a.x = a.baseX + 16 * (a.side * -2 + 1);
            return 1;
        } else if (ev.opcode == '7') {
            // Centered banner text
            addBannerEffect(ev);
            ev.text = null;
            return 1;
        } else if (ev.opcode == '8') {
            // Log message
            GameMain.pendingLines.addElement(ev.text);
            ev.text = null;
            return 1;
        } else if (ev.opcode == '9') {
            // Action batch done
            int count = actors.size();
            for (int i = 0; i < count; i++) {
                ButtonFactory a = (ButtonFactory) actors.elementAt(i);
                // Every unit snaps back to its base when the batch ends.
                a.x = a.baseX;
                a.y = a.baseY;
            }
            if (!fightEnded) {
                // Unless the fight has ended, the turn menu reopens after six painted frames
                // outside auto battle.
                delayFrames = 6;
                busy = true;
            }
            StringBuffer cmd = new StringBuffer("eft ");
            // Only the even slots of scriptCache are sent. Each is followed by a comma, so an
            // empty queue sends just "eft ".
            for (int i = 0; i < scriptCache.size(); i += 2)
                cmd.append((String) scriptCache.elementAt(i)).append(",");
            GameMain.enqueueMessage(cmd.toString());
            // 2 marks the end of the batch; runActions removes the event as for 1.
            return 2;
        } else if (ev.opcode == 'a') {
            // Tile the effect over the whole screen
            int r;
            // Whole tiles are centred on the screen: on 240 by 320 with tileSize 48, w = 5 and h =
            // 6, startX = 0 and startY = (320 - 288) >> 1 = 16.
            int w = GameMain.screenWidth / ev.tileSize;
            int h = GameMain.screenHeight / ev.tileSize;
            int startX = GameMain.screenWidth - w * ev.tileSize >> 1;
            int startY = GameMain.screenHeight - h * ev.tileSize >> 1;
            r = 0;
            for (int i = 0; i < w; i++)
                for (int j = 0; j < h; j++)
                    r |= playFrameScript(g, ev, startX + i * ev.tileSize, startY + j * ev.tileSize + ev.tileSize, startX + i * ev.tileSize, startY + j * ev.tileSize + ev.tileSize, ev.time, GameMain.frameCount);
            if (r > 0) return 1;
        } else if (ev.opcode == 'b') {
            // Effect at a grid position
            if (GameMain.frameCount == ev.time) {
                // The grid cell is converted on the first frame and written back into ev.x and
                // ev.y, so later frames reuse the pixel values.
                int[] pt = gridToScreen(ev.x, ev.y);
                ev.x = pt[0];
                ev.y = pt[1];
            }
            int r = playFrameScript(g, ev, ev.x, ev.y, ev.x, ev.y, ev.time, GameMain.frameCount);
            if (r > 0) return 1;
        } else if (ev.opcode == 'c') {
            // No-op
            return 1;
        } else if (ev.opcode == 's') {
            // Text at a grid position
            int[] pt = gridToScreen(ev.x, ev.y);
            addTextAt(ev, pt[0], pt[1]);
            return 1;
        } else if (ev.opcode == 'z') {
            // Parsed only; nothing is applied
            findUnitById(ev.unitId);
            int sep = ev.text.indexOf("\u001E");
            if (sep > 0) {
                ev.text.substring(0, sep);
                Integer.parseInt(ev.text.substring(sep + 1), 16);
            }
            return 1;
        } else if (ev.opcode == 'x') {
            // Walk unit to a grid position
            ButtonFactory a = findUnitById(ev.unitId);
            int[] pt = gridToScreen(ev.x, ev.y);
            // The sprite size is read again so the target cell is offset the same way as in
            // parseUnit.
            SpriteSheet ss = ButtonFactory.loadEntry(a.spriteCode);
            if (ss != null) {
                a.spriteWidth = ss.frameWidth;
                a.spriteHeight = ss.frameHeight;
            } else {
                a.spriteWidth = 0;
                a.spriteHeight = 0;
            }
            pt[0] = pt[0] + a.spriteWidth / 2 - 8;
            pt[1] = pt[1] + (a.spriteHeight + 1) / 2;
            if (ev.time == GameMain.frameCount) {
                // Per-frame steps use integer division, e.g. 50 pixels over 4 frames moves 12 each
                // time; the final snap covers the remainder.
                a.stepX = (pt[0] - a.x) / ev.duration;
                a.stepY = (pt[1] - a.y) / ev.duration;
            }
            // A lowercase label picks the walking facing (d 1, l 5, r 7, u 3) only when the sheet
            // exists; otherwise the label is parsed as the facing number.
            if (ev.label.charAt(0) >= 'a' && ev.label.charAt(0) <= 'z') {
                if (ss != null) {
                    if (ev.label.charAt(0) == 'd') a.facing = 1;
                    else if (ev.label.charAt(0) == 'l') a.facing = 5;
                    else if (ev.label.charAt(0) == 'r') a.facing = 7;
                    else if (ev.label.charAt(0) == 'u') a.facing = 3;
                }
            } else {
                a.facing = (byte) Integer.parseInt(ev.label);
            }
            if (GameMain.frameCount >= ev.time + ev.duration) {
                a.x = pt[0];
                a.y = pt[1];
                // The facing is set from the label on every frame, so this decrement takes effect
                // only once, when the walk ends; e.g. 'l' walks with 5 and stops with 4.
                a.facing--;
                return 1;
            }
            a.x += a.stepX;
            a.y += a.stepY;
        } else if (ev.opcode == 'r') {
            // Walk units back to their base positions
            ButtonFactory a;
            Vector group = new Vector();
            group.removeAllElements();
            // A unit id above -1 walks that one unit back; otherwise every actor walks back.
            if (ev.unitId > -1) group.addElement(findUnitById(ev.unitId));
            else group = actors;
            for (int i = 0; i < group.size(); i++) {
                a = (ButtonFactory) group.elementAt(i);
                if (ev.time == GameMain.frameCount) {
                    a.stepX = (a.baseX - a.x) / ev.duration;
                    a.stepY = (a.baseY - a.y) / ev.duration;
                    // On the first frame the facing goes up by one, for units whose sprite sheet
                    // loads.
                    if (ButtonFactory.loadEntry(a.spriteCode) != null) a.facing++;
                }
                if (GameMain.frameCount >= ev.time + ev.duration) {
                    a.x = a.baseX;
                    a.y = a.baseY;
                    // On arrival each unit takes its defaultFrame as facing, which parseUnit or
                    // "<r>dXYZ" set.
                    a.facing = (byte) a.defaultFrame;
                    // All units share the same timing, so they arrive together; each is snapped.
                    continue;
                }
                a.x += a.stepX;
                a.y += a.stepY;
            }
            if (GameMain.frameCount >= ev.time + ev.duration) return 1;
        } else if (ev.opcode == 'y') {
            // Apply HP change with hit texts
            ButtonFactory a = findUnitById(ev.unitId);
            a.targetHp = ev.extra;
            if (ev.hitText != null) addHitText(a, ev);
            if (ev.numberText != null) addNumberEffect(a, ev);
            return 1;
        } else if (ev.opcode == 'q') {
            // Screen quake
            GameMain.shakeFrames = 0;
            // The shake starts at frame 0 and lasts the event's x value.
            GameMain.shakeDuration = ev.x;
            return 1;
        } else if (ev.opcode == 'e') {
            // Queue an emotion command
            GameMain.pendingLines.addElement("<r>emotion " + ev.text);
            return 1;
        } else if (ev.opcode == 'h') {
            // Set or clear the unit's mark sprite
            ButtonFactory a = findUnitById(ev.unitId);
            // An empty or missing text removes the mark sprite drawn above the unit.
            if (ev.text == null || ev.text.equals("")) a.markCode = null;
            else a.markCode = ev.text;
            return 1;
        }
        // An opcode not listed here returns 0, so its event stays in actions.
        return 0;
    }

    /**
     * Plays the frame script in ev.frameScript: '$' separates steps, '_' selects a
     * sprite sheet ('*' before it selects the unit's own sheet), and each group
     * of four characters draws one frame. The position moves from (x0, y0)
     * towards (x1, y1). Returns -1 before the start, 1 when finished, 0 otherwise.
     */
    private byte playFrameScript(Graphics g, ScriptCommand ev, int x0, int y0,
                          int x1, int y1, int startTime, int now) {
        if (ev.frameScript == null) return 0;

        ButtonFactory actor;
        SpriteSheet ss = null;
        StringBuffer code = new StringBuffer("");
        boolean inGroup = false;
        boolean ownSheet = false;
        int groupLength = 0;
        int steps;
        // steps is the number of frames since the start; each '$' in the script ends one step, so
        // three '$' give three steps.
        if ((steps = now - startTime) < 0) return -1;
        int ownFrame = 0;
        int totalSteps = 0;
        for (int i = 0; i < ev.frameScript.length(); i++)
            if (ev.frameScript.charAt(i) == '$') totalSteps++;
        // Past the last step the script is finished and returns 1.
        if (steps > totalSteps) return 1;

        int drawX = 0;
        int drawY = 0;
        if (steps != totalSteps) {
            // The position jumps by the gap divided by the steps left: from 0 toward 90 over 3
            // steps it is 30, 45, 90, then 90 on the last step.
            drawX = (x1 - x0) / (totalSteps - steps) + x0;
            drawY = (y1 - y0) / (totalSteps - steps) + y0;
        } else {
            drawX = x1;
            drawY = y1;
        }

        for (int i = 0; i < ev.frameScript.length(); i++) {
            char c = ev.frameScript.charAt(i);
            // The first pass skips past as many '$' marks as steps have passed, so only the
            // current step's section is parsed.
            if (steps > 0) {
                if (c == '$') steps--;
            } else if (c == '_') {
                // Pick sprite sheet
                if (ownSheet) {
                    actor = findUnitById(ev.unitId);
                    ss = ButtonFactory.loadEntry(actor.spriteCode);
                    if (ss != null) {
                        // The unit's own frame is derived from lastFrame: 130 gives (130 - 128) *
                        // 2 + 1 = 5, and 3 gives 6.
                        ownFrame = ss.lastFrame;
                        if (ownFrame >= 128) ownFrame = (ownFrame - 128) * 2 + 1;
                        else ownFrame *= 2;
                    }
                    ownSheet = false;
                } else {
                    // Characters gathered before '_' name the sheet to load.
                    ss = ButtonFactory.loadEntry(code.toString());
                }
                groupLength = 0;
                inGroup = true;
                code.delete(0, code.length());
            } else if (c == '|') {
                inGroup = false;
                code.delete(0, code.length());
            } else if (c == '*') {
                ownSheet = true;
            } else if (c == '$') {
                // The next '$' ends the current step, so nothing after it is drawn this frame.
                break;
            } else if (c == '%') {
                actor = findUnitById(ev.unitId);
                // '%' hides the acting unit and '!' hides every other unit, each only for the next
                // frame.
                actor.active = false;
            } else if (c == '!') {
                for (int ai = 0; ai < actors.size(); ai++) {
                    actor = (ButtonFactory) actors.elementAt(ai);
                    if (actor.npcId != ev.unitId) actor.active = false;
                }
            } else if (inGroup) {
                code.append(c);
                if (++groupLength == 4) {
                    int flipped;
                    int frame = 0;
                    // Two characters give the frame number, or "DQ" for the unit's own frame drawn
                    // flipped; the next two give x and y offsets, e.g. "05Cb" draws frame 5 at
                    // offsets 16 and -4.
                    String frameCode = code.toString().substring(0, 2);
                    if (frameCode.equals("DQ")) { frame = ownFrame; flipped = 1; }
                    else {
                        flipped = 0;
                        frame = Integer.parseInt(frameCode);
                    }
                    char offsetChar = code.toString().charAt(2);
                    int offX = charToOffset(offsetChar) + 8;
                    offsetChar = code.toString().charAt(3);
                    int offY = charToOffset(offsetChar);
                    code.delete(0, code.length());
                    groupLength = 0;
                    if (ss != null) {
                        ss.drawIndexed(g, drawX + offX, drawY + offY, frame, flipped == 1);
                    }
                }
            } else {
                // Characters outside a group collect the sheet code that the next '_' loads.
                code.append(c);
            }
        }
        return 0;
    }

    /**
     * Uppercase letters give offsets of 0, 4, 8 and so on, lowercase letters give 0, -4, -8 and so
     * on, and any other character gives 0.
     */
    private static int charToOffset(char c) {
        if (c <= 'Z' && c >= 'A') return (c - 'A') * 4;
        if (c <= 'z' && c >= 'a') return ('a' - c) * 4;
        return 0;
    }

    // ----- Effect spawners -----

    private void addHitText(ButtonFactory a, ScriptCommand ev) {
        a.animating = true;
        MarqueeText eff = new MarqueeText();
        eff.imageAnchor = 2;
        int sep;
        // The text is a value with an optional "|" and path number, e.g. "-25|1" shows "-25" on
        // path 1; without "|" a path from 0 to 2 is picked at random.
        if ((sep = ev.hitText.indexOf('|')) == -1) {
            eff.imageName = ev.hitText;
            eff.pathIndex = (byte) (Math.abs(GameMain.random.nextInt()) % 3);
        } else {
            eff.imageName = ev.hitText.substring(0, sep);
            eff.pathIndex = Byte.parseByte(ev.hitText.substring(sep + 1, ev.hitText.length()));
        }
        eff.stepsLeft = 0;
        eff.forward = a.side == 0;
        eff.posX = a.x - 8;
        eff.posY = a.y - a.spriteHeight - 8;
        eff.targetY = eff.posY - 4;
        eff.targetX = eff.posX;
        eff.speed = 2;
        // HP animation is set up here: rising or falling, four hold frames, and a step of a
        // quarter of the gap rounded up, e.g. 80 to 50 moves 8 per frame.
        if (a.targetHp > a.hp) a.hpIncreasing = true;
        else a.hpIncreasing = false;
        a.holdTicks = 4;
        a.hpStep = (Math.abs(a.hp - a.targetHp) + 3) / 4;
        effects.addElement(eff);
        ev.hitText = null;
        a.damageTimer = 15;
        // The '+' is removed from the name the effect already holds, so the effect uses the
        // stripped name too, and the value is added to the running damage total.
        if (eff.imageName.charAt(0) == '+') eff.imageName = eff.imageName.substring(1);
        a.damageValue += Integer.parseInt(eff.imageName);
        a.damageX = a.x;
        a.damageY = a.y - 30;
    }

    /**
     * Parses the number text like addHitText but leaves HP and the damage total untouched.
     */
    private void addNumberEffect(ButtonFactory a, ScriptCommand ev) {
        MarqueeText eff = new MarqueeText();
        eff.imageAnchor = 1;
        int sep;
        if ((sep = ev.numberText.indexOf('|')) == -1) {
            eff.imageName = ev.numberText;
            eff.pathIndex = (byte) (Math.abs(GameMain.random.nextInt()) % 3);
        } else {
            eff.imageName = ev.numberText.substring(0, sep);
            eff.pathIndex = Byte.parseByte(ev.numberText.substring(sep + 1, ev.numberText.length()));
        }
        eff.stepsLeft = 0;
        eff.forward = a.side == 0;
        eff.posX = a.x - 8;
        eff.posY = a.y - a.spriteHeight - 8;
        eff.targetY = eff.posY - 4;
        eff.targetX = eff.posX;
        eff.speed = 2;
        effects.addElement(eff);
        ev.numberText = null;
    }

    private void addSideText(ButtonFactory a, ScriptCommand ev) {
        MarqueeText eff = new MarqueeText();
        eff.text = ev.text;
        eff.computeWidth();
        // The text is placed at the screen edge on the unit's side, 10 pixels in from the right
        // edge for side 1.
        if (a.side == 0) eff.posX = 0;
        else eff.posX = GameMain.screenWidth - eff.textWidth - 10;
        eff.posY = a.y - a.spriteHeight;
        eff.stepsLeft = 4;
        effects.addElement(eff);
        ev.text = null;
    }

    private void addBuffEffect(ButtonFactory a, ScriptCommand ev) {
        MarqueeText eff = new MarqueeText();
        eff.text = ev.text;
        eff.computeWidth();
        // The text travels across the middle third of the screen, away from the unit's side: on
        // 240 pixels, side 0 moves from 80 to 160.
        if (a.side == 0) { eff.posX = screenWidth / 3; eff.targetX = screenWidth / 3 * 2; }
        else { eff.posX = screenWidth / 3 * 2; eff.targetX = screenWidth / 3; }
        eff.speed = 3;
        eff.stepsLeft = 4;
        effects.addElement(eff);
        ev.text = null;
    }

    private void addBannerEffect(ScriptCommand ev) {
        MarqueeText eff = new MarqueeText();
        eff.text = ev.text;
        eff.computeWidth();
        eff.posX = screenWidth / 2 - eff.textWidth / 2;
        eff.targetX = eff.posX;
        eff.posY = screenHeight / 4;
        eff.targetY = eff.posY;
        eff.speed = 0;
        // The banner stands still at a quarter of the screen height for the event's duration.
        eff.stepsLeft = ev.duration;
        effects.addElement(eff);
        ev.text = null;
    }

    private void addTextAt(ScriptCommand ev, int x, int y) {
        MarqueeText eff = new MarqueeText();
        eff.text = ev.text;
        eff.computeWidth();
        // The text is centred on the given point both ways.
        eff.posX = x - (eff.textWidth >> 1);
        eff.posY = y - (GameMain.fontHeight >> 1);
        eff.targetX = eff.posX;
        eff.targetY = eff.posY;
        eff.speed = 0;
        eff.stepsLeft = 4;
        effects.addElement(eff);
        ev.text = null;
    }

    // ----- Helpers -----

    private ButtonFactory findUnitById(int id) {
        // If no id matches, this returns null.
        ButtonFactory a = null;
        int count = actors.size();
        for (int i = 0; i < count; i++) {
            a = (ButtonFactory) actors.elementAt(i);
            if (id == a.npcId) return a;
        }
        return null;
    }

    /**
     * Ends targeting and clears every unit's selection flag; the menu index and cursor are left as
     * they are.
     */
    private void clearSelection() {
        targetMode = -1;
        ButtonFactory a = null;
        int count = actors.size();
        for (int i = 0; i < count; i++) {
            a = (ButtonFactory) actors.elementAt(i);
            a.selected = false;
        }
    }

    private static void drawDamageNumbers(Graphics g, int x, int y, String text) {
        Image digits = GameMain.loadImage("damage");
        // Glyphs are 13 pixels wide and the string is centred on x, so "+30" starts 19 pixels left
        // of it.
        x -= (text.length() * 13) / 2;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            g.setClip(x, y, 13, 16);
            if (ch >= '0' && ch <= '9') {
                int idx = ch - '0';
                // The strip holds digit d at column 13 times d, '+' at column 130 and '-' at
                // column 143; the clip shows one glyph.
                g.drawImage(digits, x - 13 * idx, y, Graphics.TOP | Graphics.LEFT);
            } else if (ch == '-') {
                g.drawImage(digits, x - 143, y, Graphics.TOP | Graphics.LEFT);
            } else if (ch == '+') {
                g.drawImage(digits, x - 130, y, Graphics.TOP | Graphics.LEFT);
            }
            x += 13;
        }
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }

    private int[] gridToScreen(int x, int y) {
        int xy[] = new int[2];
        // x below 0 positions relative to the unit whose id is in y. Columns 0 to 21 give cell
        // centres, and 22 to 43 give cell corners with x reduced by 22 and y by 26. Anything else,
        // or an unknown unit y, leaves (0,0).
        if (x < 0) {
            // Negative x: position relative to unit y (-1 top, -2 middle, else feet)
            ButtonFactory a = findUnitById(y);
            if (a == null) return xy;
            xy[0] = a.x - a.spriteWidth / 2;
            if (x == -1) xy[1] = a.y - a.spriteHeight;
            else if (x == -2) xy[1] = a.y - a.spriteHeight / 2;
            else xy[1] = a.y;
        } else if (x < 22) {
            // With cells of 10 by 12 and origin (0, 4), cell (3, 4) gives the centre (35, 58).
            xy[0] = gridOriginX + cellWidth * x + (cellWidth >> 1);
            xy[1] = gridOriginY + cellHeight * y + (cellHeight >> 1);
        } else if (x < 44) {
            // The same grid with corners: (25, 30) gives (30, 52), the top-left corner of cell (3,
            // 4).
            xy[0] = gridOriginX + cellWidth * (x - 22);
            xy[1] = gridOriginY + cellHeight * (y - 26);
        }
        return xy;
    }
}
