package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the pixel call
 * the game makes. DirectUtils.getDirectGraphics supplies the implementation.
 */
public interface DirectGraphics {
    void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);
}
