/*
 * Decodes one chunk of a packed resource into matching x and y byte tracks. The chunk holds a
 * little-endian step count, then a start point, then one packed byte per step whose deltas add
 * onto the previous point.
 */
package game.battle;

import java.io.IOException;

class DeltaDataLoader {
   short count;
   byte[] xTrack;
   byte[] yTrack;

   public DeltaDataLoader(int chunk) throws IOException {
      byte[] buffer = new byte[1024];
      int pos = 0;
      GameCanvas.readResourceChunk("/data.bin", chunk, buffer);
      byte low = buffer[pos++];
      // The stored value plus one. Bytes 3 and 1 give 1 + 256 + 3 = 260 steps, so each track holds
      // 261 points.
      this.count = (short)(1 + ((buffer[pos++] & 255) << 8) + (low & 255));
      this.xTrack = new byte[this.count + 1];
      this.yTrack = new byte[this.count + 1];
      this.xTrack[0] = buffer[pos++];
      this.yTrack[0] = buffer[pos++];

      // each byte packs two 4-bit deltas (offset by 7): high nibble for x, low nibble for y
      for(short step = 0; step < this.count; ++step) {
         byte packed = buffer[pos++];
         this.xTrack[step + 1] = (byte)(this.xTrack[step] + ((packed & 255) >> 4) - 7);
         this.yTrack[step + 1] = (byte)(this.yTrack[step] + ((packed & 15) - 7));
      }

      System.gc();
   }
}
