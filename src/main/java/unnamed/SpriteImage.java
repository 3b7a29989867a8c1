/*
 * Reads a sprite's binary frame table once and draws single frames from its packed sheet. The
 * constructor reads the table in file order and can also load the pixels; createAll builds a
 * stage's tables from a bit set without pixels. Pixels can be dropped and reloaded while the table
 * stays. drawFrame does nothing while they are absent or when the frame index is out of range.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixels and frame table of one sprite, shared by every AnimationSet that shows it. The table is
 * the resource "/<name>" and the pixels "/<name>.png" (all frames packed in one PNG).
 * Table layout (big-endian):
 * u8  kind                              0 ordinary; 1 a battle body the code moves itself
 * s16 left, top, width, height          body box relative to the anchor (feet): touch box, HP bar
 * u8  frameCount
 * frameCount × { s16 left, top, width, height, sx, sy }
 *                                       box relative to the anchor, and its top-left in the PNG
 * u8  actionCount
 * actionCount × { u8 loop; u8 stepCount; stepCount × { u8 frame; u8 ticks } }
 * Ticks are game frames. A mirrored frame is flipped about the anchor.
 */
public class SpriteImage {
	public String path;
	public int kind;
	public short[] body = new short[4];
	/** Six shorts per frame: left, top, width, height, sx, sy. */
	public short[] frames;
	public boolean[] loops;
	/** Per action, two bytes per step: sheet frame and ticks. */
	public byte[][] actions;
	public Image pixels;

	/**
	 * Reads the table of sprite path ("a_xuan" and "/a_xuan" are one sprite), and the pixels when
	 * load is set. variant is the colour variant of a battle body; this layout has one PNG per
	 * sprite, so it selects nothing.
	 */
	public SpriteImage(String path, int variant, boolean load) throws IOException {
		// The stored path always starts with a slash, and load appends ".png" to it to find the
		// pixels.
		this.path = path.startsWith("/") ? path : "/" + path;
		InputStream stream = MIDPHelper.b(SpriteImage.class, this.path);
		if (stream == null) {
			// A missing table is an error, unlike a missing PNG, which loadImage replaces with a
			// blank image.
			throw new IOException(this.path);
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			this.kind = in.readUnsignedByte();
			for (int i = 0; i < 4; i++) {
				this.body[i] = in.readShort();
			}
			// The count byte is unsigned, so there can be up to 255 frames, each taking six shorts
			// that drawFrame reads at index frame × 6.
			this.frames = new short[in.readUnsignedByte() * 6];
			for (int i = 0; i < this.frames.length; i++) {
				this.frames[i] = in.readShort();
			}
			int actionCount = in.readUnsignedByte();
			this.loops = new boolean[actionCount];
			this.actions = new byte[actionCount][];
			for (int i = 0; i < actionCount; i++) {
				this.loops[i] = in.readUnsignedByte() != 0;
				// Each step is two bytes, so stepCount steps take 2 × stepCount bytes. readFully
				// reads them whole and throws on a short file.
				this.actions[i] = new byte[in.readUnsignedByte() * 2];
				in.readFully(this.actions[i]);
			}
		} finally {
			// Closed in finally, so a truncated file still releases the stream before the
			// IOException reaches the caller.
			in.close();
		}
		if (load) {
			load();
		}
	}

	/**
	 * The sprite table of a stage: bit i of flags[i / 64] (lowest bit first) set means sheet
	 * "/c<i>" is used. Entries are made without pixels (load comes later); unused ones are null.
	 */
	public static SpriteImage[] createAll(long[] flags) throws IOException {
		SpriteImage[] images = new SpriteImage[flags.length * 64];
		for (int i = 0; i < images.length; i++) {
			// i >> 6 picks the long and i & 63 the bit within it: for i 70 that is flags[1], bit
			// 6.
			if ((flags[i >> 6] >>> (i & 63) & 1L) != 0) {
				images[i] = new SpriteImage("/c" + i, 0, false);
			}
		}
		return images;
	}

	/** Reads the pixels. */
	public void load() {
		this.pixels = GameUtils.loadImage(this.path + ".png");
	}

	/** Frees the pixels and keeps the table, so load can bring them back. */
	public void unload() {
		this.pixels = null;
	}

	/** Frees the pixels for good; the table goes with the last reference. Safe to call again. */
	public void dispose() {
		unload();
	}

	/** Draws sheet frame `frame` with its anchor at (x, y), mirrored as asked. */
	public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
		if (this.pixels == null || frame < 0 || frame * 6 >= this.frames.length) {
			return;
		}
		int k = frame * 6;
		int width = this.frames[k + 2];
		int height = this.frames[k + 3];
		// Mirroring flips the box about the anchor. A frame with left -10 and width 30 spans
		// -10..20; flipped, it spans -20..10, since left becomes -(-10 + 30) = -20.
		int left = flipX ? -(this.frames[k] + width) : this.frames[k];
		int top = flipY ? -(this.frames[k + 1] + height) : this.frames[k + 1];
		// Sprite transforms: 2 mirror, 1 mirror + rot180 (upside down), 3 rot180 (both).
		int transform = flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
		// sx and sy select the frame's region in the sheet. drawRegion applies the transform to
		// that region, then places its top-left at the mirrored corner worked out above.
		g.drawRegion(this.pixels, this.frames[k + 4], this.frames[k + 5], width, height, transform, x + left,
				y + top, Graphics.TOP | Graphics.LEFT);
	}
}
