/*
 * Draws every menu, dialog and battle panel one frame at a time, using static helpers that share a
 * little state. alignRect leaves its corner in drawX and drawY for the next lines to read.
 * markFocus records the focused row or cell so that drawTip, called later in the same frame, can
 * place the item detail beside it and then clear the mark; drawHud and drawWidgetOpt clear that
 * mark at the start of a frame. The network half posts text to the ranking server through request.
 * refreshLogin creates the one BattleUi instance that remembers whether the login worked, and
 * uploadScore, openRankMenu and openScoreShop only log in until it has; outcomes reach the screen
 * through serverReply and replyPending.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing helpers and screen drawers of the menus, dialogs and battle panels, and the client
 * of the online duel and ranking (points menu). Every drawer draws one frame of what its
 * arguments carry and registers the touch areas of what it draws under the region ids it is
 * given: for lists the index is the visible row, for grids the cell counted from the first
 * visible row, the way BattleScreen.moveCursorBounded and moveCursorWrapped read them.
 */
public class BattleUi {
	/**
	 * Layout is fixed to a 360 by 360 screen, and many drawers also use 360 and 180 directly.
	 */
	public static final int CENTER_X = 180;
	public static final int CENTER_Y = 180;
	public static final int WIDTH = 360;
	public static final int HEIGHT = 360;
	public static final int TOP = 0;
	public static final int BOTTOM = 360;
	/** Width of one socket badge (drawSocketBadge). */
	public static int badgeSize = 12;
	/** Top-left corner computed by alignRect. */
	public static int drawX;
	public static int drawY;

	/** Item-name colour by quality (EquipItem.colorIndex). */
	public static int[] QUALITY_COLORS = { 0xFFFFFF, 0x33FF33, 0x3399FF, 0xCC66FF, 0xFF9900, 0xFF3333, 0xFFFF00, 0x00FFFF };
	/** Glyph colours (fill, outline) of a selected and an unselected name. */
	public static int[] TEXT_COLORS_LIGHT = { 0xFFF4C0, 0x7A3C00 };
	public static int[] TEXT_COLORS_DARK = { 0xA09078, 0x201408 };
	public static int[] GRADIENT_LIGHT = { 0xFFFFFF, 0xFFD060, 0x5A2800 };
	/** Rings of a popup box from the outside in; the last entry is also the fill. */
	public static int[] GRADIENT_POPUP = { 0x1E1208, 0xE0C080, 0x8A6238, 0x3C2A18 };
	public static int[] GRADIENT_PAIR = { 0xE0C080, 0x5A3A1E };
	/**
	 * The first colour draws the header rule of drawPanelWithHeader.
	 */
	public static int[] borderColors = { 0xE0C080, 0x8A6238 };

	// ---------------------------------------------------------------- online duel / ranking
	/** The login with the ranking server; null until a login was tried. */
	public static BattleUi network = null;
	/** Set once the "login succeeded" box was shown. */
	public static boolean loggedIn = false;
	/** A request has finished and its outcome waits to be shown (BattleScreen.handleLoginResult). */
	public static boolean replyPending = false;
	/** Text of the last server answer to show; null or empty means the request failed. */
	public static String serverReply = null;
	/**
	 * Sent as the body of every request; a successful login answer replaces it.
	 */
	public static String myName = "";
	/**
	 * Refreshed from partyScore before an upload and before a duel.
	 */
	public static int myScore = 0;
	/**
	 * Empty until openRankMenu picks an opponent; fight refuses to start while it is empty.
	 */
	public static String enemyName = "";
	/**
	 * Parsed from the number after the last space of the chosen line.
	 */
	public static int enemyScore = 0;
	/** The chosen opponent's score is above the party's own. */
	public static boolean enemyStronger = false;
	/** The player is the challenger of the duel (fight(true)). */
	public static boolean iAmUnderdog = false;
	/** A duel is running (not the same as BattleManager.inBattle, which is any battle). */
	public static boolean inBattle = false;
	/** The last duel ended with BattleManager.RESULT_WIN. */
	public static boolean battleWon = false;

	/**
	 * Colours of the dark panels: TEXT for normal text, MARK for the selection and titles, DIM for
	 * empty or inactive entries. FILL_TOP and FILL_BOTTOM are the two ends of drawPanel's vertical
	 * blend.
	 */
	private static final int TEXT = 0xFFFFFF;
	private static final int MARK = 0xFFCC00;
	private static final int DIM = 0x9A8A70;
	private static final int FILL_TOP = 0x6B4526;
	private static final int FILL_BOTTOM = 0x2E1C0E;
	private static final int CELL = 0x3C2A18;
	/**
	 * Pitch of every item grid; each cell is drawn 2 px smaller inside it, so neighbours show a
	 * gap.
	 */
	private static final int CELL_SIZE = 40;
	/** The focused cell or row of this frame (left, top, bottom; bottom -1 = none): drawTip puts the detail beside it. */
	private static int tipLeft, tipTop, tipBottom = -1;
	/** The battle commands 1..6 of Combatant's turn (0 is not a command). */
	private static final String[] COMMAND_NAMES = { "", "攻击", "技能", "物品", "商店", "神力", "防御" };
	/** Labels of the title menu by action code (BattleScreen.handleAction). */
	private static final String[] COVER_LABELS = { "开始游戏", "继续游戏", "游戏帮助", "更多游戏", "游戏设置", "退出游戏", "官方网站", "精品推荐" };
	/** Names of the getStatVector / Hero.compareItems entries. */
	private static final String[] ATTR_NAMES = { "最小攻击", "最大攻击", "生命上限", "精气上限", "防御", "暴击", "速度", "闪避", "属性" };
	/** Tabs of the bag by BattleScreen.listItemsOfType: 0 stock gear, 1 consumables, 2 gems, 3 quest items. */
	private static final String[] BAG_TABS = { "装备", "物品", "宝石", "任务" };
	/** Formation id BattleManager.startBattle gets for a duel; EnemyFormation mirrors the party then. */
	private static final short DUEL_FORMATION = -1;

	/** true when the ranking server accepted the login. */
	private boolean loginOk;

	public boolean loginSucceeded() {
		return loginOk;
	}

	// ---------------------------------------------------------------- layout and text
	public static void alignRect(int x, int y, int w, int h, int anchor) {
		// The bits follow the MIDP Graphics anchors: 1 centres horizontally, 8 puts the right edge
		// at x, and otherwise x is the left edge; 2 and 32 do the same vertically. Example: (180,
		// 180, 100, 60, 3) gives drawX 130, drawY 150.
		drawX = (anchor & 1) != 0 ? x - w / 2 : ((anchor & 8) != 0 ? x - w : x);
		drawY = (anchor & 2) != 0 ? y - h / 2 : ((anchor & 32) != 0 ? y - h : y);
	}

	/** Width of s in glyph font font, as GameScreen.drawGlyphString spaces it (1 px apart). */
	public static int measureText(int font, String s) {
		// Example: glyph width 7 and three characters give 8 * 3 - 1 = 23 px. This counts
		// characters, while textWidth measures with the Graphics font.
		return (GameScreen.instance.glyphWidths[font] + 1) * s.length() - 1;
	}

	private static void text(Graphics g, String s, int x, int y, int anchor, int color) {
		// A null string draws nothing, so callers may pass missing names.
		if (s != null) {
			GameScreen.instance.drawStringColor(g, s, x, y, anchor, color);
		}
	}

	private static int textWidth(Graphics g, String s) {
		return g.getFont().stringWidth(s);
	}

	private static int rowHeight() {
		// Row pitch of lists and dialogs: the font height plus 4 px.
		return GameScreen.fontHeight + 4;
	}

	private static String nameOf(EquipItem item) {
		// Never returns null, so callers can take its length and substrings directly.
		return item == null || item.name == null ? "" : item.name;
	}

	private static int colorOf(EquipItem item) {
		// Needs a non-null item, unlike nameOf.
		return QUALITY_COLORS[item.colorIndex % QUALITY_COLORS.length];
	}

	// ---------------------------------------------------------------- basic drawing
	/** Redraws the current map view as the backdrop of a menu. */
	public static void drawHud(Graphics g) {
		// Every menu frame starts here, so a focus mark left from the last frame cannot place this
		// frame's detail box.
		tipBottom = -1;
		// Without a play screen the backdrop is plain black.
		if (GameLoop.playScreen != null) {
			GameLoop.playScreen.drawScene(g);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
		}
	}

