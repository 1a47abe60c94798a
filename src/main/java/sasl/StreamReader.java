/*
 * Reads the server's XML on its own thread and writes each top-level stanza into a buffer. When
 * the stanza ends it is reported to a weakly held listener. startElement opens a fresh writer at
 * the stanza's first tag and records its id and kind. endElement closes the writer at depth 0 and
 * calls the matching callback. Reading stops when the thread is interrupted, the socket reports it
 * is not connected, the server closes the stream or any exception is thrown; onStreamEnd is called
 * after that.
 */
package sasl;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.Log2;
import xml.XmlOutputFactory;
import xml.XmlParseException;
import xml.XmlPullReader;
import xml.XmlStreamWriter;
import xmlwriter.XmlWriterFactoryImpl;

class StreamReader extends Thread
{
    public interface Listener
    {
        void onStreamEnd(StreamReader sr);
        void onAck(StreamReader sr, int handledCount);
        void onIqResult(StreamReader sr, String stanzaId);
        void onStanzaComplete(StreamReader sr, String stanzaId, String xml);
        void onResumeRequest(StreamReader sr);
    }

    private final Socket socket;
    private final XmlPullReader parser;
    private XmlStreamWriter xmlWriter;
    private ByteArrayOutputStream buffer;
    /**
     * Nesting depth within the current top-level stanza, which is 0 between stanzas.
     */
    private int depth = 0;

    /**
     * These fields describe the current top-level stanza; they are set at its opening tag and read
     * when it closes.
     */
    private String stanzaId;
    private boolean iqResult;
    private String handledCount;
    private boolean ackRequested;

    /**
     * Held weakly, so this reader does not keep the listener alive, and callbacks are skipped once
     * the listener is gone.
     */
    private WeakReference<Listener> listenerRef;

    public StreamReader(Socket s, XmlPullReader pullParser)
    {
        socket = s;
        parser = pullParser;
    }

    public void setListener(Listener l)
    {
        listenerRef = new WeakReference<Listener>(l);
    }

    @Override
    public void run()
    {
        try
        {
            while(!isInterrupted() && socket.isConnected())
            {
                // Event codes 1, 2 and 4 go to the start, end and text handlers, and any other
                // code is skipped.
                int r = parser.next();

                switch(r)
                {
                    case 1:
                        startElement(parser.getText(), parser.getNamespace(), parser.getName(), readAttributes(parser));
                        break;

                    case 2:
                        endElement(parser.getText(), parser.getNamespace(), parser.getName());
                        break;

                    case 4:
                        int length = parser.getTextLength();
                        int start = parser.getTextStart();
                        characters(parser.getTextCharacters(), start, length);
                        break;
                }
            }
        }
        catch(EOFException ex)
        {
            // stream was closed; the listener is notified below
        }
        catch (Exception ex)
        {
            // any other failure also ends the stream
        }
        finally
        {
            Listener l = listenerRef.get();
            if(l != null) l.onStreamEnd(this);
        }
    }

    private void startElement(String ln, String uri, String qn, Map<String, String> attribs) throws XmlParseException
    {
        // When there is no writer, this tag opens a top-level stanza, so a new buffer and writer
        // are created and the per-stanza flags are reset.
        if(xmlWriter == null)
        {
            XmlOutputFactory output = new XmlWriterFactoryImpl();
            // Repairing namespaces makes the writer declare prefixes itself, so the copied stanza
            // carries its own namespace declarations.
            output.setProperty("edu.usf.cutr.javax.xml.stream.isRepairingNamespaces", true);
            buffer = new ByteArrayOutputStream();
            xmlWriter = output.createWriter(buffer);
            stanzaId = attribs.get("id");
            // A missing id becomes empty, and endElement treats an empty id as no id for iq
            // results.
            if(stanzaId == null) stanzaId = "";
            iqResult = false;
            ackRequested = false;

            // Only one kind is recorded: an iq of type result, an <a/> element with its h count,
            // or an <r/> element in the urn:xmpp:sm:3 namespace.
            if(ln.equals("iq") && "result".equals(attribs.get("type"))) iqResult = true;
            else if(ln.equals("a")) handledCount = attribs.get("h");
            else if(ln.equals("r") && "urn:xmpp:sm:3".equals(uri)) ackRequested = true;
        }

        ++depth;
        xmlWriter.writeStartElement(qn, ln, uri);

        if(attribs != null)
        {
            for(Map.Entry<String, String> e : attribs.entrySet())
            {
                xmlWriter.writeAttribute(e.getKey(), e.getValue());
            }
        }
    }

    private void endElement(String ln, String uri, String qn) throws XmlParseException, UnsupportedEncodingException, EOFException
    {
        // A closing stream tag outside any stanza means the server ended the stream, and the
        // EOFException ends the run loop without logging.
        if(xmlWriter == null && "stream".equals(ln) && "stream".equals(qn))
        {
            System.out.println("Server closed stream");
            throw new EOFException();
        }
        
        xmlWriter.writeEndElement();

        --depth;
        // Nested end tags only close their element; the code below runs once the top-level stanza
        // closes.
        if(depth > 0) return;

        // top-level stanza finished
        xmlWriter.writeEndDocument();
        xmlWriter.flush();
        xmlWriter = null;

        boolean complete = false;
        Listener l = listenerRef.get();

        // Iq results that have an id, and plain stanzas, count as complete and are passed on
        // whole. Requests and acknowledgements only trigger their own callback.
        if(iqResult && stanzaId.length() > 0)
        {
            if(l != null) l.onIqResult(this, stanzaId);
            complete = true;
        }
        else if(ackRequested)
        {
            if(l != null) l.onResumeRequest(this);
        }
        else if(handledCount != null)
        {
            if(l != null)
            {
                // An h value that is not an integer is logged, and that acknowledgement is
                // ignored.
                try { l.onAck(this, Integer.parseInt(handledCount)); }
                catch(NumberFormatException ex)
                { Log2.warn("Failed to parse h attribute '"+handledCount+"' from <a/> stanza"); }
            }
            handledCount = null;
        }
        else
        {
            complete = true;
        }

        if(l == null || !complete) return;
        // The buffered stanza is decoded as UTF-8 and handed over with its id, which is empty if
        // the stanza had none.
        l.onStanzaComplete(this, stanzaId, new String(buffer.toByteArray(), "utf-8"));
    }

    private void characters(char[] chars, int start, int length) throws XmlParseException
    {
        if(xmlWriter == null) return;
        xmlWriter.writeCharacters(chars, start, length);
    }

    private Map<String, String> readAttributes(XmlPullReader parser)
    {
        Map<String, String> result = new LinkedHashMap<String, String>();

        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            result.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return result;
    }
}
