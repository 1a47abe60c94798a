/*
 * Opens the XMPP stream. start writes the opening stream header into the outgoing buffer. The
 * first element parsed must be the server's stream:stream in the streams namespace, which returns
 * TransitionStreamStarted. Any other start element, end element, text or full document in this
 * state is reported as an error.
 */
package sasl;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import encoding.StringEncoder;
import xml.XmlParseException;

public class StartingStreamState extends StreamState
{
	@Override
	public StepResult start(ConnectionConfig config) 
	{
		// Clears anything left in the buffer so that the header is its only content.
		config.outgoingBuffer.setLength(0);
		
		StringEncoder encoder = StringEncoder.getInstance();
		
		// The username is encoded before it goes into the to attribute.
		config.outgoingBuffer.append(String.format(
				"<stream:stream to='%s' " + 
		        "xml:lang='en' " + 
		        "version='1.0' " + 
		        "xmlns:stream='http://etherx.jabber.org/streams' " + 
		        "xmlns='jabber:client'>", 
				encoder.encode(config.username)));
		
		return StepResult.DataAvailable;
	}

	@Override
	public StepResult onStartElement(ConnectionConfig config, String localName, String namespace, String nodeName, Map<String, String> attribs) 
	{
		if("stream".equals(localName) && "stream".equals(nodeName) && "http://etherx.jabber.org/streams".equals(namespace))
		{
			// The id attribute of the server's header is stored in streamVersion, and it is null
			// when the attribute is absent.
			config.streamVersion = attribs.get("id");
			return StepResult.TransitionStreamStarted;
		}
		
		setErrorCode(3);
		return StepResult.Error;
	}

	@Override
	public StepResult onEndElement(ConnectionConfig config, String localName, String namespace, String nodeName) 
	{
		setErrorCode(3);
		return StepResult.Error;
	}

	@Override
	public StepResult onCharacters(ConnectionConfig config, char[] text, int start, int length) 
	{
		setErrorCode(3);
		return StepResult.Error;
	}

	@Override
	protected StepResult handleDocument(ConnectionConfig config,
			Document document) throws ParserConfigurationException,
			IOException, SAXException, XmlParseException,
			XPathExpressionException 
	{
		config.document = null;
		setErrorCode(2);
		return StepResult.Error;
	}

	@Override
	public String toString() 
	{
		return "StartingStream";
	}
}
