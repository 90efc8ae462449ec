package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * returns draws format 1 (one bit a pixel, most significant bit first, a set bit black) onto the
 * given Graphics: pixel (i, j) of the area is bit offset + j * scanlength + i, and with a mask only
 * pixels whose mask bit is set are drawn. Only the part inside the current clip is drawn.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y, int width,
                    int height, int manipulation, int format) {
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (left >= right || top >= bottom) {
                    return;
                }
                int color = g.getColor();
                for (int row = top; row < bottom; row++) {
                    // Runs of one colour in a row are drawn with one fillRect, which the host
                    // clips to the target.
                    int runStart = left;
                    int runColor = -1;
                    for (int col = left; col <= right; col++) {
                        int pixelColor = -1;
                        int bit = offset + (row - y) * scanlength + (col - x);
                        if (col < right && bit >= 0 && (mask == null || isSet(mask, bit))) {
                            pixelColor = isSet(pixels, bit) ? 0x000000 : 0xFFFFFF;
                        }
                        if (pixelColor != runColor) {
                            if (runColor != -1) {
                                g.setColor(runColor);
                                g.fillRect(runStart, row, col - runStart, 1);
                            }
                            runStart = col;
                            runColor = pixelColor;
                        }
                    }
                }
                g.setColor(color);
            }
        };
    }

    private static boolean isSet(byte[] bits, int bit) {
        return bit < bits.length * 8 && (bits[bit >> 3] & (0x80 >> (bit & 7))) != 0;
    }
}
