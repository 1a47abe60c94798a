package sasl;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import xml.XmlParseException;

/** One step of the stream negotiation; XmppStreamThread feeds it the parser's events */
public abstract class StreamState
{
	private int errorCode;
	private String errorMessage = "";

	public StepResult start(ConnectionConfig config) throws IOException
	{
		return StepResult.NeedMoreData;
	}

	public StepResult onStartElement(ConnectionConfig config, String localName, String namespace, String nodeName, Map<String, String> attribs)
	{
		setErrorCode(3);
		return StepResult.Error;
	}

	public StepResult onEndElement(ConnectionConfig config, String localName, String namespace, String nodeName)
	{
		setErrorCode(3);
		return StepResult.Error;
	}

	public StepResult onCharacters(ConnectionConfig config, char[] text, int start, int length)
	{
		return StepResult.NeedMoreData;
	}

	public StepResult onText(ConnectionConfig config, char[] text, int start, int length)
	{
		return onCharacters(config, text, start, length);
	}

	protected StepResult processDocument(ConnectionConfig config, Document document) throws Exception
	{
		return handleDocument(config, document);
	}

	protected StepResult handleDocument(ConnectionConfig config, Document document)
			throws ParserConfigurationException, IOException, SAXException,
			XmlParseException, XPathExpressionException
	{
		config.document = null;
		setErrorCode(2);
		return StepResult.Error;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	protected void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
