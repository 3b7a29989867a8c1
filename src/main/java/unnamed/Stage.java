/*
 * Runs one map stage as a blocking, frame-paced loop. loadStage reads a packed stage record,
 * loadLevel builds the tile map, sprite images and party chain, and run alternates input,
 * per-frame events, actor updates and drawing at 80 ms a frame until running is cleared. Script
 * data is a stream of shorts read through scriptCode and scriptPos by nextWord and nextValue;
 * runCommand dispatches opcodes, evalCondition reads nested conditions, and pushScript/popScript
 * save the cursor around nested event blocks and cutscenes. playScript replays keyframed actor
 * tracks and fires commands at marked keyframes. Weather particles live in static arrays shared by
 * every Stage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.enhance.MIDPHelper;

public class Stage {
	public static final int KIND_ONE = 1;

	public static final int KIND_TWO = 2;

	public static final int KIND_THREE = 3;

	public static final int KIND_FOUR = 4;

	public static final int KIND_FIVE = 5;

	public static final int KIND_SIX = 6;

	public static final short CAMERA_SPEED = 120;

	public static final short CAMERA_STEP = 20;

	/**
	 * Length of the shared particle arrays. Snow moves and draws all 120 entries, while rain uses
	 * only the first rainCount.
	 */
	private static final int PARTICLE_COUNT = 120;

	public static final byte FRAME_DELAY = 40;

	public static final byte FRAME_STEP = 10;

	public static final int FLAG_NONE = 0;

	public static final int FLAG_SHAKE = 16384;

	public static final int FLAG_FLASH = 8192;

	public static final int FLAG_FADE = 4096;

	public static final int FLAG_RAIN = 4;

	public static final int MODE_IDLE = 0;

	public static final int MODE_WALK = 1;

	public static final int MODE_RUN = 2;

	public static final int STATE_NONE = 0;

	public static final int STATE_ONE = 1;

	public static final int STATE_TWO = 2;

	public static final int STATE_THREE = 3;

	public static final int STATE_FOUR = 4;

	public static final int STATE_FIVE = 5;

	public static final int DIR_NONE = 0;

	public static final int DIR_UP = 1;

	public static final int DIR_DOWN = 2;

	public static final int DIR_LEFT = 3;

	public static final int DIR_RIGHT = 4;

	public static final int DIR_FIVE = 5;

	public static final int LAYER_NONE = 0;

	static final int MIN_GAP = 10;

	static final int LEVEL_LIMIT = 3;

	static final int TEXT_LIMIT = 20;

	public static final int SPRITE_NONE = 0;

	public static final int SPRITE_SOLID = 32768;

	public static final int SPRITE_ONE = 1;

	public static final int SPRITE_FIVE = 5;

	public static final int ACT_NONE = 0;

	public static final int ACT_ONE = 1;

	public static final int ACT_TWO = 2;

	public static final int ACT_THREE = 3;

	public static final int BYTE_MASK = 255;

	public static final int ACT_LIMIT = 3;

	public static final int SPRITE_HALF = 32768;

	public static final byte TYPE_THREE = 3;

	public static final byte TYPE_FOUR = 4;

	public static final int VAR_ONE = 1;

	public static final int VAR_TWO = 2;

	public static final int VAR_THREE = 3;

	public static final byte SIDE_NONE = 0;

	public static final byte SIDE_LEFT = 1;

	public static final byte SIDE_RIGHT = 2;

	public int width;

	public int height;

	public int originX;

	public int originY;

	public TileMap map;

	public int targetX;

	public int targetY;

	public long[] sheetFlags;

	public byte[] zoneLayers;

	public String[] strings;

	public SpriteImage[] images;

	public String name;

	public int mapId;

	/**
	 * Left at Integer.MAX_VALUE until loadLevel finds a map. It then becomes the map's width in
	 * pixels, tile count times tile width.
	 */
	public int mapWidth = Integer.MAX_VALUE;

	public int mapHeight = Integer.MAX_VALUE;

	public int tickCount = 0;

	public boolean running = true;

	/**
	 * Both images are fetched each time a Stage is constructed. Field initializers run in
	 * declaration order, so hudImage is assigned before hudWidth and hudHalfHeight are derived
	 * from it.
	 */
	private Image cursorImage = GameUtils.loadImageSet2("/u_37.png");

	private Image hudImage = GameUtils.loadImageSet2("/ui_47.png");

	private final int hudWidth = this.hudImage.getWidth();

	private final int hudHalfHeight = (this.hudImage.getHeight() >> 1);

	private static int particleCountdown;

	private static int particleTimer;

	private static int[] particleX = new int[PARTICLE_COUNT];

	private static int[] particleY = new int[PARTICLE_COUNT];

	private static int[] particleSize = new int[PARTICLE_COUNT];

	private static int[] particleDx = new int[PARTICLE_COUNT];

	private static byte[] particleKind = new byte[PARTICLE_COUNT];

	/**
	 * Static, so once the first snow draw has seeded the particles, later stages reuse those
	 * positions without reseeding. The seeding call itself draws nothing.
	 */
	private static boolean snowReady = false;

	private static boolean rainReady = false;

	/**
	 * When false, snow and rain are still drawn each frame but their positions and timers are
	 * frozen.
	 */
	static boolean animating = true;

	/**
	 * Number of rain particles seeded and drawn. It must stay at or below PARTICLE_COUNT, because
	 * it indexes the shared arrays directly.
	 */
	static int rainCount = 20;

	public static int currentSlot = -1;

	private final int centerX = 180;

	private final int bannerY = 354;

	private final int borderWidth = 0;

	/**
	 * Height in pixels of the black bars drawn at the top and bottom of the view. transitionIn
	 * grows it to height / 6 and transitionOut shrinks it to 0. drawTitle hides the name banner
	 * while it is positive.
	 */
	public int letterboxSize = 0;

	/**
	 * Counts 0 to 67 while the name banner is showing. drawTitle advances it once per drawn frame,
	 * and command 71 restarts it.
	 */
	public int bannerFrame = 0;

	public boolean bannerShowing = false;

	public boolean fadeDone = false;

	public boolean effectsOn = false;

	/**
	 * Bit set read by drawEffects, and applied only while effectsOn is true. 0x1 blacks out the
	 * view, 0x2 rain, 0x4 snow, 0x8 actors over black, 0x10 and 0x20 battle particles, 0x40 a
	 * dimming layer. Commands 34 and 35 set and clear single bits.
	 */
	public int effectMask = 0;

	private boolean showSpeedEffect = false;

	/**
	 * Set by command 93. Of these shake fields, drawEffects tests only shakeOn here.
	 */
	public boolean shakeOn = false;

	public int shakeAmount = 0;

	public int shakeStep = 0;

	public int shakeTotal = 0;

	public int shakeCount = 0;

	/**
	 * Background shake, set by BattleScreen.runRewardShowcase: each draw moves the view by up to
	 * the amplitudes until effectFrame reaches effectDuration.
	 */
	public boolean effectEnabled = false;

	public int effectDuration = 0;

	public int effectAmplitudeX = 0;

	public int effectAmplitudeY = 0;

	public int effectFrame = 0;

	/**
	 * Pixels the camera moves per axis on each updateCamera call while it eases toward the target.
	 * This only matters when followCamera is true and the first frame has passed.
	 */
	public int scrollSpeed = 8;

	/**
	 * minX, maxX, minY and maxY bound every origin written by setCameraPos. loadLevel narrows maxX
	 * and maxY to the map size minus the view size.
	 */
	public int minX = 0;

	public int maxX = Integer.MAX_VALUE;

	public int minY = 0;

	public int maxY = Integer.MAX_VALUE;

	/**
	 * Makes the first updateCamera jump straight to the target instead of easing toward it.
	 */
	public boolean firstFrame = true;

	public boolean followCamera = false;

	/**
	 * Current frame of the running cutscene. playScript passes it to runTracks and then increments
	 * it, and a pending jump overwrites it.
	 */
	public int scriptFrame = -1;

	/**
	 * True when no cutscene is running. The primary track sets it once it passes its last
	 * keyframe, and drawHint only draws while it is true.
	 */
	public boolean scriptDone = true;

	/**
	 * Frame to jump to in the running cutscene, or -1 for none. Commands 84 and 85 set it, and
	 * only playScript reads it, at the start of its next frame.
	 */
	public int pendingJump = -1;

	/**
	 * When true, the command loops in runBlock and in command 4 stop early. Command 36 sets it,
	 * and runEvent clears it before each matching block.
	 */
	public boolean commandsStopped = true;

	/**
	 * Saved scriptCode arrays, with the matching cursor positions kept in posStack at the same
	 * depth. Each runEvent match and each playScript pushes one entry, so at most 8 can be nested.
	 */
	public short[][] scriptStack = new short[8][];

	public int[] posStack = new int[8];

	public byte stackDepth = 0;

	/**
	 * stateOne through stateNine are read by readValue indexes 1 to 9. Each starts at -1.
	 */
	public int stateOne = -1;

	public int stateTwo = -1;

	public int stateThree = -1;

	public int stateFour = -1;

	public int stateFive = -1;

	public int stateSix = -1;

	public int stateSeven = -1;

	public int stateEight = -1;

	public int stateNine = -1;

	/**
	 * Allocated 10 entries longer than the count in the file. spawnActor can then append copies
	 * before it has to grow the array.
	 */
	public AnimationSet[] actors;

	/**
	 * Scratch list that sortActors rebuilds on every draw. It holds only actors that are both
	 * active and on screen.
	 */
	public AnimationSet[] visibleActors;

	public int visibleCount;

	/**
	 * The first drawCount entries are drawable actors sorted by ascending y. drawActors and the
	 * 0x8 effect walk them in this order.
	 */
	public AnimationSet[] drawOrder;

	public int drawCount;

	public int actorCount;

	/**
	 * The actor the camera centers on. setFocusActor moves the old value into previousFocus, and
	 * playScript restores that value when a cutscene ends.
	 */
	public AnimationSet focusActor;

	public AnimationSet previousFocus;

	public AnimationSet mainActor;

	/**
	 * Indexed by party member id, so refreshActorList can only place members whose ids are 0 to 3.
	 */
	public AnimationSet[] memberActors = new AnimationSet[4];

	public AnimationSet lastActor = null;

	/**
	 * scripts[i] holds the tracks of cutscene i, and scriptCommands[i] holds the command stream
	 * that those tracks' keyframes consume in order.
	 */
	public short[][][] scripts;

	public short[][] currentScript;

	public short[][] scriptCommands;

	/**
	 * eventIds[t] lists the event ids that trigger eventBlocks[t]. Both arrays are indexed by
	 * table.
	 */
	public byte[][] eventIds;

	public short[][] eventBlocks;

	/**
	 * The command stream being read, with scriptPos as the cursor. nextWord reads at scriptPos and
	 * advances it, so every operand must be consumed in order.
	 */
	public short[] scriptCode;

	public int scriptPos;

	/**
	 * Draws the stage name banner only when the view is not blacked out and no letterbox is
	 * showing. Frames 0 to 27 pass their own value, frames 28 to 40 hold at 27, and frames 41 to
	 * 67 pass 67 minus the frame, so frame 50 draws at 17. The counter advances only on frames
	 * that actually draw, and the banner hides itself after frame 67.
	 */
	private void drawTitle(Graphics g) {
		if ((this.effectMask & 0x1) == 0 && this.letterboxSize <= 0 &&
				this.bannerShowing) {
			String title = this.name;
			if (this.bannerFrame <= 27) {
				BattleScreen.drawNameBanner(g, title, this.bannerFrame);
			} else if (this.bannerFrame > 40) {
				BattleScreen.drawNameBanner(g, title, 67 - this.bannerFrame);
			} else {
				BattleScreen.drawNameBanner(g, title, 27);
			}
			this.bannerFrame++;
			if (this.bannerFrame > 67) {
				this.bannerShowing = false;
				this.bannerFrame = 0;
			}
		}
	}

	/**
	 * Stage records are grouped ten per resource file. A file starts with an unsigned short entry
	 * count and then one int offset per entry. Because skipBytes runs after the whole offset table
	 * has been read, each offset is measured from the end of that table. Failures are rethrown as
	 * RuntimeException, and the stream is always closed.
	 */
	public static Stage loadStage(int stageId, int width, int height) {
		BattleScreen.drawLoadingFrame(10);
		BattleScreen.clearCaches();
		GameUtils.resetImageSet(1);
		GameUtils.gcAndSleep(100);
		GameLoop.hintIndex = GameUtils.randomRange(0, GameLoop.hintTexts.length - 1);
		BattleScreen.drawLoadingFrame(15);
		Stage stage = new Stage();
		DataInputStream dataInputStream = null;
		try {
			// For stage id 23 this opens /s2 and picks entry 23 % 10 - 1 = 2. An id that is a
			// multiple of 10 gives entry -1, which matches nothing, so the offset stays 0 and the
			// first record is read.
			int fileIndex = stageId / 10;
			dataInputStream = new DataInputStream(MIDPHelper.b("/s".getClass(),
					new StringBuffer().append("/s").append(fileIndex).toString()));
			int entryCount = dataInputStream.readUnsignedShort();
			int entry = 0;
			int offset = 0;
			while (entry < entryCount) {
				int entryOffset = dataInputStream.readInt();
				if (entry == stageId % 10 - 1) {
					offset = entryOffset;
				}
				entry++;
			}
			// Skips from the end of the offset table to the chosen record.
			dataInputStream.skipBytes(offset);
			BattleScreen.drawLoadingFrame(20);
			stage.readData(dataInputStream);
			// width and height are set only after readData, so readData cannot use them.
			// loadLevel, which runs next, does use them.
			stage.width = width;
			stage.height = height;
		} catch (Exception e) {
			// a stage whose data cannot be read is not loaded; runPlaying reports the error
			throw new RuntimeException(e.toString());
		} finally {
			try {
				// If opening the resource failed, dataInputStream is still null. The
				// NullPointerException from this close is then swallowed by the empty catch.
				dataInputStream.close();
			} catch (Exception e) {
			}
		}
		stage.loadLevel();
		BattleScreen.drawLoadingFrame(99);
		// The last zone is pinned to the second-to-last map layer, whatever the file said. A stage
		// with no zone or no map has nothing to pin.
		if (stage.zoneLayers.length > 0 && stage.map != null) {
			stage.zoneLayers[stage.zoneLayers.length - 1] = (byte) (stage.map.layers.length - 2);
		}
		// Must run after loadLevel, because it reads strings and actor params and sets actions on
		// actors whose images are already bound.
		stage.applyFlags();
		return stage;
	}

	/**
	 * Snow particles are kept in world coordinates. The first call only seeds them and returns
	 * without drawing. Each later call moves every particle 1 pixel down and by its dx (-1, 0 or
	 * 1) sideways, wraps it back into the view rectangle at the current origin, and draws a single
	 * white pixel at its screen position.
	 */
	private void drawSnow(Graphics g) {
		Random random = new Random();
		if (!Stage.snowReady) {
			initParticles();
			for (int i = 0; i < PARTICLE_COUNT; i++) {
				// Random.nextInt() % 100 ranges from -99 to 99. The seeds can therefore start up
				// to one view width to the left of originX, and the wrap below brings them into
				// view on the next frame.
				particleX[i] = (random.nextInt() % 100 * this.width / 100
						+ this.originX);
				particleY[i] = (random.nextInt() % 100 * this.height / 100
						+ this.originY);
				particleDx[i] = random.nextInt() % 2;
				particleKind[i] = (byte) (random.nextInt() % 2);
			}
			Stage.snowReady = true;
		} else {
			g.setColor(255, 255, 255);
			if (Stage.animating) {
				if (Stage.particleTimer > 1) {
					Stage.particleTimer--;
				} else {
					Stage.particleTimer = random.nextInt() % 8 + 20;
					Stage.particleCountdown = random.nextInt() % 2;
					while (Stage.particleCountdown == 0) {
						Stage.particleCountdown = random.nextInt() % 2;
					}
				}
			}
			for (int i = 0; i < PARTICLE_COUNT; i++) {
				if (Stage.animating) {
					particleX[i] += particleDx[i];
					particleY[i]++;
					// Wraps within the view as it stands now. With width 360 and originX 100, x 99
					// becomes (99 - 100 + 360) % 360 + 100 = 459, the right edge. When the camera
					// moves, particles stay spread across the new view.
					particleX[i] = ((particleX[i] - this.originX + this.width) % this.width + this.originX);
					particleY[i] = ((particleY[i] - this.originY + this.height) % this.height + this.originY);
				}
				if (particleKind[i] != 0) {
					g.drawLine(particleX[i] - this.originX,
							particleY[i] - this.originY, particleX[i] - this.originX,
							particleY[i] - this.originY);
				} else {
					g.fillRect(particleX[i] - this.originX, particleY[i] - this.originY,
							1, 1);
				}
			}
		}
	}

	/**
	 * Rain uses the first rainCount particles. As with snow, the first call only seeds them. Each
	 * seed starts at world x i * 8 and is not offset by originX, so the first wrap folds it into
	 * the view. Kind 0 drops move 5 down and 3 left and draw as a 1-pixel slant. Every other kind
	 * moves 7 down and 5 left and draws a 7-by-13 streak.
	 */
	private void drawRain(Graphics g) {
		Random random = new Random();
		if (!Stage.rainReady) {
			initParticles();
			for (int i = 0; i < Stage.rainCount; i++) {
				particleX[i] = i * 8;
				particleY[i] = (random.nextInt() % 100 * this.height / 100
						+ this.originY);
				particleSize[i] = 10 + random.nextInt() % 6;
				particleDx[i] = Math.abs(3 + random.nextInt() % 5);
				// nextInt() % 6 yields -5 to 5. Only the value 0 selects the short drop, so most
				// particles become long streaks.
				particleKind[i] = (byte) (random.nextInt() % 6);
			}
			Stage.rainReady = true;
		} else {
			g.setColor(15132390);
			if (Stage.animating && Stage.particleTimer <= 1) {
				Stage.particleTimer = random.nextInt() % 80 + 20;
				Stage.particleCountdown = Math.abs(random.nextInt() % 5);
			}
			for (int i = 0; i < Stage.rainCount; i++) {
				if (Stage.animating) {
					if (particleKind[i] == 0) {
						particleY[i] += 5;
						particleX[i] -= 3;
					} else {
						particleY[i] += 7;
						particleX[i] -= 5;
					}
					particleY[i] = ((particleY[i] - this.originY + this.height)
							% this.height + this.originY);
					particleX[i] = ((particleX[i] - this.originX + this.width)
							% this.width + this.originX);
					int roll = random.nextInt() % 10;
					if (roll > 8) {
						particleDx[i]++;
					}
					if (roll < 2) {
						particleDx[i]--;
					}
					if (particleDx[i] < 0) {
						particleDx[i] = 0;
					}
					if (particleDx[i] > 5) {
						particleDx[i] = 4;
					}
				}
				if (particleKind[i] == 0) {
					g.drawLine(particleX[i] - this.originX,
							particleY[i] - this.originY,
							particleX[i] - this.originX - 1,
							particleY[i] - this.originY + 1);
				} else {
					g.drawLine(particleX[i] - this.originX,
							particleY[i] - this.originY,
							particleX[i] - this.originX - 7,
							particleY[i] - this.originY + 13);
				}
			}
		}
	}

	/**
	 * Tests only particleX, so the five arrays are treated as allocated together.
	 */
	private void initParticles() {
		if (Stage.particleX == null) {
			Stage.particleX = new int[PARTICLE_COUNT];
			Stage.particleY = new int[PARTICLE_COUNT];
			Stage.particleSize = new int[PARTICLE_COUNT];
			Stage.particleDx = new int[PARTICLE_COUNT];
			Stage.particleKind = new byte[PARTICLE_COUNT];
		}
	}

	/**
	 * Shows the cursor image at the bottom-left corner outside cutscenes, unless the view is
	 * blacked out by effect bit 0x1. The key text appears only after the guide is finished,
	 * bottom-centered at 180, 354, the same values as centerX and bannerY.
	 */
	private void drawHint(Graphics g) {
		if (this.scriptDone && (!this.effectsOn || (this.effectMask & 0x1) == 0)) {
			GameLoop.canvas.drawImage(this.cursorImage, GameScreen.combineFlags(false, false), 0, 360,
					GameScreen.anchorBottomLeft);
			if (GameLoop.guideFinished) {
				GameLoop.canvas.drawGlyphStringColor(g, "C键七巧花", 180, 354, 16182534, GameScreen.anchorBottomCenter);
			}
		}
	}

	/**
	 * In tile mode all layers are drawn first and actors then go on top zone by zone. Otherwise
	 * each zone's actors are drawn right after the layer whose index equals that zone's layer,
	 * so later layers can cover them. With no zones, every actor counts as zone 0 and is drawn
	 * after all layers. A stage without a map draws only its actors, zone by zone.
	 */
	public void drawMap(Graphics g) {
		if (this.map == null || this.map.tileMode) {
			if (this.map != null) {
				this.map.drawTiles(g, 0, this.map.layerCount - 1);
			}
			if (this.zoneLayers.length == 0) {
				drawActors(g, 0);
			}
			for (int i = 0; i < this.zoneLayers.length; i++) {
				drawActors(g, i);
			}
		} else {
			for (int layer = 0; layer < this.map.layerCount; layer++) {
				this.map.drawLayer(g, layer);
				for (int zone = 0; zone < this.zoneLayers.length; zone++) {
					if (this.zoneLayers[zone] == layer) {
						drawActors(g, zone);
					}
				}
			}
			if (this.zoneLayers.length == 0) {
				drawActors(g, 0);
			}
		}
		GameScreen.saveClip(g, 0, 0, 360, 360);
	}

	/**
	 * Draws nothing while letterboxSize is 0. Otherwise it fills one bar of that height at the top
	 * and one at the bottom, across the full stage width.
	 */
	public void drawLetterbox(Graphics g) {
		if (this.letterboxSize > 0) {
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.letterboxSize);
			g.fillRect(0, this.height - this.letterboxSize, this.width, this.letterboxSize);
		}
	}

	/**
	 * Each effect paints over the ones before it, in bit order. Bit 0x1 blacks out the view first,
	 * so rain or snow then falls on black. Bit 0x8 clears to black and redraws only actors whose
	 * zone is below zoneLayers.length, which hides the map. Bit 0x40 tiles a 16-pixel translucent
	 * image across 360 by 360 when translucency is on, and otherwise falls back to a canvas
	 * drawRect.
	 */
	public void drawEffects(Graphics g) {
		if (this.shakeOn) {
			BattleScreen.drawCornerShake(g);
		}
		if (this.showSpeedEffect) {
			BattleScreen.drawSpeedEffect();
		}
		if (this.effectsOn) {
			if ((this.effectMask & 0x1) != 0) {
				g.setColor(0);
				g.fillRect(0, 0, this.width, this.height);
			}
			if ((this.effectMask & 0x2) != 0) {
				drawRain(g);
			}
			if ((this.effectMask & 0x4) != 0) {
				drawSnow(g);
			}
			if ((this.effectMask & 0x8) != 0) {
				g.setColor(0);
				g.fillRect(0, 0, 360, 360);
				for (int zone = 0; zone < this.zoneLayers.length; zone++) {
					for (int n = 0; n < this.drawCount; n++) {
						AnimationSet actor = this.drawOrder[n];
						if (actor != null && actor.zone == zone) {
							actor.draw(g, -this.originX, -this.originY);
						}
					}
				}
			}
			if ((this.effectMask & 0x10) != 0) {
				BattleScreen.drawParticles(g);
			}
			if ((this.effectMask & 0x20) != 0) {
				BattleScreen.drawParticles(g);
			}
			if ((this.effectMask & 0x40) != 0) {
				if (BattleScreen.isTranslucentOn()) {
					Image image = GameUtils.createColorImage(1711276032, 0, 16, 16);
					for (int x = 0; x < 360; x += 16) {
						for (int y = 0; y < 360; y += 16) {
							g.drawImage(image, x, y, GameScreen.anchorTopLeft);
						}
					}
				} else {
					GameLoop.canvas.drawRect(g, 0, 0, 360, 360, 0, true);
				}
			}
		}
	}

	/**
	 * Ops 0 to 3 are add, subtract, multiply and integer divide, and any other op adds. applyOp(7,
	 * 3, 2) returns 3. A right operand of 0 with op 3 throws ArithmeticException.
	 */
	public int applyOp(int left, int op, int right) {
		int result = left;
		switch (op) {
			case 0 -> result = left + right;
			case 1 -> result = left - right;
			case 2 -> result = left * right;
			case 3 -> result = left / right;
			default -> result = left + right;
		}
		return result;
	}

	/**
	 * Blocks while the bars grow 2 pixels per 60 ms step, with the whole scene redrawn and flushed
	 * each step. A 360-pixel view ends at 60 pixels after 30 steps. When the view is blacked out,
	 * the bars jump straight to height / 6 with no animation.
	 */
	public void transitionIn(Graphics graphics) {
		this.letterboxSize = 0;
		if ((this.effectMask & 0x1) != 0) {
			this.letterboxSize = this.height / 6;
		} else {
			while (this.letterboxSize < this.height / 6) {
				this.letterboxSize += 2;
				if (this.letterboxSize > this.height / 6) {
					this.letterboxSize = this.height / 6;
				}
				draw(graphics);
				GameLoop.canvas.flush();
				GameLoop.spinWait(60L);
			}
		}
	}

	/**
	 * Mirrors transitionIn, shrinking the bars 2 pixels per 60 ms step down to 0. With the view
	 * blacked out, it clears them at once.
	 */
	public void transitionOut(Graphics graphics) {
		if ((this.effectMask & 0x1) != 0) {
			this.letterboxSize = 0;
		} else {
			while (this.letterboxSize > 0) {
				this.letterboxSize -= 2;
				if (this.letterboxSize < 0) {
					this.letterboxSize = 0;
				}
				draw(graphics);
				GameLoop.canvas.flush();
				GameLoop.spinWait(60L);
			}
		}
	}

	/**
	 * Draws straight onto GameLoop.graphics and does not flush. The text only shows once something
	 * else flushes the canvas.
	 */
	public void showMessage(int x, int y, String text,
			String spacing) {
		BattleScreen.drawSpacedText(GameLoop.graphics, text, x, y,
				spacing,
				100);
	}

	/**
	 * Activates, enables and marks the actor on screen, starts the given action, and records the
	 * old position in prevX and prevY. For the main actor, states below 8 reset it to global mode
	 * 0 in zone 1 and rebuild the party chain. States 8 and up switch to global mode 2, force
	 * action state 8 and move it to lastZone, the highest zone index.
	 */
	public void moveActor(AnimationSet actor, int state, int x,
			int y) {
		if (actor != null) {
			actor.active = true;
			actor.enabled = true;
			actor.onScreen = true;
			actor.setAction(state, true);
			actor.prevX = actor.x;
			actor.prevY = actor.y;
			actor.x = x;
			actor.y = y;
			if (actor == this.mainActor) {
				if (state < 8) {
					actor.resetAction();
					AnimationSet.globalMode = 0;
					actor.zone = 1;
					refreshActorList();
				} else {
					AnimationSet.globalMode = 2;
					this.mainActor.actionState = 8;
					this.mainActor.zone = AnimationSet.lastZone;
				}
			}
		}
	}

	/**
	 * One frame of the scene, skipped entirely once running is false. The random shake offset is
	 * written into originX and originY through setCameraPos, so it is clamped to the camera bounds
	 * and only shifts one way at a map edge. The letterbox is drawn last, so it covers effects
	 * too.
	 */
	public void draw(Graphics g) {
		if (this.running) {
			updateCamera();
			if (this.effectEnabled && this.effectFrame < this.effectDuration) {
				setCameraPos(this.originX + GameUtils.randomRange(-this.effectAmplitudeX, this.effectAmplitudeX),
						this.originY + GameUtils.randomRange(-this.effectAmplitudeY, this.effectAmplitudeY));
				this.effectFrame++;
			}
			sortActors();
			drawMap(g);
			drawHint(g);
			drawEffects(g);
			drawLetterbox(g);
		}
	}

	/**
	 * Record order: name, map id, flags, zone layers, strings, actors, script tracks, script
	 * command blocks, then event tables. The counts for flags, zones, tracks and event keys
	 * are signed bytes, so a value above 127 reads as negative and fails the allocation.
	 */
	public void readData(DataInputStream dataInputStream) throws IOException {
		this.name = dataInputStream.readUTF();
		this.mapId = dataInputStream.readShort();
		byte flagCount = dataInputStream.readByte();
		this.sheetFlags = new long[flagCount];
		for (int i = 0; i < flagCount; i++) {
			this.sheetFlags[i] = dataInputStream.readLong();
		}
		BattleScreen.drawLoadingFrame(25);
		byte zoneCount = dataInputStream.readByte();
		this.zoneLayers = new byte[zoneCount];
		for (int i = 0; i < zoneCount; i++) {
			this.zoneLayers[i] = dataInputStream.readByte();
		}
		// The highest zone index, or -1 for a stage with no zones. moveActor uses it for the main
		// actor in mode 2.
		AnimationSet.lastZone = this.zoneLayers.length - 1;
		BattleScreen.drawLoadingFrame(30);
		short stringCount = dataInputStream.readShort();
		this.strings = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			this.strings[i] = dataInputStream.readUTF();
		}
		BattleScreen.drawLoadingFrame(35);
		short actorTotal = dataInputStream.readShort();
		this.actorCount = actorTotal;
		// All three actor arrays get 10 spare slots, so spawnActor can append before it needs to
		// grow them.
		this.actors = new AnimationSet[actorTotal + 10];
		this.visibleActors = new AnimationSet[actorTotal + 10];
		this.drawOrder = new AnimationSet[actorTotal + 10];
		for (int i = 0; i < actorTotal; i++) {
			this.actors[i] = new AnimationSet(this);
			this.actors[i].readState(dataInputStream);
			// The id is the array index. updateActors and scripts match actors against track[0] by
			// this id.
			this.actors[i].id = (short) i;
		}
		BattleScreen.drawLoadingFrame(45);
		short scriptCount = dataInputStream.readShort();
		this.scripts = new short[scriptCount][][];
		for (int i = 0; i < scriptCount; i++) {
			byte trackCount = dataInputStream.readByte();
			this.scripts[i] = new short[trackCount][];
			for (int track = 0; track < trackCount; track++) {
				// Each length is stored in bytes and halved into a count of shorts, so a stored 10
				// reads 5 shorts.
				int length = dataInputStream.readShort() >> 1;
				this.scripts[i][track] = new short[length];
				for (int n = 0; n < length; n++) {
					this.scripts[i][track][n] = dataInputStream
							.readShort();
				}
			}
		}
		BattleScreen.drawLoadingFrame(47);
		// One command stream per cutscene, read only after all cutscene tracks. Cutscene i's
		// keyframe markers consume scriptCommands[i].
		this.scriptCommands = new short[scriptCount][];
		for (int i = 0; i < scriptCount; i++) {
			int length = dataInputStream.readShort() >> 1;
			this.scriptCommands[i] = new short[length];
			for (int n = 0; n < length; n++) {
				this.scriptCommands[i][n] = dataInputStream.readShort();
			}
		}
		BattleScreen.drawLoadingFrame(50);
		short tableCount = dataInputStream.readShort();
		this.eventIds = new byte[tableCount][];
		this.eventBlocks = new short[tableCount][];
		for (int i = 0; i < tableCount; i++) {
			byte keyCount = dataInputStream.readByte();
			this.eventIds[i] = new byte[keyCount];
			for (int n = 0; n < keyCount; n++) {
				this.eventIds[i][n] = dataInputStream.readByte();
			}
			int length = dataInputStream.readShort() >> 1;
			this.eventBlocks[i] = new short[length];
			for (int n = 0; n < length; n++) {
				this.eventBlocks[i][n] = dataInputStream.readShort();
			}
		}
		BattleScreen.drawLoadingFrame(65);
	}

	/**
	 * Runs cutscene index to completion on the calling thread. It resets the tracks, saves the
	 * caller's cursor, and reads the cutscene's commands starting at position 1. Each 80 ms frame
	 * applies any pending jump, runs the tracks for scriptFrame, refreshes on-screen flags,
	 * animates actors that no track drives, and draws. Unless GameLoop.mode is 1, the caller's
	 * cursor, party chain and earlier focus are restored afterwards, and keys are released.
	 */
	public void playScript(boolean walk, int index) {
		GameScreen canvas = GameLoop.canvas;
		Graphics graphics = canvas.getGraphics();
		this.currentScript = this.scripts[index];
		this.scriptFrame = 0;
		this.scriptDone = false;
		resetTracks(this.currentScript);
		pushScript();
		this.scriptCode = this.scriptCommands[index];
		this.scriptPos = 1;
		if (walk) {
			transitionIn(graphics);
		}
		while (!this.scriptDone) {
			// skipTo first advances scriptPos past the commands of every keyframe before the
			// target frame. Only then is the frame replaced, so later markers read the right
			// commands.
			if (this.pendingJump != -1) {
				skipTo(this.currentScript, this.pendingJump);
				this.scriptFrame = this.pendingJump;
				this.pendingJump = -1;
			}
			long frameEnd = System.currentTimeMillis() + 80L;
			// The post-increment passes the current frame and leaves scriptFrame ready for the
			// next one.
			runTracks(this.currentScript, this.scriptFrame++);
			updateVisibility();
			updateActors(this.currentScript);
			draw(graphics);
			canvas.flush();
			while (frameEnd > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		if (GameLoop.mode != 1) {
			if (walk) {
				transitionOut(graphics);
			}
			popScript();
			refreshActorList();
			// refreshActorList sets focusActor without recording history. This call therefore
			// restores the focus saved when resetTracks focused the first track's actor.
			setFocusActor(this.previousFocus);
			GameScreen.releaseKeys();
		}
	}

	/**
	 * track[0] is the actor index, and its high bit marks the track as off. Keyframes follow in
	 * groups of 5. current becomes the last keyframe at or before frame, and next the first
	 * keyframe after it, or -1.
	 */
	public void runTrack(short[] track, int frame, boolean primary) {
		int step = 0;
		// A track with the off bit set is skipped entirely. That actor's movement and commands are
		// ignored for the frame.
		if ((track[0] & 0x8000) == 0) {
			AnimationSet actor = this.actors[track[0]];
			// keyframes follow the actor index, 5 shorts each: frame, x, y, state flags, command marker
			int next = 1;
			int current = -1;
			while (true) {
				if (next >= track.length) {
					next = -1;
					break;
				}
				if (frame < track[next + 0]) {
					break;
				}
				current = next;
				next += 5;
			}
			short state = track[current + 3];
			// State flag bits: 0x4000 deactivates the actor, and nothing here reactivates it.
			// 0x8000 disables drawing, and its absence enables the actor and marks it on screen.
			// 0x2000 and 0x1000 set horizontal and vertical flip. The low byte picks the
			// animation.
			if ((state & 0x4000) != 0) {
				actor.active = false;
			}
			if ((state & 0x8000) != 0) {
				actor.enabled = false;
			} else {
				actor.enabled = true;
				actor.onScreen = true;
			}
			if ((state & 0x2000) != 0) {
				actor.flipped = true;
			} else {
				actor.flipped = false;
			}
			if ((state & 0x1000) != 0) {
				actor.flipY = true;
			} else {
				actor.flipY = false;
			}
			int x = actor.x;
			int y = actor.y;
			// Moves a fraction of the remaining gap, split evenly over the frames left. At x 100,
			// with the next keyframe at x 160 on frame 10, frame 4 yields 100 + 60 / 6 = 110. The
			// last step divides by 1, so the actor lands exactly one frame before the keyframe.
			if (next > 0) {
				x += (track[next + 1] - x) / (track[next + 0] - frame);
				y += (track[next + 2] - y) / (track[next + 0] - frame);
			}
			int animState = track[current + 3] & 0xff;
			int elapsed = frame - track[current + 0];
			actor.setAction(animState, true);
			// After setAction with true, updateFrame runs once for each frame since the current
			// keyframe. The animation position then follows the timeline, also after a jump.
			for (; step < elapsed; step++) {
				actor.updateFrame();
			}
			actor.x = x;
			actor.y = y;
			// Marker words of 0 or more fire one command, on the keyframe's own frame only. The
			// command is read at scriptPos as a size word followed by an opcode. Commands are
			// consumed in track order within each frame, which is the order skipTo walks.
			if (track[current + 4] > -1 && frame == track[current + 0]) {
				short commandSize = this.scriptCode[this.scriptPos++];
				runCommand(this.scriptCode[this.scriptPos++]);
			}
			// Only track 0 decides the end. With no later keyframe the cutscene finishes. A next
			// keyframe at most one frame away sets pauseAnimation on the map.
			if (primary) {
				if (next < 0) {
					this.scriptDone = true;
					return;
				}
				if (track[next] - track[current] <= 1) {
					if (this.map != null) {
						this.map.pauseAnimation = true;
					}
					return;
				}
			}
		}
	}

	/**
	 * Advances map animation once per cutscene frame. Track 0 runs first and is the only primary
	 * one.
	 */
	public void runTracks(short[][] tracks, int frame) {
		if (this.map != null) {
			this.map.animate();
		}
		for (int i = 0; i < tracks.length; i++) {
			boolean primary = i == 0;
			runTrack(tracks[i], frame, primary);
		}
	}

	/**
	 * Creates sprite images only when none exist. After unloadAssets has cleared them, they are
	 * therefore rebuilt here. Every actor's image is rebound by imageIndex, and each image is
	 * loaded. The battle grid and background are redrawn when effect bits 0x10 or 0x20 are active.
	 */
	public void loadAssets() {
		if (this.map != null) {
			this.map.loadImages();
		}
		try {
			if (this.images == null) {
				this.images = SpriteImage.createAll(this.sheetFlags);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < this.actorCount; i++) {
			this.actors[i].image = this.images[this.actors[i].imageIndex];
		}
		for (int i = 0; i < this.images.length; i++) {
			if (this.images[i] != null) {
				this.images[i].load();
			}
		}
		if ((this.effectMask & 0x10) != 0) {
			BattleScreen.setGrid(BattleScreen.layoutSet1);
			BattleScreen.drawBackground();
		}
		if ((this.effectMask & 0x20) != 0) {
			BattleScreen.setGrid(BattleScreen.layoutSet2);
			BattleScreen.drawBackground();
		}
	}

	/**
	 * Kind 1 reads a stage or system value through readValue. Kind 2 reads GameLoop.vars. Any
	 * other kind returns the value itself, so (0, 42) gives 42 and (2, 5) gives vars[5].
	 */
	public int readOperand(int kind, int value) {
		int result = value;
		switch (kind) {
			case 1 -> result = readValue(value);
			case 2 -> result = GameLoop.vars[value];
		}
		return result;
	}

	/**
	 * Plays the actor's default animation centered on a black view, one frame per 60 ms, until the
	 * actor reports finished. It then flashes 7 times in the given color index.
	 */
	public void runFlash(int actorIdx, int color) {
		GameScreen canvas = GameLoop.canvas;
		Graphics graphics = canvas.getGraphics();
		int midX = this.width / 2;
		int midY = this.height / 2;
		this.actors[actorIdx].setAction(this.actors[actorIdx].defaultAnim, true);
		while (!this.actors[actorIdx].finished) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.width, this.height);
			this.actors[actorIdx].image.drawFrame(GameLoop.graphics, midX, midY, this.actors[actorIdx].flipped,
					this.actors[actorIdx].flipY, this.actors[actorIdx].frame);
			this.actors[actorIdx].updateFrame();
			GameLoop.canvas.flush();
			GameLoop.spinWait(60L);
		}
		flash(graphics, 7, color);
	}

	/**
	 * Reuses the highest-index inactive actor sharing the template's image. Failing that, it
	 * appends a copy with the next id. When the array is full it grows by 10, so 30 actors in 30
	 * slots become 30 in 40. Either way, the actor is placed and started through moveActor.
	 */
	public AnimationSet spawnActor(AnimationSet template, int state, int x, int y) {
		AnimationSet actor = findActor(template.imageIndex, true);
		if (actor == null) {
			actor = template.copy();
			if (this.actors.length == this.actorCount) {
				AnimationSet[] newActors;
				newActors = new AnimationSet[this.actorCount + 10];
				System.arraycopy(this.actors, 0, newActors, 0,
						this.actors.length);
				this.actors = null;
				this.actors = newActors;
				// sortActors fills these afresh each frame, so they only need the new length.
				this.visibleActors = new AnimationSet[this.actors.length];
				this.drawOrder = new AnimationSet[this.actors.length];
			}
			actor.id = (short) this.actorCount;
			this.actors[this.actorCount] = actor;
			this.actorCount++;
		}
		moveActor(actor, state, x, y);
		return actor;
	}

	/**
	 * Disposes the map and sprite images, releases actors, and drops every array reference,
	 * drawing loading progress 0, 2, 6 and 10 along the way. The Stage cannot be drawn or run
	 * afterwards, because the arrays it relies on are null.
	 */
	public void dispose() {
		if (this.map != null) {
			this.map.dispose();
			this.map = null;
		}
		this.sheetFlags = null;
		this.zoneLayers = null;
		BattleScreen.drawLoadingFrame(0);
		if (this.strings != null) {
			for (int i = 0; i < this.strings.length; i++) {
				this.strings[i] = null;
			}
			this.strings = null;
		}
		if (this.images != null) {
			for (int i = 0; i < this.images.length; i++) {
				if (this.images[i] != null) {
					this.images[i].dispose();
				}
				this.images[i] = null;
			}
			this.images = null;
		}
		BattleScreen.drawLoadingFrame(2);
		if (this.actors != null) {
			for (int i = 0; i < this.actors.length; i++) {
				if (this.actors[i] != null) {
					this.actors[i].release();
				}
				this.actors[i] = null;
			}
			this.actors = null;
		}
		if (this.visibleActors != null) {
			for (int i = 0; i < this.visibleActors.length; i++) {
				if (this.visibleActors[i] != null) {
					this.visibleActors[i].release();
				}
				this.visibleActors[i] = null;
			}
			this.visibleActors = null;
		}
		if (this.drawOrder != null) {
			for (int i = 0; i < this.drawOrder.length; i++) {
				if (this.drawOrder[i] != null) {
					this.drawOrder[i].release();
				}
				this.drawOrder[i] = null;
			}
			this.drawOrder = null;
		}
		BattleScreen.drawLoadingFrame(6);
		if (this.scripts != null) {
			for (int i = 0; i < this.scripts.length; i++) {
				if (this.scripts[i] != null) {
					for (int track = 0; track < this.scripts[i].length; track++) {
						this.scripts[i][track] = null;
					}
					this.scripts[i] = null;
				}
			}
			this.scripts = null;
		}
		if (this.currentScript != null) {
			for (int i = 0; i < this.currentScript.length; i++) {
				this.currentScript[i] = null;
			}
			this.currentScript = null;
		}
		if (this.scriptCommands != null) {
			for (int i = 0; i < this.scriptCommands.length; i++) {
				this.scriptCommands[i] = null;
			}
		}
		BattleScreen.drawLoadingFrame(10);
		if (this.eventIds != null) {
			for (int i = 0; i < this.eventIds.length; i++) {
				this.eventIds[i] = null;
			}
			this.eventIds = null;
		}
		if (this.eventBlocks != null) {
			for (int i = 0; i < this.eventBlocks.length; i++) {
				this.eventBlocks[i] = null;
			}
			this.eventBlocks = null;
		}
		this.scriptCode = null;
		if (this.scriptStack != null) {
			for (int i = 0; i < this.scriptStack.length; i++) {
				this.scriptStack[i] = null;
			}
			this.scriptStack = null;
		}
		this.posStack = null;
		this.mainActor = null;
		for (int i = 0; i < this.memberActors.length; i++) {
			this.memberActors[i] = null;
		}
		this.memberActors = null;
	}

	/**
	 * Fading in clears bit 0x1 before the wipe, so the scene is redrawn under the opening cells.
	 * Fading out wipes to black and then sets 0x1, so later draws keep the view black, and it
	 * removes the letterbox. The frame count argument is not read.
	 */
	public void fadeEffect(boolean fadeIn, int frames) {
		Graphics graphics = GameLoop.graphics;
		if (fadeIn) {
			this.effectMask &= 0xfffffffe;
		}
		int pattern;
		if (fadeIn) {
			pattern = 5;
		} else {
			pattern = 6;
		}
		showTransition(graphics, pattern, fadeIn ? 1 : 0);
		if (!fadeIn) {
			this.effectsOn = true;
			this.effectMask |= 0x1;
			this.letterboxSize = 0;
		}
	}

	/**
	 * Cell wipe in 45 steps of 60 ms. Patterns 1-8 set the diagonal the cells follow. A nonzero
	 * fadeIn redraws the scene under shrinking cells; 0 grows the cells until the screen is black.
	 */
	public void showTransition(Graphics graphics, int pattern, int fadeIn) {
		// 45 steps over a 23x23 grid of 16-pixel cells, each cell growing or shrinking with a diagonal offset
		for (int step = 1; step <= 45; step++) {
			// Only the fade-in redraws the scene under the cells. A fade-out keeps painting black
			// over whatever was last drawn.
			if (fadeIn != 0) {
				draw(graphics);
			}
			graphics.setColor(0);
			for (int row = 0; row < 23; row++) {
				int colOffset = 0;
				int rowOffset = 0;
				// Patterns 1, 5 and 6 offset rows by -row, and 2, 7 and 8 by +row. Patterns 3, 5
				// and 7 offset columns by -col, and 4, 6 and 8 by +col. Pattern 5 therefore uses
				// -row - col.
				if (pattern != 1 && pattern != 5 && pattern != 6) {
					if (pattern == 2 || pattern == 7 || pattern == 8) {
						rowOffset = row;
					}
				} else {
					rowOffset = -row;
				}
				for (int col = 0; col < 23; col++) {
					if (pattern == 3 || pattern == 5 || pattern == 7) {
						colOffset = -col;
					} else if (pattern == 4 || pattern == 6 || pattern == 8) {
						colOffset = col;
					}
					int offset = colOffset + rowOffset;
					int shrink;
					// A fade-out starts with shrink 21, which gives a negative width and draws
					// nothing. By step 22 shrink is 0 and the cell is a full 16 pixels at col * 16
					// - 4. By step 45 shrink is -23 and the cell is 62 pixels wide, overlapping
					// its neighbours. The offset makes some cells reach each size earlier than
					// others.
					if (fadeIn != 0) {
						shrink = step;
					} else {
						shrink = 22 - step;
					}
					graphics.fillRect(col * 16 - 4 + shrink + offset, row * 16 - 4 + shrink
							+ offset, 16 - (shrink + offset) * 2, 16 - (shrink + offset)
							* 2);
				}
			}
			drawLetterbox(graphics);
			GameLoop.canvas.flush();
			GameLoop.spinWait(60L);
		}
	}

	/**
	 * Clears each track's off bit and points the camera at track 0's actor. It resets the main
	 * actor to mode 0 and moves flagged actors with a nonzero first param to zone 1. Indexes 2 and
	 * 3 are the first keyframe's x and y, so each cutscene starts from where its actors already
	 * stand.
	 */
	public void resetTracks(short[][] tracks) {
		for (int i = 0; i < tracks.length; i++) {
			tracks[i][0] &= ~0x8000;
			AnimationSet actor = this.actors[tracks[i][0]];
			if (i == 0) {
				setFocusActor(actor);
			}
			if (actor == this.mainActor) {
				AnimationSet.globalMode = 0;
				this.mainActor.resetAction();
			}
			if ((actor.flags & 0x20) != 0
					&& actor.params[0] != 0) {
				actor.zone = 1;
			}
			tracks[i][2] = (short) actor.x;
			tracks[i][3] = (short) actor.y;
		}
	}

	/**
	 * Replays cursor movement without running any commands. Each frame before the target, in track
	 * and keyframe order, skips one command per marked keyframe, the same order runTrack consumes
	 * them. Resetting scriptPos to 1 first lets jumps go backwards too.
	 */
	public void skipTo(short[][] tracks, int frame) {
		this.scriptPos = 1;
		for (int f = 0; f < frame; f++) {
			for (int t = 0; t < tracks.length; t++) {
				short[] track = tracks[t];
				for (int k = 1; k < track.length; k += 5) {
					if (f == track[k + 0]
							&& track[k + 4] > -1) {
						// The size word counts the bytes after it, as in skipArray. A size of 6
						// skips the size word and 3 shorts.
						skipOps((this.scriptCode[this.scriptPos] >> 1) + 1);
					}
				}
			}
		}
	}

	/**
	 * Releases map images and every sprite image, then nulls the image array. Each actor's image
	 * was bound from that array, so it also receives dispose. loadAssets must run again before the
	 * next draw.
	 */
	public void unloadAssets() {
		BattleScreen.clearCaches();
		if (this.map != null) {
			this.map.unloadImages();
		}
		for (int i = 0; i < this.images.length; i++) {
			if (this.images[i] != null) {
				this.images[i].unload();
				this.images[i] = null;
			}
		}
		this.images = null;
		for (int i = 0; i < this.actorCount; i++) {
			this.actors[i].image.dispose();
			this.actors[i].image = null;
		}
	}

	/**
	 * Keeps one step of history, which playScript uses to put the camera back after a cutscene.
	 */
	public void setFocusActor(AnimationSet actor) {
		this.previousFocus = this.focusActor;
		this.focusActor = actor;
	}

	/**
	 * Advances the animation of on-screen actors that no track drives. runTrack animates the
	 * driven ones itself. A track with its off bit set reads as a negative index and matches no
	 * id, so its actor is animated here.
	 */
	public void updateActors(short[][] tracks) {
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i].onScreen) {
				boolean scripted = false;
				for (int t = 0; t < tracks.length; t++) {
					if (this.actors[i].id == tracks[t][0]) {
						scripted = true;
						break;
					}
				}
				if (!scripted) {
					this.actors[i].updateFrame();
				}
			}
		}
	}

	/**
	 * Blocks until the actor's moving flag clears, drawing at 60 ms per step. Only this actor gets
	 * motion updates, while others only animate. Afterwards the main actor's action is reset
	 * unless global mode is 2.
	 */
	public void walkActor(AnimationSet actor) {
		while (actor.testFlag(AnimationSet.FLAG_MOVING)) {
			actor.updateMotion();
			updateActorFrame();
			draw(GameLoop.graphics);
			GameLoop.canvas.flush();
			GameLoop.spinWait(60L);
		}
		if (actor == this.mainActor && AnimationSet.globalMode != 2) {
			actor.resetAction();
		}
	}

	/**
	 * Blocks, animating all active actors and redrawing every 60 ms, until this actor reports
	 * finished.
	 */
	public void waitActor(AnimationSet actor) {
		while (!actor.finished) {
			updateActorFrame();
			draw(GameLoop.graphics);
			GameLoop.canvas.flush();
			GameLoop.spinWait(60L);
		}
	}

	/**
	 * eventIds[t] lists the event ids that run eventBlocks[t], which is a condition followed by
	 * commands. An id listed twice runs the block twice. Ids used here: 0 start, 1 enter, 2 exit,
	 * 3 every frame, 8 any key, 12 after a battle.
	 */
	public void runEvent(int op) {
		if (this.eventIds != null) {
			for (int t = 0; t < this.eventIds.length; t++) {
				for (int k = 0; k < this.eventIds[t].length; k++) {
					if (op == this.eventIds[t][k]) {
						pushScript();
						this.scriptCode = this.eventBlocks[t];
						// Event blocks start with their condition at position 0. Cutscene command
						// streams start at 1.
						this.scriptPos = 0;
						// Clearing here means a command 36 in one block does not stop the next
						// matching block.
						this.commandsStopped = false;
						runBlock();
						popScript();
					}
				}
			}
		}
	}

	/**
	 * Uses the same variable operand layout as readVarIndex. The kind word is read and discarded,
	 * and the index word chooses the GameLoop.vars slot.
	 */
	public void setVar(int value) {
		nextWord();
		GameLoop.vars[nextWord()] = value;
	}

	/**
	 * Index 0 is tickCount, and 1 to 9 are the state fields. Indexes 10 to 23 test key bit 1 <<
	 * (index - 10), because subtraction binds tighter than the shift, so 12 tests bit 4. Indexes
	 * 24 and 25 give 360 and 29 gives 14. Indexes 26 to 28 give 0, and 31 gives -1. Indexes 30 and
	 * 34 test flagA and 35 tests flagB. Index 32 sums power scores, skipping member id 3. Index 33
	 * gives the last formation during a battle, and any other index returns itself.
	 */
	public int readValue(int index) {
		int enabledValue = 1;
		int result = 0;
		switch (index) {
			case 0:
				result = this.tickCount;
				break;
			case 1:
				result = this.stateOne;
				break;
			case 2:
				result = this.stateTwo;
				break;
			case 3:
				result = this.stateThree;
				break;
			case 4:
				result = this.stateFour;
				break;
			case 5:
				result = this.stateFive;
				break;
			case 6:
				result = this.stateSix;
				break;
			case 7:
				result = this.stateSeven;
				break;
			case 8:
				result = this.stateEight;
				break;
			case 9:
				result = this.stateNine;
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				if (GameScreen.isKeyPressed(1 << index - 10)) {
					result = 1;
				}
				break;
			case 24:
				result = 360;
				break;
			case 25:
				result = 360;
				break;
			case 26:
			case 27:
			case 28:
				break;
			case 29:
				result = 14;
				break;
			case 30:
				if (GameLoop.flagA) {
					result = 1;
				}
				break;
			case 31:
				result = -1;
				break;
			case 32: {
				int total = 0;
				for (int member = 0; member < GameLoop.playerState.partyCount; member++) {
					if (GameLoop.playerState.partyMembers[member].id != 3) {
						total += GameLoop.playerState.partyMembers[member].calcPowerScore();
					}
				}
				result = total;
				break;
			}
			case 33:
				if (BattleManager.instance != null) {
					result = BattleManager.lastFormationId;
					break;
				}
				// without an active battle this falls through to the default
			default:
				result = index;
				break;
			case 34:
				if (GameLoop.flagA) {
					result = 1;
				}
				break;
			case 35:
				result = !GameLoop.flagB ? 0 : enabledValue;
				break;
		}
		return result;
	}

	/**
	 * Moves the cursor forward by count shorts without reading them.
	 */
	public void skipOps(int count) {
		this.scriptPos += count;
	}

	/**
	 * Each command in a list is preceded by a size word, which the callers read and discard before
	 * passing the opcode here. Most operands are kind/value pairs read by nextValue. Variable
	 * targets are a kind word plus an index, and only kind 2 writes GameLoop.vars, while other
	 * kinds skip a fixed count. Every opcode consumes all its operands, even unused ones, so the
	 * cursor stays aligned.
	 */
	public void runCommand(int op) {
		switch (op) {
			case 0: {
				int target = nextValue();
				// -1 starts a key cooldown, and -2 hands control back to the main actor with its
				// action reset. Any other value is passed to GameLoop.sleep.
				if (target == -1) {
					GameScreen.startKeyCooldown();
				} else if (target == -2) {
					if (this.mainActor != null) {
						this.mainActor.actionState = 0;
						this.mainActor.resetAction();
					}
					refreshActorList();
					setFocusActor(this.mainActor);
				} else {
					GameLoop.sleep(target);
				}
				break;
			}
			case 1: {
				int kind = nextWord();
				int varIndex = nextWord();
				if (kind == 2) {
					int value = nextValue();
					GameLoop.vars[varIndex] = value;
					EquipItem.markMatching((byte) 7, 0, varIndex, value);
				} else {
					// A non-variable target skips one kind/value pair, two shorts. applyFlags then
					// re-evaluates conditional actors either way.
					skipOps(2);
				}
				applyFlags();
				break;
			}
			case 2: {
				int kind = nextWord();
				int varIndex = nextWord();
				if (kind == 2) {
					int min = nextValue();
					int max = nextValue();
					GameLoop.vars[varIndex] = GameUtils.randomRange(min, max);
				} else {
					skipOps(4);
				}
				break;
			}
			case 3: {
				int kind = nextWord();
				int varIndex = nextWord();
				if (kind == 2) {
					int left = nextValue();
					int operator = nextValue();
					int right = nextValue();
					GameLoop.vars[varIndex] = applyOp(left, operator, right);
				} else {
					skipOps(6);
				}
				break;
			}
			// Layout after the opcode: a word, the condition, then the then-list and the
			// else-list. Each list is a word, a count, and that many size-plus-opcode commands. A
			// true condition runs the then-list and skips the else-list with skipArray. A false
			// one skips the then-list and runs the else-list.
			case 4: {
				nextWord();
				if (evalCondition()) {
					nextWord();
					int count = nextWord();
					for (int n = 0; n < count && !this.commandsStopped; n++) {
						nextWord();
						runCommand(nextWord());
					}
					skipArray();
				} else {
					skipArray();
					nextWord();
					int count = nextWord();
					for (int n = 0; n < count && !this.commandsStopped; n++) {
						nextWord();
						runCommand(nextWord());
					}
				}
				break;
			}
			case 5:
				setFocusActor(this.actors[nextValue()]);
				break;
			case 6: {
				int actorIndex = nextValue();
				this.mainActor = this.actors[actorIndex];
				setFocusActor(this.mainActor);
				break;
			}
			case 7: {
				int actorIndex = nextValue();
				AnimationSet actor = this.actors[actorIndex];
				moveActor(actor, nextValue(), nextValue(), nextValue());
				// For one stage, matched by its name, actors 0 to 6 that overlap the view first
				// play their whole animation length frame by frame. Only then does the script
				// continue.
				if (this.name.equals("通天阁一层") && actor.id >= 0 && actor.id <= 6
						&& GameScreen.rectsOverlap(actor.x + actor.leftEdge(), actor.y + actor.boundTop(),
								actor.x + actor.rightEdge(), actor.y + actor.boundBottom(), this.originX,
								this.originY, this.originX + this.width, this.originY + this.height)) {
					for (int remaining = actor.getLength(); remaining > 0; remaining--) {
						updateActorFrame();
						draw(GameLoop.graphics);
						BattleScreen.flushScreen();
					}
				}
				if ((actor.flags & 0x800) != 0) {
					actor.snapToTarget();
				}
				break;
			}
			case 8: {
				int actorIndex = nextValue();
				this.actors[actorIndex].active = true;
				this.actors[actorIndex].enabled = true;
				// Unlike commands 7 and 18, the action is started with false as the second
				// argument.
				this.actors[actorIndex].setAction(nextValue(), false);
				break;
			}
			case 9: {
				nextWord();
				int varIndex = nextWord();
				GameLoop.vars[varIndex] = this.actors[nextValue()].defaultAnim;
				break;
			}
			case 10: {
				int actorIndex = nextValue();
				this.actors[actorIndex].prevX = this.actors[actorIndex].x;
				this.actors[actorIndex].prevY = this.actors[actorIndex].y;
				this.actors[actorIndex].x = nextValue();
				this.actors[actorIndex].y = nextValue();
				break;
			}
			case 11: {
				nextWord();
				int xVar = nextWord();
				nextWord();
				int yVar = nextWord();
				int actorIndex = nextValue();
				GameLoop.vars[xVar] = this.actors[actorIndex].x;
				GameLoop.vars[yVar] = this.actors[actorIndex].y;
				break;
			}
			case 12: {
				int actorIndex = nextValue();
				this.actors[actorIndex].setFlag(nextValue(), nextValue() != 0);
				break;
			}
			case 13: {
				nextWord();
				int varIndex = nextWord();
				GameLoop.vars[varIndex] = this.actors[nextValue()].testFlag(nextValue()) ? 1 : 0;
				break;
			}
			case 14:
				this.actors[nextValue()].setSpeed(nextValue(), nextValue());
				break;
			case 15: {
				nextWord();
				int varIndex = nextWord();
				GameLoop.vars[varIndex] = this.actors[nextValue()].getParam(nextValue());
				break;
			}
			// Starts a move without waiting. Each axis velocity points toward the target with
			// magnitude |speed|. At x 50 with target 20 and speed 3, velX is -3. An axis already
			// at its target also gets a negative velocity.
			case 16: {
				int actorIndex = nextValue();
				AnimationSet actor = this.actors[actorIndex];
				actor.setFlag(AnimationSet.FLAG_MOVING, true);
				actor.targetX = nextValue();
				actor.targetY = nextValue();
				actor.speed = nextValue();
				if (actor.x < actor.targetX) {
					actor.velX = Math.abs(actor.speed);
				} else {
					actor.velX = -Math.abs(actor.speed);
				}
				if (actor.y < actor.targetY) {
					actor.velY = Math.abs(actor.speed);
				} else {
					actor.velY = -Math.abs(actor.speed);
				}
				break;
			}
			case 17: {
				int actorIndex = nextValue();
				AnimationSet actor = this.actors[actorIndex];
				actor.setFlag(AnimationSet.FLAG_MOVING, true);
				actor.targetX = nextValue();
				actor.targetY = nextValue();
				actor.speed = nextValue();
				if (actor.x < actor.targetX) {
					actor.velX = Math.abs(actor.speed);
				} else {
					actor.velX = -Math.abs(actor.speed);
				}
				if (actor.y < actor.targetY) {
					actor.velY = Math.abs(actor.speed);
				} else {
					actor.velY = -Math.abs(actor.speed);
				}
				// The same setup as command 16, but it blocks in walkActor until the move ends.
				walkActor(actor);
				break;
			}
			case 18: {
				int actorIndex = nextValue();
				AnimationSet actor = this.actors[actorIndex];
				actor.active = true;
				actor.enabled = true;
				actor.setAction(nextValue(), true);
				// Blocks until the actor's action reports finished.
				waitActor(actor);
				break;
			}
			case 19:
				spawnActor(this.actors[nextValue()], nextValue(), nextValue(), nextValue());
				break;
			case 20:
				spawnActor(this.actors[nextValue()], nextValue(), nextValue(), nextValue());
				break;
			case 21:
				this.actors[nextValue()].setPaused(false);
				break;
			case 22: {
				nextWord();
				int varIndex = nextWord();
				// Stores the id of an inactive actor sharing the given actor's image, or -1 when
				// there is none.
				AnimationSet actor = findActor(this.actors[nextValue()].imageIndex, true);
				GameLoop.vars[varIndex] = actor == null ? -1 : (int) actor.id;
				break;
			}
			case 23: {
				nextWord();
				int varIndex = nextWord();
				AnimationSet actor = findActor(nextValue(), true);
				GameLoop.vars[varIndex] = actor == null ? -1 : (int) actor.id;
				break;
			}
			case 24:
				// A first operand of 1 plays the nested cutscene with letterbox transitions.
				playScript(nextValue() == 1, nextValue());
				break;
			case 25: {
				int level = nextValue();
				int entryX = nextValue();
				int entryY = nextValue();
				int facing = nextValue();
				// In global mode 2 the facing is shifted by 8, matching the states of 8 and up
				// that moveActor treats as mode 2.
				GameLoop.enterLevel(level, entryX, entryY, AnimationSet.globalMode == 2 ? facing + 8 : facing);
				break;
			}
			case 26: {
				if (!BattleManager.inBattle) {
					// Redraws the stage, or the battle frame during a battle, under the text, so
					// it appears over a current scene.
					draw(GameLoop.graphics);
				} else {
					BattleScreen.drawMainFrame(GameLoop.graphics);
				}
				String string = this.strings[nextValue()];
				int x = nextValue();
				int y = nextValue();
				String spacing = this.strings[nextValue()];
				BattleScreen.drawSpacedText(GameLoop.graphics, string, x, y, spacing, -1);
				break;
			}
			case 27: {
				nextValue();
				if (!BattleManager.inBattle) {
					draw(GameLoop.graphics);
				} else {
					BattleScreen.drawMainFrame(GameLoop.graphics);
				}
				BattleScreen.showDialog(GameLoop.graphics, this.strings[nextValue()], -1, 1);
				break;
			}
			case 28: {
				draw(GameLoop.graphics);
				int mode = nextValue();
				String string = this.strings[nextValue()];
				// The box is 150 pixels square and centered. In a 360-pixel view its corner sits
				// at (360 - 150) / 2 = 105.
				int size = Math.min(150, 360);
				BattleScreen.showTypedText(this, GameLoop.graphics, string, 100, mode, (this.width - size) / 2,
						(this.height - size) / 2, size, size, GameScreen.fontHeight, GameScreen.fontHeight);
				break;
			}
			case 29:
				for (int i = 0; i < 9; i++) {
					nextValue();
				}
				break;
			case 30:
				runFlash(nextValue(), nextValue());
				break;
			case 31:
			case 32:
				// 31 fades in and 32 fades out. The duration operand is consumed but not used.
				fadeEffect(op == 31, nextValue());
				break;
			case 33:
				GameScreen.shakeFrames = nextValue();
				GameUtils.vibrate(1000);
				break;
			case 34:
			case 35: {
				// A bit operand of 3 sets or clears 0x8. Setting enables effects, rebuilds the
				// battle grid for 0x10 or 0x20, and shows the change at once with a draw and a 50
				// ms wait. Clearing turns effects off only once no bit is left.
				int bit = nextValue();
				if (op == 34) {
					this.effectMask = 1 << bit | this.effectMask;
					this.effectsOn = true;
					if ((this.effectMask & 0x10) != 0 || (this.effectMask & 0x20) != 0) {
						BattleScreen.clearCaches();
						if ((this.effectMask & 0x10) != 0) {
							BattleScreen.setGrid(BattleScreen.layoutSet1);
						}
						if ((this.effectMask & 0x20) != 0) {
							BattleScreen.setGrid(BattleScreen.layoutSet2);
						}
						BattleScreen.drawBackground();
					}
					draw(GameLoop.graphics);
					GameLoop.canvas.flush();
					GameLoop.spinWait(50L);
					break;
				}
				this.effectMask = ~(1 << bit) & this.effectMask;
				if (this.effectMask == 0) {
					this.effectsOn = false;
				}
				break;
			}
			case 36:
				nextValue();
				// Stops the remaining commands of the current list and of the loops enclosing it.
				// runEvent clears the flag before the next block.
				this.commandsStopped = true;
				break;
			case 37: {
				int kind = nextWord();
				int varIndex = nextWord();
				if (kind == 2) {
					skipOps(2);
					nextValue();
					draw(GameLoop.graphics);
					nextValue();
					// Menu entries are the string split at '|' and wrapped to 360 pixels. The
					// chosen index is stored in the variable.
					String[] lines = GameUtils.wrapSplit(this.strings[nextValue()], '|', 360);
					GameLoop.vars[varIndex] = BattleScreen.selectFromMenu(0, lines, 180, 180, GameScreen.anchorMiddle,
							false, false);
				} else {
					skipOps(8);
				}
				break;
			}
			case 38: {
				int kind = nextWord();
				int varIndex = nextWord();
				if (kind == 2) {
					GameLoop.vars[varIndex] = BattleScreen.scrollTextDialog(GameLoop.graphics,
							this.strings[nextValue()], false) ? 1 : 0;
				} else {
					skipOps(2);
				}
				break;
			}
			case 39:
				GameLoop.showMusicPrompt();
				if (GameUtils.soundOn) {
					GameUtils.playSound(GameUtils.soundId, GameUtils.soundLoop);
				} else {
					GameUtils.stopSound();
				}
				break;
			case 40:
				GameUtils.playSound(nextValue(), nextValue() == 0);
				break;
			case 41: {
				int kind = nextValue();
				String string = this.strings[nextValue()];
				int x = nextValue();
				int y = nextValue();
				if (kind >= 0) {
					BattleScreen.showPopup(kind, string, x, y);
				}
				break;
			}
			case 42: {
				int varIndex = readVarIndex();
				String string = this.strings[nextValue()];
				nextValue();
				// Sets the variable to 1 when flagB is set or using item 5 succeeds, and to 0
				// otherwise.
				GameLoop.vars[varIndex] = 0;
				if (!GameLoop.flagB && !GameLoop.tryUseItem(5)) {
					break;
				}
				GameLoop.vars[varIndex] = 1;
				break;
			}
			case 43:
				nextValue();
				break;
			case 46:
			case 47:
				BattleScreen.scrollTextPanel(GameLoop.graphics, this.strings[nextValue()],
						op == 47);
				break;
			case 48:
				GameLoop.destroy();
				break;
			case 49:
				GameLoop.saveSlot((byte) 1);
				break;
			case 50:
				BattleScreen.drawTextPanel(GameLoop.graphics, this.strings[nextValue()],
						16711680, true, false);
				GameLoop.enterLevel(0, -1, -1, -1);
				break;
			case 51: {
				int varIndex = readVarIndex();
				EquipItem equipped = GameLoop.mates[nextValue()].getEquipped(0);
				// -1 marks an empty equipment slot 0.
				if (equipped == null) {
					GameLoop.vars[varIndex] = -1;
					break;
				}
				GameLoop.vars[varIndex] = equipped.itemId;
				break;
			}
			case 52:
				GameLoop.mates[nextValue()].unequipSlot(0);
				break;
			case 53: {
				int varIndex = readVarIndex();
				GameLoop.vars[varIndex] = GameLoop.mates[nextValue()].levelCap;
				break;
			}
			case 54:
				GameLoop.mates[nextValue()].levelCap += nextValue();
				break;
			case 55:
				setVar(GameLoop.playerState.getGold());
				break;
			case 56:
				GameLoop.playerState.addGold(nextValue());
				break;
			case 57: {
				int varIndex = readVarIndex();
				Hero hero = GameLoop.mates[nextValue()];
				// Stat selector 4 and unknown selectors leave -1.
				int stat = -1;
				switch (nextValue()) {
					case 0:
						stat = hero.rawCritBonus;
						break;
					case 1:
						stat = hero.rawAttack;
						break;
					case 2:
						stat = hero.baseMaxHp;
						break;
					case 3:
						stat = hero.baseMaxMp;
						break;
					case 5:
						stat = hero.rawDefense;
						break;
					case 6:
						stat = hero.rawCritRate;
						break;
					case 7:
						stat = hero.rawDodgeRate;
						break;
					default:
						break;
				}
				GameLoop.vars[varIndex] = stat;
				break;
			}
			case 58: {
				Hero member = GameLoop.mates[nextValue()];
				int stat = nextValue();
				int amount = nextValue();
				switch (stat) {
					case 0:
						member.attackMaxBonus += amount;
						break;
					case 1:
						member.attackMinBonus += amount;
						break;
					case 2:
						member.healthBonus += amount;
						break;
					case 3:
						member.energyBonus += amount;
						break;
					case 4:
						member.rageBonus += amount;
						break;
					case 5:
						member.defenseBonus += amount;
						break;
					case 6:
						member.critRateBonus += amount;
						break;
					case 7:
						member.dodgeBonus += amount;
						break;
					case 8:
						// Selector 8 levels the member up or down by the amount's sign, and 0
						// changes nothing. restoreStats runs after every selector.
						if (amount > 0) {
							member.levelUp(amount);
							break;
						}
						if (amount < 0) {
							member.levelDown(amount);
						}
						break;
					default:
						break;
				}
				member.restoreStats();
				break;
			}
			case 59: {
				int varIndex = readVarIndex();
				int count = GameLoop.playerState.countItem(nextValue(), nextValue());
				GameLoop.vars[varIndex] = count;
				break;
			}
			case 60: {
				int kind = nextValue();
				int itemId = nextValue();
				int amount = nextValue();
				// Kind 0 is equipment and kind 1 is consumables. A negative amount removes that many.
				switch (kind) {
					case 0:
						if (amount < 0) {
							GameLoop.playerState.removeStockItem((short) itemId, -amount);
						} else {
							GameLoop.playerState.addStockItem(itemId, amount);
						}
						break;
					case 1:
						if (amount < 0) {
							GameLoop.playerState.removeBagItem(itemId, -amount);
						} else {
							GameLoop.playerState.addBagItem(itemId, amount);
						}
						break;
					default:
						break;
				}
				break;
			}
			case 61:
				GameLoop.mates[nextValue()].level += nextValue();
				break;
			case 62:
				GameLoop.mates[nextValue()].learnSkill((short) nextValue());
				break;
			case 63: {
				int varIndex = readVarIndex();
				short battleId = (short) nextValue();
				String title = this.strings[nextValue()];
				String subtitle = this.strings[nextValue()];
				int labelX = nextValue();
				int labelY = nextValue();
				int battleArg = nextValue();
				int options = 0;
				// Ten booleans are read in a fixed order. The first sets 0x2 and the rest set 0x8,
				// 0x4, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200 and 0x400, so their order in the
				// script matters.
				if (nextBool()) {
					options = 2;
				}
				if (nextBool()) {
					options |= 0x8;
				}
				if (nextBool()) {
					options |= 0x4;
				}
				if (nextBool()) {
					options |= 0x10;
				}
				if (nextBool()) {
					options |= 0x20;
				}
				if (nextBool()) {
					options |= 0x40;
				}
				if (nextBool()) {
					options |= 0x80;
				}
				if (nextBool()) {
					options |= 0x100;
				}
				if (nextBool()) {
					options |= 0x200;
				}
				int battleOptions = nextBool() ? options | 0x400 : options;
				GameLoop.playScreen.showTransition(GameLoop.graphics, 5, 0);
				BattleScreen.drawLoadingFrame(5);
				BattleManager battleManager = new BattleManager();
				battleManager.setBanner(title, labelX, labelY, subtitle);
				int result = battleManager.startBattle(battleId, battleOptions, battleArg);
				if ((BattleManager.battleFlags & 0x400) != 0) {
					GameLoop.playerState.commitParty();
				}
				// Result 2 with neither 0x40 nor 0x200 in the battle flags sends the game to level
				// 0 and shows a message. It then returns before event 12, leaving the variable
				// unwritten. Otherwise the party is rolled back unless 0x400 was set, since 0x400
				// has already committed it.
				if (result == 2) {
					if ((BattleManager.battleFlags & 0x40) == 0 && (BattleManager.battleFlags & 0x200) == 0) {
						GameLoop.enterLevel(0, -1, -1, -1);
						BattleScreen.showMessage("胜败乃兵家常事，大侠请重新来过。");
						break;
					}
					if ((BattleManager.battleFlags & 0x400) == 0) {
						GameLoop.playerState.rollbackParty();
					}
				}
				runEvent(12);
				GameLoop.vars[varIndex] = result;
				break;
			}
			case 64:
				for (int i = 0; i < GameLoop.playerState.partyCount; i++) {
					GameLoop.playerState.partyMembers[i].resetForBattle();
				}
				break;
			case 65:
				showEquipList(nextValue());
				break;
			case 66: {
				int varIndex = readVarIndex();
				GameLoop.vars[varIndex] = nextValue() < GameLoop.playerState.partyCount ? 1 : 0;
				break;
			}
			case 67:
				GameLoop.stateText = this.strings[nextValue()];
				GameLoop.statByteB = nextValue();
				GameLoop.playerNameText = this.strings[nextValue()];
				GameLoop.statByteA = nextValue();
				break;
			case 68: {
				// The main actor is reset to mode 0 before the member is added, so the rebuilt
				// chain starts from a standing leader.
				AnimationSet.globalMode = 0;
				this.mainActor.resetAction();
				int memberId = nextValue();
				GameLoop.playerState.addPartyMember((short) memberId);
				refreshActorList();
				break;
			}
			case 69: {
				int memberId = nextValue();
				GameLoop.playerState.removePartyMember((short) memberId);
				refreshActorList();
				break;
			}
			case 70:
				nextValue();
				nextBool();
				break;
			case 71:
				// run issues this opcode directly at stage start. It reads no operands, so it
				// needs no script data.
				this.bannerFrame = 0;
				this.bannerShowing = true;
				break;
			case 72:
				nextValue();
				break;
			case 73: {
				int varIndex = readVarIndex();
				int value = 0;
				switch (nextValue()) {
					case 0:
						value = GameLoop.battleCount;
						break;
					case 1:
						value = GameLoop.battlesWon;
						break;
					case 2:
						// Selector 2 is battles fought minus battles won.
						value = GameLoop.battleCount - GameLoop.battlesWon;
						break;
					case 3:
						value = GameLoop.battlesFled;
						break;
					case 4:
						value = GameLoop.reviveCount;
						break;
					default:
						break;
				}
				GameLoop.vars[varIndex] = value;
				break;
			}
			case 74:
				// Deactivates every actor with flag 0x800. Command 77 instead enables or disables
				// them, depending on whether its operand is 1.
				for (int i = 0; i < this.actorCount; i++) {
					if ((this.actors[i].flags & 0x800) != 0) {
						this.actors[i].active = false;
					}
				}
				break;
			case 75: {
				int varIndex = readVarIndex();
				GameLoop.vars[varIndex] = GameLoop.mates[nextValue()].power;
				break;
			}
			case 76:
				nextValue();
				break;
			case 77: {
				boolean enabled = nextValue() == 1;
				for (int i = 0; i < this.actorCount; i++) {
					if ((this.actors[i].flags & 0x800) != 0) {
						this.actors[i].enabled = enabled;
					}
				}
				break;
			}
			case 78:
				nextValue();
				break;
			case 79:
				GameLoop.vars[readVarIndex()] = GameLoop.saveSlot((byte) 1);
				break;
			case 80:
				nextValue();
				nextValue();
				nextValue();
				nextValue();
				break;
			case 81:
				GameLoop.visitedFlags[nextValue()] = true;
				break;
			case 82: {
				// Marks the reward cleared. For a kind 4 record it grants gold, experience to each
				// party member, in-range consumables and one of each in-range equipment item. It
				// builds a '|'-separated message, with equipment names prefixed by '#' and a color
				// value. Both markMatching calls run for any record kind.
				int rewardId = nextValue();
				GameLoop.clearedFlags[rewardId] = true;
				EquipItem reward = ItemTable.getItem(1, rewardId);
				if (reward.kind == 4) {
					GameLoop.visitedFlags[rewardId] = true;
					String message = "获得：|";
					if (reward.giftGold > 0) {
						GameLoop.playerState.addGold(reward.giftGold);
						message = new StringBuffer()
								.append("获得：|")
								.append("金钱")
								.append(String.valueOf(reward.giftGold))
								.append("|")
								.toString();
					}
					if (reward.giftExp > 0) {
						for (int member = 0; member < GameLoop.playerState.partyCount; member++) {
							GameLoop.playerState.partyMembers[member].addExpQuiet(reward.giftExp);
						}
						message = new StringBuffer()
								.append(message)
								.append("经验")
								.append(String.valueOf(reward.giftExp))
								.append("|")
								.toString();
					}
					if (reward.rewardIds != null && reward.rewardIds.length > 0) {
						for (int n = 0; n < reward.rewardIds.length; n++) {
							if (reward.rewardIds[n] >= 0 && reward.rewardIds[n] < ItemTable.consumableCount
									&& reward.rewardCounts[n] > 0) {
								GameLoop.playerState.addBagItem(reward.rewardIds[n], reward.rewardCounts[n]);
								EquipItem item = ItemTable.getItem(1, reward.rewardIds[n]);
								message = new StringBuffer()
										.append(message)
										.append(item.name)
										.append("X")
										.append(String.valueOf(reward.rewardCounts[n]))
										.append("|")
										.toString();
							}
						}
					}
					if (reward.rewardSkills != null && reward.rewardSkills.length > 0) {
						for (int n = 0; n < reward.rewardSkills.length; n++) {
							if (reward.rewardSkills[n] >= 0 && reward.rewardSkills[n] < ItemTable.equipCount) {
								GameLoop.playerState.addStockItem(reward.rewardSkills[n], 1);
								EquipItem skill = ItemTable.getItem(0, reward.rewardSkills[n]);
								int color = BattleScreen.colorSlot(skill.colorIndex);
								message = new StringBuffer()
										.append(message)
										.append("#")
										.append(String.valueOf(color))
										.append(skill.name)
										.append("X1|")
										.toString();
							}
						}
					}
					BattleScreen.showMessage(message);
				}
				EquipItem.markMatching((byte) 5, rewardId, 0, 0);
				EquipItem.markMatching((byte) 6, 0, 0, 0);
				break;
			}
			case 83: {
				int frames = nextValue();
				boolean skippable = nextBool();
				// Redraws the HUD for up to frames iterations. When skippable, any pressed key
				// ends the wait early.
				for (int n = 0; n < frames; n++) {
					GameScreen.updateKeys();
					if (skippable && GameScreen.isAnyKeyPressed()) {
						break;
					}
					BattleUi.drawHud(GameLoop.graphics);
					BattleScreen.flushScreen();
				}
				break;
			}
			case 84:
				this.pendingJump = nextValue();
				break;
			case 85: {
				nextWord();
				boolean condition = evalCondition();
				// A negative target leaves the jump unset for that outcome, so the cutscene simply
				// continues.
				int whenTrue = nextValue();
				int whenFalse = nextValue();
				if (condition && whenTrue >= 0) {
					this.pendingJump = whenTrue;
				} else if (!condition && whenFalse >= 0) {
					this.pendingJump = whenFalse;
				}
				break;
			}
			case 86:
				GameScreen.updateKeys();
				break;
			case 87:
				GameScreen.releaseKeys();
				break;
			case 88:
				BattleScreen.slideTwoActors(nextValue(), nextValue(), nextValue(), nextValue(), nextValue(),
						nextValue(), nextValue() == 1, nextValue(), nextValue(), nextValue(), nextValue(),
						nextValue(), nextValue(), nextValue(), nextValue(), nextValue(), nextValue() == 1,
						nextValue(), nextValue(), nextValue());
				break;
			case 89:
				this.showSpeedEffect = true;
				BattleScreen.initSpeedEffect(nextValue(), nextValue());
				break;
			case 90:
				this.showSpeedEffect = false;
				break;
			case 91: {
				nextValue();
				String string = this.strings[nextValue()];
				break;
			}
			case 92: {
				nextValue();
				nextValue();
				nextValue();
				// The operand count depends on actorCount when the command runs: 3 operands, 3 per
				// actor, then 1 more.
				for (int i = 0; i < this.actorCount; i++) {
					nextValue();
					nextValue();
					nextValue();
				}
				nextValue();
				break;
			}
			case 93:
				this.shakeOn = true;
				this.shakeAmount = nextValue();
				nextValue();
				// The amount comes from the first operand, and the second is discarded. Step and
				// total always start at 4.
				this.shakeStep = 4;
				this.shakeTotal = 4;
				this.shakeCount = 0;
				break;
			case 94:
				nextValue();
				break;
			case 95:
				nextValue();
				nextValue();
				nextValue();
				break;
			case 97: {
				int kind = nextWord();
				int varIndex = nextWord();
				if (kind == 2) {
					int mate = nextValue();
					int skillId = nextValue();
					draw(GameLoop.graphics);
					GameLoop.vars[varIndex] = GameLoop.mates[mate].hasSkill(skillId) ? 1 : 0;
				} else {
					skipOps(4);
				}
				break;
			}
			case 98:
				BattleScreen.runLotteryScreen(GameLoop.graphics, nextValue());
				break;
			case 99:
				nextValue();
				nextValue();
				nextValue();
				break;
			case 100:
				nextValue();
				break;
			case 101: {
				String string = this.strings[nextValue()];
				BattleScreen.showBossIntro(GameLoop.graphics, string);
				break;
			}
			case 102:
				nextValue();
				break;
			case 103: {
				int key = nextValue();
				BattleScreen.showHintForKey(GameLoop.graphics, key);
				break;
			}
			case 104:
				BattleScreen.runRewardShowcase(GameLoop.graphics);
				break;
			case 105: {
				int menu = nextValue();
				int action = nextValue();
				BattleScreen.runMenuAction(GameLoop.graphics, menu, action);
				break;
			}
			case 106: {
				int leader = nextValue();
				GameLoop.playerState.setPartyLeader(leader);
				break;
			}
			case 107:
				GameLoop.mates[nextValue()].forgetSkill((short) nextValue());
				break;
			default:
				break;
		}
	}

	public void showEquipList(int group) {
		BattleScreen.runEquipList(GameLoop.graphics, group);
	}

	/**
	 * Index 0 and index 1 pick fixed colors, and any other index gives 0. flash shows this color
	 * on its odd steps.
	 */
	public int getColor(int i) {
		int color = 0;
		if (i == 0) {
			color = 16777215;
		} else if (i == 1) {
			color = 16711680;
		}
		return color;
	}

	/**
	 * Draws this zone's actors in y order. In tile mode with zones, each layer above the actor's
	 * zone layer is redrawn over or under that single actor by layer type, which lets upper tiles
	 * cover it. actor.zone must therefore be a valid index into zoneLayers.
	 */
	public void drawActors(Graphics g, int zone) {
		for (int n = 0; n < this.drawCount; n++) {
			AnimationSet actor = this.drawOrder[n];
			if (actor != null && actor.zone == zone) {
				actor.draw(g, -this.originX, -this.originY);
				if (this.map != null && this.map.tileMode && this.zoneLayers.length != 0) {
					for (int layer = this.zoneLayers[actor.zone] +
							1; layer < this.map.layerCount; layer++) {
						if (this.map.layers[layer].layerType == 2) {
							actor.drawOverlay(layer, g);
						} else if (this.map.layers[layer].layerType == 0) {
							actor.drawUnderlay(layer, g);
						}
					}
				}
			}
		}
	}

	/**
	 * Searches from the highest index down, so the newest match wins. inactiveOnly restricts
	 * matches to inactive actors, and null returns mean none matched.
	 */
	public AnimationSet findActor(int imageIndex, boolean inactiveOnly) {
		AnimationSet found = null;
		for (int i = this.actorCount - 1; i >= 0; i--) {
			if (this.actors[i] != null &&
					this.actors[i].imageIndex == imageIndex &&
					(!inactiveOnly || !this.actors[i].active)) {
				found = this.actors[i];
				break;
			}
		}
		return found;
	}

	/**
	 * The bounds come from loadLevel. A map 800 pixels wide under a 360-pixel view gives maxX 440.
	 * The clamped origin is copied into the map.
	 */
	public void setCameraPos(int x, int y) {
		this.originX = GameUtils.clampRange(x, this.minX, this.maxX);
		this.originY = GameUtils.clampRange(y, this.minY, this.maxY);
		if (this.map != null) {
			this.map.setOrigin(this.originX, this.originY);
		}
	}

	/**
	 * Even steps are black and odd steps use the color index, so 7 steps show 3 colored frames and
	 * end on black.
	 */
	public void flash(Graphics graphics, int times, int color) {
		for (int n = 0; n < times; n++) {
			graphics.setColor((n & 1) == 0 ? 0 : getColor(color));
			graphics.fillRect(0, 0, this.width, this.height);
			drawLetterbox(graphics);
			GameLoop.canvas.flush();
			GameLoop.spinWait(60L);
		}
	}

	/**
	 * 80 ms per frame, about 12.5 frames a second. Keys are released after drawing, so the next
	 * updateKeys reads fresh presses. If updateFrame clears running, the loop ends before
	 * drawing, and onExit and dispose still run.
	 */
	public void run() {
		onStart();
		onEnter();
		GameScreen canvas = GameLoop.canvas;
		Graphics graphics = canvas.getGraphics();
		// Starts the name banner with an opcode that reads no operands.
		runCommand(71);
		while (this.running) {
			long frameEnd = System.currentTimeMillis() + 80L;
			GameScreen.updateKeys();
			updateFrame();
			if (!this.running) {
				break;
			}
			draw(graphics);
			drawTitle(graphics);
			GameScreen.releaseKeys();
			canvas.flush();
			while (frameEnd > System.currentTimeMillis()) {
				Thread.yield();
			}
			// Counts loop frames. readValue index 0 exposes it to scripts.
			this.tickCount++;
		}
		onExit();
		dispose();
	}

	/**
	 * Actors with flag 0x40000 hold two (state, variable, string index) triples in params. Each
	 * string is parsed into a list of values, and a negative variable skips its triple. When the
	 * variable equals a listed value the state is started, and the second triple runs after the
	 * first, so it wins when both match. The actor stays enabled only when at least one triple
	 * matched.
	 */
	public void applyFlags() {
		for (int i = 0; i < this.actorCount; i++) {
			if ((this.actors[i].flags & 0x40000) != 0) {
				boolean visible = false;
				short firstState = this.actors[i].params[0];
				short firstVar = this.actors[i].params[1];
				String firstValues = this.strings[this.actors[i].params[2]];
				short secondState = this.actors[i].params[3];
				short secondVar = this.actors[i].params[4];
				String secondValues = this.strings[this.actors[i].params[5]];
				if (firstVar >= 0) {
					int[] values = GameUtils.parseIntList(firstValues);
					for (int n = 0; n < values.length; n++) {
						if (GameLoop.vars[firstVar] == values[n]) {
							this.actors[i].setAction(firstState, true);
							visible = true;
							break;
						}
					}
				}
				if (secondVar >= 0) {
					int[] values = GameUtils.parseIntList(secondValues);
					for (int n = 0; n < values.length; n++) {
						if (GameLoop.vars[secondVar] == values[n]) {
							this.actors[i].setAction(secondState, true);
							visible = true;
							break;
						}
					}
				}
				this.actors[i].enabled = visible;
			}
		}
	}

	/**
	 * Builds the map only when mapId is 0 or more. A 20-tile map of 16-pixel tiles is 320 wide, so
	 * under a 360-pixel view maxX is 0 and the camera cannot scroll. Sprite images are then
	 * created, and each actor is bound, snapped and started. Any Throwable is logged and
	 * swallowed, so the stage is returned even if a step failed.
	 */
	public void loadLevel() {
		GameLoop.hintIndex = GameUtils.randomRange(0, GameLoop.hintTexts.length - 1);
		try {
			if (this.mapId >= 0) {
				BattleScreen.drawLoadingFrame(70);
				this.map = TileMap.load(this.mapId, this.width, this.height);
				BattleScreen.drawLoadingFrame(76);
				this.mapWidth = this.map.tileCountX * this.map.tileWidth;
				this.mapHeight = this.map.tileCountY * this.map.tileHeight;
				this.maxX = Math.max(0, this.mapWidth - this.width);
				this.maxY = Math.max(0, this.mapHeight - this.height);
				// Tile mode holds only if every layer up to the first zone's layer is missing or
				// of type 2 or 3. Any other layer below the first zone turns it off.
				int firstLayer = this.zoneLayers.length > 0 ?
						this.zoneLayers[0] : this.map.layerCount - 1;
				boolean tileMode = true;
				BattleScreen.drawLoadingFrame(77);
				if (this.map.layers != null) {
					for (int i = 0; i <= firstLayer; i++) {
						if (this.map.layers[i] == null ||
								this.map.layers[i].layerType == 2 ||
								this.map.layers[i].layerType == 3) {
							continue;
						}
						tileMode = false;
						break;
					}
					BattleScreen.drawLoadingFrame(78);
					this.map.tileMode = tileMode;
				}
			}
			BattleScreen.drawLoadingFrame(82);
			this.images = SpriteImage.createAll(this.sheetFlags);
			AnimationSet.globalTick = 0;
			BattleScreen.drawLoadingFrame(85);
			for (int i = 0; i < this.actorCount; i++) {
				this.actors[i].image = this.images[this.actors[i].imageIndex];
				this.actors[i].snapToTarget();
				this.actors[i].setAction(this.actors[i].defaultAnim, true);
			}
			BattleScreen.drawLoadingFrame(87);
			refreshActorList();
			BattleScreen.drawLoadingFrame(90);
		} catch (Throwable e) {
			GameUtils.logError("loadDepend ", e);
			e.printStackTrace();
		}
	}

	public void loadMapAssets() {
		if (this.map != null) {
			this.map.loadImages();
		}
	}

	public void unloadMapAssets() {
		if (this.map != null) {
			this.map.unloadImages();
		}
	}

	/**
	 * Draws only when display is enabled and the stage has both a map and sprite images. A stage
	 * without a map is never redrawn here.
	 */
	public void redraw() {
		if (BattleScreen.displayEnabled && this.map != null && this.images != null) {
			draw(GameLoop.graphics);
		}
	}

	/**
	 * The target centers the focus actor in the view. Each axis eases by scrollSpeed without
	 * overshooting, so origin 100 with target 105 and speed 8 lands on 105. On the first frame, or
	 * with followCamera off, it snaps instead. The target itself is not clamped, so at a map edge
	 * setCameraPos keeps the origin pinned.
	 */
	public void updateCamera() {
		if (this.focusActor != null) {
			this.targetX = this.focusActor.x - (this.width >> 1);
			this.targetY = this.focusActor.y - (this.height >> 1);
		}
		if (this.originX < this.targetX) {
			this.originX += this.scrollSpeed;
			if (this.originX > this.targetX) {
				this.originX = this.targetX;
			}
		}
		if (this.originX > this.targetX) {
			this.originX -= this.scrollSpeed;
			if (this.originX < this.targetX) {
				this.originX = this.targetX;
			}
		}
		if (this.originY < this.targetY) {
			this.originY += this.scrollSpeed;
			if (this.originY > this.targetY) {
				this.originY = this.targetY;
			}
		}
		if (this.originY > this.targetY) {
			this.originY -= this.scrollSpeed;
			if (this.originY < this.targetY) {
				this.originY = this.targetY;
			}
		}
		if (this.firstFrame || !this.followCamera) {
			this.originX = this.targetX;
			this.originY = this.targetY;
			this.firstFrame = false;
		}
		setCameraPos(this.originX, this.originY);
	}

	/**
	 * Per-frame game step. Input can open blocking menus, event 3 runs next, and then each active
	 * actor updates motion, physics and animation, from the last index to the first.
	 */
	public void updateFrame() {
		if (this.map != null) {
			this.map.animate();
		}
		handleInput();
		updateScripts();
		for (int i = this.actorCount - 1; i >= 0; i--) {
			AnimationSet actor = this.actors[i];
			if (actor.active) {
				actor.updateMotion();
				actor.applyPhysics();
				actor.updateFrame();
			}
		}
	}

	/**
	 * Animation only, with no motion or physics. The blocking waits use it so that only the
	 * awaited actor moves.
	 */
	public void updateActorFrame() {
		if (this.map != null) {
			this.map.animate();
		}
		for (int i = this.actorCount - 1; i >= 0; i--) {
			AnimationSet actor = this.actors[i];
			if (actor.active) {
				actor.updateFrame();
			}
		}
	}

	/**
	 * First collects active on-screen actors, then inserts the enabled ones by y. The comparison
	 * is strict, so actors with equal y keep their array order, and the later one is drawn on top.
	 */
	public void sortActors() {
		this.visibleCount = 0;
		for (int i = 0; i < this.actorCount; i++) {
			AnimationSet actor = this.actors[i];
			if (actor != null &&
					actor.onScreen &&
					actor.active) {
				this.visibleActors[this.visibleCount++] = actor;
			}
		}
		this.drawCount = 0;
		for (int i = 0; i < this.visibleCount; i++) {
			AnimationSet actor = this.visibleActors[i];
			boolean drawable = actor.onScreen && actor.enabled;
			if (!drawable) {
				continue;
			}
			// insertion by y keeps actors further down drawn on top
			int slot = 0;
			while (slot < this.drawCount && this.drawOrder[slot].y < actor.y) {
				slot++;
			}
			for (int n = this.drawCount; n > slot; n--) {
				this.drawOrder[n] = this.drawOrder[n - 1];
			}
			this.drawOrder[slot] = actor;
			this.drawCount++;
		}
	}

	/**
	 * Recomputes onScreen from each actor's bounds against the view after moving the camera.
	 * Actors with flag 0x800 keep whatever onScreen value they have.
	 */
	public void updateVisibility() {
		updateCamera();
		for (int i = 0; i < this.actorCount; i++) {
			if ((this.actors[i].flags & 0x800) == 0) {
				this.actors[i].onScreen = (this.actors[i].x + this.actors[i].rightEdge() >= this.originX &&
						this.actors[i].x + this.actors[i].leftEdge() <= this.originX + this.width)
						&& this.actors[i].y + this.actors[i].boundBottom() >= this.originY
						&& this.actors[i].y + this.actors[i].boundTop() <= this.originY + this.height;
			}
		}
	}

	/**
	 * Saves the cursor at the current depth. Every push must be matched by a popScript.
	 */
	public void pushScript() {
		this.scriptStack[this.stackDepth] = this.scriptCode;
		this.posStack[this.stackDepth] = this.scriptPos;
		this.stackDepth++;
	}

	public void popScript() {
		this.stackDepth--;
		this.scriptCode = this.scriptStack[this.stackDepth];
		this.scriptPos = this.posStack[this.stackDepth];
	}

	/**
	 * Reads a condition. If it holds, it reads a count and runs that many commands, each preceded
	 * by a size word that is discarded. A false condition leaves the cursor right after the
	 * condition.
	 */
	public void runBlock() {
		if (evalCondition()) {
			int count = nextWord();
			for (int n = 0; n < count && !this.commandsStopped; ++n) {
				nextWord();
				runCommand(nextWord());
			}
		}
	}

	/**
	 * Kind 0 compares two operands: op 0 is ==, 1 is !=, 2 is <, 3 is >, 4 is <=, 5 is >=, and
	 * others are false. Kind 1 requires every nested condition and is true when empty. Any other
	 * kind needs one and is false when empty. Every nested condition is evaluated so its words are
	 * consumed. vars[3] = 5 compared by op 2 with 7 gives true.
	 */
	public boolean evalCondition() {
		boolean result = true;
		boolean anyTrue = false;
		int kind = nextWord();
		if (kind == 0) {
			int a = nextValue();
			int op = nextWord();
			int b = nextValue();
			switch (op) {
				case 0 -> {
					if (a != b) {
						result = false;
					} else {
						result = true;
					}
				}
				case 1 -> {
					if (a == b) {
						result = false;
					} else {
						result = true;
					}
				}
				case 2 -> {
					if (a >= b) {
						result = false;
					} else {
						result = true;
					}
				}
				case 3 -> {
					if (a <= b) {
						result = false;
					} else {
						result = true;
					}
				}
				case 4 -> {
					if (a > b) {
						result = false;
					} else {
						result = true;
					}
				}
				case 5 -> {
					if (a < b) {
						result = false;
					} else {
						result = true;
					}
				}
				default -> result = false;
			}
		} else if (kind == 1) {
			int count = nextWord();
			for (int i = 0; i < count; i++) {
				if (!evalCondition())
					result = false;
			}
		} else {
			int count = nextWord();
			for (int i = 0; i < count; i++) {
				if (evalCondition())
					anyTrue = true;
			}
			result = anyTrue;
		}
		return result;
	}

	public int nextWord() {
		return this.scriptCode[this.scriptPos++];
	}

	/**
	 * True only for exactly 1. Any other value, 2 included, reads as false.
	 */
	public boolean nextBool() {
		return nextValue() == 1;
	}

	/**
	 * Reads a kind word and then a value word, and resolves them through readOperand.
	 */
	public int nextValue() {
		int kind = nextWord();
		int value = nextWord();
		return readOperand(kind, value);
	}

	/**
	 * Zone z draws the layers after the previous zone's last layer up to zoneLayers[z], then its
	 * actors. zoneLayers {1, 3} over 5 layers draw 0-1, zone 0, 2-3, zone 1, then 4. Effect bit 0x8
	 * leaves out the map.
	 */
	public void drawScene(Graphics g) {
		if (this.zoneLayers.length == 0) {
			if (this.map != null) {
				g.setColor(this.map.backgroundColor);
				g.fillRect(0, 0, this.width, this.height);
				if (this.map.tileMode) {
					this.map.drawTiles(g, 0, this.map.layerCount - 1);
				} else {
					this.map.drawTiles(g, 0, this.map.layerCount - 1);
				}
			}
			drawActors(g, 0);
		} else {
			int firstLayer = 0;
			for (int zone = 0; zone < this.zoneLayers.length; zone++) {
				int lastLayer = this.zoneLayers[zone];
				if (this.map != null && lastLayer >= firstLayer) {
					if (zone == 0) {
						g.setColor(this.map.backgroundColor);
						g.fillRect(0, 0, this.width, this.height);
					}
					if ((this.effectMask & 0x8) == 0) {
						if (this.map.tileMode && zone == 0) {
							this.map.drawTiles(g, firstLayer, lastLayer);
						} else {
							this.map.drawTiles(g, firstLayer, lastLayer);
						}
					}
				}
				drawActors(g, zone);
				// Layers after the last zone's layer are drawn after the loop. A zone whose layer
				// is not above the previous one draws no tiles, but its actors are still drawn.
				firstLayer = lastLayer + 1;
			}
			if (this.map != null && (this.effectMask & 0x8) == 0) {
				this.map.drawTiles(g, firstLayer, this.map.layerCount - 1);
			}
		}
	}

	/**
	 * Discards the kind word and returns the index. Callers use it as a GameLoop.vars slot
	 * whatever the kind.
	 */
	public int readVarIndex() {
		nextWord();
		return nextWord();
	}

	/**
	 * Skips a command list laid out as a leading word, a count, then entries. Each entry has a
	 * byte-size word followed by that many bytes, so a size of 6 skips 3 shorts.
	 */
	public void skipArray() {
		nextWord();
		int count = nextWord();
		for (int i = 0; i < count; i++)
			skipOps(nextWord() >> 1);
	}

	/**
	 * Passes when flagA is set, or when variable 0 is in [rareTypeIds[0], rareTypeIds[1]). Otherwise
	 * item 3 is tried, and only that failing shows the refusal.
	 */
	public boolean checkFooting() {
		boolean ok = true;
		if (!GameLoop.flagA && (GameLoop.vars[0] < GameLoop.rareTypeIds[0] || GameLoop.vars[0] >= (GameLoop.rareTypeIds[1])) &&
				!GameLoop.tryUseItem(3)) {
			BattleScreen.showDialog(GameLoop.graphics, "脚踏实地也很好", 20, 1);
			ok = false;
		}
		return ok;
	}

	/**
	 * Assets must be loaded before event 0, because its commands may draw or spawn actors.
	 */
	public void onStart() {
		loadAssets();
		runEvent(0);
	}

	/**
	 * The first frame is drawn and flushed before event 1, so enter scripts start over a visible
	 * scene.
	 */
	public void onEnter() {
		GameScreen canvas = GameLoop.canvas;
		draw(canvas.getGraphics());
		canvas.flush();
		GameUtils.playSound(2, true);
		runEvent(1);
	}

	public void onExit() {
		runEvent(2);
	}

	/**
	 * Keys 4096, 8192 and 2 are tested in that order with else-if, so at most one screen opens per
	 * frame. Key 2 shows a message instead until the guide is finished. Event 8 is checked
	 * separately afterwards.
	 */
	public void handleInput() {
		if (GameScreen.isKeyPressed(4096)) {
			BattleScreen.runMenuLoop();
			GameLoop.canvas.setDefaultSoftKeyArea();
			GameScreen.resetKeys();
		} else if (GameScreen.isKeyPressed(8192)) {
			BattleScreen.runSkillMenu();
			GameLoop.canvas.setDefaultSoftKeyArea();
			GameScreen.resetKeys();
		} else if (GameScreen.isKeyPressed(2)) {
			if (!GameLoop.guideFinished) {
				BattleScreen.showMessage("时机未到");
			} else {
				BattleScreen.runCultivateScreen(GameLoop.graphics);
			}
			GameScreen.resetKeys();
		}
		if (GameScreen.isAnyKeyPressed()) {
			runEvent(8);
		}
	}

	/**
	 * Event 3 runs on every game frame. Its blocks should therefore be cheap, or guarded by their
	 * conditions.
	 */
	public void updateScripts() {
		runEvent(3);
	}

	/**
	 * Rebuilds the chain from the party order. The first member with a map actor leads and
	 * takes focus, and each later one follows the previous. If member 0 has no map actor, later
	 * members follow null.
	 */
	public void refreshActorList() {
		// Party ids index memberActors, so every id must be 0 to 3. Members without a map actor
		// are skipped, and the next placed member follows the last one placed.
		short[] party = new short[GameLoop.playerState.partyCount];
		for (int i = 0; i < party.length; i++) {
			party[i] = GameLoop.playerState.partyMembers[i].id;
		}
		AnimationSet previous = null;
		for (int i = 0; i < party.length; i++) {
			if (this.memberActors[party[i]] != null) {
				if (i == 0) {
					this.mainActor = this.memberActors[party[i]];
					this.mainActor.leader = null;
					this.focusActor = this.mainActor;
					previous = this.mainActor;
				} else {
					this.memberActors[party[i]].follow(previous);
					previous = this.memberActors[party[i]];
				}
				previous.active = true;
				previous.enabled = true;
			}
		}
	}
}
