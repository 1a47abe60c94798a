package app.image;

/**
 * Defines methods to deal with image scaling.
 */
public interface Scalable {
	
	
	/**
	 * Returns the scale factor.
	 */
	public float getScale();
	
	
	

}
