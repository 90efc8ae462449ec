/*
 * Runs a pool of eight effect slots held in parallel arrays indexed by slot, where a negative
 * remaining value marks a slot as free. Spawn methods fill a slot, and renderAll steps, draws and
 * in time frees each busy slot on every call. Type 0 slots are looping sprite strips that drift
 * sideways and count down. Other types go through renderSlot, which counts up to a lifetime and
 * draws scattering pieces, dots or a shaking image whose directions come from the two static
 * tables.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

class EffectManager {
   /**
    * Set by the constructor so renderSlot can spawn follow-up effects through it.
    */
   static EffectManager instance;
   /**
    * Per-piece offset directions, filled once from the sine table. Entry n is used by the n-th
    * piece of a scattered image.
    */
   static byte[] xTable = new byte[256];
   static byte[] yTable = new byte[256];
   /**
    * Minus one marks a free slot. Type 0 slots count this down, and other types use it as an age
    * that counts up to lifeFrames.
    */
   byte[] remaining = new byte[8];
   byte[] startIndex = new byte[8];
   byte[] frameRange = new byte[8];
   byte[] width = new byte[8];
   byte[] height = new byte[8];
   byte[] ticksPerFrame = new byte[8];
   byte[] loops = new byte[8];
   byte[] type = new byte[8];
   int[] srcX = new int[8];
   int[] srcY = new int[8];
   byte[] scale = new byte[8];
   int[] lifeFrames = new int[8];
   ImagePair[] images = new ImagePair[8];
   int[] posX = new int[8];
   int[] posY = new int[8];
   byte[] frameIndex = new byte[8];
   byte[] tick = new byte[8];
   short[] speedX = new short[8];

   public EffectManager() {
      instance = this;
      int tableSize = 256;

      for(int idx = 0; idx < tableSize; ++idx) {
         // The multipliers 7 and 9 and the offset 56 mix the 32 table entries so a piece's x and y
         // differ. For example, idx 1 reads entries 7 and 1.
         xTable[idx] = BattleField.sineTable[idx * 7 & 31];
         yTable[idx] = BattleField.sineTable[idx * 9 + 56 & 31];
      }

      this.reset();
   }

   public void spawnPreset(int preset, int frames, int x, int y, int ticks, int loops, short velocityX) {
      int sheet = GameCanvas.spriteTable[preset][0];
      int sx = GameCanvas.spriteTable[preset][1];
      int sy = GameCanvas.spriteTable[preset][2];
      int stripWidth = GameCanvas.spriteTable[preset][3];
      int frameHeight = GameCanvas.spriteTable[preset][4];
      // Strips lay frames side by side, so a 60-pixel strip of 5 frames gives 12-pixel frames.
      int frameWidth = stripWidth / frames;
      this.spawnEffect(GameCanvas.spriteCache[sheet], 0, frames - 1, frameWidth, frameHeight, sx, sy, x, y, ticks, loops, velocityX);
   }

   public void spawnEffect(ImagePair image, int firstFrame, int lastFrame, int frameW, int frameH, int sx, int sy, int x, int y, int ticks, int loops, short velocityX) {
      // Takes the first free slot. With all eight busy, the effect is dropped.
      for(byte slot = 0; slot < 8; ++slot) {
         if (this.remaining[slot] < 0) {
            // Lifetime is frame count * (ticks + 1) * loops, in render calls, as each frame lasts
            // ticks + 1 calls. The byte cast wraps products above 127, and a negative result
            // leaves the slot free.
            this.remaining[slot] = (byte)((lastFrame - firstFrame + 1) * (ticks + 1) * loops);
            this.images[slot] = image;
            this.startIndex[slot] = (byte)firstFrame;
            this.frameRange[slot] = (byte)(lastFrame - firstFrame);
            this.ticksPerFrame[slot] = (byte)ticks;
            this.loops[slot] = (byte)loops;
            this.width[slot] = (byte)frameW;
            this.height[slot] = (byte)frameH;
            this.srcX[slot] = sx;
            this.srcY[slot] = sy;
            this.posX[slot] = x - (frameW >> 1);
            this.posY[slot] = y - (frameH >> 1);
            this.frameIndex[slot] = 0;
            this.tick[slot] = 0;
            this.type[slot] = 0;
            this.speedX[slot] = velocityX;
            return;
         }
      }

   }

   public void renderAll(Graphics g) {
      for(int slot = 0; slot < 8; ++slot) {
         if (this.remaining[slot] >= 0) {
            if (this.type[slot] == 0) {
               // Because of the post-increment, the frame advances on the call where tick already
               // equals ticksPerFrame, so ticks 1 advances every second call.
               if (this.tick[slot]++ == this.ticksPerFrame[slot]) {
                  this.tick[slot] = 0;
                  if (this.frameIndex[slot]++ == this.frameRange[slot]) {
                     this.frameIndex[slot] = 0;
                  }
               }

               this.posX[slot] += this.speedX[slot];
               GameCanvas.drawSpriteClipped(g, this.posX[slot], this.posY[slot] - GameCanvas.cameraY, this.width[slot], this.height[slot], this.images[slot], this.srcX[slot] + this.frameIndex[slot] * this.width[slot], this.srcY[slot], -1);
               --this.remaining[slot];
            } else {
               this.renderSlot(g, slot);
            }
         }
      }

   }

   void reset() {
      for(int slot = 0; slot < 8; ++slot) {
         this.remaining[slot] = -1;
         this.images[slot] = null;
      }

      System.gc();
   }

   void spawnSingle(ImagePair image, int x, int y, int w, int h, int sx, int sy, int pieces, int life, int kind) {
      // Always reuses slot 0, overwriting any effect already in it.
      int slot = 0;
      this.images[slot] = image;
      this.posX[slot] = x;
      this.posY[slot] = y;
      this.width[slot] = (byte)w;
      this.height[slot] = (byte)h;
      this.srcX[slot] = sx;
      this.srcY[slot] = sy;
      this.scale[slot] = (byte)pieces;
      // The age starts at zero and renderSlot counts it up to life. A kind of 0 would instead take
      // the strip path in renderAll.
      this.remaining[slot] = 0;
      this.lifeFrames[slot] = life;
      this.type[slot] = (byte)kind;
   }

   void renderSlot(Graphics g, int slot) {
      g.setClip(0, 0, 96, 65);
      byte age = this.remaining[slot];
      byte w = this.width[slot];
      byte h = this.height[slot];
      switch(this.type[slot]) {
      case 1:
      case 4: {
         // the image is cut into scale x scale pieces that fly apart as the effect ages
         int cellW = w / this.scale[slot];
         int cellH = h / this.scale[slot];
         int centerX = this.posX[slot] + (w - cellW >> 1);
         int centerY = this.posY[slot] + (h - cellH >> 1);
         byte spread = age;
         int dotsOnly = this.type[slot] == 1 ? 1 : 0;
         int shift = this.type[slot] == 1 ? 2 : 0;
         int cell = 0;

         for(int row = 0; row < this.scale[slot]; ++row) {
            for(int col = 0; col < this.scale[slot]; ++col) {
               int cellX = this.posX[slot] + cellW * col;
               int cellY = this.posY[slot] + cellH * row;
               // The offset grows with age, and type 1 shifts by 2 so its dots move a quarter as
               // fast. With table value 3 and age 8, type 1 moves 6 pixels and type 4 moves 24.
               int drawX = cellX + (xTable[cell] * spread >> shift);
               int drawY = cellY + (yTable[cell] * spread >> shift);
               ++cell;
               if (dotsOnly != 0) {
                  g.fillRect(drawX, drawY - GameCanvas.cameraY, 2, 1);
               } else {
                  GameCanvas.drawSpriteClipped(g, drawX, drawY - GameCanvas.cameraY, cellW, cellH, this.images[slot], cellW * col + this.srcX[slot], cellH * row + this.srcY[slot], -1);
               }
            }
         }
         break;
      }
      case 2:
      case 5:
      default:
         break;
      case 3: {
         // Adds one pixel on odd ages, which makes the image shake.
         int shakeX = this.posX[slot] + (age & 1);
         int shakeY = this.posY[slot] + (age & 1);
         GameCanvas.cachedInstance.canFire = false;
         GameCanvas.drawSpriteClipped(g, shakeX, shakeY - GameCanvas.cameraY, w, h, this.images[slot], this.srcX[slot], this.srcY[slot], -1);
         // Every third age, starting at 0, spawns a five-frame preset 7 effect and plays sound 7.
         if (age % 3 == 0) {
            int offsetCount = GameCanvas.startOffsets.length;
            int range = 50;
            instance.spawnPreset(7, 5, BattleField.selectedX + GameCanvas.cameraX % range, BattleField.selectedY + 10 + GameCanvas.cachedInstance.shipX * 7 % range, 1, 1, (short)0);
            GameCanvas.playSound(7);
         }
      }
      }

      // With life 30, the slot is freed after its 30th call.
      ++this.remaining[slot];
      if (this.remaining[slot] >= this.lifeFrames[slot]) {
         this.remaining[slot] = -1;
      }

   }
}
