/*
 * Writes /ui.x6f, the game's bitmap fonts (layout at GameScreen.loadFontData):
 * UTF header, int fontCount, then per font: UTF chars, int width, int height, int size, size bytes;
 * glyph g starts at g*rowBytes*height, rows of ceil(width/8) bytes, pixel (col,row) is bit col%8.
 * Every char of the project's sources, data writers and text resources is in both fonts.
 * Usage (from the project's root): java tools/GenFont.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collects every char the fonts must hold, sorts them into one string, and renders that string at
 * 12 and 16 pixels into one-bit glyph bitmaps written after it. A glyph's index is its char's
 * position in the sorted string, so the same string is written before each font's bitmaps.
 */
public class GenFont {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The TreeSet sorts and drops duplicates; printable ASCII 32..126 is always included,
		// whatever the files hold.
		TreeSet<Character> chars = new TreeSet<Character>();
		for (char c = 32; c < 127; c++) {
			chars.add(c);
		}
		List<Path> files;
		try (Stream<Path> walk = Stream.concat(Files.walk(Paths.get("src/main")), Files.walk(Paths.get("tools")))) {
			files = walk.filter(Files::isRegularFile).filter(p -> {
				String n = p.toString();
				return n.endsWith(".java") || n.endsWith(".py") || n.endsWith(".txt") || n.endsWith(".jad");
			}).collect(Collectors.toList());
		}
		for (Path p : files) {
			for (char c : new String(Files.readAllBytes(p), StandardCharsets.UTF_8).toCharArray()) {
				// Files add only chars from 0x80 up; controls are left out, and so are surrogates,
				// so characters outside the Basic Multilingual Plane get no glyph.
				if (c >= 0x80 && !Character.isISOControl(c) && !Character.isSurrogate(c)) {
					chars.add(c);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (char c : chars) {
			sb.append(c);
		}
		String all = sb.toString();
		int[] sizes = { 12, 16 };
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/ui.x6f"))) {
			out.writeUTF("x6f");
			out.writeInt(sizes.length);
			for (int size : sizes) {
				// writeUTF throws if the string's modified UTF-8 form exceeds 65535 bytes, which
				// bounds the chars the files may add.
				out.writeUTF(all);
				out.writeInt(size);
				out.writeInt(size);
				int rowBytes = (size + 7) / 8;
				byte[] bits = new byte[all.length() * rowBytes * size];
				Font font = new Font("WenQuanYi Zen Hei Sharp", Font.PLAIN, size);
				BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setFont(font);
				int ascent = g.getFontMetrics().getAscent();
				for (int i = 0; i < all.length(); i++) {
					g.setColor(Color.BLACK);
					g.fillRect(0, 0, size, size);
					g.setColor(Color.WHITE);
					String s = String.valueOf(all.charAt(i));
					int w = g.getFontMetrics().stringWidth(s);
					// Math.max keeps a glyph wider than the cell at x = 0, and the baseline shift
					// centres the font's line height on the cell.
					g.drawString(s, Math.max(0, (size - w) / 2), ascent - (g.getFontMetrics().getHeight() - size) / 2 - 1);
					for (int row = 0; row < size; row++) {
						for (int col = 0; col < size; col++) {
							if ((img.getRGB(col, row) & 0xff) > 100) {
								// At size 12 (rowBytes 2), glyph 2, row 3, column 9 sets bit 1 of
								// byte 48 + 6 + 1 = 55.
								bits[i * rowBytes * size + row * rowBytes + col / 8] |= 1 << (col % 8);
							}
						}
					}
				}
				out.writeInt(bits.length);
				out.write(bits);
			}
		}
		System.out.println("ui.x6f: " + all.length() + " chars");
	}
}
