/*
 * Reads a stage map from a big-endian resource into one TileMap and then draws it. That TileMap
 * holds the sizes, the tileset path, the blocked grid and the animation triples, and each entry of
 * layers is a nested TileMap that carries only layerType and tiles. A caller loads the map, calls
 * loadImages to fetch the tileset, moves the camera with setOrigin, calls animate once per tick
 * and draws with drawTiles or drawLayer. Nothing is drawn until loadImages has supplied a tileset.
 * Animated tiles are resolved at draw time from animationTick, so the stored tile bytes never
 * change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of a stage, resource "/m<mapId>" (big-endian):
 * s16 tileWidth, tileHeight, tileCountX, tileCountY
 * s32 backgroundColor                   0xRRGGBB behind layer 0
 * UTF tileset                           PNG path; tile n (1..) is its n-th cell of
 *                                       tileWidth × tileHeight, row by row; tile 0 is empty
 * s8  layerCount                        at least 2: the top zone is drawn after layer layerCount-2
 * layerCount × { s8 layerType; tileCountX*tileCountY × u8 tile, row by row }
 *                                       0 under the actors, 2 over them (redrawn around them in
 *                                       tile mode), 3 plain ground
 * tileCountX*tileCountY × u8 blocked    0 walkable, 1 blocked (ignored in flight), row by row
 * s8  animCount
 * animCount × { u8 firstTile, u8 frames, u8 ticks }
 *                                       tiles firstTile .. firstTile+frames-1 cycle, one step per ticks
 * Each entry of layers is a TileMap that holds one layer's layerType and tiles.
 */
public class TileMap {
	public int tileWidth;
	public int tileHeight;
	public int tileCountX;
	public int tileCountY;
	public int backgroundColor;
	public String tilesetPath;
	public Image tileset;
	public TileMap[] layers;
	public int layerCount;
	public int layerType;
	public byte[] tiles;
	public byte[] blocked;
	/** Three per animation: first tile, frames, ticks. */
	public short[] animations;
	public int animationTick;
	/** Set by Stage: true when the layers up to the first zone are all ground or overlay layers. */
	public boolean tileMode;
	/** Skips the next animate step. */
	public boolean pauseAnimation;
	public int originX;
	public int originY;
	public int viewWidth;
	public int viewHeight;

	/** Reads map mapId for a view of viewWidth × viewHeight. The tileset comes with loadImages. */
	public static TileMap load(int mapId, int viewWidth, int viewHeight) throws IOException {
		String path = GameLoop.dataMapPath + mapId;
		InputStream stream = MIDPHelper.b(TileMap.class, path);
		// A missing resource is raised at once as an IOException that carries the path, rather
		// than failing later on a null stream.
		if (stream == null) {
			throw new IOException(path);
		}
		DataInputStream in = new DataInputStream(stream);
		TileMap map = new TileMap();
		try {
			// The view size is stored here so that drawLayer can clip to it.
			map.viewWidth = viewWidth;
			map.viewHeight = viewHeight;
			map.tileWidth = in.readShort();
			map.tileHeight = in.readShort();
			map.tileCountX = in.readShort();
			map.tileCountY = in.readShort();
			map.backgroundColor = in.readInt();
			map.tilesetPath = in.readUTF();
			map.layerCount = in.readByte();
			map.layers = new TileMap[map.layerCount];
			for (int i = 0; i < map.layerCount; i++) {
				map.layers[i] = new TileMap();
				map.layers[i].layerType = in.readByte();
				// Each grid holds tileCountX*tileCountY bytes, so a 20 × 15 map has 300 bytes per
				// layer. readFully throws EOFException if the file is short.
				map.layers[i].tiles = new byte[map.tileCountX * map.tileCountY];
				in.readFully(map.layers[i].tiles);
			}
			map.blocked = new byte[map.tileCountX * map.tileCountY];
			in.readFully(map.blocked);
			// animCount is read signed and tripled. Each field is read unsigned, so values from
			// 128 to 255 stay positive in the shorts.
			map.animations = new short[in.readByte() * 3];
			for (int i = 0; i < map.animations.length; i++) {
				map.animations[i] = (short) in.readUnsignedByte();
			}
		} finally {
			// The stream is closed whether the read succeeds or fails, and any exception still
			// reaches the caller.
			in.close();
		}
		return map;
	}

