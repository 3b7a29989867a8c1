/*
 * Holds the play state and position of one figure whose frames come from a shared SpriteImage:
 * setAction or play picks an action, each updateFrame call advances it one tick through the
 * sheet's (frame, ticks) pairs, and draw shows the current step. On a map, Stage fills an actor
 * through readState, then each frame applyPhysics walks it by the keys or behind a leader and
 * updateMotion carries out scripted moves toward targetX/targetY. Both movers record the positions
 * left behind in a six-slot trail that a follower reads. The static fields are shared by every
 * instance: the main actor's walk mode, its flight state base and the level clock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animated figure, in two roles: a map actor of a Stage (read by readState, moved by scripts
 * and by the player, culled, sorted by y, drawn per zone) and the animation player of battle
 * units, battle effects and menu widgets. Frames and actions live in a SpriteImage that copies
 * share; this object holds only the play state and the position.
 */
public class AnimationSet {
	/** Walk mode of the main actor: 0 on foot, 2 flying over every obstacle. Saved with the slot. */
	public static int globalMode = 0;
	/** The zone a flying main actor is drawn in, the stage's last zone. */
	public static int lastZone = 0;
	/** Animation clock of a level, reset when the level is loaded. */
	public static int globalTick = 0;
	/**
	 * Base of the main actor's state numbers in flight. On foot states 0..3 stand facing down, up,
	 * left, right and 4..7 walk that way; in flight the same come at 8..11 and 12..15.
	 */
	public static int flyActionState = 8;

	/** Pixels per frame on foot. GameLoop gives 8 in flight. */
	public static final int WALK_SPEED = 4;
	/**
	 * walkByKeys switches the main actor to this step on take-off.
	 */
	public static final int FLY_SPEED = 8;
	/** Flag bit set while moving toward targetX/targetY (commands 16 and 17). */
	public static final int FLAG_MOVING = 1024;
	/** A follower walks this many steps behind its leader. */
	public static final int FOLLOW_GAP = 6;

	/**
	 * Owner stage; readState needs it when a member id is given, redrawLayer and the walking code
	 * read it, and applyPhysics does nothing without it.
	 */
	public Stage stage;
	public SpriteImage image;
	public short id;
	public int imageIndex;
	public int flags;
	public short[] params = new short[0];
	public int zone;
	/**
	 * Its low two bits give the starting facing in readState.
	 */
	public int defaultAnim;

	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public int targetX;
	public int targetY;
	/**
	 * Step in pixels of key walking; walkByKeys uses its absolute value.
	 */
	public int speed = WALK_SPEED;
	/**
	 * Per-frame steps of scripted motion, set by setSpeed and read by updateMotion.
	 */
	public int velX;
	public int velY;
	/** The standing state of the current direction: actionState + 0..3. */
	public int facing;
	/** 0 on foot, flyActionState in flight. */
	public int actionState;
	/**
	 * Set by follow; while non-null, applyPhysics makes this actor trail it instead of reading
	 * keys.
	 */
	public AnimationSet leader;

	/** Current action number, its step and the tick within that step. */
	public int action = -1;
	public int frame;
	public int tick;
	public boolean finished;
	public boolean looping;
	/**
	 * Set only through play, since setAction clears it; updateFrame uses it to clear active when a
	 * non-looping action ends.
	 */
	private boolean hideWhenDone;
	/**
	 * Freezes updateFrame, updateMotion and applyPhysics alike; readState loads it from bit 16.
	 */
	private boolean paused;

	public boolean flipped;
	public boolean flipY;
	/**
	 * play sets it, readState loads it from bit 1, and updateFrame clears it when hideWhenDone
	 * ends an action.
	 */
	public boolean active;
	public boolean enabled = true;
	public boolean visible = true;
	public boolean onScreen = true;
	public boolean locked;
	public boolean needsRedraw;

	/** The last FOLLOW_GAP positions this actor left, for the actor that follows it. */
	private int[] trailX = new int[FOLLOW_GAP];
	private int[] trailY = new int[FOLLOW_GAP];
	/**
	 * trailPos is the next slot to write; trailCount is how many slots hold a position, capped at
	 * FOLLOW_GAP.
	 */
	private int trailPos;
	private int trailCount;

