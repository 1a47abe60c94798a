package app.image;

/**
 * Raster image. A grid of pixels.
 */
public interface Bitmap2 {

	/**
	 * Gets the width of the image in pixels
	 * 
	 * @return Width of the image
	 */
	public int getWidth();

	/**
	 * Gets the height of the image in pixels
	 * 
	 * @return Height of the image
	 */
	public int getHeight();

	/**
	 * Copies image pixels
	 * 
	 * @param dest
	 *            Destination array
	 * @param dest_offset
	 *            Offset in <code>dest</code> to write to
	 * @param scanLen
	 *            Length of scanline to use, i.e. number of ARGB values per
	 *            pixel line
	 * @param x
	 *            X origin of image pixels in order to copy
	 * @param y
	 *            Y origin of image pixels in order to copy
	 * @param width
	 *            Width of pixel area to copy
	 * @param height
	 *            Height of pixel area to copy
	 */
	public void copyPixels(int[] dest, int dest_offset, int scanLen, int x,
			int y, int width, int height);
}
