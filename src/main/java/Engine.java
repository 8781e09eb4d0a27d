import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static hub of the engine: the files a game names, what a frame shows and the drawing commands
 * of a frame. The loop runs the scripts, calls update() and then the canvas paints with paint().
 */
final class Engine {
	public static Random random = new Random();
	public static int tickRate = 50;
	public static int status;
	public static int userSetting;
	/** 0 while the game frame is shown; the start shows only the load progress. */
	private static int mode = 1;
	/** 2 while a message screen is shown; a key closes it. */
	static int menu;
	private static String message;
	public static volatile boolean dialogActive;
	public static boolean textInputActive;
	public static long textInputDeadline;
	public static boolean inputLocked;

	public static String mapFileName, tileImageName, spriteFileName, fontFileName, layoutFileName,
			textFileName, backgroundName, overlayName;
	private static String loadedMap, loadedTiles, loadedSprites, loadedFont, loadedTexts, loadedOverlay, loadedBackground;
	public static int fontId;
	private static SpriteSet font;
	private static String[] texts = new String[0];
	public static SpriteSet sprites;
	public static ImageSlot[] imageSlots;
	public static byte activeSlot;
	public static Image[] images;
	public static int platformFlags = -1;
	public static boolean cacheEnabled = true;
	private static Hashtable imageCache = new Hashtable();
	public static short objsetFormat;
	public static boolean progressOwned, progressDirty, progressVisible;
	private static int progress;

	public static boolean backgroundEnabled;
	public static Image backgroundImage;
	private static Image overlayImage, tileImage;
	public static boolean needsRedraw, mapChanged, clearScreen, drawMap, drawSprites, drawOverlay;
	public static short clearRed, clearGreen, clearBlue, drawRed, drawGreen, drawBlue;
	public static String titleText;
	public static int titleX, titleY, titleColor;
	public static String boxText;
	public static int boxX, boxY, boxWidth, boxColor, boxStyle;
	public static boolean boxWrap;
	public static int textAreaWidth, textAreaHeight;

	/** Map: cells in a row, cell layers, and the sizes that native 91 clamps with. */
	public static int tileStride;
	public static byte[] attributeLayer, layer1Bytes, layer2Bytes;
	public static short[] layer1Shorts, layer2Shorts;
	public static boolean layer1ByteCells, layer2ByteCells;
	/** cellCountX and cellCountY are the map's cells of cellSizeX by cellSizeY. */
	public static int cellCountX, cellCountY, cellSizeX, cellSizeY;
	private static int layer;
	private static int[] animFrames = new int[0];
	public static int scrollMode;
	private static int scrollX, scrollY;

	public static int screenWidth = 176, screenHeight = 208, altWidth, altHeight;
	public static int viewX, viewY, viewWidth = 176, viewHeight = 208;
	public static short viewportX, viewportY, viewportW, viewportH;
	public static boolean viewportSet, viewportApplied;
	public static int offsetX, offsetY;
	public static int clipLeft, clipTop, clipRight, clipBottom;
	public static short regionLeft, regionTop, regionRight, regionBottom;
	public static int lastRectX, lastRectY, lastRectW, lastRectH;
	public static int writeMode;
	private static Image persistent;

	/** A frame's commands: {type, a, b, c, d, colour, text id, value}. */
	private static Vector commands = new Vector();
	private static Vector logs = new Vector();

	static void setMode(int m) {
		mode = m;
	}

	static void setMenu(int m) {
		menu = m;
	}

	static void showMessage(String text) {
		message = text;
	}

	static void logMessage(int ms, String text) {
		System.err.println(text);
		logs.addElement(new Object[] { text, new Long(ms < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + ms) });
	}

	static void logError(String text) {
		logMessage(5000, text);
	}

	static InputStream open(String name) {
		return CGame.openResource(name.startsWith("/") ? name : "/" + name);
	}

