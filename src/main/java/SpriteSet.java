/*
 * Loads a sprite set from a .bin index plus one PNG page per image and draws single sprites from
 * those pages. Each sprite has a 4-byte attribute record, giving its drawing offset, a flip mode
 * and the index of a 5-byte data record. The data record holds its source rectangle and page.
 * drawSprite clips to the screen or alternate viewport and to Engine's clip rectangle, then calls
 * drawRegion. While alphaPercent is not 100 it draws a tinted copy from a per-set
 * most-recently-used cache. When Engine's exclusion region is set, the sprite is drawn in strips
 * around it. drawTintedTiles separately fills a rectangle with one shared tinted 30x30 tile.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {


	/**
	 * One id per page; a page is loaded only if bit id of Engine.platformFlags is set or the id is
	 * 0xFFFF.
	 */
	private int[] imageIds;
	/**
	 * Five bytes per data record: source x, source y, width, height and page index.
	 */
	private byte[] spriteData;
	/**
	 * Four bytes per sprite: low bytes of the x and y offsets, then a 12-bit data record index in
	 * byte 2 and the low nibble of byte 3, a flip mode in bits 4-5 of byte 3, and sign bits for x
	 * (bit 6) and y (bit 7).
	 */
	private byte[] spriteAttrs;
	private int dataCount;
	private int spriteCount;

	public static byte alphaPercent = 100;

	private static int maxImages = 300;
	private static int maxCachePixels = 240 * 320;

	/**
	 * The cache is kept in three parallel arrays, ordered from most recently used at index 0,
	 * holding sprite index, alpha and tinted image.
	 */
	private int cachedCount = 0;
	private int[] cacheKeys = new int[maxImages];
	private byte[] cacheAlphas = new byte[maxImages];
	private Image[] cacheImages = new Image[maxImages];

	/**
	 * The shared tile and the colour and alpha it was built with; the tile is rebuilt only when
	 * one of these changes.
	 */
	private static Image tintImage;
	private static int lastAlpha;
	private static int lastRed;
	private static int lastGreen;
	private static int lastBlue;
	private static int[] tintPixels = new int[30 * 30];

	/**
	 * Shifts the entries before index down by one, so the others keep their relative order.
	 */
	private void moveCacheEntryToFront(int index)
	{
		int key = cacheKeys[index];
		byte alpha = cacheAlphas[index];
		Image img = cacheImages[index];
		for (int i = index; i > 0; --i) {
			cacheKeys[i] = cacheKeys[i - 1];
			cacheAlphas[i] = cacheAlphas[i - 1];
			cacheImages[i] = cacheImages[i - 1];
		}
		cacheKeys[0] = key;
		cacheAlphas[0] = alpha;
		cacheImages[0] = img;
	}

	/**
	 * Closes the gap by moving later entries up one place.
	 */
	private void removeCacheEntry(int index)
	{
		cacheImages[index] = null;
		for (int j = index; j < cachedCount - 1; ++j) {
			cacheKeys[j] = cacheKeys[j + 1];
			cacheAlphas[j] = cacheAlphas[j + 1];
			cacheImages[j] = cacheImages[j + 1];
		}
		--cachedCount;
	}

	public static void drawTintedTiles(Graphics g, int x, int y, int w, int h, int r, int gr, int b)
	{
		if (tintImage == null || lastAlpha != alphaPercent || lastRed != r || lastGreen != gr || lastBlue != b) {
			byte alpha = alphaPercent;
			if (alpha < 0) {
				alpha = 0;
			}
			if (alpha > 100) {
				alpha = 100;
			}
			// Scales the clamped percentage to 0..255; for example 50 gives 127.
			int a = 255 * alpha / 100;
			// Channels are combined without masking, so each must already be in 0..255.
			int c = (r << 16) | (gr << 8) | b;
			int argb = a << 24 | (c & 0x00FFFFFF);
			for (int i = 0; i < tintPixels.length; ++i) {
				tintPixels[i] = argb;
			}
			tintImage = Image.createRGBImage(tintPixels, 30, 30, true);

			lastRed = r;
			lastGreen = gr;
			lastBlue = b;
			lastAlpha = alphaPercent;
		}

		// One extra tile per axis covers any remainder, and the clip trims the overshoot; w=70
		// gives 3 tiles spanning 90 pixels.
		int tilesX = w / 30 + 1;
		int tilesY = h / 30 + 1;

		g.setClip(x, y, w, h);

		int xx = x;
		for (int i = 0; i < tilesX; ++i) {
			int yy = y;
			for (int j = 0; j < tilesY; ++j) {
				g.drawImage(tintImage, xx, yy, 0);
				yy += 30;
			}
			xx += 30;
		}
	}



	private Image[] pageImages;
	private String basePath;
	private int pageCount;

	public static boolean useAlternateViewport = false;

	/**
	 * Reads the header (type byte, format byte, data and sprite counts, page count, one skipped
	 * byte, page ids, then page-flag count and flags). A wrong type or format is only logged; a
	 * missing file or an exception returns false.
	 */
	private boolean loadObjset(String basename, boolean sharedObjset)
	{
		int[] pageFlags = null;
		int pageFlagCount = 0;
		basePath = basename;
		try {
			InputStream bin = CGame.openResource(basename + ".bin");
			if (bin == null) {
				return false;
			}
			int datatype = bin.read() & 0xFF;
			Engine.objsetFormat = (short)(bin.read() & 0xFF);
			if (datatype != 0 || Engine.objsetFormat != 5) {
				Engine.logError("Unsupported objset. Maybe too old version?");
			}
			dataCount = Engine.readInt(bin);
			spriteCount = Engine.readInt(bin);

			pageCount = bin.read();
			imageIds = new int[pageCount];

			bin.read();
			for (int i = 0; i < pageCount; i++) {
				int id = Engine.readInt(bin);
				imageIds[i] = id;
			}

			pageFlagCount = bin.read() & 0x7F;
			if (pageFlagCount != 0) {
				pageFlags = new int[pageFlagCount];
				for (int i = 0; i < pageFlagCount; ++i) {
					pageFlags[i] = Engine.readInt(bin);
				}
			}

			spriteData = new byte[dataCount * 5];
			spriteAttrs = new byte[spriteCount << 2];
			int maxCount = spriteCount;
			if (dataCount > maxCount) {
				maxCount = dataCount;
			}
			// Sized to the larger count so one buffer serves both column passes.
			byte[] temp = new byte[maxCount];
			// The file stores records field by field, first all first bytes, then all second
			// bytes; these loops interleave them into per-record order.
			for (int i = 0; i < 5; ++i) {
				Engine.readBytes(bin, temp, 0, dataCount);
				for (int j = 0; j < dataCount; ++j) {
					spriteData[j * 5 + i] = temp[j];
				}
			}
			for (int i = 0; i < 4; ++i) {
				Engine.readBytes(bin, temp, 0, spriteCount);
				for (int j = 0; j < spriteCount; ++j) {
					spriteAttrs[(j << 2) + i] = temp[j];
				}
			}
			bin.close();

			// slots
			if (!sharedObjset) {
				Engine.clearCache();
				if (Engine.cacheEnabled) {
					// clear old entries
					if (Engine.imageSlots == null) {
						Engine.imageSlots = new ImageSlot[32];
					}
					for (int i = 0; i < 32; ++i) {
						if (Engine.imageSlots[i] != null) {
							Engine.imageSlots[i] = null;
						}
					}
					for (int i = 0; i < pageFlagCount; ++i) {
						for (int j = 0; j < 32; ++j) {
							if (Engine.imageSlots[j] == null) {
								Engine.imageSlots[j] = new ImageSlot(this, pageFlags[i]);
								break;
							}
						}
					}
				} else {
					Engine.imageSlots = new ImageSlot[pageFlagCount];
					for (int i = 0; i < pageFlagCount; i++) {
						Engine.imageSlots[i] = new ImageSlot(this, pageFlags[i]);
					}
				}
			}
		} catch (Exception ex) {
			Engine.logError("Unable to load objset: "+basePath + ".bin " + ex.toString());
			return false;
		}

		return true;
	}

	public SpriteSet(String basename, boolean sharedObjset)
	{
		if (!loadObjset(basename, sharedObjset)) {
			return;
		}
		// Only reached on a successful load, so after a failed load pageImages stays null.
		pageImages = new Image[pageCount];

		loadImages();
	}
	/**
	 * The first pass counts enabled pages not yet loaded and drops images of disabled pages; the
	 * second pass loads them. Already loaded images are kept.
	 */
	public final void loadImages()
	{
		int count = 0;
		// to show actual load process detect imgs which will load right after objsets
		for (int i = 0; i < pageCount; i++) {
			int id = imageIds[i];
			// Java shifts use only the low five bits of id.
			int flag = 1 << id;
			int mark = Engine.platformFlags & flag;
			if (mark != 0 || id == 0xFFFF) {
				if (pageImages[i] == null) {
					++count;
				}
			} else {
				pageImages[i] = null;
			}
		}

		boolean needRelease = false;
		// Only the outermost loader owns the progress display; a nested call reports in a narrower
		// band and leaves ownership alone.
		if (!Engine.progressOwned) {
			needRelease = true;
			Engine.progressOwned = true;
		}
		for (int i = 0; i < pageCount; i++) {
			int id = imageIds[i];
			int flag = 1 << id;
			int mark = Engine.platformFlags & flag;
			if (mark != 0 || id == 0xFFFF) {
				String imgname = basePath + i + ".png";
				if (!ResourceChecker.exists(imgname)) {
					if (CGame.openResource(imgname) == null) {
						String rlsname = basePath + i + ".rls";
						if (!ResourceChecker.exists(rlsname) && CGame.openResource(rlsname) == null) {
							Engine.logError("missing file: " + imgname);
						} else {
							Engine.logError("detected RLE files for NonRLE build");
						}
						// A missing page stops loading, so later pages stay unloaded.
						break;
					}
				}

				int progress;
				if (needRelease) {
					// With 4 pages, page 2 reports 50 when this call owns progress, otherwise 20 +
					// 40/4 = 30.
					progress = (i * 100) / pageCount;
				} else {
					progress = 20 + (i * 20) / pageCount;
				}
				if (count != 0) {
					Engine.setProgress(progress);
				}

				if (pageImages[i] == null) {
					pageImages[i] = Engine.loadImage(imgname, null);
					if (pageImages[i] == null) {
						Engine.logError("Failed to load objset gfx: " + imgname);
					}
				}
			}
		}
		if (needRelease) {
			Engine.progressOwned = false;
			Engine.progressDirty = false;
			Engine.progressVisible = false;
		}
	}
	/**
	 * For byte 2 = 0x34 and byte 3 = 0x52, the masked value is 0x234 = 564, giving offset 2820;
	 * the mask also drops the sign extension of byte 3.
	 */
	private int getDataOffset(int spriteidx)
	{
		int idx = spriteidx << 2;
		int number = spriteAttrs[idx + 2] & 0xFF;
		int combined = number | (spriteAttrs[idx + 3] << 8);
		int value = (combined & 0xFFF);
		return value * 5;
	}

	/**
	 * Builds a 9-bit signed value and negates it: byte 0x10 gives -16, or 240 when bit 6 is set.
	 */
	public final int getOffsetX(int spriteindex)
	{
		int idx = spriteindex << 2;
		int xpos = spriteAttrs[idx] & 0xFF;
		if ((spriteAttrs[idx + 3] & 0x40) != 0) {
			xpos |= 0xFFFFFF00;
		}
		xpos = -xpos;
		return xpos;
	}

	public final int getOffsetY(int spriteindex)
	{
		int idx = spriteindex << 2;
		int ypos = spriteAttrs[idx + 1] & 0xFF;
		if ((spriteAttrs[idx + 3] & 0x80) != 0) {
			ypos |= 0xFFFFFF00;
		}
		ypos = -ypos;
		return ypos;
	}

	public final int getSpriteWidth(int spriteIndex)
	{
		int idx = getDataOffset(spriteIndex);
		return spriteData[idx + 2] & 0xFF;
	}

	public final int getSpriteHeight(int spriteIndex)
	{
		int idx = getDataOffset(spriteIndex);
		return spriteData[idx + 3] & 0xFF;
	}

	/**
	 * An all-zero Engine clip rectangle means no limit. With clipLeft 10, x=4 and w=20 become x=10
	 * and w=14. A false return leaves the graphics clip untouched.
	 */
	public static boolean clipToRegion(Graphics g, int x, int y, int w, int h)
	{
		if (Engine.clipLeft != 0 || Engine.clipRight != 0 || Engine.clipTop != 0 || Engine.clipBottom != 0) {
			if (Engine.clipLeft > x) {
				w -= Engine.clipLeft - x;
				x = Engine.clipLeft;
			}
			if (Engine.clipTop > y) {
				h -= Engine.clipTop - y;
				y = Engine.clipTop;
			}
			if (Engine.clipRight < x + w) {
				w = Engine.clipRight - x;
			}
			if (Engine.clipBottom < y + h) {
				h = Engine.clipBottom - y;
			}
			if (w <= 0 || h <= 0) {
				return false;
			}
		}
		g.setClip(x, y, w, h);
		return true;
	}
	public final void drawSprite(Graphics g, int spriteIndex, int x, int y)
	{
		if (spriteIndex < 0 || spriteIndex >= spriteCount) {
			return;
		}
		if (spriteIndex > spriteCount) {
			Engine.logError("Spritenumber too large.");
		}
		int widthLimit;
		int heightLimit;

		if (!useAlternateViewport) {
			widthLimit = Engine.screenWidth;
			heightLimit = Engine.screenHeight;
		} else {
			widthLimit = Engine.altWidth;
			heightLimit = Engine.altHeight;
		}

		int basePos = getDataOffset(spriteIndex);
		int sourceWidth = spriteData[basePos + 2] & 0xFF;
		int sourceHeight = spriteData[basePos + 3] & 0xFF;
		int attributeIndex = spriteIndex << 2;
		int flipMode = (spriteAttrs[attributeIndex + 3] >> 4) & 3;
		if (sourceWidth <= 0) {
			return;
		}
		int drawWidth = sourceWidth;
		int drawHeight = sourceHeight;
		int offsetX = getOffsetX(spriteIndex);
		int offsetY = getOffsetY(spriteIndex);

		int imageIndex = spriteData[basePos + 4] & 0xFF;

		Image img = pageImages[imageIndex];

		x += offsetX;
		y += offsetY;
		int clipX = x;
		int clipY = y;

		// Trims the visible rectangle to the viewport, while x and y keep the unclipped origin
		// that drawRegion needs.
		if (x < 0) {
			drawWidth += x;
			clipX = 0;
		}
		if (y < 0) {
			drawHeight += y;
			clipY = 0;
		}
		if (clipY + drawHeight > heightLimit) {
			drawHeight = heightLimit - clipY;
		}
		if (clipX + drawWidth > widthLimit) {
			drawWidth = widthLimit - clipX;
		}
		if (drawWidth <= 0 || drawHeight <= 0) {
			return;
		}
		// check viewport and draw
		if (!useAlternateViewport) {
			x += Engine.offsetX;
			y += Engine.offsetY;
			clipX += Engine.offsetX;
			clipY += Engine.offsetY;
		}
		if (!SpriteSet.clipToRegion(g, clipX, clipY, drawWidth, drawHeight)) {
			return;
		}
		if (pageImages[imageIndex] == null) {
			return;
		}
		int clipOffsetX = spriteData[basePos] & 0xFF;
		int clipOffsetY = spriteData[basePos + 1] & 0xFF;

		if (SpriteSet.alphaPercent != 100) {
			byte alpha = SpriteSet.alphaPercent;
			int cacheIndex = -1;
			// Looks up the cache by sprite index; an entry made with another alpha is removed and
			// rebuilt.
			for (int i = 0; i < cachedCount; ++i) {
				if (cacheKeys[i] == spriteIndex) {
					cacheIndex = i;
					break;
				}
			}
			Image cached = null;
			if (cacheIndex != -1) {
				if (cacheAlphas[cacheIndex] == SpriteSet.alphaPercent) {
					moveCacheEntryToFront(cacheIndex);
					cached = cacheImages[0];
				} else {
					removeCacheEntry(cacheIndex);
				}
			}
			if (cached == null) {
				int idx = getDataOffset(spriteIndex);
				int w = spriteData[idx + 2] & 0xFF;
				int h = spriteData[idx + 3] & 0xFF;
				int cx = spriteData[idx] & 0xFF;
				int cy = spriteData[idx + 1] & 0xFF;
				int pg = spriteData[idx + 4] & 0xFF;

				if (cachedCount == maxImages - 1) {
					removeCacheEntry(cachedCount - 1);
				}
				int size = 0;
				for (int i = 0; i < cachedCount; ++i) {
					if (cacheImages[i] != null) {
						size += cacheImages[i].getWidth() * cacheImages[i].getHeight();
					}
				}
				size += (w * h);

				// Over the pixel budget, the entries after the front one are dropped before the
				// new image is added.
				if (size > maxCachePixels) {
					for (int i = cachedCount - 1; i > 0; --i) {
						if (cacheImages[i] != null) {
							cacheImages[i] = null;
							--cachedCount;
						}
					}
				}

				// The tinted copy holds only the sprite's source rectangle, which is why the
				// source offsets drop to 0 below.
				Image result = GameCanvas.createTintedImage(pageImages[pg], cx, cy, w, h, alpha);

				if (result == null) {
					cacheIndex = -1;
				} else {
					cacheKeys[cachedCount] = spriteIndex;
					cacheAlphas[cachedCount] = alpha;
					cacheImages[cachedCount] = result;
					++cachedCount;
					cacheIndex = cachedCount - 1;
				}
				if (cacheIndex == -1) {
					cached = null;
				} else {
					moveCacheEntryToFront(cacheIndex);
					cached = cacheImages[0];
				}
			}
			if (cached != null) {
				img = cached;
				clipOffsetX = 0;
				clipOffsetY = 0;
			}
		}

		// An all-zero region means there is nothing to draw around.
		boolean regionIsEmpty = (Engine.regionLeft | Engine.regionRight | Engine.regionTop | Engine.regionBottom) == 0;
		short regionLeft = Engine.regionLeft;
		short regionRight = Engine.regionRight;
		short regionTop = Engine.regionTop;
		short regionBottom = Engine.regionBottom;
		int posLeft = clipX;
		int posTop = clipY;
		int posRight = clipX + drawWidth;
		int posBottom = clipY + drawHeight;
		int newFlipMode = flipMode;

		// Swaps modes 1 and 2 to fit the MIDP transform numbers: data mode 1 becomes TRANS_MIRROR
		// and mode 2 becomes TRANS_MIRROR_ROT180; modes 0 and 3 pass through unchanged.
		if (flipMode == 1) {
			newFlipMode = 2;
		} else if (flipMode == 2) {
			newFlipMode = 1;
		}

		// When the region overlaps the sprite, the sprite is drawn up to four times. Each draw is
		// clipped to one strip above, below, left or right of the region, so nothing lands inside
		// it. The left and right strips take only the rows beside it, so a corner is drawn once.
		if (regionIsEmpty || posRight <= regionLeft || posLeft >= regionRight || posTop >= regionBottom || posBottom <= regionTop) {
			if (!SpriteSet.clipToRegion(g, clipX, clipY, drawWidth, drawHeight)) {
				return;
			}
			g.drawRegion(img, clipOffsetX, clipOffsetY, sourceWidth, sourceHeight, newFlipMode, x, y, 0);
			return;
		}
		if (posBottom > regionTop && posTop < regionTop && SpriteSet.clipToRegion(g, posLeft, posTop, posRight - posLeft, regionTop - posTop)) {
			g.drawRegion(img, clipOffsetX, clipOffsetY, sourceWidth, sourceHeight, newFlipMode, x, y, 0);

		}
		if (posTop < regionBottom && posBottom > regionBottom && SpriteSet.clipToRegion(g, posLeft, regionBottom, posRight - posLeft, posBottom - regionBottom)) {
			g.drawRegion(img, clipOffsetX, clipOffsetY, sourceWidth, sourceHeight, newFlipMode, x, y, 0);
		}
		// For sprite rows 0-50 and region rows 20-30, the top strip takes 0-20, the bottom 30-50,
		// and the side strips only 20-30.
		int sideTop = Math.max(posTop, regionTop);
		int sideBottom = Math.min(posBottom, regionBottom);
		if (posRight > regionLeft && posLeft < regionLeft && SpriteSet.clipToRegion(g, posLeft, sideTop, regionLeft - posLeft, sideBottom - sideTop)) {
			g.drawRegion(img, clipOffsetX, clipOffsetY, sourceWidth, sourceHeight, newFlipMode, x, y, 0);
		}
		if (posLeft < regionRight && posRight > regionRight && SpriteSet.clipToRegion(g, regionRight, sideTop, posRight - regionRight, sideBottom - sideTop)) {
			g.drawRegion(img, clipOffsetX, clipOffsetY, sourceWidth, sourceHeight, newFlipMode, x, y, 0);
		}
	}

}
