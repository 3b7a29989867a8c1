/*
 * Writes the placeholders for the pictures and music the game loads by name (the art itself is missing):
 * plain panels of a fitting size with a one-pixel border; the damage-number strips with their digits
 * drawn, since a player must read them (BattleScreen.drawDamageNumber: glyph k at x = k * width, '0'..'9'
 * are glyphs 1..10, 11 the wide mark, 12 '+', 13 '-'); and silent music tracks /music<n>.mid.
 * Usage (from the project's root): java tools/GenArt.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Draws each placeholder into an ARGB image with Java2D and saves it as PNG under DIR, a path
 * relative to the working directory, and writes music tracks byte by byte as standard MIDI files.
 * Each helper call creates or overwrites its own file, so main's calls share no state and can run
 * in any order.
 */
public class GenArt {
	static final String DIR = "src/main/resources/";

	static void panel(String name, int w, int h, int fill, int border) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// Color(int, true) takes the alpha from the top byte, so 0x80ffffff fills with
		// half-transparent white and 0x00000000 leaves the inside clear, showing only the border.
		g.setColor(new Color(fill, true));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(border, true));
		// Given w - 1 and h - 1, drawRect covers exactly w by h pixels, so the border sits on the
		// outermost pixels; the b_bat panels pass one colour twice and come out solid.
		g.drawRect(0, 0, w - 1, h - 1);
		ImageIO.write(img, "png", new File(DIR + name));
	}

	static void digits(String name, int charW, int h, int wideW, String wide, int color) throws Exception {
		// Cells 0 to 13 are charW wide, except glyph 11, which takes wideW: for charW 15 and wideW
		// 45 the strip is 210 + 30 = 240 pixels wide.
		BufferedImage img = new BufferedImage(14 * charW + wideW - charW, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(color));
		g.setFont(new Font("DejaVu Sans", Font.BOLD, h * 3 / 4));
		// Cell 0 stays blank, k = 1..10 draws '0'..'9', k = 11 is skipped here, and each glyph is
		// centred in its cell: a 9-pixel digit at k = 3 with charW 15 starts at 45 + 3 = 48.
		for (int k = 1; k <= 13; k++) {
			String s = k <= 10 ? String.valueOf((char) ('0' + k - 1)) : k == 12 ? "+" : k == 13 ? "-" : null;
			if (s != null) {
				g.drawString(s, k * charW + (charW - g.getFontMetrics().stringWidth(s)) / 2, h * 3 / 4);
			}
		}
		// the wide mark is drawn wideW wide from glyph 11 on, over the cells of '+' and '-': its
		// placeholder keeps to glyph 11's own cell so that those two stay readable
		g.setFont(new Font("WenQuanYi Zen Hei Sharp", Font.BOLD, charW / wide.length()));
		// The font size splits one cell among the mark's chars: 15 / 2 gives 7 for the two-char
		// mark, and 24 / 1 keeps 24.
		g.drawString(wide, 11 * charW, h * 3 / 4);
		ImageIO.write(img, "png", new File(DIR + name));
	}

	/** A silent MIDI file (format 0, one track of two seconds' rest) for a missing music track. */
	static void silence(String name) throws Exception {
		byte[] track = { 0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20, (byte) 0x87, 0x40, (byte) 0xFF, 0x2F, 0x00 };
		java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(DIR + name));
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(480);
		out.writeBytes("MTrk");
		out.writeInt(track.length);
		out.write(track);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		panel("u_x6.png", 200, 80, 0xff203040, 0xffc0c0c0);
		panel("u_x6_2011.png", 240, 24, 0xff203040, 0xffc0c0c0);
		panel("u_1.png", 64, 18, 0x80ffffff, 0xffffffff);
		panel("u_2.png", 32, 32, 0xff102030, 0xff102030);
		panel("u_29.png", 40, 40, 0x00000000, 0xffc0a060);
		panel("u_34.png", 40, 20, 0x00000000, 0xffc0a060);
		panel("u_36.png", 64, 16, 0xff302010, 0xffc0a060);
		panel("u_37.png", 16, 16, 0xffffff00, 0xffffffff);
		panel("u_39.png", 360, 40, 0xff203040, 0xffc0a060);
		panel("ui_44.png", 40, 40, 0x00000000, 0xffc0a060);
		panel("ui_47.png", 360, 40, 0xc0203040, 0xffc0a060);
		panel("ui_48.png", 80, 40, 0xc0203040, 0xffc0a060);
		panel("speedImg.png", 20, 20, 0x00000000, 0xffc0a060);
		for (int i = 0; i < 6; i++) {
			panel("cg_" + i + ".png", 300, 200, 0xff303030, 0xffc0c0c0);
		}
		int[] battleColors = { 0xff202830, 0xff283820, 0xff302028, 0xff383020, 0xff203038 };
		for (int i = 0; i < battleColors.length; i++) {
			panel("b_bat" + i + ".png", 360, 360, battleColors[i], battleColors[i]);
		}
		for (int i = 0; i < 3; i++) {
			panel("link_" + i + ".png", 100, 40, 0xff404060, 0xffc0c0c0);
		}
		for (int i = 1; i <= 3; i++) {
			silence("music" + i + ".mid");
		}
		digits("u_numlose.png", 15, 28, 45, "闪避", 0xffff4040);
		digits("u_numadd.png", 15, 28, 45, "闪避", 0xff40ff40);
		digits("u_numbh.png", 24, 47, 48, "暴", 0xffffc000);
	}
}
