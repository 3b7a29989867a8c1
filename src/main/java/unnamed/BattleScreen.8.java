package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Hashtable;
import java.util.Vector;

public class BattleScreen {
	public static AnimationSet[] partyPanels;
	public static AnimationSet speedSprite;
	private static Image batImage;
	private static short[][] cells;
	private static Image cachedImage;
	public static Image speedImage;
	public static long lastInputTime = 0;
	/**
	 * Both are read once when the class loads, so GameLoop.screen must already exist before
	 * BattleScreen is first touched.
	 */
	public static GameScreen renderer = GameLoop.screen;
	private static Graphics canvas = renderer.getGraphics();
	private static Hashtable indexCache = new Hashtable();
	public static Hero[] menuItems = null;
	public static int backgroundLevel = 0;
	private static int batBgColor = 0;
	private static String pendingMessage = null;
	public static int messageTimer = 0;
	public static String[] logLines = new String[5];
	public static int logCount = 0;
	public static boolean resetEffectFlag = false;
	public static int timerCounter = 0;
	public static boolean resetScrollFlag = false;
	public static int scrollOffset2 = 40;
	private static boolean blackout = false;
	public static int exitState = 0;
	private static boolean resultWon = false;
	private static boolean resultFled = false;
	public static int flashTimer = 0;
	private static int flashColor = 0;
	private static short startX = 0;
	private static short startY = 0;
	private static short panelWidth2 = 360;
	private static short panelHeight = 360;
	public static byte baseDirection = 0;
	/**
	 * A snapshot of baseDirection at class load. Later changes to baseDirection reverse the
	 * vertical drift in drawBlockAt.
	 */
	private static byte kind = baseDirection;
	private static short[][] frameData = null;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int[] menuCounts = {3, 1, 1, 1};
	/**
	 * Row 0 is the volume level. The other rows are on/off values limited to 0 or 1.
	 */
	public static final int[] settingMins = {0, 0, 0, 0};
	public static final int[] settingMaxs = {10, 1, 1, 1};

	public static void drawCornerFrame(Graphics g, int shift) {
		Image frame = GameUtils.loadImageSet2("/u_29.png");
		// The clip leaves out bands of panelOffset at the top and bottom. An offset of 40 keeps y
		// from 40 to 320.
		GameScreen.saveClip(g, 0, GameLoop.playScreen.panelOffset, 360,
				360 - GameLoop.playScreen.panelOffset * 2);
		// When the panel is offset, the corners sit 10 px further out vertically.
		int yOffset = GameLoop.playScreen.panelOffset == 0 ? 0 : 10;

		renderer.drawImage(frame, GameScreen.combineFlags(true, false), -shift,
				-shift + GameLoop.playScreen.panelOffset - yOffset, GameScreen.anchorCenter);

		renderer.drawImage(frame, GameScreen.combineFlags(false, false), shift + 360,
				-shift + GameLoop.playScreen.panelOffset - yOffset, GameScreen.anchorRight);

		renderer.drawImage(frame, GameScreen.combineFlags(true, true), -shift,
				shift + 360 - GameLoop.playScreen.panelOffset + yOffset, GameScreen.anchorBottom);

		renderer.drawImage(frame, GameScreen.combineFlags(false, true), shift + 360,
				shift + 360 - GameLoop.playScreen.panelOffset + yOffset, GameScreen.anchorLarge);

		GameScreen.resetClip(g);
	}

	/**
	 * Categories other than 0 and 1 return null rather than an empty array.
	 */
	private static byte[] getDropBytes(EquipItem itemParams) {
		byte[] addItems = null;
		switch (itemParams.category) {
			case 0:
				addItems = getZeroTypeDrops(itemParams);
				break;
			case 1:
				addItems = getOneTypeDrops(itemParams);
				break;
			default:
				break;
		}
		return addItems;
	}