	public AnimationSet() {
	}

	public AnimationSet(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Loads sprite name (with or without the leading "/") and shows its action 0. If the sprite
	 * cannot be read, the set has no image and draws nothing.
	 */
	public AnimationSet(String name, int variant, boolean load) {
		// If loading fails the image stays null, so setAction below sees no steps and marks the
		// set finished at once.
		try {
			this.image = new SpriteImage(name, variant, load);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setAction(0, true);
	}

	/**
	 * One actor record of the stage pack (big-endian):
	 * s16 imageIndex   sheet number in Stage.images, a set bit of Stage.sheetFlags
	 * s16 x, y         anchor (feet) in map pixels, also the first target
	 * s32 flags        0x20, 0x800 and 0x40000 as Stage reads them; 1024 = moving
	 * s16 defaultAnim  idle action
	 * s8  zone         draw zone, 0 .. Stage.zoneLayers.length-1
	 * s8  memberId     party member id 0..3 this actor is the map figure of, or -1
	 * u8  bits         1 active, 2 enabled, 4 flipped, 8 flipY, 16 paused
	 * s8  n, then n × s16 params (at least 6 with flag 0x40000)
	 */
	public void readState(DataInputStream in) throws IOException {
		this.imageIndex = in.readShort();
		this.x = in.readShort();
		this.y = in.readShort();
		this.flags = in.readInt();
		this.defaultAnim = in.readShort();
		this.zone = in.readByte();
		int memberId = in.readByte();
		int bits = in.readUnsignedByte();
		this.active = (bits & 1) != 0;
		this.enabled = (bits & 2) != 0;
		this.flipped = (bits & 4) != 0;
		this.flipY = (bits & 8) != 0;
		this.paused = (bits & 16) != 0;
		// The count is a signed byte, so up to 127 params fit.
		this.params = new short[in.readByte()];
		for (int i = 0; i < this.params.length; i++) {
			this.params[i] = in.readShort();
		}
		// Target equals position, so a moving flag loaded from the pack clears on the first
		// updateMotion call (velX and velY start at 0).
		this.targetX = this.x;
		this.targetY = this.y;
		// Example: defaultAnim 6 (walking left on foot) gives facing 2, the standing-left state.
		this.facing = this.defaultAnim & 3;
		if (memberId >= 0) {
			// Registers this actor as that party member's map figure; stage must already be set,
			// which the Stage-taking constructor does.
			this.stage.memberActors[memberId] = this;
		}
	}

	/**
	 * Starts action `action`. With restart it begins at its first step even when it is already
	 * playing; without, an action still playing goes on. Looping comes from the sheet.
	 */
	public void setAction(int action, boolean restart) {
		// An action that already finished is also restarted, so calling this each frame with the
		// same walking action keeps it running without resetting it mid-play. An action with no
		// steps (unknown number, or no image) is finished at once.
		if (restart || action != this.action || this.finished) {
			this.action = action;
			this.frame = 0;
			this.tick = 0;
			this.finished = frameCount() == 0;
		}
		// Looping is refreshed even when the action keeps playing; an action number outside the
		// sheet gives false.
		this.looping = this.image != null && action >= 0 && action < this.image.loops.length
				&& this.image.loops[action];
		this.hideWhenDone = false;
	}

	/**
	 * Starts action `action` and shows the set. hideWhenDone clears active once a non-looping
	 * action has played out.
	 */
	public void play(int action, boolean restart, boolean hideWhenDone, boolean loop) {
		// setAction must run first, because it overwrites looping and clears hideWhenDone; the two
		// lines after it set them again.
		setAction(action, restart);
		this.looping = loop;
		this.hideWhenDone = hideWhenDone;
		this.active = true;
	}

	/**
	 * play at (x, y), mirrored upside down or not.
	 */
	public void playAt(int action, boolean restart, boolean hideWhenDone, boolean loop, boolean flipY, int x,
			int y) {
		play(action, restart, hideWhenDone, loop);
		this.flipY = flipY;
		this.x = x;
		this.y = y;
	}

	/**
	 * Shows step `step` of the current action. Without run it holds there (counts as finished).
	 */
	public void setFrame(int step, boolean run) {
		// Pins a still picture, as the lottery grid does; with run false, updateFrame skips the
		// set until the next setAction.
		this.frame = step;
		this.tick = 0;
		this.finished = !run;
	}

	/**
	 * One tick. Past a step's ticks the next step shows; after the last step a looping action
	 * starts again at step 0 tick 0, any other stops on its last step and is finished.
	 */
	public void updateFrame() {
		// Each action is a flat array of (sheet frame, ticks) pairs, with ticks read as 0..255.
		// Example: pairs (5,3)(6,2). Calls 1-3 show step 0 and the third call moves on; calls 4-5
		// show step 1. Looping, the fifth call wraps to step 0; otherwise it keeps step 1 and sets
		// finished.
		int count = frameCount();
		if (this.paused || this.finished || count == 0) {
			return;
		}
		this.tick++;
		// A step of 0 ticks still shows for one call, because tick is raised before the test.
		if (this.tick >= (this.image.actions[this.action][this.frame * 2 + 1] & 0xff)) {
			this.tick = 0;
			this.frame++;
			if (this.frame >= count) {
				if (this.looping) {
					this.frame = 0;
				} else {
					this.frame = count - 1;
					this.finished = true;
					if (this.hideWhenDone) {
						this.active = false;
					}
				}
			}
		}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** Steps of the current action (0 when the sheet has no such action). */
	public int frameCount() {
		// An action of -1 or past the sheet counts as zero steps instead of failing.
		if (this.image == null || this.action < 0 || this.action >= this.image.actions.length) {
			return 0;
		}
		return this.image.actions[this.action].length / 2;
	}

	public int lastFrame() {
		return frameCount() - 1;
	}

	/** Ticks the current action lasts, the sum of its steps' ticks. */
	public int getLength() {
		// Example: steps of 3 and 2 ticks give 5, the number of updateFrame calls a non-looping
		// run takes to finish.
		int length = 0;
		for (int i = 0; i < frameCount(); i++) {
			length += this.image.actions[this.action][i * 2 + 1] & 0xff;
		}
		return length;
	}

	/** Kind of the sheet: 1 is a battle body the code moves itself, 0 any other. */
	public int getKind() {
		return this.image == null ? 0 : this.image.kind;
	}

	/** Sheet frame the current step shows, or -1. */
	private int sheetFrame() {
		// A step index outside the action gives -1, so draw and the box helpers treat it as empty.
		if (this.frame < 0 || this.frame >= frameCount()) {
			return -1;
		}
		return this.image.actions[this.action][this.frame * 2] & 0xff;
	}

	/** Box value i (0 left, 1 top, 2 width, 3 height, relative to the anchor) of the current frame. */
	private int frameBox(int i) {
		int f = sheetFrame();
		// Each sheet frame takes six entries in frames and the first four are read here; with no
		// current step every value is 0.
		return f < 0 ? 0 : this.image.frames[f * 6 + i];
	}

	/** x of the current frame's left edge relative to x, mirrored when flipped. */
	public int leftEdge() {
		// Flipping mirrors around the anchor: a box with left -4 and width 12 spans -4..8, flipped
		// -8..4.
		return this.flipped ? -(frameBox(0) + frameBox(2)) : frameBox(0);
	}

	public int rightEdge() {
		return this.flipped ? -frameBox(0) : frameBox(0) + frameBox(2);
	}

	public int boundTop() {
		// flipY mirrors the same way vertically, around the anchor line.
		return this.flipY ? -(frameBox(1) + frameBox(3)) : frameBox(1);
	}

	public int boundBottom() {
		return this.flipY ? -frameBox(1) : frameBox(1) + frameBox(3);
	}

	/** Left of the sheet's body box relative to the anchor (touch box, mirrored when flipped). */
	public int getOffsetX() {
		if (this.image == null) {
			return 0;
		}
		// Uses the sheet-wide body box rather than the current frame, so the touch box does not
		// change with the animation; only flipped mirrors it, flipY does not.
		return this.flipped ? -(this.image.body[0] + this.image.body[2]) : this.image.body[0];
	}

	/** Top of the body box relative to the anchor (the head, negative). */
	public int getTopOffset() {
		return this.image == null ? 0 : this.image.body[1];
	}

	public int getWidth() {
		return this.image == null ? 0 : this.image.body[2];
	}

	public int getHeight() {
		return this.image == null ? 0 : this.image.body[3];
	}

	/** Draws the current step with its anchor at (x + dx, y + dy). */
	public void draw(Graphics g, int dx, int dy) {
		// Without a current step nothing is drawn; dx and dy turn map coordinates into screen
		// ones, as redrawLayer does with the stage origin.
		int f = sheetFrame();
		if (f >= 0) {
			this.image.drawFrame(g, this.x + dx, this.y + dy, this.flipped, this.flipY, f);
		}
	}

	/** Draws at (x, y) and steps one tick. */
	public void paint(Graphics g) {
		// Drawing comes before the tick, so a new action's first step is seen before it can
		// advance.
		draw(g, 0, 0);
		updateFrame();
	}

	/**
	 * Tile mode: redraws map layer `layer` over this actor's box, so it goes behind roofs and trees.
	 */
	public void drawOverlay(int layer, Graphics g) {
		redrawLayer(layer, g, false);
	}

	/**
	 * Tile mode: redraws map layer `layer` in this actor's box and the actor over it again.
	 */
	public void drawUnderlay(int layer, Graphics g) {
		redrawLayer(layer, g, true);
	}

	private void redrawLayer(int layer, Graphics g, boolean actorOnTop) {
		// The caller's clip is saved because clipRect only narrows it; restoring it at the end
		// keeps later drawing from being limited to this box.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The box is the current frame's bounds, moved from map to screen space by the stage
		// origin.
		g.clipRect(this.x + leftEdge() - this.stage.originX, this.y + boundTop() - this.stage.originY,
				rightEdge() - leftEdge(), boundBottom() - boundTop());
		this.stage.map.drawLayer(g, layer);
		// drawUnderlay puts the actor back over the layer just redrawn; drawOverlay leaves the
		// layer on top.
		if (actorOnTop) {
			draw(g, -this.stage.originX, -this.stage.originY);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void setFlag(int mask, boolean on) {
		if (on) {
			this.flags |= mask;
		} else {
			this.flags &= ~mask;
		}
	}

	public boolean testFlag(int mask) {
		return (this.flags & mask) != 0;
	}

	public int getParam(int i) {
		return this.params[i];
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Command 14: the step per frame on each axis. */
	public void setSpeed(int speedX, int speedY) {
		// Example: (3, -5) gives speed 5; updateMotion steps by velX and velY, while speed keeps
		// the larger step.
		this.velX = speedX;
		this.velY = speedY;
		this.speed = Math.max(Math.abs(speedX), Math.abs(speedY));
	}

	/**
	 * While flag 1024 is set, steps by velX/velY and stops on each axis at the target. The flag
	 * clears once both are reached. No collision: scripted paths always pass.
	 */
	public void updateMotion() {
		if (this.paused || !testFlag(FLAG_MOVING)) {
			return;
		}
		// Each axis is clamped on its own: with velX 4, x 10 and targetX 12, the step lands on 14
		// and is pulled back to 12.
		int oldX = this.x;
		int oldY = this.y;
		this.x += this.velX;
		if (this.velX > 0 ? this.x >= this.targetX : this.x <= this.targetX) {
			this.x = this.targetX;
		}
		this.y += this.velY;
		if (this.velY > 0 ? this.y >= this.targetY : this.y <= this.targetY) {
			this.y = this.targetY;
		}
		// FLAG_MOVING clears only when both axes sit on the target.
		if (this.x == this.targetX && this.y == this.targetY) {
			setFlag(FLAG_MOVING, false);
		}
		// Only a real change is recorded, so a follower does not take standing frames as steps.
		if (this.x != oldX || this.y != oldY) {
			leaveTrail(oldX, oldY);
		}
	}

	/** Ends any motion where the actor stands. */
	public void snapToTarget() {
		this.targetX = this.x;
		this.targetY = this.y;
		setFlag(FLAG_MOVING, false);
	}

	/**
	 * Each frame: the main actor walks by the direction keys (or flies, key mask 8 toggles once
	 * Stage.checkFooting allows it), a follower trails its leader. Nothing while scripted motion
	 * runs or paused.
	 */
	public void applyPhysics() {
		if (this.paused || testFlag(FLAG_MOVING) || this.stage == null) {
			return;
		}
		// The leader test comes first, so an actor with a leader follows even when it is the
		// stage's main actor.
		if (this.leader != null) {
			followLeader();
		} else if (this == this.stage.mainActor) {
			walkByKeys();
		}
	}

	private void walkByKeys() {
		// Mask 8 is tested with isKeyPressed rather than isKeyHeld, so one press switches the mode
		// once.
		if (GameScreen.isKeyPressed(8)) {
			if (globalMode == 2) {
				// Lands only on open ground: on a blocked tile no step would lead off it.
				if (this.stage.map == null || !this.stage.map.isBlocked(this.x, this.y)) {
					// Landing asks Stage.moveActor for the on-foot standing state facing the same
					// way; taking off below asks for the flight state and switches to FLY_SPEED.
					this.stage.moveActor(this, this.facing & 3, this.x, this.y);
				}
			} else if (this.stage.checkFooting()) {
				this.stage.moveActor(this, flyActionState + (this.facing & 3), this.x, this.y);
				this.speed = FLY_SPEED;
			}
		}
		int dx = 0;
		int dy = 0;
		int direction = -1;
		// Vertical and horizontal keys combine into a diagonal step, and the horizontal key sets
		// the direction: up plus left faces left (2).
		if (GameScreen.isKeyHeld(1)) {
			dy = -1;
			direction = 1;
		} else if (GameScreen.isKeyHeld(16)) {
			dy = 1;
			direction = 0;
		}
		if (GameScreen.isKeyHeld(64)) {
			dx = -1;
			direction = 2;
		} else if (GameScreen.isKeyHeld(4)) {
			dx = 1;
			direction = 3;
		}
		// With no key held, the actor stands in its last direction; facing keeps its low two bits
		// on the current state base.
		if (direction < 0) {
			this.facing = this.actionState + (this.facing & 3);
			setAction(this.facing, false);
			return;
		}
		// Example in flight: actionState 8 and left (2) give facing 10 and walking action 14.
		this.facing = this.actionState + direction;
		setAction(this.actionState + 4 + direction, false);
		int oldX = this.x;
		int oldY = this.y;
		int step = Math.abs(this.speed);
		// x is tried first and y from the new x, each checked on its own, so an actor blocked on
		// one axis still slides along the other.
		if (canEnter(this.x + dx * step, this.y)) {
			this.x += dx * step;
		}
		if (canEnter(this.x, this.y + dy * step)) {
			this.y += dy * step;
		}
		if (this.x != oldX || this.y != oldY) {
			leaveTrail(oldX, oldY);
		}
	}

	/** Inside the map, and not on a blocked tile unless flying. */
	private boolean canEnter(int px, int py) {
		// Only the anchor point is tested, not the frame's box.
		return px >= 0 && py >= 0 && px < this.stage.mapWidth && py < this.stage.mapHeight
				&& (globalMode == 2 || this.stage.map == null || !this.stage.map.isBlocked(px, py));
	}

	private void leaveTrail(int oldX, int oldY) {
		// Ring buffer. After eight moves trailPos is 2 and slots 0..5 hold moves 7, 8, 3, 4, 5, 6.
		this.trailX[this.trailPos] = oldX;
		this.trailY[this.trailPos] = oldY;
		this.trailPos = (this.trailPos + 1) % FOLLOW_GAP;
		this.trailCount = Math.min(this.trailCount + 1, FOLLOW_GAP);
	}

	/**
	 * Steps onto the oldest place the leader left, facing the way it went. Until the leader has
	 * moved, the follower stands on the leader's spot.
	 */
	private void followLeader() {
		AnimationSet leader = this.leader;
		// Until the buffer is full the oldest entry is slot 0; once full it is trailPos, the slot
		// the next move overwrites.
		int oldest = leader.trailCount < FOLLOW_GAP ? 0 : leader.trailPos;
		int nextX = leader.trailCount == 0 ? leader.x : leader.trailX[oldest];
		int nextY = leader.trailCount == 0 ? leader.y : leader.trailY[oldest];
		// Zone and flight state are copied, so the follower draws in the leader's layer and uses
		// the same state numbers.
		this.zone = leader.zone;
		this.actionState = leader.actionState;
		// Already on the spot: stand facing the same way.
		if (nextX == this.x && nextY == this.y) {
			this.facing = this.actionState + (this.facing & 3);
			setAction(this.facing, false);
			return;
		}
		int direction;
		// A change in x decides the direction before y; the follower jumps straight to the spot
		// instead of stepping at a speed.
		if (nextX != this.x) {
			direction = nextX < this.x ? 2 : 3;
		} else {
			direction = nextY < this.y ? 1 : 0;
		}
		// The follower records its own trail, so another actor can follow it in a chain.
		leaveTrail(this.x, this.y);
		this.x = nextX;
		this.y = nextY;
		this.facing = this.actionState + direction;
		setAction(this.actionState + 4 + direction, false);
	}

	/** Joins the party chain behind `leader`, starting on its spot. */
	public void follow(AnimationSet leader) {
		this.leader = leader;
		if (leader != null) {
			// Clearing the leader's trail makes the follower start on the leader's spot instead of
			// an old position.
			leader.trailPos = 0;
			leader.trailCount = 0;
			this.x = leader.x;
			this.y = leader.y;
			this.zone = leader.zone;
		}
	}

	/**
	 * Back to the player's control on foot: walking speed, no scripted motion, facing the way the
	 * current state faces.
	 */
	public void resetAction() {
		this.actionState = 0;
		this.speed = WALK_SPEED;
		setFlag(FLAG_MOVING, false);
		// An action from 0 to 15 is a state number, so its low two bits give the direction: action
		// 14 (walking left in flight) gives facing 2. Any other action keeps the current facing's
		// low bits.
		this.facing = (this.action >= 0 && this.action < 16 ? this.action : this.facing) & 3;
	}

	/** A copy with its own play state that shares the sheet. */
	public AnimationSet copy() {
		// The trail and leader are not copied, needsRedraw starts false, and params is the same
		// array, not a copy.
		AnimationSet set = new AnimationSet(this.stage);
		set.image = this.image;
		set.id = this.id;
		set.imageIndex = this.imageIndex;
		set.flags = this.flags;
		set.params = this.params;
		set.zone = this.zone;
		set.defaultAnim = this.defaultAnim;
		set.x = this.x;
		set.y = this.y;
		set.prevX = this.prevX;
		set.prevY = this.prevY;
		set.targetX = this.targetX;
		set.targetY = this.targetY;
		set.speed = this.speed;
		set.velX = this.velX;
		set.velY = this.velY;
		set.facing = this.facing;
		set.actionState = this.actionState;
		set.action = this.action;
		set.frame = this.frame;
		set.tick = this.tick;
		set.finished = this.finished;
		set.looping = this.looping;
		set.hideWhenDone = this.hideWhenDone;
		set.paused = this.paused;
		set.flipped = this.flipped;
		set.flipY = this.flipY;
		set.active = this.active;
		set.enabled = this.enabled;
		set.visible = this.visible;
		set.onScreen = this.onScreen;
		set.locked = this.locked;
		return set;
	}

	/**
	 * Drops the references. The sheet is shared, so it is not freed here. Safe to call again.
	 */
	public void release() {
		// With no image, frameCount is 0, so a released set draws nothing and never advances.
		this.image = null;
		this.leader = null;
		this.stage = null;
	}
}
