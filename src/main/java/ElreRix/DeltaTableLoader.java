/*
 * Unpacks two byte series from a resource: past a skipped header, a count and two starting bytes
 * are read, then each packed byte adds one nibble delta to each running series.
 */
package ElreRix;

import java.io.DataInputStream;
import java.io.IOException;

class DeltaTableLoader
{
	byte[] highSeries, lowSeries;
	int length;

	public DeltaTableLoader(String resourcePath, int skipBytes) throws IOException
	{
		DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		inputStream.skipBytes(skipBytes);
		// little-endian unsigned count, stored minus one
		length = inputStream.read() & 0xff;
		length |= (inputStream.read() & 0xff) << 8;
		length += 1;

		// Index 0 holds the start value, so each array needs one slot more than the delta count.
		highSeries = new byte[length+1];
		lowSeries = new byte[length+1];
		highSeries[0] = (byte)(inputStream.read());
		lowSeries[0] = (byte)(inputStream.read());
		byte b;
		// each byte packs two 4-bit deltas, biased by 7
		for (int i = 0; i < length; ++i)
		{
			b = (byte)(inputStream.read());
			// Sums wrap as bytes; from 10 in both series, byte 0x93 gives high 10+9-7=12 and low
			// 10+3-7=6.
			highSeries[i+1] = (byte)(highSeries[i] + ((b & 0xff) >> 4) - 7);
			lowSeries[i+1] = (byte)(lowSeries[i] + (b & 0xf) - 7);
		}
		inputStream.close();
	}
}
