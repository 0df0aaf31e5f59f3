/*
 * Maps a latitude and longitude to country and subdivision codes. Each of two grids turns the
 * point into a cell, decodes that cell's integer value from a compressed quadtree, and a table
 * read from comma-separated text maps the value to a code. A GeoGrid keeps its whole file in a
 * little-endian buffer, along with a decoding tree and per-level size widths. Every lookup rewinds
 * to the start of the bitstream and walks down, skipping sibling subtrees by their stored sizes.
 * The buffer position and bit cursor are shared per grid, so lookups on one grid must not overlap.
 */
package com.sytalin.sdk;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ReverseGeoCoder {
	private class GeoGrid {
		private ByteBuffer buffer;
		private int bitBuffer;
		private int nodeCount;
		private int bitPosition;
		private int dataStart;
		private int[] bitCounts = new int[15];
		private double originLon;
		private double originLat;
		private double cellLon;
		private double cellLat;
		private int gridWidth;
		private int gridHeight;
		private int leafLimit;
		/**
		 * Indices below leafLimit are leaf values; any other row is an inner node holding the
		 * child index for bit 0 and for bit 1.
		 */
		private int[][] tree;

		public GeoGrid(InputStream in, int gridWidth, int gridHeight, int leafLimit, double originLon, double originLat,  double cellLon, double cellLat) throws IOException {
			this.gridWidth = gridWidth;
			this.gridHeight = gridHeight;
			this.leafLimit = leafLimit;
			this.originLon = originLon;
			this.originLat = originLat;
			this.cellLon = cellLon;
			this.cellLat = cellLat;
			tree = new int[leafLimit*2][2];

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1)
				out.write(chunk, 0, n);
			byte[] byteArray = out.toByteArray();
			in.close();
			buffer = ByteBuffer.wrap(byteArray);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			// The header holds, in order, the node count, leafLimit*2 pairs of tree ints, then 15
			// one-byte widths; the bitstream starts right after.
			nodeCount = buffer.getInt();

			for (int i = 0; i < tree.length; i++)
				for (int j = 0; j < tree[0].length; j++)
					tree[i][j] = buffer.getInt();

			for (int i = 0; i < bitCounts.length; i++)
				bitCounts[i] = buffer.get() & 0xFF;    // always make the byte to an unsigned value

			dataStart = buffer.position();
			bitPosition = 0;
		}

		private int readBit() {
			if (bitPosition == 0) {
				bitBuffer = buffer.get() & 0xFF;       // always make the byte to an unsigned value
				bitPosition = 8;
			}
			--bitPosition;
			// Bits come least significant first: after a byte is loaded bitPosition is 7 and the
			// mask is 1 << 0, so a byte 0x06 yields 0,1,1,0,0,0,0,0.
			return (bitBuffer & (1 << (7 - bitPosition))) == 0 ? 0 : 1;
		}

		private int readBits(int count) {
			int result = 0;
			for (int i=0; i < count; ++i)
				result |= (readBit() << i);
			return result;
		}

		/**
		 * Starts at the root, index nodeCount - 1, and follows one bit per inner node until the
		 * index drops below leafLimit.
		 */
		private int readNode() {
			int node = nodeCount - 1;
			while (node >= leafLimit)
				node = tree[node][readBit()];
			return node;
		}

		/**
		 * Moving the buffer position is only valid on a byte boundary, so pending bits are read
		 * first, whole bytes are jumped, then the rest are read. Example: count 20 with 3 bits
		 * pending reads 3, jumps 2 bytes, then reads 1, leaving 7 pending.
		 */
		private void skipBits(int count) {
			if (count == 0)
				return;

			while (count > 0 && bitPosition != 0) {
				readBit();
				--count;
			}
			if (count == 0)
				return;

			buffer.position(buffer.position() + (count / 8));     // Int division
			count &= 7;
			while (count > 0) {
				readBit();
				--count;
			}
		}

		int lookup(double lat, double lon) {
			// Translate into grid coordinates.
			lon -= originLon;
			lat -= originLat;
			int gridX = (int)(lon / cellLon);
			// Dividing by -cellLat makes rows grow southward, and the cast truncates toward zero,
			// so a point 2.5 cells south of originLat gives row 2.
			int gridY = (int)(lat / -cellLat);

			// Return the value from the grid.
			return findValue(gridX, gridY);
		}

		// Looks up the specified coordinates in the opened grid file and returns the
		// value for this position.  Returns -1 to signal DATA_VOID.
		public int findValue(int x, int y) {
			int dataValue = -1;
			int depth = 65536;
			int mapX = 0, mapY = 0;

			// Wrap X and Y to grid.
			while (x < 0)
				x += gridWidth;

			while (y < 0)
				y += gridHeight;

			final int targetX = x % gridWidth;
			final int targetY = y % gridHeight;
			int itemStatus[] = new int[4];
			int itemSize[] = new int[4];
			int itemValue[] = new int[4];

			// Start search for leaf
			int bitLevel = 0;

			bitBuffer = 0;
			bitPosition = 0;
			buffer.position(dataStart);

			do {
				// Each level starts with four quadrant entries: low-x low-y, high-x low-y, low-x
				// high-y, high-x high-y. A 0 bit is followed by a leaf value; a 1 bit is followed
				// by that subtree's bit size, stored only for the first three, since no sibling
				// follows the fourth.
				for (int i=0; i < 4; ++i) {
					int status = readBit();
					itemStatus[i] = status;
					itemSize[i] = 0;
					itemValue[i] = 0;
					if (status == 0)
						itemValue[i] = readNode();
					else if (i < 3)
						itemSize[i] = readBits(bitCounts[bitLevel]);
				}
				depth = depth / 2;
				++bitLevel;
				// Search quadrants
				if (targetY < (mapY + depth)) {
					if (targetX < (mapX + depth)) {
						if (itemStatus[0] == 0) {
							dataValue = itemValue[0];
							break;
						}
					}
					else {
						if (itemStatus[1] == 0) {
							dataValue = itemValue[1];
							break;
						}
						mapX += depth;
						skipBits(itemSize[0]);
					}
				}
				else {
					if (targetX < (mapX + depth)) {
						if (itemStatus[2] == 0) {
							dataValue = itemValue[2];
							break;
						}
						mapY += depth;
						skipBits(itemSize[0]+itemSize[1]);
					}
					else {
						if (itemStatus[3] == 0) {
							dataValue = itemValue[3];
							break;
						}
						mapX += depth;
						mapY += depth;
						skipBits(itemSize[0]+itemSize[1]+itemSize[2]);
					}
				}
			} while (depth > 0);

			return dataValue;
		}
	}

	private HashMap<Integer, String> readCodes(InputStream in) throws IOException {
		HashMap<Integer, String> result  = new HashMap<Integer, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = "";
		String[] mapping;
		while ((line = reader.readLine()) != null) {
			mapping = line.split(",");
			// The first comma field is the integer key and the second is the code. A later
			// duplicate key wins, and a line without a comma or with a non-numeric key throws.
			result.put(Integer.parseInt(mapping[0]), mapping[1]);
		}
		return result;
	}

	class IsoCodeResult {
		public String country;
		public String subdivision;

		IsoCodeResult(String country, String subdivision) {
			this.country = country;
			this.subdivision = subdivision;
		}
	}

	public IsoCodeResult getIsoCodeAtLatLong(double lat, double lon) {
		// "???" stays when a grid value has no entry in its table, such as the -1 that findValue
		// returns when no leaf is reached.
		IsoCodeResult isoCodeResult = new IsoCodeResult("???", "???");

		String code = countryCodes.get(countryGrid.lookup(lat, lon));
		if (code != null) {
			isoCodeResult.country = code;
		}
		code = subregionCodes.get(subregionGrid.lookup(lat, lon));
		if (code != null) {
			isoCodeResult.subdivision = code;
		}

		return isoCodeResult;
	}

	private GeoGrid countryGrid;
	private GeoGrid subregionGrid;
	private HashMap<Integer, String> countryCodes;
	private HashMap<Integer, String> subregionCodes;	

	public ReverseGeoCoder(InputStream countryGridStream, InputStream countryCodesStream, InputStream subregionGridStream, InputStream subregionCodesStream) throws IOException {
		countryGrid = new GeoGrid(countryGridStream, 43200, 21600, 1024, -179.995833333333, 83.8712616689653, 0.00833333333333333, 0.00782066206944445);
		subregionGrid = new GeoGrid(subregionGridStream, 43200, 21600, 16384, -179.995833333333, 83.3329706422963, 0.00833333333333333, 0.00648431540743638);

		countryCodes = readCodes(countryCodesStream);
		subregionCodes = readCodes(subregionCodesStream);
	}
}
