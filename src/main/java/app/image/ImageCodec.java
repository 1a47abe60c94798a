package app.image;

import java.io.IOException;

/**
 * Converts between encoded image bytes and Bitmap2 pixel grids. loadImage and decodeRegion only
 * shrink an image to fit the given limits and never enlarge it. scaleImage returns a new image and
 * leaves its input untouched, so callers keep ownership of the original and can reuse it after
 * scaling.
 */
public interface ImageCodec {

	/**
	 * Performs a simple image resource load
	 * 
	 * @param filename
	 *            Input filename/resoruce
	 * @param maxPixels
	 *            Max pixels dimension. If the image is larger, the image loader
	 *            may return a scaled-down version of the image.
	 * @return Image loaded
	 */
	public Bitmap2 loadImage(String filename, int maxPixels)
			throws IOException;

	/**
	 * Creates a bitmap from an image encoded as a byte array
	 * 
	 * @param data
	 *            Image data in original file format
	 * @return Bitmap
	 */
	public Bitmap2 decodeImage(byte[] data);

	/**
	 * Decodes and scales the image data provided. If the image data is larger
	 * than request width/height then the image is scaled. If smaller, then it
	 * is left unchanged.
	 * 
	 * @param data
	 *            Image data
	 * @param maxWidth
	 *            Maximum width to return
	 * @param maxHeight
	 *            Maximum height to return
	 * @return Image data
	 */
	public Bitmap2 decodeRegion(byte[] data, int maxWidth, int maxHeight);
	
	/**
	 * Encodes an image
	 * 
	 * @param img
	 *            Image
 	 * 
	 * @return Encoded image content
	 */
	public byte[] encodeImage(Bitmap2 img);

	/**
	 * Encodes an image.
	 * 
	 * @param img
	 *            Image
	 * @param targetFileSize
	 *            Target file size
 	 * 
	 * @return Encoded image content
	 */
	public byte[] encodeRegion(Bitmap2 img, int targetFileSize, int quality);

	/**
	 * Scales an image. The image is fit into the maxWidth/maxHeight
	 * dimension and returned as a new image and does not alter the
	 * original image.
	 * 
	 * @param img
	 *            Image to scale
	 * @param maxWidth
	 *            Maximum width of image
 	 * @param maxHeight
	 *            Maximum height of image
	 * @return Scaled image
	 */
	public Bitmap2 scaleImage(Bitmap2 img, int maxWidth, int maxHeight);
	
}
