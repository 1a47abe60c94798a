/*
 * In the error state any complete document handed in is discarded, and the error is reported again
 * with code 2.
 */
package sasl;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import xml.XmlParseException;

public class ErrorState extends StreamState 
{
	@Override
	protected StepResult handleDocument(ConnectionConfig config, Document document)
			throws ParserConfigurationException, IOException, SAXException,
			XmlParseException, XPathExpressionException 
	{
		// Drops the stored document before reporting the error.
		config.document = null;
		setErrorCode(2);
		return StepResult.Error;
	}

	@Override
	public String toString() 
	{
		return "Error";
	}
}
