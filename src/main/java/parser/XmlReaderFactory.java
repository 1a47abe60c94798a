package parser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import xml.XmlParseException;
import xml.XmlPullReader;

/** Makes an xml.XmlPullReader (StAX-style events) over the platform's XmlPullParser */
public class XmlReaderFactory {

	public XmlPullReader create(InputStream input) throws XmlParseException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(input, "UTF-8");
			return new PullReader(parser);
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage(), e);
		}
	}

	private static class PullReader implements XmlPullReader {
		private final XmlPullParser parser;
		private int event = XmlPullParser.START_DOCUMENT;
		private char[] text = new char[0];

		PullReader(XmlPullParser parser) {
			this.parser = parser;
		}

		@Override
		public int next() throws XmlParseException {
			try {
				event = parser.next();
			} catch (XmlPullParserException e) {
				throw new XmlParseException(e.getMessage(), e);
			} catch (IOException e) {
				throw new XmlParseException(e.getMessage(), e);
			}
			switch (event) {
			case XmlPullParser.START_TAG: return 1;
			case XmlPullParser.END_TAG: return 2;
			case XmlPullParser.TEXT:
				text = parser.getText().toCharArray();
				return 4;
			case XmlPullParser.END_DOCUMENT:
				// input ended inside an open element (the peer or the network closed the socket): an error, as in StAX
				if (parser.getDepth() > 0) throw new XmlParseException("unexpected end of stream");
				return 8;
			default: return 0;
			}
		}

		@Override
		public boolean hasNext() {
			return event != XmlPullParser.END_DOCUMENT;
		}

		/** releases the parser; the input stream stays open for the next stream */
		@Override
		public void skip() {
			text = new char[0];
		}

		// StAX names: getText() gives the local name, getName() the prefix
		@Override
		public String getText() {
			return parser.getName();
		}

		@Override
		public String getName() {
			return parser.getPrefix();
		}

		@Override
		public String getNamespace() {
			return parser.getNamespace();
		}

		@Override
		public int getAttributeCount() {
			return Math.max(parser.getAttributeCount(), 0);
		}

		@Override
		public String getAttributeName(int i) {
			String prefix = parser.getAttributePrefix(i);
			return prefix == null ? parser.getAttributeName(i) : prefix + ":" + parser.getAttributeName(i);
		}

		@Override
		public String getAttributeValue(int i) {
			return parser.getAttributeValue(i);
		}

		@Override
		public char[] getTextCharacters() {
			return text;
		}

		@Override
		public int getTextLength() {
			return text.length;
		}

		@Override
		public int getTextStart() {
			return 0;
		}
	}
}
