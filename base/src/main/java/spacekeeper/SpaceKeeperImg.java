/*
 * Paints a vertical bar chart of a disk's fill level into an image and writes it to a file as
 * JPEG. Disk size and used space are read once from DiskInfo for the container path. Every level
 * is then turned into a pixel height by the same scale: its share of the size, capped at 1, times
 * the bar height. The used part is filled in from the bottom of the bar. The marks are horizontal
 * lines with a label to the right of the bar.
 */
package spacekeeper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.melvitro.os.diskinfo.DiskInfo;

/**
 * Draws the SpaceKeeper chart of a store container as JPEG: a bar of the disk (used / free) with
 * the low water and high water marks and, if known, the free space before the last clean.
 */
public class SpaceKeeperImg {

	/**
	 * @param low low water mark in KB used
	 * @param high high water mark in KB used
	 * @param oldFree free KB before the clean, or a negative value
	 */
	public void saveSpaceKeeperImg(File file, String containerPath, String containerName, float low, float high, int width,
			int height, float oldFree) throws Exception {
		// The size is clamped to at least 1 so that the divisions below never divide by zero.
		float size = Math.max(1f, DiskInfo.diskSize(containerPath));
		float used = DiskInfo.diskUsed(containerPath);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			// The bar leaves 120 pixels of the width free, which is room for the mark labels drawn
			// to its right. For a height of 200 the bar runs from y 30 to y 180, which gives barH
			// 150.
			int top = 30, bottom = height - 20, barX = 40, barW = width - 120;
			int barH = bottom - top;
			g.setColor(new Color(0xC8E6C9));
			g.fillRect(barX, top, barW, barH);
			// With barH 150 and used / size 0.4, usedH is 60, so the filled part starts at y 120
			// and ends at the bottom edge at 180.
			int usedH = (int) (barH * Math.min(1f, used / size));
			g.setColor(new Color(0x1565C0));
			g.fillRect(barX, bottom - usedH, barW, usedH);
			mark(g, "high", Color.RED, barX, barW, bottom - (int) (barH * Math.min(1f, high / size)));
			mark(g, "low", Color.ORANGE, barX, barW, bottom - (int) (barH * Math.min(1f, low / size)));
			// The disk's used space before the clean is taken as size minus oldFree. A negative
			// oldFree means this is unknown, and no mark is drawn.
			if (oldFree >= 0)
				mark(g, "before", Color.GRAY, barX, barW, bottom - (int) (barH * Math.min(1f, (size - oldFree) / size)));
			g.setColor(Color.BLACK);
			g.drawRect(barX, top, barW, barH);
			g.drawString(containerName + " (" + (int) (used / 1024) + " / " + (int) (size / 1024) + " MB)", 5, 18);
		} finally {
			// The graphics context is disposed even if drawing fails, and the image is written
			// only after drawing is done.
			g.dispose();
		}
		ImageIO.write(img, "jpg", file);
	}

	private static void mark(Graphics2D g, String label, Color c, int x, int w, int y) {
		g.setColor(c);
		g.drawLine(x - 5, y, x + w + 5, y);
		g.drawString(label, x + w + 8, y + 4);
	}
}
