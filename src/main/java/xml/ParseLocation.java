/*
 * Reports the line and column that a parse position refers to.
 */
package xml;

public interface ParseLocation {

	int getLineNumber() ;

	int getColumnNumber() ;

}