	static byte[] loadBytes(String name) {
		try {
			InputStream in = open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				out.write(b);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The PNG resource, or fallback when it can't be read. Loaded images are kept while cacheEnabled. */
	static Image loadImage(String name, Image fallback) {
		Image img = (Image) imageCache.get(name);
		try {
			if (img == null)
				img = Image.createImage(open(name));
		} catch (Exception e) {
			return fallback;
		}
		if (cacheEnabled)
			imageCache.put(name, img);
		return img;
	}

	static void clearCache() {
		imageCache.clear();
	}

	/** Little-endian, as all of the engine's files. */
	static int readInt(InputStream in) throws java.io.IOException {
		return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
	}

	static void readBytes(InputStream in, byte[] b, int off, int len) throws java.io.IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0)
				throw new java.io.EOFException();
			off += n;
			len -= n;
		}
	}

	static void setProgress(int p) {
		progress = p;
		progressVisible = progressDirty = true;
		if (CGame.canvas != null) {
			CGame.canvas.repaint();
			CGame.canvas.serviceRepaints();
		}
	}

	/** The active slot's frame is the mask of page ids that its sprite set loads. */
	static void applySlot() {
		ImageSlot s = imageSlots[activeSlot];
		platformFlags = s.getFrame(platformFlags);
		s.set.loadImages();
	}

	static void setScroll(int y, int x) {
		scrollX = x;
		scrollY = y;
	}

	/** Layer 0 draws both tile layers, 1 or 2 only that one. */
	static void selectLayer(int l) {
		layer = l;
	}

	/** Tile t is drawn as t, t + 1, ... t + frames - 1, a frame each. */
	static void setAnimation(int tile, int frames) {
		if (tile >= animFrames.length) {
			int[] a = new int[tile + 1];
			System.arraycopy(animFrames, 0, a, 0, animFrames.length);
			animFrames = a;
		}
		animFrames[tile] = frames;
	}

	/**
	 * Between the scripts' run and the paint: the named files load, the viewport takes effect and
	 * the view follows the scroll point as native 91 clamps it, at most scrollMode pixels a frame
	 * (0: at once).
	 */
	static void update() throws Exception {
		if (!viewportSet) {
			viewWidth = screenWidth;
			viewHeight = screenHeight;
		}
		if (viewportSet && !viewportApplied) {
			offsetX = viewportX;
			offsetY = viewportY;
			viewWidth = viewportW;
			viewHeight = viewportH;
			viewportApplied = true;
		}
		if (backgroundEnabled && (backgroundImage == null || !backgroundName.equals(loadedBackground)))
			backgroundImage = loadImage(loadedBackground = backgroundName, null);
		if (overlayName != null && !overlayName.equals(loadedOverlay))
			overlayImage = loadImage(loadedOverlay = overlayName, null);
		if (tileImageName != null && !tileImageName.equals(loadedTiles))
			tileImage = loadImage(loadedTiles = tileImageName, null);
		if (spriteFileName != null && !spriteFileName.equals(loadedSprites))
			sprites = new SpriteSet(loadedSprites = spriteFileName, false);
		if (fontFileName != null && !fontFileName.equals(loadedFont))
			font = ResourceChecker.exists((loadedFont = fontFileName) + ".bin") ? new SpriteSet(fontFileName, true) : null;
		if (textFileName != null && !textFileName.equals(loadedTexts)) {
			byte[] b = loadBytes(loadedTexts = textFileName);
			Vector v = split(b == null ? "" : new String(b, "UTF-8"), '\n');
			texts = new String[v.size()];
			v.copyInto(texts);
		}
		if (mapFileName != null && !mapFileName.equals(loadedMap))
			loadMap(loadedMap = mapFileName);
		int tx = clamp(scrollX - (viewWidth >> 1) - 1, cellCountX * cellSizeX - viewWidth - 1);
		int ty = clamp(scrollY - (viewHeight >> 1) - 1, cellCountY * cellSizeY - viewHeight - 1);
		viewX += scrollMode == 0 ? tx - viewX : clamp(tx - viewX + scrollMode, 2 * scrollMode) - scrollMode;
		viewY += scrollMode == 0 ? ty - viewY : clamp(ty - viewY + scrollMode, 2 * scrollMode) - scrollMode;
	}

	private static int clamp(int v, int max) {
		return v > max ? (max < 0 ? 0 : max) : v < 0 ? 0 : v;
	}

	/**
	 * The map file (see the README): its layers, then the layout's objects are created.
	 */
	private static void loadMap(String name) throws Exception {
		InputStream in = open(name);
		cellCountX = tileStride = readInt(in);
		cellCountY = readInt(in);
		cellSizeX = readInt(in);
		cellSizeY = readInt(in);
		int flags = in.read();
		layer1ByteCells = (flags & 1) != 0;
		layer2ByteCells = (flags & 2) != 0;
		int n = cellCountX * cellCountY;
		readBytes(in, attributeLayer = new byte[n], 0, n);
		layer1Bytes = layer2Bytes = null;
		layer1Shorts = layer2Shorts = null;
		if (layer1ByteCells)
			readBytes(in, layer1Bytes = new byte[n], 0, n);
		else
			layer1Shorts = readShorts(in, n);
		if (layer2ByteCells)
			readBytes(in, layer2Bytes = new byte[n], 0, n);
		else
			layer2Shorts = readShorts(in, n);
		in.close();
		if (layoutFileName != null) {
			in = open(layoutFileName);
			for (int i = readInt(in); i > 0; i--)
				Script.createObject(readInt(in), readInt(in), readInt(in));
			in.close();
		}
	}

	private static short[] readShorts(InputStream in, int n) throws java.io.IOException {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (in.read() | in.read() << 8);
		return s;
	}

	/** Text id: a heap string's id negated, or a line of the text file. */
	static String readText(int id) {
		if (id < 0)
			return Script.getHeapString(-id);
		return id < texts.length ? texts[id] : "";
	}

	/** "|" followed by "|" is one bar; a lone "|" breaks the line. */
	static String sanitize(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '|' && i + 1 < s.length() && s.charAt(i + 1) == '|')
				i++;
			else if (c == '|')
				c = '\n';
			b.append(c);
		}
		return b.toString();
	}

	private static Vector split(String s, char sep) {
		Vector v = new Vector();
		int start = 0;
		for (int i; (i = s.indexOf(sep, start)) >= 0; start = i + 1)
			v.addElement(s.substring(start, i));
		v.addElement(s.substring(start));
		return v;
	}

	/** The lines of a text wrapped at spaces to width (0: no wrap). */
	private static Vector lines(String text, int width) {
		Vector out = new Vector();
		Vector v = split(sanitize(text), '\n');
		for (int i = 0; i < v.size(); i++) {
			String line = (String) v.elementAt(i);
			while (width > 0 && textWidth(line) > width) {
				int cut = line.length() - 1;
				while (cut > 0 && (line.charAt(cut) != ' ' || textWidth(line.substring(0, cut)) > width))
					cut--;
				if (cut <= 0)
					break;
				out.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			out.addElement(line);
		}
		return out;
	}

	private static Font systemFont(int style) {
		return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
	}

	/** With a bitmap font, char c is sprite fontId + c - 32 and is one pixel apart from the next. */
	private static int textWidth(String s) {
		if (font == null)
			return systemFont(boxStyle).stringWidth(s);
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += font.getSpriteWidth(fontId + s.charAt(i) - 32) + 1;
		return w;
	}

	private static int lineHeight() {
		return font == null ? systemFont(boxStyle).getHeight() : font.getSpriteHeight(fontId) + 1;
	}

	/** Mode 1 answers the widest line's width, mode 3 the height of the lines. */
	static int measureText(int mode, int id, int id2, int width) {
		Vector v = lines(readText(id), width);
		if (mode == 3)
			return v.size() * lineHeight();
		int w = 0;
		for (int i = 0; i < v.size(); i++)
			w = Math.max(w, textWidth((String) v.elementAt(i)));
		return w;
	}

	static int countLines(int id, int width) {
		return lines(readText(id), width).size();
	}

	static int measureWidth(int id) {
		return measureText(1, id, id, 0);
	}

	static int measureHeight(int id) {
		return measureText(3, id, id, 0);
	}

	/** align 0 is left, 1 centre and 2 right of x. Returns the y below the last line. */
	private static int drawText(Graphics g, String text, int x, int y, int width, int colour, int align) {
		Vector v = lines(text, width);
		g.setColor(colour);
		g.setFont(systemFont(boxStyle));
		for (int i = 0; i < v.size(); i++, y += lineHeight()) {
			String s = (String) v.elementAt(i);
			int lx = x - textWidth(s) * align / 2;
			if (font == null)
				g.drawString(s, lx, y, Graphics.TOP | Graphics.LEFT);
			for (int j = 0; font != null && j < s.length(); j++) {
				font.drawSprite(g, fontId + s.charAt(j) - 32, lx - offsetX, y - offsetY);
				lx += font.getSpriteWidth(fontId + s.charAt(j) - 32) + 1;
			}
		}
		return y;
	}

	/** The draw command goes onto the persistent layer at once, or into this frame's list. */
	private static void submit(boolean persist, int[] cmd) {
		cmd[5] = drawRed << 16 | drawGreen << 8 | drawBlue;
		if (!persist) {
			commands.addElement(cmd);
			return;
		}
		if (persistent == null) {
			persistent = Image.createImage(altWidth = screenWidth, altHeight = screenHeight);
			Graphics g = persistent.getGraphics();
			g.setColor(clearRed << 16 | clearGreen << 8 | clearBlue);
			g.fillRect(0, 0, altWidth, altHeight);
		}
		SpriteSet.useAlternateViewport = true;
		draw(persistent.getGraphics(), cmd, 0, 0);
		SpriteSet.useAlternateViewport = false;
	}

	static void drawShape(boolean persist, int type, int a, int b, int c, int d) {
		if (type == 12 && (c != 0 || d != 0)) {
			lastRectX = a;
			lastRectY = b;
			lastRectW = c;
			lastRectH = d;
		}
		submit(persist, new int[] { type, a, b, c, d, 0, 0, 0 });
	}

	static void drawShapeEx(boolean persist, int type, int a, int b, int c, int d, int textId, int value) {
		submit(persist, new int[] { type, a, b, c, d, 0, textId, value });
	}

	static void drawImpactCmd(boolean persist, int frame, int x, int y) {
		submit(persist, new int[] { 100, frame, x, y, 0, 0, lastRectX, lastRectY, lastRectW, lastRectH });
	}

	static void drawImgSlot(boolean persist, int slot, int x, int y) {
		submit(persist, new int[] { 101, slot, x, y, 0, 0, 0, 0 });
	}

	static void setClipping(int on) {
		submit(writeMode != 0, new int[] { 0, on, 0, 0, 0, 0, 0, 0 });
	}

	/**
	 * Draws one command at the view's offset (ox, oy). Types, with arguments a, b, c, d:
	 * 0 clipping on (a = 1) or off; 6 rectangle x, y, w, h; 7 ellipse outline x, y, w, h;
	 * 12 filled panel x, y, w, h, which later sprites leave out (native 108 with zero size: none); 13 filled
	 * rectangle; 14 line a, b to c, d; 15 filled ellipse; 16 clip rectangle while clipping is on;
	 * 25 translucent rectangle at the sprite alpha; 26 sets the sprite alpha to a percent;
	 * 3 text (text id) at x, y wrapped to c, aligned by d (0 left, 1 centre, 2 right); 4 the same
	 * with the value appended; 5 the value with at least (text id and 15) digits, padded by the
	 * char (text id >> 4) or '0'; 100 sprite frame a at b, c; 101 image slot a at b, c.
	 */
	private static void draw(Graphics g, int[] cmd, int ox, int oy) {
		int a = cmd[1], b = cmd[2], c = cmd[3], d = cmd[4];
		g.setColor(cmd[5]);
		if (clipRight != 0)
			g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
		else
			g.setClip(ox, oy, SpriteSet.useAlternateViewport ? altWidth : viewWidth, SpriteSet.useAlternateViewport ? altHeight : viewHeight);
		switch (cmd[0]) {
		case 0:
			if (a == 0)
				clipLeft = clipTop = clipRight = clipBottom = 0;
			clipping = a != 0;
			break;
		case 6: g.drawRect(a + ox, b + oy, c, d); break;
		case 7: g.drawArc(a + ox, b + oy, c, d, 0, 360); break;
		case 12:
		case 13: g.fillRect(a + ox, b + oy, c, d); break;
		case 14: g.drawLine(a + ox, b + oy, c + ox, d + oy); break;
		case 15: g.fillArc(a + ox, b + oy, c, d, 0, 360); break;
		case 16:
			if (clipping) {
				clipLeft = a + ox;
				clipTop = b + oy;
				clipRight = a + ox + c;
				clipBottom = b + oy + d;
			}
			break;
		case 25: SpriteSet.drawTintedTiles(g, a + ox, b + oy, c, d, cmd[5] >> 16, cmd[5] >> 8 & 0xff, cmd[5] & 0xff); break;
		case 26: SpriteSet.alphaPercent = (byte) a; break;
		case 3:
		case 4:
		case 5:
			String s = cmd[0] == 5 ? "" : readText(cmd[6]);
			if (cmd[0] != 3) {
				String n = "" + cmd[7];
				char pad = cmd[0] == 5 && cmd[6] >> 4 != 0 ? (char) (cmd[6] >> 4) : '0';
				while (cmd[0] == 5 && n.length() < (cmd[6] & 15))
					n = pad + n;
				s += n;
			}
			drawText(g, s, a + ox, b + oy, c, cmd[5], d);
			break;
		case 100:
			// The last panel (type 12) is the region that the sprite leaves out.
			boolean none = (cmd[8] | cmd[9]) == 0;
			regionLeft = (short) (none ? 0 : cmd[6] + ox);
			regionTop = (short) (none ? 0 : cmd[7] + oy);
			regionRight = (short) (none ? 0 : cmd[6] + cmd[8] + ox);
			regionBottom = (short) (none ? 0 : cmd[7] + cmd[9] + oy);
			if (sprites != null)
				sprites.drawSprite(g, a, b, c);
			break;
		case 101:
			if (images[a] != null && (!clipping || SpriteSet.clipToRegion(g, b + ox, c + oy, images[a].getWidth(), images[a].getHeight())))
				g.drawImage(images[a], b + ox, c + oy, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	private static boolean clipping;

	/**
	 * The frame: clear colour, background, persistent layer, map, this frame's commands, overlay,
	 * title, text box, then the load progress and the logged texts on top.
	 */
	static void paint(Graphics g) {
		if (menu == 2) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawText(g, message, 4, 4, screenWidth - 8, 0, 0);
		} else if (mode == 0) {
			g.setClip(offsetX, offsetY, viewWidth, viewHeight);
			if (clearScreen) {
				g.setColor(clearRed << 16 | clearGreen << 8 | clearBlue);
				g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
			}
			if (backgroundEnabled && backgroundImage != null)
				g.drawImage(backgroundImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			if (persistent != null)
				g.drawImage(persistent, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			if (drawMap && tileImage != null && attributeLayer != null) {
				if (layer != 2)
					drawLayer(g, layer1Bytes, layer1Shorts);
				if (layer != 1)
					drawLayer(g, layer2Bytes, layer2Shorts);
			}
			clipping = false;
			clipLeft = clipTop = clipRight = clipBottom = 0;
			for (int i = 0; i < commands.size(); i++) {
				int[] cmd = (int[]) commands.elementAt(i);
				if (cmd[0] != 100 || drawSprites)
					draw(g, cmd, offsetX, offsetY);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (drawOverlay && overlayImage != null)
				g.drawImage(overlayImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			if (titleText != null)
				drawText(g, titleText, titleX, titleY, 0, titleColor, 0);
			if (boxText != null)
				drawText(g, boxText, boxX, boxY, boxWrap ? boxWidth : 0, boxColor, 0);
		}
		if (progressVisible) {
			g.setColor(0xffffff);
			g.drawRect(10, screenHeight / 2, screenWidth - 20, 6);
			g.fillRect(10, screenHeight / 2, (screenWidth - 20) * progress / 100, 6);
			progressDirty = false;
		}
		int y = 0;
		for (int i = 0; i < logs.size(); i++) {
			Object[] log = (Object[]) logs.elementAt(i);
			if (((Long) log[1]).longValue() < System.currentTimeMillis())
				logs.removeElementAt(i--);
			else
				y = drawText(g, (String) log[0], 0, y, screenWidth, 0xff0000, 0);
		}
	}

	/** Cell n > 0 draws tile n of the tile image, counted along its rows; 0 is empty. */
	private static void drawLayer(Graphics g, byte[] bytes, short[] shorts) {
		int perRow = tileImage.getWidth() / cellSizeX;
		for (int y = viewY / cellSizeY; y < cellCountY && y * cellSizeY < viewY + viewHeight; y++) {
			for (int x = viewX / cellSizeX; x < cellCountX && x * cellSizeX < viewX + viewWidth; x++) {
				int t = bytes != null ? bytes[x + y * tileStride] & 0xff : shorts[x + y * tileStride] & 0xffff;
				if (t < animFrames.length && animFrames[t] > 0)
					t += Input.frameCount % animFrames[t];
				if (t > 0)
					g.drawRegion(tileImage, t % perRow * cellSizeX, t / perRow * cellSizeY, cellSizeX, cellSizeY, 0,
							offsetX + x * cellSizeX - viewX, offsetY + y * cellSizeY - viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** The loop calls this at a frame's start: the last frame's commands are dropped. */
	static void newFrame() {
		commands.removeAllElements();
	}
}