	/** Background of a full-screen panel: the panel texture over black. */
	public static void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 360, 360);
		GameScreen.instance.tileImage(g, GameUtils.loadImageSet2("/u_2.png"), 0, 0, 360, 360);
	}

	/** Redraws the game view inside x, y, w, h (behind the billing SDK's dialogs): the battle, or the map. */
	public static void drawBackground(Graphics g, int x, int y, int w, int h) {
		// saveClip limits drawing to the box and resetClip ends that, so only this area of the
		// view is repainted.
		GameScreen.saveClip(g, x, y, w, h);
		// The battle frame is drawn while any battle runs, the map view otherwise.
		if (BattleManager.inBattle) {
			BattleScreen.drawMainFrame(g);
		} else {
			drawHud(g);
		}
		GameScreen.resetClip(g);
	}

	/** A translucent fill; argb carries the alpha in its top byte. */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		// A zero or negative size is skipped. The image is built anew at the box's size on each
		// call and drawn with its top-left corner at x, y (anchor 20).
		if (w > 0 && h > 0) {
			g.drawImage(GameUtils.createColorImage(argb, argb, w, h), x, y, 20);
		}
	}

	/**
	 * The light paper box of BattleScreen's dialogs, option lists and reward panels, whose text is
	 * drawn in GameLoop.roleColors (dark colours).
	 */
	public static void drawBorderedGradient(Graphics g, int x, int y, int w, int h) {
		// One line per pixel row, row i coloured by blendColor(i, h, ...) between the light top
		// and bottom colours; the popup rings then cover the edge.
		for (int i = 0; i < h; i++) {
			g.setColor(GameUtils.blendColor(i, h, 0xF4E6C4, 0xD9C08E));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
		GameScreen.instance.drawBorderArray(g, x, y, w, h, GRADIENT_POPUP, false);
	}

	/** The dark panel of the menu screens drawn here (light TEXT on it). */
	private static void drawPanel(Graphics g, int x, int y, int w, int h) {
		// The same row-by-row blend as drawBorderedGradient, but between the dark FILL_TOP and
		// FILL_BOTTOM so light TEXT reads on it.
		for (int i = 0; i < h; i++) {
			g.setColor(GameUtils.blendColor(i, h, FILL_TOP, FILL_BOTTOM));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
		GameScreen.instance.drawBorderArray(g, x, y, w, h, GRADIENT_POPUP, false);
	}

	public static void drawWindowFrame(Graphics g, int x, int y, int w, int h, int anchor, boolean filled) {
		alignRect(x, y, w, h, anchor);
		// Unfilled, only the rings are drawn and whatever lies underneath shows inside.
		if (filled) {
			drawPanel(g, drawX, drawY, w, h);
		} else {
			GameScreen.instance.drawBorderArray(g, drawX, drawY, w, h, GRADIENT_POPUP, false);
		}
	}

	/**
	 * The box of a scripted dialogue line over the bottom BattleScreen.panelWidth pixels, with the
	 * speaker's name in a tab above it at the script's x.
	 */
	public static void drawTitleBar(Graphics g, String title, int x, int y) {
		// The box ends at y 357, 3 px above the bottom; panelWidth 80 places it from 277 to 357.
		int boxY = 357 - BattleScreen.panelWidth;
		// The story text is drawn in GameLoop.roleColors (dark), so its box is the light paper box.
		drawBorderedGradient(g, 6, boxY, 348, BattleScreen.panelWidth);
		if (title != null && title.length() > 0) {
			int w = textWidth(g, title) + 16;
			// The tab is the title width plus 16 px, and is clamped to stay between x 6 and 354: a
			// 76 px tab asked for at x 300 moves to 278.
			int tabX = GameUtils.clampRange(x, 6, 354 - w);
			// The tab sits directly on top of the box, one row plus 4 px tall.
			int h = rowHeight() + 4;
			drawPanel(g, tabX, boxY - h, w, h);
			text(g, title, tabX + w / 2, boxY - h + 4, 17, MARK);
		}
	}

	/** kind 0 draws an HP bar, 1 an MP bar, with value/max written over it. */
	public static void drawProgressBar(Graphics g, byte kind, int value, int max, int x, int y, int width) {
		// The fill is value over max, scaled to the inner width and clamped. Example: value 30,
		// max 120, width 100 give 30 * 98 / 120 = 24 px. A max of 0 or less draws an empty bar
		// instead of dividing by zero.
		int fill = max > 0 ? GameUtils.clampRange(value * (width - 2) / max, 0, width - 2) : 0;
		g.setColor(0);
		g.fillRect(x, y, width, 8);
		g.setColor(kind == 0 ? 0xE02020 : 0x2060E0);
		g.fillRect(x + 1, y + 1, fill, 6);
		GameScreen.instance.drawRect(g, x, y, width, 8, 0xE0C080, false);
		// HP or MP is written to the left of the bar and value/max to its right, 2 px away on each
		// side.
		text(g, (kind == 0 ? "HP" : "MP"), x - 2, y + 4, 10, TEXT);
		text(g, value + "/" + max, x + width + 2, y + 4, 6, TEXT);
	}

	public static void drawSmallNumber(Graphics g, String text, int x, int y, int anchor) {
		text(g, text, x, y, anchor, TEXT);
	}

	/** A 16 x 16 item icon: a square in the item's quality colour with the first character. */
	public static void drawItemCell(Graphics g, int x, int y, EquipItem item, int index, int regionId) {
		// A null item leaves the cell empty, but its touch area is still registered.
		if (item != null) {
			g.setColor(CELL);
			g.fillRect(x, y, 16, 16);
			GameScreen.instance.drawRect(g, x, y, 16, 16, colorOf(item), false);
			text(g, nameOf(item).length() > 0 ? nameOf(item).substring(0, 1) : "", x + 8, y + 8, 3, colorOf(item));
		}
		GameScreen.setTouchArea(regionId, index, x, y, 16, 16);
	}

	/** A vertical scroll bar of h pixels centred on x; the thumb shows pos of positions. */
	public static void drawScrollBar(Graphics g, int pos, int positions, int step, int x, int y, int h, int sliderId) {
		if (positions > 1) {
			// With one position or fewer neither the bar nor its touch area appears. Example: h
			// 120, 5 positions, pos 2 give a 24 px thumb at y + 96 * 2 / 4 = y + 48.
			int thumb = Math.max(6, h / positions);
			int thumbY = y + (h - thumb) * GameUtils.clampRange(pos, 0, positions - 1) / (positions - 1);
			g.setColor(CELL);
			g.fillRect(x - 2, y, 5, h);
			g.setColor(MARK);
			g.fillRect(x - 2, thumbY, 5, thumb);
			// The touch strip runs from x - 8 to x + 8, 17 px wide, wider than the 5 px bar drawn.
			GameScreen.setScrollArea(sliderId, x - 8, y, 17, h, step, 0, positions);
		}
	}

	/** One socket badge, badgeSize square; gemId -1 is an empty socket. */
	public static void drawSocketBadge(Graphics g, short gemId, int x, int y, int anchor) {
		alignRect(x, y, badgeSize, badgeSize, anchor);
		// Ids outside the stock table are drawn as an empty socket.
		if (gemId >= 0 && gemId < ItemTable.equipCount) {
			EquipItem gem = ItemTable.getItem(0, gemId);
			GameScreen.instance.drawRect(g, drawX, drawY, badgeSize, badgeSize, colorOf(gem), true);
			// The gem's first character is drawn in colour 0 over the filled badge.
			text(g, nameOf(gem).length() > 0 ? nameOf(gem).substring(0, 1) : "", drawX + badgeSize / 2, drawY + badgeSize / 2, 3, 0);
		} else {
			GameScreen.instance.drawRect(g, drawX, drawY, badgeSize, badgeSize, DIM, false);
		}
	}

	/**
	 * One line of text w wide, in the colour already set; a longer text scrolls through the line
	 * as tick advances.
	 */
	public static void drawFixedText(Graphics g, String text, int x, int y, int w, int lineH, int tick) {
		int width = textWidth(g, text);
		// Marquee: the text moves 2 px per tick and repeats every width + 20 px, leaving a 20 px
		// gap between copies.
		int offset = width > w ? tick * 2 % (width + 20) : 0;
		GameScreen.saveClip(g, x, y, w, lineH);
		GameScreen.instance.drawStringAt(g, text, x - offset, y, 20);
		// A second copy is drawn once the gap has entered the box. Example: w 300, a 360 px text
		// and offset 200, which exceeds 380 - 300 = 80. The first copy ends at x + 160 and the
		// next starts at x + 180.
		if (width > w && offset > width + 20 - w) {
			GameScreen.instance.drawStringAt(g, text, x - offset + width + 20, y, 20);
		}
		GameScreen.resetClip(g);
	}

	/** A centred menu of items; the selected row is marked. */
	public static void drawMessagePanel(Graphics g, String[] items, int sel, int regionId) {
		// Placed at the screen centre, without an animated highlight.
		drawListPopup(g, null, items, sel, false, CENTER_X, CENTER_Y, GameScreen.anchorMiddle, regionId);
	}

	/** A one-line message bar, light under the dark text its caller (the battle banner) passes. */
	public static void drawMessagePanel(Graphics g, String msg, int x, int y, int w, int h, int color) {
		// Filled with a light colour first, so the caller's dark text stays readable.
		GameScreen.instance.drawRect(g, x, y, w, h, 0xE8D2A0, true);
		GameScreen.instance.drawBorderArray(g, x, y, w, h, GRADIENT_POPUP, false);
		text(g, msg, x + w / 2, y + h / 2, 3, color);
	}

	/** Opening animation of the tab column: frame t 0..60 slides it in from the left. */
	public static void drawAnimationFrame(Graphics g, byte[] codes, int x, AnimationSet anim, int t, int y) {
		// Example: t 30 draws the column 60 px left of x, and t 60 draws it in place; no tab is
		// marked.
		drawTabColumn(g, codes, -1, null, x - (60 - t) * 2, y, -1);
	}

	/** Closing frame of the tab column, opacity percent of black over it. */
	public static void drawFadeFrame(Graphics g, byte[] codes, int selected, AnimationSet anim, int opacity, int x) {
		drawTabColumn(g, codes, selected, anim, x, 0, -1);
		if (opacity > 0) {
			// Opacity becomes the alpha byte: 50 gives 127, and 100 gives 255, which turns the 90
			// px column fully black.
			fillAlphaRect(g, x, 0, 90, 360, (opacity * 255 / 100) << 24);
		}
	}

	/** The column of pause-menu tabs (BattleScreen.tabNames by code). */
	private static void drawTabColumn(Graphics g, byte[] codes, int selected, AnimationSet anim, int x, int y, int regionId) {
		for (int i = 0; i < codes.length; i++) {
			// Tabs sit 36 px apart from y + 24. The selected one gets a frame 2 px outside its
			// panel and the animation painted at its centre, which also advances the animation one
			// tick.
			int cellY = y + 24 + i * 36;
			drawPanel(g, x + 8, cellY, 74, 32);
			text(g, BattleScreen.tabNames[codes[i]], x + 45, cellY + 16, 3, i == selected ? MARK : TEXT);
			if (i == selected) {
				GameScreen.instance.drawRect(g, x + 6, cellY - 2, 78, 36, MARK, false);
				if (anim != null) {
					anim.x = x + 45;
					anim.y = cellY + 16;
					anim.paint(g);
				}
			}
			GameScreen.setTouchArea(regionId, i, x + 8, cellY, 74, 32);
		}
	}

	/** Rows of labels from first, visible at most; the selected row is marked. */
	private static void drawRows(Graphics g, String[] labels, int first, int sel, int visible, int x, int y, int w, int rowH, int regionId) {
		// Only the existing rows from first to first + visible - 1 are drawn; the touch index is
		// the row's place on screen, i - first.
		for (int i = first; i < labels.length && i < first + visible; i++) {
			int rowY = y + (i - first) * rowH;
			if (i == sel) {
				// The selected row becomes the focus drawTip will use; a selected row scrolled out
				// of view leaves no mark.
				markFocus(x, rowY, rowY + rowH);
				g.setColor(0x8A6238);
				// Rows are rowH - 2 tall, leaving a 2 px gap below each.
				g.fillRect(x, rowY, w, rowH - 2);
				GameScreen.instance.drawRect(g, x, rowY, w, rowH - 2, MARK, false);
			}
			text(g, labels[i], x + w / 2, rowY + rowH / 2 - 1, 3, i == sel ? MARK : TEXT);
			GameScreen.setTouchArea(regionId, i - first, x, rowY, w, rowH - 2);
		}
	}

	/** Names of items (empty for null entries). */
	private static String[] names(EquipItem[] items, int count) {
		// Takes the smaller of count and the array length, so a larger count cannot read past the
		// end.
		String[] labels = new String[Math.min(count, items.length)];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = nameOf(items[i]);
		}
		return labels;
	}

	/**
	 * A grid of rows x cols item cells from row firstRow; the cell sel (counted from the first
	 * item) is marked when showCursor. Touch index = cell counted from the first visible row.
	 */
	private static void drawGrid(Graphics g, EquipItem[] items, int firstRow, int sel, int rows, int cols, int x, int y, int regionId, boolean showCursor) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Example: 5 columns and firstRow 2 make cell r 1, c 3 item 18 with touch index 8;
				// sel is compared with the item number, not the touch index.
				int index = (firstRow + r) * cols + c;
				int cellX = x + c * CELL_SIZE;
				int cellY = y + r * CELL_SIZE;
				g.setColor(CELL);
				g.fillRect(cellX + 1, cellY + 1, CELL_SIZE - 2, CELL_SIZE - 2);
				GameScreen.instance.drawRect(g, cellX + 1, cellY + 1, CELL_SIZE - 2, CELL_SIZE - 2, 0x8A6238, false);
				// Cells past the last item, or holding null, are still drawn empty and stay
				// touchable.
				if (items != null && index < items.length && items[index] != null) {
					drawCellName(g, items[index], cellX, cellY);
				}
				if (showCursor && index == sel) {
					markFocus(cellX, cellY, cellY + CELL_SIZE);
					GameScreen.instance.drawRect(g, cellX, cellY, CELL_SIZE, CELL_SIZE, MARK, false);
					GameScreen.instance.drawRect(g, cellX + 1, cellY + 1, CELL_SIZE - 2, CELL_SIZE - 2, MARK, false);
				}
				GameScreen.setTouchArea(regionId, r * cols + c, cellX, cellY, CELL_SIZE, CELL_SIZE);
			}
		}
	}

	/**
	 * An item's name in a cell, two characters a line (four at most), and the held count (the
	 * lists of Inventory put it in reqLevel) in the lower right corner when above one.
	 */
	private static void drawCellName(Graphics g, EquipItem item, int cellX, int cellY) {
		String name = nameOf(item);
		int centerX = cellX + CELL_SIZE / 2;
		// A name longer than two characters shows its first two on the upper line and the next two
		// on the lower; anything past the fourth character is dropped.
		if (name.length() > 2) {
			text(g, name.substring(0, 2), centerX, cellY + CELL_SIZE / 2 - 1, 33, colorOf(item));
			text(g, name.substring(2, Math.min(4, name.length())), centerX, cellY + CELL_SIZE / 2 - 1, 17, colorOf(item));
		} else {
			text(g, name, centerX, cellY + CELL_SIZE / 2, 3, colorOf(item));
		}
		// A count of 1 or less is not written.
		if (item.reqLevel > 1) {
			drawSmallNumber(g, String.valueOf(item.reqLevel), cellX + CELL_SIZE - 2, cellY + CELL_SIZE - 1, 40);
		}
	}

	/** The detail box of the focused item, beside the list. */
	private static void drawTip(Graphics g, EquipItem item, int frame) {
		// Without a focus mark from this frame, the detail box goes to the fixed spot (190, 40).
		if (item != null && tipBottom < 0) {
			item.drawTooltip(g, 190, 40, 20, frame);
		} else if (item != null) {
			// below the focused cell, or above it where the box would leave the screen
			item.computeTipSize(180, 160);
			int h = EquipItem.tipHeight + 10;
			// Example: a mark from 200 to 240 and a 130 px box. 242 + 130 passes 360, so the box
			// is drawn at 200 - 130 - 2 = 68.
			item.drawTooltip(g, tipLeft, tipBottom + 2 + h <= BOTTOM ? tipBottom + 2 : tipTop - h - 2, 16, frame);
		}
		// Cleared even for a null item, so the next detail starts without a stale mark.
		tipBottom = -1;
	}

	private static void markFocus(int left, int top, int bottom) {
		tipLeft = left;
		tipTop = top;
		tipBottom = bottom;
	}

	/** Tabs in a row at y; the selected tab is marked. */
	private static void drawTabs(Graphics g, String[] tabs, int selected, int x, int y, int regionId) {
		// The tab pitch is 320 shared among the tabs, at most 80: four tabs get 80 and five get
		// 64, each panel 4 px narrower. max(1, n) keeps an empty tab list from dividing by zero.
		int w = Math.min(80, 320 / Math.max(1, tabs.length));
		for (int i = 0; i < tabs.length; i++) {
			drawPanel(g, x + i * w, y, w - 4, 26);
			text(g, tabs[i], x + i * w + (w - 4) / 2, y + 13, 3, i == selected ? MARK : TEXT);
			if (i == selected) {
				GameScreen.instance.drawRect(g, x + i * w, y, w - 4, 26, MARK, false);
			}
			GameScreen.setTouchArea(regionId, i, x + i * w, y, w - 4, 26);
		}
	}

	private static String[] heroNames(Hero[] heroes) {
		String[] tabs = new String[heroes.length];
		for (int i = 0; i < heroes.length; i++) {
			tabs[i] = heroes[i].name;
		}
		return tabs;
	}

	/** Name, level, HP and MP of a unit in a box. */
	private static void drawUnitBox(Graphics g, Combatant unit, int x, int y, int w) {
		// The box is 58 px tall, with name and level on the top line and the HP and MP bars below.
		// Each bar ends 76 px before the right edge, where value/max is written.
		drawPanel(g, x, y, w, 58);
		text(g, unit.name, x + 8, y + 6, 20, MARK);
		text(g, "等级" + unit.power, x + w - 8, y + 6, 24, TEXT);
		drawProgressBar(g, (byte) 0, unit.hp, unit.maxHp, x + 24, y + 28, w - 100);
		drawProgressBar(g, (byte) 1, unit.mp, unit.maxMp, x + 24, y + 42, w - 100);
	}

	// ---------------------------------------------------------------- start-up / system screens
	/** Title menu: the choice sel with arrows on both sides (touch index 0 left, 1 right). */
	public static void drawCoverMenu(Graphics g, int selected, AnimationSet arrow, int regionId) {
		g.setColor(0);
		g.fillRect(0, 0, 360, 360);
		drawPanel(g, CENTER_X - 70, 270, 140, 36);
		// selected is a position in the menu; BattleScreen.menuIndexes turns it into the action
		// code that picks the label.
		text(g, COVER_LABELS[BattleScreen.menuIndexes[selected]], CENTER_X, 288, 3, MARK);
		text(g, "<", CENTER_X - 90, 288, 3, TEXT);
		text(g, ">", CENTER_X + 90, 288, 3, TEXT);
		// The arrow sprite is painted on the label, which advances it one tick per frame.
		if (arrow != null) {
			arrow.x = CENTER_X;
			arrow.y = 288;
			arrow.paint(g);
		}
		GameScreen.setTouchArea(regionId, 0, CENTER_X - 110, 268, 40, 40);
		GameScreen.setTouchArea(regionId, 1, CENTER_X + 70, 268, 40, 40);
	}

	/** A list of texts[actions[i]] showing visibleRows from first. */
	public static void drawActionMenu(Graphics g, AnimationSet anim, byte[] actions, String[] texts, int visibleRows, int first, int selected, int regionId) {
		String[] labels = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			labels[i] = texts[actions[i]];
		}
		// Rows are rowHeight() + 10 tall, the panel adds 10 px above and below them, and the whole
		// panel is centred on the screen.
		int h = visibleRows * (rowHeight() + 10) + 20;
		drawPanel(g, CENTER_X - 90, CENTER_Y - h / 2, 180, h);
		drawRows(g, labels, first, selected, visibleRows, CENTER_X - 80, CENTER_Y - h / 2 + 10, 160, rowHeight() + 10, regionId);
		if (anim != null) {
			anim.x = CENTER_X - 70;
			// Puts the cursor sprite in the middle of the selected row as it appears after
			// scrolling.
			anim.y = CENTER_Y - h / 2 + 10 + (selected - first) * (rowHeight() + 10) + rowHeight() / 2;
			anim.paint(g);
		}
		// Scroll positions are the possible first rows: 7 actions with 4 visible give 4.
		drawScrollBar(g, first, actions.length - visibleRows + 1, 1, CENTER_X + 84, CENTER_Y - h / 2 + 10, h - 20, -1);
	}

	/** The system menu: labels[slots[i]]. */
	public static void drawMainMenu(Graphics g, byte[] slots, String[] labels, int selected, int regionId) {
		String[] rows = new String[slots.length];
		for (int i = 0; i < slots.length; i++) {
			// slots lists, in order, which labels this menu shows.
			rows[i] = labels[slots[i]];
		}
		drawMessagePanel(g, rows, selected, regionId);
	}

	/**
	 * Settings: row 0 is the volume as 10 cells (region r1, cell k = level k + 1), the others are
	 * on/off with minus/plus areas (region r2, row * 2 and row * 2 + 1); rows go in region r0.
	 */
	public static void drawSettingsPanel(Graphics g, String[] groups, String[] labels, String[] hints, int[] values, int selected, int r0, int r1, int r2) {
		int rowH = 40;
		// Panel height is 40 per row plus 90 for the title and the hint.
		int h = labels.length * rowH + 90;
		int y = CENTER_Y - h / 2;
		drawPanel(g, 20, y, 320, h);
		text(g, groups[0], CENTER_X, y + 8, 17, MARK);
		for (int i = 0; i < labels.length; i++) {
			int rowY = y + 36 + i * rowH;
			if (i == selected) {
				GameScreen.instance.drawRect(g, 28, rowY - 2, 304, rowH - 4, MARK, false);
			}
			text(g, labels[i], 36, rowY + rowH / 2 - 4, 6, i == selected ? MARK : TEXT);
			GameScreen.setTouchArea(r0, i, 28, rowY - 2, 100, rowH - 4);
			if (i == 0) {
				for (int k = 0; k < 10; k++) {
					// Volume v lights the first v cells: 6 lights cells 0 to 5.
					GameScreen.instance.drawRect(g, 130 + k * 19, rowY + 4, 16, 24, k < values[0] ? MARK : CELL, true);
					GameScreen.setTouchArea(r1, k, 130 + k * 19, rowY, 19, rowH - 4);
				}
			} else {
				text(g, "<", 170, rowY + rowH / 2 - 4, 3, TEXT);
				// Any non-zero value reads as on.
				text(g, values[i] == 0 ? "关" : "开", 230, rowY + rowH / 2 - 4, 3, TEXT);
				text(g, ">", 290, rowY + rowH / 2 - 4, 3, TEXT);
				GameScreen.setTouchArea(r2, i << 1, 140, rowY, 60, rowH - 4);
				GameScreen.setTouchArea(r2, (i << 1) + 1, 260, rowY, 60, rowH - 4);
			}
		}
		// The hint of the selected row is written along the bottom of the panel.
		text(g, hints[selected], CENTER_X, y + h - 10, 33, DIM);
	}

	/** Save/load slots: labels (dates) and footers (stage names); empty slots say so. */
	public static void drawSaveSlots(Graphics g, String title, int selected, boolean[] empty, String[] labels, String[] footers, int regionId, int frame) {
		// Each slot has room for two text lines, the date and the stage name, plus 12 px.
		int rowH = 2 * rowHeight() + 12;
		// Panel height: one slot pitch per slot, plus 44 px for the title and the margins.
		int h = empty.length * rowH + 44;
		int y = CENTER_Y - h / 2;
		drawPanel(g, 30, y, 300, h);
		text(g, title, CENTER_X, y + 8, 17, MARK);
		for (int i = 0; i < empty.length; i++) {
			int rowY = y + 34 + i * rowH;
			g.setColor(i == selected ? 0x8A6238 : CELL);
			g.fillRect(40, rowY, 280, rowH - 6);
			if (i == selected) {
				GameScreen.instance.drawRect(g, 40, rowY, 280, rowH - 6, MARK, false);
			}
			// Slots are numbered from 1 on screen but indexed from 0.
			text(g, "记录" + (i + 1), 48, rowY + 4, 20, i == selected ? MARK : TEXT);
			if (empty[i]) {
				text(g, "空记录", 312, rowY + 4, 24, DIM);
			} else {
				text(g, labels[i], 312, rowY + 4, 24, TEXT);
				text(g, footers[i], 312, rowY + 4 + rowHeight(), 24, TEXT);
			}
			GameScreen.setTouchArea(regionId, i, 40, rowY, 280, rowH - 6);
		}
	}

	/** The yes/no box of BattleScreen.waitConfirm. */
	public static void drawConfirmBox(Graphics g, String text) {
		// wrapSplit gives the lines for a 220 px width, and the box grows one row per line.
		String[] lines = GameUtils.wrapSplit(text, '|', 220);
		int h = lines.length * rowHeight() + 60;
		int y = CENTER_Y - h / 2;
		drawPanel(g, CENTER_X - 125, y, 250, h);
		for (int i = 0; i < lines.length; i++) {
			text(g, lines[i], CENTER_X, y + 14 + i * rowHeight(), 17, TEXT);
		}
		// The confirm and cancel labels sit at the bottom corners; no touch areas are registered
		// here.
		text(g, "确定", CENTER_X - 110, y + h - 10, 36, MARK);
		text(g, "取消", CENTER_X + 110, y + h - 10, 40, MARK);
	}

	/** Full-screen text from line offset; header adds a line position strip at the top. */
	public static void drawScrollPanel(Graphics g, String[] lines, int offset, int visible, boolean header) {
		drawPanel(g, 0, 0, 360, 360);
		int y = 12;
		if (header) {
			// The header shows the last visible line over the total: offset 10, 15 visible and 20
			// lines give 20/20.
			text(g, Math.min(offset + visible, lines.length) + "/" + lines.length, CENTER_X, 4, 17, MARK);
			y += rowHeight();
		}
		// Lines are spaced by the bare font height and stop early when the next line would pass
		// the bottom of the screen.
		for (int i = offset; i < lines.length && i < offset + visible && y + GameScreen.fontHeight <= 360; i++) {
			text(g, lines[i], 13, y, 20, TEXT);
			y += GameScreen.fontHeight;
		}
		drawScrollBar(g, offset, lines.length - visible + 1, 1, 352, 12, 336, -1);
	}

	/** The free-download notice with the three link faces; the highlighted one is framed. */
	public static void drawDownloadNotice(Graphics g, String text, Image[] faces, int highlighted, int frame) {
		drawPanel(g, 0, 0, 360, 360);
		String[] lines = GameUtils.wrapSplit(text, '|', 320);
		for (int i = 0; i < lines.length; i++) {
			text(g, lines[i], 20, 30 + i * rowHeight(), 20, TEXT);
		}
		for (int i = 0; i < faces.length; i++) {
			// Faces are centred 120 px apart, at x 60, 180 and 300 on y 220 (anchor 3 centres the
			// image).
			int x = 60 + i * 120;
			g.drawImage(faces[i], x, 220, 3);
			if (i == highlighted) {
				// The highlight frame changes colour every 4 frames, following bit 4 of frame.
				GameScreen.instance.drawRect(g, x - faces[i].getWidth() / 2 - 3, 220 - faces[i].getHeight() / 2 - 3, faces[i].getWidth() + 6, faces[i].getHeight() + 6, (frame & 4) == 0 ? MARK : TEXT, false);
			}
		}
		text(g, "确定", 5, 355, 36, MARK);
		text(g, "返回", 355, 355, 40, MARK);
	}

	/** A popup list placed at x, y by anchor; highlight marks the selected row when animated. */
	public static void drawListPopup(Graphics g, AnimationSet highlight, String[] items, int selected, boolean animated, int x, int y, int anchor, int regionId) {
		int w = 0;
		for (int i = 0; i < items.length; i++) {
			w = Math.max(w, textWidth(g, items[i]));
		}
		// Width is the widest label plus 40 px, the row pitch is rowHeight() + 6, and 8 px of
		// margin surround the rows.
		w += 40;
		int rowH = rowHeight() + 6;
		int h = items.length * rowH + 16;
		alignRect(x, y, w, h, anchor);
		int boxX = drawX;
		int boxY = drawY;
		drawPanel(g, boxX, boxY, w, h);
		drawRows(g, items, 0, selected, items.length, boxX + 8, boxY + 8, w - 16, rowH, regionId);
		// The highlight sprite is moved and painted only when animated is set and a row is
		// selected.
		if (animated && highlight != null && selected >= 0) {
			highlight.x = boxX + w / 2;
			highlight.y = boxY + 8 + selected * rowH + rowH / 2;
			highlight.paint(g);
		}
	}

	// ---------------------------------------------------------------- dialogs and text
	public static void drawTextPanel(Graphics g, int x, int y, int w, int h, String[] lines, int textX, int textY, boolean highlighted, int visibleLines, int firstLine) {
		drawPanel(g, x, y, w, h);
		if (highlighted) {
			GameScreen.instance.drawRect(g, x - 1, y - 1, w + 2, h + 2, MARK, false);
		}
		// Lines are spaced by GameScreen.lineHeight from textY, with firstLine at the top.
		for (int i = firstLine; i < lines.length && i < firstLine + visibleLines; i++) {
			text(g, lines[i], textX, textY + (i - firstLine) * GameScreen.lineHeight, 20, TEXT);
		}
		// The arrows show that more lines lie above or below the visible window.
		if (firstLine > 0) {
			text(g, "▲", x + w - 8, y + 4, 24, MARK);
		}
		if (firstLine + visibleLines < lines.length) {
			text(g, "▼", x + w - 8, y + h - 4, 40, MARK);
		}
	}

	/** The attribute changes attrs (ATTR_NAMES order); entries "0" and "0.00%" are left out. */
	public static void drawAttrPanel(Graphics g, Hero hero, String[] attrs, boolean checkExp) {
		int count = 0;
		// The first pass counts the shown entries to size the box and the second draws them, so
		// both passes must skip the same values.
		for (int i = 0; i < attrs.length; i++) {
			if (!attrs[i].equals("0") && !attrs[i].equals("0.00%")) {
				count++;
			}
		}
		int h = (count + 1) * rowHeight() + 50;
		int y = CENTER_Y - h / 2;
		drawPanel(g, CENTER_X - 100, y, 200, h);
		text(g, hero.name + (checkExp ? "属性变化" : "升级"), CENTER_X, y + 10, 17, MARK);
		int rowY = y + 14 + rowHeight();
		for (int i = 0; i < attrs.length; i++) {
			if (!attrs[i].equals("0") && !attrs[i].equals("0.00%")) {
				text(g, ATTR_NAMES[i], CENTER_X - 80, rowY, 20, TEXT);
				// Values starting with '-' are drawn red, the others green.
				text(g, attrs[i], CENTER_X + 80, rowY, 24, attrs[i].startsWith("-") ? 0xFF3333 : 0x33FF33);
				rowY += rowHeight();
			}
		}
		text(g, "确定", CENTER_X - 90, y + h - 8, 36, MARK);
		text(g, "取消", CENTER_X + 90, y + h - 8, 40, MARK);
	}

	public static void drawHeroPanels(Graphics g, Hero[] heroes) {
		// Boxes are 62 px apart and the stack is centred: three heroes start at y 87, and the last
		// box ends at 269.
		int y = CENTER_Y - heroes.length * 31;
		for (int i = 0; i < heroes.length; i++) {
			drawUnitBox(g, heroes[i], 40, y + i * 62, 280);
		}
		text(g, "确定", 5, 355, 36, MARK);
		text(g, "返回", 355, 355, 40, MARK);
	}

	// ---------------------------------------------------------------- party, equipment, skills
	public static void drawTypeSelector(Graphics g, byte[] codes, int selected, AnimationSet anim, int regionId) {
		drawTabColumn(g, codes, selected, anim, 0, 0, regionId);
	}

	/**
	 * Hero tabs (heroRegion), the hero's six equipment slots in 3 rows of 2 (slotRegion), and the
	 * candidates for the selected slot (candRegion) while selectCandidate.
	 */
	public static void drawEquipScreen(Graphics g, int heroIndex, int heroRegion, boolean selectHero, boolean selectCandidate, byte slot, int slotRegion, int[] candCursor, int candRows, int candCols, EquipItem[] candidates, int candRegion, int sliderId, int frame) {
		// The hero comes from BattleScreen.menuItems, the same array that names the tabs.
		Hero hero = BattleScreen.menuItems[heroIndex];
		drawTabs(g, heroNames(BattleScreen.menuItems), heroIndex, 20, 6, heroRegion);
		drawUnitBox(g, hero, 20, 36, 320);
		EquipItem[] equipped = hero.getEquipments();
		for (int i = 0; i < equipped.length; i++) {
			// Slots run two to a row: slot 3 is column 1, row 1, at x 182, y 130.
			int x = 20 + i % 2 * 162;
			int y = 100 + i / 2 * 30;
			g.setColor(CELL);
			g.fillRect(x, y, 158, 26);
			// A slot is marked only while the hero tabs do not hold the cursor.
			if (!selectHero && i == slot) {
				markFocus(x, y, y + 26);
				GameScreen.instance.drawRect(g, x, y, 158, 26, MARK, false);
			}
			text(g, ItemTable.categoryNames[0][i], x + 6, y + 13, 6, DIM);
			if (equipped[i] != null) {
				text(g, nameOf(equipped[i]), x + 50, y + 13, 6, colorOf(equipped[i]));
			}
			GameScreen.setTouchArea(slotRegion, i, x, y, 158, 26);
		}
		if (selectCandidate) {
			// candCursor holds the first visible row and the selected candidate.
			drawGrid(g, candidates, candCursor[0], candCursor[1], candRows, candCols, 60, 196, candRegion, true);
			// Scroll positions count the possible first rows and never fall below 1, which hides
			// the bar. Example: 23 candidates in 5 columns fill 5 rows, so with 3 rows shown there
			// are 3 positions.
			drawScrollBar(g, candCursor[0], Math.max(candRows, GameUtils.ceilDiv(candidates.length, candCols)) - candRows + 1, 1, 310, 196, candRows * CELL_SIZE, sliderId);
			// The detail shows the candidate under the cursor, or nothing when the cursor is past
			// the list.
			drawTip(g, candCursor[1] < candidates.length ? candidates[candCursor[1]] : null, frame);
		} else if (!selectHero && slot >= 0 && slot < equipped.length) {
			// Outside candidate choice, the detail shows the item in the focused slot.
			drawTip(g, equipped[slot], frame);
		}
	}

	/** The set bonus text BattleScreen.buildSetBonusText made for item. */
	public static void drawSetBonus(Graphics g, EquipItem item, int frame) {
		String[] lines = GameUtils.wrapSplit(BattleScreen.setDetail, '|', 260);
		// Two extra rows hold the item name and the set title.
		int h = (lines.length + 2) * rowHeight() + 16;
		int y = CENTER_Y - h / 2;
		drawPanel(g, 40, y, 280, h);
		text(g, nameOf(item), CENTER_X, y + 8, 17, item == null ? TEXT : colorOf(item));
		// The set title is bright while BattleScreen.hasSetBonus is set and dimmed otherwise.
		text(g, BattleScreen.setTitle, CENTER_X, y + 8 + rowHeight(), 17, BattleScreen.hasSetBonus ? MARK : DIM);
		for (int i = 0; i < lines.length; i++) {
			text(g, lines[i], 50, y + 8 + (i + 2) * rowHeight(), 20, TEXT);
		}
	}

	/** Hero tabs (r0) and the hero's skill list (r1) with the selected skill's detail. */
	public static void drawSkillScreen(Graphics g, Hero[] heroes, int heroIndex, EquipItem[] skills, int first, int sel, int panelH, int itemH, int visibleRows, int frame, int r0, int r1) {
		drawTabs(g, heroNames(heroes), heroIndex, 20, 6, r0);
		drawPanel(g, 20, 40, 160, panelH);
		String[] labels = names(skills, skills.length);
		for (int i = 0; i < labels.length; i++) {
			// Each label gets the skill's skillCost after a space; skillCost is read directly, so
			// no entry may be null here.
			labels[i] = labels[i] + " " + skills[i].skillCost;
		}
		// Rows use itemH as their pitch, inside the left-hand panel.
		drawRows(g, labels, first, sel, visibleRows, 26, 46, 148, itemH, r1);
		drawScrollBar(g, first, skills.length - visibleRows + 1, 1, 176, 46, panelH - 12, -1);
		drawTip(g, sel >= 0 && sel < skills.length ? skills[sel] : null, frame);
	}

	/**
	 * The 6 x 5 skill grid (经脉) of hero sel: each cell names its learned level (-1 not learned);
	 * cell row * 5 + col goes in region r1 and is marked in state 1.
	 */
	public static void drawSkillGrid(Graphics g, byte state, Hero[] heroes, int sel, int r0, short[][] grid, int skillCol, int r1, AnimationSet cursor) {
		drawTabs(g, heroNames(heroes), sel, 20, 6, r0);
		drawPanel(g, 20, 40, 320, 250);
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				int x = 30 + col * 62;
				int y = 48 + row * 40;
				// The touch and cursor index assume five columns: row 2, col 3 is cell 13.
				int index = row * 5 + col;
				g.setColor(CELL);
				g.fillRect(x, y, 58, 36);
				// A negative entry is an unlearned skill; other entries index ItemTable table 2.
				String name = grid[row][col] >= 0 ? ItemTable.getItem(2, grid[row][col]).name : "未学";
				// Names are cut to four characters to fit the 58 px cell.
				text(g, name.length() > 4 ? name.substring(0, 4) : name, x + 29, y + 18, 3, grid[row][col] >= 0 ? TEXT : DIM);
				if (state == 1 && index == skillCol) {
					GameScreen.instance.drawRect(g, x, y, 58, 36, MARK, false);
					if (cursor != null) {
						cursor.x = x + 29;
						cursor.y = y + 18;
						cursor.paint(g);
					}
				}
				GameScreen.setTouchArea(r1, index, x, y, 58, 36);
			}
		}
		// The selected cell's full name is written under the grid when it holds a learned skill;
		// the bounds test keeps skillCol inside the 6 x 5 grid.
		if (skillCol >= 0 && skillCol < 30 && grid[skillCol / 5][skillCol % 5] >= 0) {
			text(g, ItemTable.getItem(2, grid[skillCol / 5][skillCol % 5]).name, CENTER_X, 300, 17, MARK);
		}
	}

	/** Skills a hero may use in battle, visibleRows from cursor[0], with the selected one's detail. */
	public static void drawBattleSkills(Graphics g, Hero hero, EquipItem[] items, int[] cursor, int listY, int visibleRows, int rowH, int gap, int regionId, int frame) {
		drawUnitBox(g, hero, 10, 4, 170);
		drawPanel(g, 10, listY, 170, visibleRows * (rowH + gap) + 12);
		// cursor[0] is the first visible row and cursor[1] the selected skill.
		drawRows(g, names(items, items.length), cursor[0], cursor[1], visibleRows, 16, listY + 6, 158, rowH + gap, regionId);
		drawTip(g, cursor[1] >= 0 && cursor[1] < items.length ? items[cursor[1]] : null, frame);
	}

	/** An item grid in battle, with the focused item's detail. */
	public static void drawItemGrid(Graphics g, EquipItem[] items, int firstRow, int selected, int rows, int cols, boolean showCursor, boolean showTip, int regionId, int frame) {
		// The grid is centred: 6 columns of 40 px start at x 60.
		int x = CENTER_X - cols * CELL_SIZE / 2;
		drawPanel(g, x - 8, 40, cols * CELL_SIZE + 16, rows * CELL_SIZE + 16);
		drawGrid(g, items, firstRow, selected, rows, cols, x, 48, regionId, showCursor);
		if (showTip) {
			drawTip(g, selected >= 0 && selected < items.length ? items[selected] : null, frame);
		}
	}

	/** The big window of a pause-menu screen; header adds a title strip, the others soft keys. */
	public static void drawPanelWithHeader(Graphics g, byte header, byte leftKey, byte rightKey) {
		drawPanel(g, 6, 6, 348, 348);
		if (header != 0) {
			// A non-zero header draws a rule at y 40 under the title strip.
			g.setColor(borderColors[0]);
			g.drawLine(6, 40, 353, 40);
		}
		if (leftKey != 0) {
			text(g, "确定", 5, 355, 36, MARK);
		}
		if (rightKey != 0) {
			text(g, "返回", 355, 355, 40, MARK);
		}
	}

	/** The bag: kind tabs (r0) and the item grid (r1); sel -1 means no item focused. */
	public static void drawBag(Graphics g, int tab, EquipItem[] items, int rows, int cols, int first, int sel, EquipItem focused, int frame, int r0, int r1) {
		drawTabs(g, BAG_TABS, tab, 20, 10, r0);
		// The cursor and detail appear only for sel 0 or more; focused is the item the detail
		// shows.
		drawGrid(g, items, first, sel, rows, cols, 40, 50, r1, sel >= 0);
		if (sel >= 0) {
			drawTip(g, focused, frame);
		}
	}

	/**
	 * Gem synthesis: the chosen gem and what it needs (region r0, index 0), the gem grid (region
	 * r1), the synthesis animation in state 3 and the result in state 4.
	 */
	public static void drawGemSynthesis(Graphics g, int r0, byte state, EquipItem[] items, boolean focus, int rows, int cols, int[] sel, EquipItem hovered, int r1, int sliderId, AnimationSet anim, boolean showTip, boolean initial, int tick) {
		drawPanel(g, 20, 10, 320, 110);
		GameScreen.setTouchArea(r0, 0, 20, 10, 320, 110);
		// The chosen gem, and the bonusB count it takes, show only after state 0.
		if (hovered != null && state > 0) {
			text(g, nameOf(hovered), CENTER_X, 30, 17, colorOf(hovered));
			text(g, "需要" + hovered.bonusB + "颗合成", CENTER_X, 30 + rowHeight(), 17, TEXT);
		}
		String[] hints = { "点击选择宝石", "选择要合成的宝石", "确定合成？", "合成中……", "合成成功" };
		// The hint index is clamped to the five hints.
		text(g, hints[GameUtils.clampRange(state, 0, 4)], CENTER_X, 112, 33, MARK);
		if (state == 3 && anim != null) {
			anim.x = CENTER_X;
			anim.y = 70;
			anim.paint(g);
		}
		int gridX = CENTER_X - cols * CELL_SIZE / 2;
		// sel[0] is the first visible row and sel[1] the selected gem; cursor and detail follow
		// focus.
		drawGrid(g, items, sel[0], sel[1], rows, cols, gridX, 130, r1, focus);
		// The same first-row count as the equipment candidates: at least one position, so a grid
		// that fits shows no bar.
		drawScrollBar(g, sel[0], Math.max(rows, GameUtils.ceilDiv(items.length, cols)) - rows + 1, 1, gridX + cols * CELL_SIZE + 6, 130, rows * CELL_SIZE, sliderId);
		if (focus && showTip) {
			drawTip(g, hovered, tick);
		}
	}

	/**
	 * Gem inlay of equip: its sockets in one row (r0, the gems set in them), the player's gems
	 * below (r1, gemSel[1] -1 = none chosen), and the inlay animation in stage 2.
	 */
	public static void drawInlayPanel(Graphics g, byte stage, EquipItem equip, EquipItem[] sockets, int[] sel, int r0, EquipItem[] gems, int[] gemSel, int rows, int cols, AnimationSet anim, int r1, int count) {
		drawPanel(g, 20, 10, 320, 110);
		text(g, nameOf(equip), CENTER_X, 18, 17, colorOf(equip));
		// Sockets are centred by slotCount: three sockets start at x 120.
		int x = CENTER_X - equip.slotCount * CELL_SIZE / 2;
		for (int i = 0; i < equip.slotCount; i++) {
			g.setColor(CELL);
			g.fillRect(x + i * CELL_SIZE + 1, 50, CELL_SIZE - 2, CELL_SIZE - 2);
			if (i < sockets.length && sockets[i] != null) {
				drawCellName(g, sockets[i], x + i * CELL_SIZE, 49);
			}
			if (i == sel[1]) {
				markFocus(x + i * CELL_SIZE, 49, 49 + CELL_SIZE);
				GameScreen.instance.drawRect(g, x + i * CELL_SIZE, 49, CELL_SIZE, CELL_SIZE, MARK, false);
			}
			GameScreen.setTouchArea(r0, i, x + i * CELL_SIZE, 49, CELL_SIZE, CELL_SIZE);
		}
		if (stage == 2 && anim != null) {
			// The inlay animation sits over the socket chosen in sel[1].
			anim.x = x + sel[1] * CELL_SIZE + CELL_SIZE / 2;
			anim.y = 50 + CELL_SIZE / 2;
			anim.paint(g);
		}
		String[] hints = { "选择要镶嵌的格子", "选择宝石", "镶嵌中……", "镶嵌中……", "镶嵌完成" };
		text(g, hints[GameUtils.clampRange(stage, 0, 4)], CENTER_X, 112, 33, MARK);
		int gridX = CENTER_X - cols * CELL_SIZE / 2;
		// The gem grid shows its cursor only once a gem is chosen (gemSel[1] 0 or more).
		drawGrid(g, gems, gemSel[0], gemSel[1], rows, cols, gridX, 130, r1, gemSel[1] >= 0);
		// A chosen gem's detail takes precedence over the focused socket's.
		if (gemSel[1] >= 0 && gemSel[1] < gems.length) {
			drawTip(g, gems[gemSel[1]], count);
		} else if (sel[1] >= 0 && sel[1] < sockets.length) {
			drawTip(g, sockets[sel[1]], count);
		}
	}

	/** Tasks: names in a list (regionId, sliderId) and the selected task's detail. */
	public static void drawTaskList(Graphics g, EquipItem[] tasks, int count, int first, int sel, int frame, int panelH, int itemH, int visibleRows, int regionId, int sliderId) {
		drawPanel(g, 20, 20, 160, panelH);
		String[] labels = names(tasks, count); // the opened tasks (visitedFlags); finished ones marked
		for (int i = 0; i < labels.length; i++) {
			// Finished tasks are found through clearedFlags at each task's itemId.
			if (GameLoop.clearedFlags[tasks[i].itemId]) {
				labels[i] += "（已完成）";
			}
		}
		drawRows(g, labels, first, sel, visibleRows, 26, 26, 140, itemH, regionId);
		// Scroll positions use count, the listed tasks, not the array length.
		drawScrollBar(g, first, count - visibleRows + 1, 1, 172, 26, panelH - 12, sliderId);
		markFocus(20, 20, 20 + panelH); // the detail under the list, not over its rows
		drawTip(g, sel >= 0 && sel < count ? tasks[sel] : null, frame);
	}

	/** The rewards of task: equipment (rewardSkills) then items with counts (rewardIds). */
	public static void drawTaskRewards(Graphics g, EquipItem task, int first, int sel, boolean inList, int y, int rowH, int gap, int visible, int regionId, int frame) {
		// Equipment rewards come first, from the stock table (0), then bag items (1), each with
		// rewardCounts at the same index.
		int skillCount = task.rewardSkills == null ? 0 : task.rewardSkills.length;
		int itemCount = task.rewardIds == null ? 0 : task.rewardIds.length;
		String[] labels = new String[skillCount + itemCount];
		for (int i = 0; i < skillCount; i++) {
			labels[i] = ItemTable.getItem(0, task.rewardSkills[i]).name;
		}
		for (int i = 0; i < itemCount; i++) {
			labels[skillCount + i] = ItemTable.getItem(1, task.rewardIds[i]).name + "×" + task.rewardCounts[i];
		}
		drawPanel(g, 20, y, 320, visible * (rowH + gap) + 12);
		// With inList false, no row is marked.
		drawRows(g, labels, first, inList ? sel : -1, visible, 26, y + 6, 308, rowH + gap, regionId);
	}

	/**
	 * Achievements: the list (r0/s0) and, under it, the rewards of the selected one (r1/s1),
	 * visibleRewards rows from rewardOffset; listFocus tells which part has the cursor.
	 */
	public static void drawAchievementList(Graphics g, boolean listFocus, EquipItem[] items, int count, int first, int sel, int listY, int itemH, int visibleRows, int r0, int s0, int panelH, int visibleRewards, int rewardCount, int rewardOffset, int r1, int s1, int frame) {
		// Every achievement is listed; the count done (visitedFlags) heads the list, and done ones
		// are marked as claimable or claimed (clearedFlags).
		String[] labels = names(items, items.length);
		for (int i = 0; i < labels.length; i++) {
			if (GameLoop.visitedFlags[items[i].itemId]) {
				labels[i] += GameLoop.clearedFlags[items[i].itemId] ? "（已领取）" : "（可领取）";
			}
		}
		// count is written as given; the list below still shows every achievement.
		text(g, "已完成 " + count + "/" + items.length, CENTER_X, listY - 10, 33, MARK);
		drawPanel(g, 20, listY - 6, 320, visibleRows * itemH + 12);
		drawRows(g, labels, first, sel, visibleRows, 26, listY, 300, itemH, r0);
		drawScrollBar(g, first, items.length - visibleRows + 1, 1, 332, listY, visibleRows * itemH, s0);
		if (sel >= 0 && sel < items.length) {
			EquipItem item = items[sel];
			// The reward panel starts 12 px under the list.
			int y = listY + visibleRows * itemH + 12;
			drawPanel(g, 20, y, 320, panelH);
			String[] rewards = new String[rewardCount];
			for (int i = 0; i < rewardCount; i++) {
				int skillCount = item.rewardSkills == null ? 0 : item.rewardSkills.length;
				// Reward i is a stock item while i is below the rewardSkills length; otherwise it
				// is bag item i - skillCount with its count. The caller's rewardCount must not
				// exceed the two lengths together.
				rewards[i] = i < skillCount ? ItemTable.getItem(0, item.rewardSkills[i]).name : ItemTable.getItem(1, item.rewardIds[i - skillCount]).name + "×" + item.rewardCounts[i - skillCount];
			}
			// The reward list marks its top row only while the cursor is in it.
			drawRows(g, rewards, rewardOffset, listFocus ? -1 : rewardOffset, visibleRewards, 26, y + 6, 300, itemH, r1);
			drawScrollBar(g, rewardOffset, rewardCount - visibleRewards + 1, 1, 332, y + 6, panelH - 12, s1);
			if (listFocus && item.tipText != null) {
				g.setColor(TEXT);
				// The selected achievement's tipText scrolls as a marquee at the bottom of the
				// panel while the list holds the cursor.
				drawFixedText(g, item.tipText, 26, y + panelH - rowHeight() - 4, 300, rowHeight(), frame);
			}
		}
	}

	/**
	 * The 七巧花 screen: the flower (anim), the chosen plot, and while gridFocus the items that can
	 * feed it (r0/s0 grid) with the focused one's detail.
	 */
	public static void drawFlowerPanel(Graphics g, AnimationSet anim, boolean gridFocus, EquipItem[] items, int rows, int cols, int[] cursor, int r0, int s0, int plot, int r1, int s1, int frame) {
		drawPanel(g, 20, 10, 320, 170);
		if (anim != null) {
			anim.x = CENTER_X;
			anim.y = 110;
			anim.paint(g);
		}
		// The phase (GameLoop.flowerPhase) and its growth (flowerGrowth of rewardSteps); a full phase
		// (flowerGrowing false) waits for the harvest, and plot browses that phase's reward pool.
		int phase = GameLoop.flowerGrowing ? GameLoop.flowerPhase : GameLoop.flowerPhase - 1;
		// The phase is clamped to 0..3 before it indexes the texts and step counts.
		text(g, GameLoop.skillDescriptions[GameUtils.clampRange(phase, 0, 3)], CENTER_X, 20, 17, TEXT);
		if (GameLoop.flowerGrowing) {
			text(g, "成长度 " + GameLoop.flowerGrowth + "/" + GameLoop.rewardSteps[GameUtils.clampRange(phase, 0, 3)], CENTER_X, 170, 33, MARK);
		} else {
			// Levels past the table's end use its last entry. entry[0] of 2 means gold with
			// entry[1] as the amount; otherwise entry[0] names the ItemTable table and entry[1]
			// the id.
			short[] entry = GameLoop.shopTable[Math.min(GameLoop.flowerLevel, GameLoop.shopTable.length - 1)][phase][plot];
			text(g, "成长度已满，可以收获", CENTER_X, 150, 33, MARK);
			text(g, "可能收获：" + (entry[0] == 2 ? "金钱" + entry[1] : ItemTable.getItem(entry[0], entry[1]).name), CENTER_X, 170, 33, TEXT);
		}
		text(g, "七巧花 " + (GameLoop.flowerLevel + 1) + "级", CENTER_X, 38, 17, MARK);
		// The whole upper panel is one touch area, index 0.
		GameScreen.setTouchArea(r1, 0, 20, 10, 320, 170);
		if (gridFocus) {
			int x = CENTER_X - cols * CELL_SIZE / 2;
			// cursor[0] is the first visible row and cursor[1] the focused item.
			drawGrid(g, items, cursor[0], cursor[1], rows, cols, x, 190, r0, true);
			drawScrollBar(g, cursor[0], Math.max(rows, GameUtils.ceilDiv(items.length, cols)) - rows + 1, 1, x + cols * CELL_SIZE + 6, 190, rows * CELL_SIZE, s0);
			drawTip(g, cursor[1] < items.length ? items[cursor[1]] : null, frame);
		}
	}

	/**
	 * One reward line at x, y wrapped to maxW: type 0 a stock item, 1 a bag item, 2 gold;
	 * returns the number of lines used.
	 */
	public static int drawRewardItem(Graphics g, byte type, short id, int x, int y, int maxW) {
		String label;
		int color = TEXT;
		// Type 2 has no table entry and keeps TEXT as its swatch colour; types 0 and 1 use the
		// item's quality colour.
		if (type == 2) {
			label = "金钱" + id;
		} else {
			EquipItem item = ItemTable.getItem(type == 0 ? 0 : 1, id);
			label = item.name;
			color = colorOf(item);
		}
		// 21 px are reserved for the 16 px swatch and a 5 px gap.
		String[] lines = GameUtils.wrapSplit(label, '|', maxW - 21);
		g.setColor(color);
		g.fillRect(x, y + 2, 16, 12);
		for (int i = 0; i < lines.length; i++) {
			text(g, lines[i], x + 21, y + i * GameScreen.fontHeight, 20, GameLoop.roleColors[0]); // dark on the paper box
		}
		// Callers move down by lines times fontHeight for the next reward.
		return lines.length;
	}

	// ---------------------------------------------------------------- shop, lottery, showcase
	/** Buying or selling qty of max; touch row 0 is minus, row 1 plus (region regionId). */
	public static void drawTradePanel(Graphics g, String title, int qty, int max, int price, int regionId) {
		int y = CENTER_Y - 60;
		drawPanel(g, CENTER_X - 110, y, 220, 120);
		text(g, title, CENTER_X, y + 10, 17, MARK);
		text(g, "-", CENTER_X - 70, y + 50, 3, TEXT);
		text(g, qty + "/" + max, CENTER_X, y + 50, 3, TEXT);
		text(g, "+", CENTER_X + 70, y + 50, 3, TEXT);
		text(g, "总价：" + price, CENTER_X, y + 80, 17, TEXT);
		GameScreen.setTouchArea(regionId, 0, CENTER_X - 100, y + 30, 60, 40);
		GameScreen.setTouchArea(regionId, 1, CENTER_X + 40, y + 30, 60, 40);
	}

	/** A shop/bag grid; with showCursor the selected cell is marked and detailed. */
	public static void drawItemList(Graphics g, EquipItem[] items, int first, int sel, int rows, int cols, boolean showCursor, boolean showPrice, int regionId, int frame) {
		int x = 20;
		drawPanel(g, x - 8, 40, cols * CELL_SIZE + 16, rows * CELL_SIZE + 16);
		drawGrid(g, items, first, sel, rows, cols, x, 48, regionId, showCursor);
		// Price and detail appear only for a selected index inside the item array.
		if (showCursor && sel >= 0 && sel < items.length) {
			if (showPrice) {
				// The price is written under the grid, 22 px past its bottom.
				text(g, "价格：" + items[sel].buyPrice, x, 70 + rows * CELL_SIZE, 20, TEXT);
			}
			drawTip(g, items[sel], frame);
		}
	}

	/** The background widget of the shop screens; dimmed darkens it. */
	public static void drawWidgetOpt(Graphics g, Stage bg, boolean dimmed) {
		// Starts a frame the way drawHud does, clearing the focus mark.
		tipBottom = -1;
		bg.draw(g);
		if (dimmed) {
			// Alpha 0x80 darkens the background by about half.
			fillAlphaRect(g, 0, 0, 360, 360, 0x80000000);
		}
	}

	/** A list of items to buy (rows x cols) and the focused one's price and detail. */
	public static void drawEquipDetail(Graphics g, EquipItem[] items, int rows, int cols, int[] cursor, EquipItem focused, int regionId, int frame) {
		// Always drawn with the cursor and the price; the detail follows the grid selection.
		drawItemList(g, items, cursor[0], cursor[1], rows, cols, true, true, regionId, frame);
	}

	/** Category tabs (tabRegion) over the grid of that category (listRegion). */
	public static void drawCategoryList(Graphics g, String[] tabs, int tab, int tabRegion, EquipItem[] items, int[] cursor, int rows, int cols, int listRegion, int frame) {
		drawTabs(g, tabs, tab, 20, 8, tabRegion);
		drawItemList(g, items, cursor[0], cursor[1], rows, cols, true, true, listRegion, frame);
	}

	/**
	 * Lottery: nine cells (touch index 0..8) drawn face down until revealed; cells[i] is the frame
	 * itemSprite shows for cell i. The picked cell is revealed from state 2, all of them in 3.
	 */
	public static void drawLotteryGrid(Graphics g, int[] cells, int cost, byte state, AnimationSet itemSprite, AnimationSet effect, int picked, int regionId) {
		drawPanel(g, 60, 40, 240, 280);
		text(g, "每次消耗" + cost, CENTER_X, 48, 17, MARK);
		for (int i = 0; i < 9; i++) {
			// Cells are 72 px apart from (75, 80): cell 4 is at (147, 152).
			int x = 75 + i % 3 * 72;
			int y = 80 + i / 3 * 72;
			boolean shown = state == 3 || (state == 2 && i == picked);
			drawPanel(g, x, y, 66, 66);
			if (shown) {
				// One sprite serves every cell: setFrame with run false pins the frame, and draw
				// rather than paint keeps it from ticking.
				itemSprite.setFrame(cells[i], false);
				itemSprite.x = x + 33;
				itemSprite.y = y + 33;
				itemSprite.draw(g, 0, 0);
			} else {
				text(g, "?", x + 33, y + 33, 3, DIM);
			}
			if (i == picked) {
				GameScreen.instance.drawRect(g, x - 2, y - 2, 70, 70, MARK, false);
				// While state is 1 or 2, the effect plays on the picked cell and advances with
				// each paint.
				if (state == 1 || state == 2) {
					effect.x = x + 33;
					effect.y = y + 33;
					effect.paint(g);
				}
			}
			GameScreen.setTouchArea(regionId, i, x, y, 66, 66);
		}
	}

	/** The 14 showcase panels moving left as scroll grows; flags picks a lit or a dark panel. */
	public static void drawScenePanels(Graphics g, boolean[] flags, int[] xs, int[] ys, int scroll) {
		for (int i = 0; i < flags.length; i++) {
			int x = xs[i] - scroll;
			// Panels are 46 px wide, so only those with x between -50 and 360 can show.
			if (x > -50 && x < 360) {
				GameScreen.instance.drawRect(g, x, ys[i], 46, 46, flags[i] ? 0x8A6238 : CELL, true);
				GameScreen.instance.drawBorderArray(g, x, ys[i], 46, 46, GRADIENT_PAIR, false);
			}
		}
	}

	// ---------------------------------------------------------------- battle
	/** The acting hero's card while a command is chosen. */
	public static void drawUnitCard(Graphics g, Hero hero) {
		drawUnitBox(g, hero, 10, 4, 200);
		// Rage is written centred at x 110, on the card's top line.
		text(g, "怒气" + hero.rage + "/" + hero.maxRage, 110, 10, 17, TEXT);
	}

	/** The command buttons 1..6 (touch index = command) and the current command's icon. */
	public static void drawCommandBar(Graphics g, AnimationSet icons, int regionId) {
		for (int i = 1; i < COMMAND_NAMES.length; i++) {
			// Buttons sit 59 px apart from x 3; the sixth spans 298 to 354.
			int x = 3 + (i - 1) * 59;
			drawPanel(g, x, 318, 56, 36);
			text(g, COMMAND_NAMES[i], x + 28, 336, 3, TEXT);
			GameScreen.setTouchArea(regionId, i, x, 318, 56, 36);
		}
		icons.x = CENTER_X;
		icons.y = 290;
		// draw rather than paint: the icon shows its current frame without advancing.
		icons.draw(g, 0, 0);
	}

	/** Name, level, HP and MP of the unit being targeted. */
	public static void drawUnitStatus(Graphics g, Combatant unit) {
		// Heroes are shown on the left, other units on the right.
		drawUnitBox(g, unit, unit instanceof Hero ? 10 : 170, 300, 180);
	}

	// ---------------------------------------------------------------- SDK dialogs
	/**
	 * The billing SDK's message box: title and content, with the soft keys the SDK asks for
	 * (leftKey / rightKey non-zero); wait keeps it up until a key is pressed.
	 */
	public static void showMessage(Graphics g, String title, String content, int leftKey, int rightKey, boolean wait) {
		String[] lines = GameUtils.wrapSplit(content == null ? "" : content, '|', 280);
		int h = (lines.length + 1) * rowHeight() + 50;
		int y = CENTER_Y - h / 2;
		drawPanel(g, 30, y, 300, h);
		text(g, title, CENTER_X, y + 10, 17, MARK);
		for (int i = 0; i < lines.length; i++) {
			text(g, lines[i], 40, y + 14 + (i + 1) * rowHeight(), 20, TEXT);
		}
		if (leftKey != 0) {
			text(g, "确定", 36, y + h - 8, 36, MARK);
		}
		if (rightKey != 0) {
			text(g, "返回", 324, y + h - 8, 40, MARK);
		}
		// The box is flushed right after drawing, and with wait set the call then blocks in
		// GameLoop.waitForKey.
		GameScreen.instance.flush();
		if (wait) {
			GameLoop.waitForKey();
		}
	}

	/** Shows a server answer; its lines ('\n') become dialog lines ('|'). */
	public static void showResult(String reply) {
		// Dialog text breaks at '|', so the server's line breaks are turned into it.
		BattleScreen.showMessage(reply.replace('\n', '|'));
	}

	// ---------------------------------------------------------------- online duel / ranking
	/** The party's score: the power total the scripts read as value 32. */
	private static int partyScore() {
		return GameLoop.playScreen.readValue(32);
	}

	/**
	 * One request to the ranking server at the JAD's RankHost: POST body (UTF-8 lines) to path;
	 * returns the answer text, or null when the server cannot be reached or refuses.
	 */
	private static String request(String path, String body) {
		String reply = null;
		HttpConnection connection = null;
		// connecting stays raised for the whole request and is cleared in finally, even when the
		// request fails.
		GameScreen.connecting = true;
		try {
			// The host comes from the RankHost property; the call blocks until the server answers
			// or the connection fails.
			connection = (HttpConnection) Connector.open("http://" + GameMIDlet.config.get("RankHost") + path);
			connection.setRequestMethod(HttpConnection.POST);
			byte[] data = body.getBytes("UTF-8");
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// The body is sent as UTF-8, and its byte length, not its character count, goes in
			// Content-Length.
			connection.setRequestProperty("Content-Length", "" + data.length);
			OutputStream out = connection.openOutputStream();
			out.write(data);
			out.close();
			// Any status other than 200 leaves reply null.
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				InputStream in = connection.openInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int b;
				// Reads byte by byte to the end of the stream, then decodes the whole answer as
				// UTF-8 at once, so multi-byte characters are not split.
				while ((b = in.read()) != -1) {
					buffer.write(b);
				}
				in.close();
				reply = new String(buffer.toByteArray(), "UTF-8");
			}
		} catch (IOException e) {
			// An IOException anywhere is reported as null, the failure value.
			reply = null;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
			GameScreen.connecting = false;
		}
		return reply;
	}

	/**
	 * Logs in with myName (an empty name gets one from the server, kept in myName and saved with
	 * the game). The outcome is shown when it is a failure or the first success.
	 */
	public static void refreshLogin() {
		String reply = request("/login", myName);
		// A new instance replaces the last one on every call.
		network = new BattleUi();
		// A non-empty answer counts as success and becomes the player's name.
		network.loginOk = reply != null && reply.length() > 0;
		if (network.loginOk) {
			myName = reply;
		}
		// Clears any earlier server text.
		serverReply = null;
		// Example: a success while loggedIn is already true queues nothing, while a failure is
		// always queued.
		replyPending = !network.loginOk || !loggedIn;
	}

	/** Uploads the party's score under myName; the answer is shown. */
	public static void uploadScore() {
		if (network == null || !network.loginSucceeded()) {
			// Without a working login, this call only logs in; the upload needs another call.
			refreshLogin();
		} else {
			myScore = partyScore();
			// Body: the name, a newline, then the score.
			serverReply = request("/upload", myName + "\n" + myScore);
			replyPending = true;
		}
	}

	/** Fetches the other players from the server and lets the player pick the opponent. */
	public static void openRankMenu() {
		if (network == null || !network.loginSucceeded()) {
			refreshLogin();
			return;
		}
		String reply = request("/list", myName);
		if (reply == null) {
			serverReply = null;
			replyPending = true;
			return;
		}
		// One "name score" line per opponent; an empty answer splits into one empty line.
		String[] lines = GameUtils.splitPipe(reply.replace('\n', '|'));
		if (lines[0].length() == 0) {
			serverReply = "暂无对手";
			replyPending = true;
			return;
		}
		// A negative choice keeps the previously chosen opponent.
		int choice = BattleScreen.selectFromMenu(0, lines, CENTER_X, CENTER_Y, GameScreen.anchorMiddle, false, true);
		if (choice >= 0) {
			// fight works out myScore and enemyStronger when the duel starts
			int cut = lines[choice].lastIndexOf(' ');
			enemyName = lines[choice].substring(0, cut);
			enemyScore = Integer.parseInt(lines[choice].substring(cut + 1).trim());
		}
	}

	/**
	 * Runs the duel with the chosen opponent: the enemy side mirrors the party, scaled by
	 * enemyScore / myScore (BattleManager.copyUnitStats). challenger marks the player as the one
	 * who challenges (iAmUnderdog).
	 */
	public static void fight(boolean challenger) {
		// With no opponent chosen, a message is queued instead of a duel.
		if (enemyName.length() == 0) {
			serverReply = "请先选择对手";
			replyPending = true;
			return;
		}
		myScore = partyScore();
		// Recomputed here, so the comparison uses the party's power at the moment of the fight.
		enemyStronger = enemyScore > myScore;
		iAmUnderdog = challenger;
		inBattle = true;
		// startBattle returns only when the duel ends, so inBattle is true exactly while it runs.
		int result = new BattleManager().startBattle(DUEL_FORMATION, BattleManager.FLAG_BIT_1024, 0);
		// Cleared as soon as the duel returns; battleWon keeps its outcome.
		inBattle = false;
		battleWon = result == BattleManager.RESULT_WIN;
	}

	/** Asks the server for the player's points and rank; the answer is shown. */
	public static void openScoreShop() {
		if (network == null || !network.loginSucceeded()) {
			refreshLogin();
		} else {
			// The same login rule as uploadScore: without a login, this call only logs in.
			serverReply = request("/points", myName);
			replyPending = true;
		}
	}
}
