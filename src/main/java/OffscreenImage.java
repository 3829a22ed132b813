/*
 * Wraps an LCDUI Image, with a drawing Graphics when the image is mutable and an optional logical
 * size that overrides the width and height it reports.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenImage {
	Image image;
	Graphics graphics;
	int pixelBuffer[];
	int pixelRows[][];
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;

	public OffscreenImage(Image img2) {
		image = img2;
		// For an immutable image graphics stays null, so only the size and pixel reads apply.
		if (image.isMutable()) {
			graphics = image.getGraphics();
		}
	}

	public OffscreenImage(int w, int h) {
		image = Image.createImage(w, h);
		graphics = image.getGraphics();
	}

	public OffscreenImage(int imgId) {
		this(ImageLoader.loadImage(imgId));
	}

	/**
	 * A zero width or height turns the logical size off, and the graphics clip then covers the
	 * whole image.
	 */
	public final void setClipRegion(int index, int width, int height) {
		clipX = 0;
		clipY = 0;
		clipWidth = width;
		clipHeight = height;
		if (image.isMutable()) {
			if (hasClip()) {
				graphics.setClip(0, 0, width, height);
			} else {
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
			}
		}
	}

	public final boolean hasClip() {
		return clipWidth != 0 && clipHeight != 0;
	}

	public final int getHeight() {
		if (clipHeight != 0)
			return clipHeight;
		else
			return image.getHeight();
	}

	public final void getRGB(int rgbData[], int offset, int scanlength, int x,
			int y, int width, int height) {
		if (hasClip()) {
		}
		image.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	public final int getWidth() {
		if (clipWidth != 0)
			return clipWidth;
		else
			return image.getWidth();
	}
}
