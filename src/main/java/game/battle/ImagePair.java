/*
 * Holds an image and an optional mask image, null by default.
 */
package game.battle;

import javax.microedition.lcdui.Image;

public class ImagePair {
   Image baseImage;
   Image maskImage = null;
}
