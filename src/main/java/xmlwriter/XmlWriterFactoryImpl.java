package xmlwriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import xml.XmlOutputFactory;
import xml.XmlParseException;
import xml.XmlStreamWriter;

/** Writes XML text; with "isRepairingNamespaces" set, it declares each element's namespace where needed */
public class XmlWriterFactoryImpl extends XmlOutputFactory {
	private boolean repairing;

	@Override
	public XmlStreamWriter createWriter(OutputStream outputStream) throws XmlParseException {
		try {
			return new StreamWriter(new OutputStreamWriter(outputStream, "UTF-8"), repairing);
		} catch (UnsupportedEncodingException e) {
			throw new XmlParseException(e);
		}
	}

	@Override
	public void setProperty(String name, Object value) throws IllegalArgumentException {
		if (!"edu.usf.cutr.javax.xml.stream.isRepairingNamespaces".equals(name))
			throw new IllegalArgumentException(name);
		repairing = Boolean.TRUE.equals(value);
	}

	private static class StreamWriter implements XmlStreamWriter {
		private final Writer out;
		private final boolean repairing;
		private final LinkedList<String> open = new LinkedList<String>();
		private final LinkedList<Map<String, String>> scopes = new LinkedList<Map<String, String>>();
		private boolean startTagOpen;

		StreamWriter(Writer out, boolean repairing) {
			this.out = out;
			this.repairing = repairing;
		}

		private String boundUri(String prefix) {
			for (Map<String, String> scope : scopes) {
				if (scope.containsKey(prefix)) return scope.get(prefix);
			}
			return null;
		}

		private void closeStartTag() throws IOException {
			if (startTagOpen) {
				out.write('>');
				startTagOpen = false;
			}
		}

		@Override
		public void writeStartElement(String prefix, String localName, String namespaceUri) throws XmlParseException {
			try {
				closeStartTag();
				String p = prefix == null ? "" : prefix;
				String name = p.length() == 0 ? localName : p + ":" + localName;
				out.write('<');
				out.write(name);
				scopes.addFirst(new HashMap<String, String>());
				open.addFirst(name);
				startTagOpen = true;
				String uri = namespaceUri == null ? "" : namespaceUri;
				if (repairing && !uri.equals(boundUri(p) == null ? "" : boundUri(p))) {
					writeNamespace(p, uri);
				}
			} catch (IOException e) {
				throw new XmlParseException(e);
			}
		}

		@Override
		public void writeAttribute(String name, String value) throws XmlParseException {
			try {
				out.write(' ');
				out.write(name);
				out.write("=\"");
				out.write(escape(value, true));
				out.write('"');
			} catch (IOException e) {
				throw new XmlParseException(e);
			}
		}

		@Override
		public void writeNamespace(String prefix, String uri) throws XmlParseException {
			String p = prefix == null ? "" : prefix;
			scopes.getFirst().put(p, uri);
			writeAttribute(p.length() == 0 ? "xmlns" : "xmlns:" + p, uri);
		}

		@Override
		public void writeCharacters(char[] chars, int start, int length) throws XmlParseException {
			writeText(new String(chars, start, length));
		}

		@Override
		public void writeText(String s) throws XmlParseException {
			try {
				closeStartTag();
				out.write(escape(s, false));
			} catch (IOException e) {
				throw new XmlParseException(e);
			}
		}

		@Override
		public void writeEndElement() throws XmlParseException {
			try {
				if (open.isEmpty()) return;
				String name = open.removeFirst();
				scopes.removeFirst();
				if (startTagOpen) {
					out.write("/>");
					startTagOpen = false;
				} else {
					out.write("</" + name + ">");
				}
			} catch (IOException e) {
				throw new XmlParseException(e);
			}
		}

		@Override
		public void writeEndDocument() throws XmlParseException {
			while (!open.isEmpty()) writeEndElement();
		}

		@Override
		public void flush() throws XmlParseException {
			try {
				out.flush();
			} catch (IOException e) {
				throw new XmlParseException(e);
			}
		}

		private static String escape(String s, boolean attribute) {
			StringBuilder sb = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': if (attribute) { sb.append("&quot;"); break; }
				default: sb.append(c);
				}
			}
			return sb.toString();
		}
	}
}
