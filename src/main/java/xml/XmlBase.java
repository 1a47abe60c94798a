/*
 * Empty abstract base whose protected constructor limits creation to subclasses.
 */
package xml;

public abstract class XmlBase {

	protected XmlBase() {
	}

}