	public void loadImages() {
		this.tileset = GameUtils.loadImage(this.tilesetPath);
	}

	public void unloadImages() {
		this.tileset = null;
	}

	/**
	 * Drops the tileset and the layer grids. The blocked and animation arrays are kept.
	 */
	public void dispose() {
		unloadImages();
		this.layers = null;
	}

	/** Camera position in map pixels. */
	public void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	/** One tick of the tile animations. */
	public void animate() {
		// A pause uses up exactly one call: that call only clears the flag, so the animation falls
		// one step behind.
		if (this.pauseAnimation) {
			this.pauseAnimation = false;
			return;
		}
		this.animationTick++;
	}

	/** Draws layers first..last of the view. */
	public void drawTiles(Graphics g, int first, int last) {
		// Both bounds are inclusive, and layers are drawn in rising order so that later layers
		// paint over earlier ones.
		for (int layer = first; layer <= last; layer++) {
			drawLayer(g, layer);
		}
	}

	/** Draws one layer of the view at the current origin. */
	public void drawLayer(Graphics g, int layer) {
		if (this.layers[layer] == null || this.tileset == null) {
			return;
		}
		byte[] layerTiles = this.layers[layer].tiles;
		// columns is the number of tiles in one tileset row, so a 128-pixel-wide tileset of
		// 16-pixel tiles gives 8.
		int columns = this.tileset.getWidth() / this.tileWidth;
		int firstColumn = Math.max(0, this.originX / this.tileWidth);
		int firstRow = Math.max(0, this.originY / this.tileHeight);
		// The visible range runs from the origin to the view's last pixel, clamped to the map.
		// With originX 40, 16-pixel tiles and a 176-pixel view, the columns are 2 to (40+175)/16 =
		// 13.
		int lastColumn = Math.min(this.tileCountX - 1, (this.originX + this.viewWidth - 1) / this.tileWidth);
		int lastRow = Math.min(this.tileCountY - 1, (this.originY + this.viewHeight - 1) / this.tileHeight);
		for (int row = firstRow; row <= lastRow; row++) {
			for (int column = firstColumn; column <= lastColumn; column++) {
				// & 0xff turns the signed byte into a tile number from 0 to 255.
				int tile = animatedTile(layerTiles[row * this.tileCountX + column] & 0xff);
				if (tile != 0) {
					// Tile n is cell n-1, counted row by row. With 8 columns and 16-pixel tiles,
					// tile 10 is cell 9 at column 1, row 1, so the source is (16,16). The
					// destination is the map pixel minus the origin, so edge tiles are partly off
					// screen.
					g.drawRegion(this.tileset, (tile - 1) % columns * this.tileWidth,
							(tile - 1) / columns * this.tileHeight, this.tileWidth, this.tileHeight, 0,
							column * this.tileWidth - this.originX, row * this.tileHeight - this.originY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * The first animation whose range holds the tile wins. The tile's offset in the cycle is
	 * advanced by animationTick/ticks modulo frames. Example: first 20, frames 4, ticks 3, tile 21
	 * at tick 7 gives 20 + (1 + 2) % 4 = 23. A tile outside every range is returned as it is.
	 */
	private int animatedTile(int tile) {
		for (int i = 0; i < this.animations.length; i += 3) {
			int first = this.animations[i];
			int frames = this.animations[i + 1];
			if (tile >= first && tile < first + frames) {
				return first + (tile - first + this.animationTick / this.animations[i + 2]) % frames;
			}
		}
		return tile;
	}

	/** Whether map pixel (px, py), inside the map, lies on a blocked tile. */
	public boolean isBlocked(int px, int py) {
		// Row-major index: with 16-pixel tiles and 20 columns, pixel (35,50) is row 3, column 2,
		// which is index 62.
		return this.blocked[py / this.tileHeight * this.tileCountX + px / this.tileWidth] != 0;
	}
}