	/**
	 * The loop has three modes: choosing a plot, choosing the cultivation kind, and picking an
	 * item from the grid. While the guide is unfinished, leaving is blocked. Each hint flag keeps
	 * its hint from repeating every frame, and clearing the flag shows the hint again.
	 */
	public static void runCultivateScreen(Graphics g) {
		GameScreen.resetTouch();
		AnimationSet skill = new AnimationSet("/a_hua", 0, true);
		skill.setFrame(GameLoop.selectedTab, false);
		EquipItem[] nsItems = buildEquipList();
		boolean isNsSel = false;
		int[] nsCursor = {0, 0};
		int cursorSelState = 0;
		int[] skillCursor = {0, 0};
		boolean isFirstDrawn = false;
		boolean[] flagHasManual = new boolean[8];
		GameUtils.fillBooleans(flagHasManual, false);
		boolean isActivated = GameLoop.guideFinished;
		boolean isReturning = true;
		while (isReturning) {
			GameScreen.updateKeys();
			if (!GameLoop.plotSelected) {
				if (!GameLoop.guideFinished && !flagHasManual[1]) {
					showMessage("请点击收获");
					flagHasManual[1] = true;
				}
				int slotsCount = GameLoop.tabPlots[GameLoop.selectedTab - 1].length;
				if (GameScreen.isActionTriggered()) {
					resetCursor();
					refreshSlots();
					if (!isActivated && GameLoop.guideFinished) {
						flagHasManual[0] = false;
					}
					skill.setFrame(GameLoop.selectedTab, false);
					skillCursor[0] = 0;
					skillCursor[1] = 0;
					isNsSel = false;
				} else if (!moveCursor(skillCursor, 1, slotsCount - 1 + 1, 1)) {
					if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
						if (!GameLoop.guideFinished) {
							flagHasManual[1] = false;
						} else {
							isReturning = false;
						}
					}
				}
			} else if (!isNsSel) {
				// isFirstDrawn holds this hint back until the panel has been drawn once.
				if (!GameLoop.guideFinished && !flagHasManual[0] && isFirstDrawn) {
					showMessage("请点击培育");
					flagHasManual[0] = true;
				} else if (!isActivated && GameLoop.guideFinished && !flagHasManual[0]) {
					showMessage("请点击退出");
					isActivated = true;
					flagHasManual[0] = true;
				}
				if (GameScreen.isActionTriggered()) {
					switch (chooseByText("普通培育|真元催熟", true)) {
						case -1:
							if (!GameLoop.guideFinished) {
								flagHasManual[0] = false;
							}
							break;
						case 0:
							if (GameLoop.guideFinished) {
								isNsSel = true;
							} else {
								showMessage("请使用真元催熟");
							}
							break;
						case 1:
							if (!isCultivateDone() && !GameLoop.guideFinished) {
								flagHasManual[0] = false;
							}
							break;
						default:
							break;
					}
				} else if (GameScreen.isCancelPressed()) {
					if (!GameLoop.guideFinished) {
						flagHasManual[0] = false;
					} else {
						isReturning = false;
					}
				}
			} else {
				// The grid always has at least 14 rows, even with fewer items.
				int colLen = Math.max(nsItems.length, 14);
				if (GameScreen.isActionTriggered() || GameScreen.isTouchAtValue(0, nsCursor, 7)) {
					if (cultivateItem(pickEquipFor(nsItems, nsCursor), GameLoop.playerState.itemAt(nsCursor[1]))) {
						nsItems = buildEquipList();
						skill.setFrame(GameLoop.selectedTab, false);
					}
				} else if (!moveCursorWrapped(nsCursor, 2, 7, colLen, 0, 0)) {
					if (GameScreen.isCancelPressed() || GameScreen.isTouchedOutside()) {
						isNsSel = false;
					}
				}
			}
			GameScreen.releaseKeys();
			BattleUi.drawHud(g);
			BattleUi.drawSkillPanel(g, skill, isNsSel, nsItems, 2, 7, nsCursor, 0, 0, skillCursor[1],
					1, 1, cursorSelState++);
			endFrame();
			isFirstDrawn = true;
		}
	}

	public static void showHintForKey(Graphics g, int anchor) {
		String[][][] txtInfos = {
				{
						{ "点击屏幕左下角：调出商城菜单/确定操作",
								"点击屏幕右下角：调出属性菜单/取消操作" },
						{ "左软键：确定/游戏中调出商城菜单",
								"右软键：返回/游戏中调出角色属性菜单" }
				},
				{
						{ "点击屏幕左上角：剧情提示",
								"点击屏幕右上角：开启/关闭御剑飞行",
								"点击屏幕中下方：七巧花" },
						{ "A键：剧情提示", "B键：御剑飞行", "C键：七巧花" },
						{ "7键：剧情提示", "9键：御剑飞行", "3键：七巧花" }
				}
		};
		int[] indexs = new int[3];
		switch (anchor) {
			case 1:
				indexs[0] = 0;
				indexs[2] = 0;
				indexs[1] = 1;
				break;
			case 2:
				indexs[0] = 0;
				indexs[2] = 1;
				indexs[1] = 1;
				break;
			case 3:
				indexs[0] = 1;
				indexs[2] = 2;
				indexs[1] = 1;
				break;
			case 7:
				indexs[0] = 1;
				indexs[2] = 0;
				indexs[1] = 1;
				break;
			case 9:
				indexs[0] = 1;
				indexs[2] = 1;
				indexs[1] = 1;
				break;
			default:
				indexs[0] = -1;
				break;
		}
		// Only groups above 0 are shown, so only anchors 3, 7 and 9 produce a message. The indices
		// are group, variant and entry.
		if (indexs[0] > 0) {
			showMessage(txtInfos[indexs[0]][indexs[1]][indexs[2]]);
		}
	}

	/**
	 * Kinds 7 and 8 yield only entry 3, and only when tierCap is positive, so they can return an
	 * empty array. Other kinds yield 1 and 2, plus 3 when tierCap is positive.
	 */
	private static byte[] getZeroTypeDrops(EquipItem itemParams) {
		int i = 0;
		byte[] addItems;
		if (itemParams.category != 0) {
			addItems = new byte[0];
		} else {
			Vector parts = new Vector(3);
			boolean needStone = itemParams.tierCap > 0;
			switch (itemParams.kind) {
				case 7:
				case 8:
					if (needStone) {
						parts.addElement(new Byte((byte) 3));
					}
					break;
				default:
					parts.addElement(new Byte((byte) 1));
					parts.addElement(new Byte((byte) 2));
					if (needStone) {
						parts.addElement(new Byte((byte) 3));
					}
					break;
			}
			addItems = new byte[parts.size()];
			for (; i < parts.size(); i++) {
				addItems[i] = ((Byte) parts.elementAt(i)).byteValue();
			}
		}
		return addItems;
	}

	/**
	 * Each reward is one unit, except money, which adds value. Unknown types grant nothing and
	 * show nothing.
	 */
	private static void grantReward(int itemType, int value) {
		switch (itemType) {
			case 0:
				GameLoop.playerState.addEquip(value, 1);
				EquipItem equipItems = ItemTable.getItem(0, value);
				showMessage(new StringBuffer().append("获得")
					.append(equipItems.name)
					.toString());
				break;
			case 1:
				GameLoop.playerState.addConsumable(value, 1);
				EquipItem consumeItems = ItemTable.getItem(1, value);
				showMessage(new StringBuffer().append("获得")
					.append(consumeItems.name)
					.toString());
				break;
			case 2:
				GameLoop.playerState.addMoney(value);
				showMessage(new StringBuffer().append("获得银两").append(value).toString());
				break;
			default:
				break;
		}
	}

	/**
	 * Clearing the reply and the upload flag makes each outcome show once. The success box appears
	 * only on the first successful login.
	 */
	public static void handleLoginResult(Graphics g) {
		if (BattleUi.uploading) {
			if (!BattleUi.loggedIn && BattleUi.network != null && BattleUi.network.loginSucceeded()) {
				drawTextBox(GameLoop.graphics, "登录成功", -1, 0);
				BattleUi.loggedIn = true;
			} else if (BattleUi.serverReply != null && BattleUi.serverReply.length() != 0) {
				BattleUi.showResult(BattleUi.serverReply);
			} else {
				showMessage("联网失败");
			}
			BattleUi.serverReply = null;
			BattleUi.uploading = false;
		}
	}

	/**
	 * Kinds 0, 1 and 5 yield entry 0. Any kind adds 3 when tierCap is positive. A category
	 * mismatch returns an empty array.
	 */
	private static byte[] getOneTypeDrops(EquipItem itemParams) {
		boolean needStone = true;
		int i = 0;
		byte[] addItems;
		if (itemParams.category != 1) {
			addItems = new byte[0];
		} else {
			Vector parts = new Vector(3);
			if (itemParams.tierCap <= 0) {
				needStone = false;
			}
			switch (itemParams.kind) {
				case 0:
				case 1:
				case 5:
					parts.addElement(new Byte((byte) 0));
					break;
			}
			if (needStone) {
				parts.addElement(new Byte((byte) 3));
			}
			addItems = new byte[parts.size()];
			for (; i < addItems.length; i++) {
				addItems[i] = ((Byte) parts.elementAt(i)).byteValue();
			}
		}
		return addItems;
	}

	public static int[] buildIndexTable(int n, int direction, int totalCols) {
		int[] result = new int[n];
		for (int i = 0; i < n; i++) {
			result[i] = computeIndex(i, n, direction, totalCols);
		}
		return result;
	}

	public static void setFlashState(int duration, int color) {
		flashColor = color;
		flashTimer = duration * 2;
	}

	public static void drawSellPrompt(Graphics g) {
		drawTitleBar(g, 24);
		if (pendingMessage != null && pendingMessage.length() > 0) {
			BattleUi.drawMessagePanel(g, pendingMessage, 34, 1, 292, 22, 3940623);
		}
	}

	/**
	 * Socket ids outside 0 to equipCount-1 count as empty. The prompt appears only when at least
	 * one socket holds a valid gem. For null, non-equipment or socketless items the result is
	 * false.
	 */
	private static boolean confirmSellJewel(EquipItem itemParams) {
		boolean doSell = false;
		if (itemParams != null && itemParams.category == 0) {
			short[] holes = itemParams.getSlotIds();
			if (holes != null) {
				int i = 0;
				boolean hasJewel = false;
				// look for any socket holding a valid gem id
				while (true) {
					if (i < holes.length) {
						if (holes[i] < 0 || holes[i] >= ItemTable.equipCount) {
							i++;
							continue;
						} else {
							hasJewel = true;
						}
					}
					break;
				}
				if (hasJewel) {
					doSell = waitConfirm(canvas, "是否将装备上镶嵌的宝石一起出售？点击取消自动卸载宝石只出售装备。");
				}
			}
		}
		return doSell;
	}

	/**
	 * The key is "direction,totalCols,n", so (5, 1, 3) maps to "1,3,5". Callers get the cached
	 * array itself, so writing into it changes every later lookup with the same arguments.
	 */
	private static int[] cachedIndexTable(int n, int direction, int totalCols) {
		String key = new StringBuffer().append("").append(direction).append(',').append(totalCols).append(',')
				.append(n).toString();
		if (indexCache.containsKey(key)) {
			return (int[]) (int[]) indexCache.get(key);
		}
		int[] result = buildIndexTable(n, direction, totalCols);
		indexCache.put(key, result);
		return result;
	}

	public static void initSpeedEffect(int x, int y) {
		speedImage = GameUtils.loadImage("/speedImg.png");
		offsetX = x;
		offsetY = y;
	}

	public static void drawSlotIcons(Graphics g) {
		// A reset slides the icons in from 18 px to the right, moving one pixel per frame. A
		// scroll reset reveals panel i once the offset reaches 4 * i, and the offset is capped at
		// 40.
		if (resetEffectFlag) {
			timerCounter = 18;
			resetEffectFlag = false;
		}
		if (resetScrollFlag) {
			scrollOffset2 = 0;
			resetScrollFlag = false;
		}
		speedSprite.posX = 341;
		speedSprite.posY = 47;
		speedSprite.draw(g);
		// partyPanels must be at least as long as turnDone.
		for (int i = 0; i < BattleManager.instance.turnDone.length; i++) {
			partyPanels[i].setFrame(BattleManager.instance.turnDone[i] ? 0 : 1, false);
			partyPanels[i].posX = 341 - i * 18 - timerCounter;
			if (timerCounter <= 0) {
				timerCounter = 0;
			}
			partyPanels[i].posY = 49;
			if (i * 4 <= scrollOffset2) {
				partyPanels[i].draw(g);
			}
		}
		timerCounter--;
		scrollOffset2++;
		scrollOffset2 = Math.min(scrollOffset2, 40);
	}

	/**
	 * Action is checked after cancel, so if both arrive in the same frame the result is true. The
	 * exit time is recorded for later input timing.
	 */
	private static boolean waitForInput(boolean tolowerOn) {
		boolean loop = false;
		boolean keepGoing = false;
		GameScreen.resetKeys();
		while (!loop) {
			GameScreen.updateKeys();
			if (GameScreen.isCancelPressed()) {
				loop = true;
				keepGoing = false;
			}
			if (GameScreen.isActionTriggered()) {
				loop = true;
				keepGoing = true;
			}
			GameScreen.releaseKeys();
			GameLoop.limitFrameRate();
		}
		lastInputTime = System.currentTimeMillis();
		return keepGoing;
	}

	/**
	 * Key 1 moves back and key 16 moves forward, wrapping at both ends. Cancel returns null.
	 * menuItems must be non-empty.
	 */
	public static Hero selectMenuItem(boolean tolowerOn) {
		int cursor = 0;
		boolean loop = true;

		while (loop) {
			GameScreen.updateKeys();
			if (GameScreen.isKeyPressed(1)) {
				cursor--;
				cursor = GameUtils.wrapRange(cursor, 0, menuItems.length - 1);
			} else if (GameScreen.isKeyPressed(16)) {
				cursor++;
				cursor = GameUtils.wrapRange(cursor, 0, menuItems.length - 1);
			} else if (GameScreen.isCancelPressed()) {
				cursor = -1;
				loop = false;
			} else if (GameScreen.isActionTriggered()) {
				loop = false;
			}
			GameScreen.releaseKeys();
			drawPartyList(canvas, menuItems, cursor, tolowerOn);
			endFrame();
		}
		return cursor >= 0 ? menuItems[cursor] : null;
	}

	public static void drawMainFrame(Graphics g) {
		int sy = 1;

		if (blackout && BattleManager.battleResult != 1) {
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
		} else if (flashTimer-- > 0 && flashTimer % 2 == 0 && BattleManager.battleResult != 1) {
			g.setColor(flashColor);
			g.fillRect(0, 0, 360, 360);
		} else {
			renderer.drawRect(g, 0, 0, 360, 360, batBgColor, true);
			int offsetX;
			int offsetY;
			// shake the ground tiles while the counter runs
			if (--exitState > 0) {
				offsetX = resultFled ? (exitState & 1) == 0 ? 3 : -3 : 0;
				offsetY = resultWon ? (exitState & 1) == 0 ? 3 : -3 : 0;
			} else {
				offsetY = 0;
				offsetX = 0;
			}
			int tileWidth = batImage.getWidth();
			// Rounds up so the last partial tile still covers the right edge. A 100 px tile gives
			// 3 + 1 = 4 copies.
			int tiles = 360 / tileWidth
					+ (360 % tileWidth <= 0 ? 0 : sy);
			for (int i = 0; i < tiles; i++) {
				g.drawImage(batImage,
						i * tileWidth + offsetX,
						offsetY + 360,
						36);
			}
		}
		if (BattleManager.battleResult == 0) {
			drawSlotIcons(g);
		}
		BattleManager.instance.drawBattle();
		drawTips();
		drawSellPrompt(g);
	}

	public static void drawBlockAt(Graphics g) {
		GameScreen.saveClip(g, startX, startY, panelWidth2, panelHeight);
		for (int i = 0; i < cells.length; i++) {
			if (GameUtils.randomBelow(30 - cells[i][2]) == 0) {
				if ((cells[i][4] & 8) != 0) {
					cells[i][4] &= 8;
					cells[i][4] |= 16;
				} else {
					cells[i][4] &= 16;
					cells[i][4] |= 8;
				}
				cells[i][3] *= -1;
			} else if (GameUtils.randomBelow(50) == 0) {
				if ((cells[i][4] & 2) != 0) {
					cells[i][4] &= 2;
					cells[i][4] |= 4;
				} else {
					cells[i][4] &= 4;
					cells[i][4] |= 2;
				}
			}
			// Column 3 holds the horizontal sign and column 2 holds the frame index used for
			// frameData.
			cells[i][0] += cells[i][3] * GameUtils.randomRange(1, 4) + getSelectedIndex();
			int dist = GameUtils.randomRange(2, 2);
			if (kind == baseDirection) {
				short[] cell = cells[i];
				cell[1] += dist;
			} else {
				cells[i][1] -= dist;
			}
			// particles leaving the clip area are respawned instead of drawn
			if (cells[i][0] + 20 < startX || cells[i][0] - 20 > startX + panelWidth2
					|| cells[i][1] + 20 < startY
					|| cells[i][1] - 20 > startY + panelHeight) {
				resetParticle(i);
			} else {
				renderer.drawImageRegion(cachedImage, frameData[cells[i][2]][0],
						frameData[cells[i][2]][1], frameData[cells[i][2]][2],
						frameData[cells[i][2]][3], GameScreen.combineFlags(false, false),
						cells[i][0], cells[i][1], GameScreen.anchorCenter);
			}
		}
		GameScreen.resetClip(g);
	}

	private static void drawContinueLabel(Graphics g) {
		renderer.drawStringCenteredColor(g, "继续", 5, 355, 15790320, GameScreen.anchorBottom);
	}

	/**
	 * First the corners jitter between 0 and 3 px for shakeFrames frames. Then they ramp outward
	 * by shakeStep per frame for shakeTotal frames, and all shake fields are cleared. With step 2
	 * and total 4 the shifts are 0, 2, 4 and 6.
	 */
	public static void drawCornerShake(Graphics g) {
		int shift = 0;

		if (GameLoop.playScreen.shaking) {
			if (GameLoop.playScreen.shakeFrames > 0) {
				shift = GameLoop.playScreen.shakeFrames % 2 == 0 ? 0 : 3;
				GameLoop.playScreen.shakeFrames--;
			} else if (GameLoop.playScreen.shakeIndex < GameLoop.playScreen.shakeTotal) {
				shift = GameLoop.playScreen.shakeStep * GameLoop.playScreen.shakeIndex;
				GameLoop.playScreen.shakeIndex++;
				if (GameLoop.playScreen.shakeIndex == GameLoop.playScreen.shakeTotal) {
					GameLoop.playScreen.shakeIndex = 0;
					GameLoop.playScreen.shakeTotal = 0;
					GameLoop.playScreen.shakeStep = 0;
					GameLoop.playScreen.shakeFrames = 0;
					GameLoop.playScreen.shaking = false;
				}
			}
			drawCornerFrame(g, shift);
		}
	}

	public static void setBlackout(boolean state) {
		blackout = state;
	}

	/**
	 * settings is a working copy. Confirm commits it to menuCounts and stores it with saveSlot(2).
	 * Cancel restores the volume from the unchanged menuCounts[0]. The method always returns
	 * false.
	 */
	private static boolean runSettingsMenu(Graphics g) {
		GameScreen.resetTouch();
		// Volume levels 0 to 10 map to soundVolume 0 to 100. Entering with 75 gives level 7, and
		// confirming stores 70.
		menuCounts[0] = GameUtils.soundVolume / 10;
		int[] settings = GameUtils.copyInts(menuCounts);
		int[] cursor = { 0, 0 };
		String[] groupNames = { "游戏设置" };
		String[] labels = { "游戏音乐", "手机震动", "战斗闪屏", "半透明色" };
		String[] hints = { "左右键设置音量", "左右键设置震动", "左右键设置闪屏", "左右键设置半透" };
		boolean isConfirm = true;
		while (isConfirm) {
			GameScreen.updateKeys();
			if (!moveCursorBounded(cursor, labels.length, labels.length, true, 0, -1)) {
				if (GameScreen.isLayerTouched(1) && cursor[1] != 0) {
					cursor[1] = 0;
				} else if (GameScreen.isLayerTouched(2)
						&& cursor[1] != GameScreen.getTouchedIndex() >> 1) {
					cursor[1] = GameScreen.getTouchedIndex() >> 1;
				} else if (GameScreen.isActionTriggered()) {
					System.arraycopy(settings, 0, menuCounts, 0, settings.length);
					GameUtils.soundVolume = menuCounts[0] * 10;
					GameLoop.saveSlot((byte) 2);
					isConfirm = false;
				} else if (GameScreen.isCancelPressed()) {
					GameUtils.soundVolume = menuCounts[0] * 10;
					GameUtils.setVolume(GameUtils.soundVolume);
					if (GameUtils.soundVolume > 0) {
						GameUtils.replaySound();
					}
					isConfirm = false;
				} else if (cursor[1] == 0) {
					if (GameScreen.isKeyPressed(64)) {
						settings[cursor[1]]--;
						settings[cursor[1]] = GameUtils.clampRange(settings[cursor[1]],
								settingMins[cursor[1]], settingMaxs[cursor[1]]);
						GameUtils.soundVolume = settings[0] * 10;
						GameUtils.setVolume(GameUtils.soundVolume);
						if (settings[cursor[1]] == 0) {
							GameUtils.stopSound();
						}
					} else if (GameScreen.isKeyPressed(4)) {
						settings[cursor[1]]++;
						settings[cursor[1]] = GameUtils.clampRange(settings[cursor[1]],
								settingMins[cursor[1]], settingMaxs[cursor[1]]);
						GameUtils.soundVolume = settings[cursor[1]] * 10;
						GameUtils.setVolume(GameUtils.soundVolume);
						GameUtils.replaySound();
					} else if (GameScreen.isLayerTouched(1)) {
						// A tap sets the level straight from the column without clamping.
						settings[cursor[1]] = GameScreen.getTouchedIndex() + 1;
						GameUtils.soundVolume = settings[0] * 10;
						GameUtils.setVolume(GameUtils.soundVolume);
						GameUtils.replaySound();
					}
				} else {
					if (GameScreen.isKeyPressed(64)
							|| GameScreen.isRegionHit(2,
									cursor[1] << 1)) {
						settings[cursor[1]]--;
					} else if (GameScreen.isKeyPressed(4)
							|| GameScreen.isRegionHit(2,
									(cursor[1] << 1) + 1)) {
						settings[cursor[1]]++;
					}
					settings[cursor[1]] = GameUtils.clampRange(settings[cursor[1]],
							settingMins[cursor[1]], settingMaxs[cursor[1]]);
				}
			}
			GameScreen.releaseKeys();
			BattleUi.drawSettingsPanel(g, groupNames, labels, hints, settings, cursor[1],
					0, 1, 2);
			endFrame();
		}
		return false;
	}

	public static void showMessage(String s) {
		drawTextBox(canvas, s, -1, 0);
	}

	public static void setBackgroundLevel(String backgroundName) {
		// Names starting with "/000" leave backgroundLevel unchanged.
		if (!backgroundName.startsWith("/000")) {
			if (backgroundName.startsWith("/b_4")) {
				backgroundLevel = 4;
			} else if (backgroundName.startsWith("/b_3")) {
				backgroundLevel = 3;
			} else if (backgroundName.startsWith("/b_2")) {
				backgroundLevel = 2;
			} else {
				backgroundLevel = 1;
			}
			backgroundLevel = 1;
		}
	}

	public static void setPendingMessage(String msg) {
		pendingMessage = msg;
	}

	public static void addLogLine(String line) {
		// At most four lines are stored. Further lines are dropped and do not restart the timer.
		if (logCount < logLines.length - 1) {
			logLines[logCount] = line;
			logCount++;
			messageTimer = 15;
		}
	}
}
