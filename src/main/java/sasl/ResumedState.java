/*
 * Stream state entered once session resumption succeeds. At that point negotiation is over and the
 * thread moves on to its write loop.
 */
package sasl;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import xml.XmlParseException;

public class ResumedState extends StreamState {
	@Override
	protected StepResult processDocument(ConnectionConfig config, Document document)
			throws ParserConfigurationException, IOException, SAXException,
			XmlParseException, XPathExpressionException {
		// any document arriving in this state is an error
		config.document = null;
		// Clearing the document stops the thread from passing it in again. Code 2 matches the code
		// processInput sets when processing throws.
		setErrorCode(2);
		return StepResult.Error;
	}

	@Override
	public String toString() {
		return "Resumed";
	}
}
