package config;

import net.jalvovia.ByteCountListener;
import net.jalvovia.ChunkedInputStream;
import net.jalvovia.EntryStore;
import net.jalvovia.LimitedInputStream;
import net.jalvovia.Sender;
import net.jalvovia.StreamResource;
import net.jalvovia.Url;
import util.HeaderEntry;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An HTTP connection represents the http transaction over an existing transport.
 * Make sure to close all open streams after they are read.
 */
public class HttpConnection implements EntryStore {

  /*
   *  Defaults
   */
  private static String userAgent = "UNKNOWN";

  /** Used on the HTTP protocol to terminate headers */
  private byte[] lineBreak = {'\r', '\n'};

  /*
   * Connection properties
   */
  private StreamResource transport = null;
  /**
   * Stays null until a response is read; openStream() treats a set bodyIn with a null rawIn as a
   * closed stream.
   */
  private InputStream rawIn = null;
  private InputStream bodyIn = null;
  private OutputStream rawOut = null;
  /**
   * The body is buffered so Content-Length can be sent ahead of it; a non-null value means a
   * request is pending.
   */
  private ByteArrayOutputStream requestBody = null;
  private String method = "GET";
  private Vector requestHeaders = new Vector();

  private Vector responseHeaders = null;
  private int responseCode = 0;
  private String statusText;
  private int contentLength = -1;

  private Url url;

  /**
   * Parses the URL and opens the transport for it.
   */
  public HttpConnection(Sender con, String urlString, byte[] sx, ByteCountListener counter) 
    throws IOException
  { 
    url = Url.parse(urlString);
    // Any other scheme fails here, before a transport is opened.
    if(! ("http".equals(url.getScheme()) || "https".equals(url.getScheme()))) 
      throw new IllegalArgumentException("only http and https schemes supported");
    
    transport = con.send(url, sx, counter);
  }

  /**
   * Use to create non-secure http connection
   */
  public HttpConnection(Sender con, String urlString, ByteCountListener counter) throws IOException {
    this(con, urlString, null, counter);
  }
  
  /**
   * Sets the User-Agent sent with requests. Empty values are ignored.
   */
  public static void setUserAgent(String uA) {
    // Null or empty keeps the previous agent, so the default stays "UNKNOWN" until a real value is
    // set.
    if (StringUtils.isEmpty(uA)) return;
    userAgent = uA;
  }

  @Override
  public void commit() throws IOException {
      if (transport != null)
        transport.commit();
  }

  @Override
  public long getLength() {
    return (long)contentLength;
  }

  @Override
  public InputStream openStream()
  throws IOException
  {
    // Any IOException commits and drops the transport, so this connection cannot be used again
    // after a failure.
    try {
      // if body already exists, just return input stream
      if (bodyIn != null) {
        if (rawIn == null)
          throw new IllegalStateException("input stream is already closed");
        return bodyIn;
      }
      // if no request information has been supplied, provide default headers
      if (requestBody == null)
        openOutputStream();
      // Order matters: request line and headers, then the buffered body, then flush, and only then
      // read the response.
      sendRequestHeaders();
      // if output exists, send it now
      if (requestBody.size() > 0)
        rawOut.write(requestBody.toByteArray());
      rawOut.flush();
      rawIn = transport.openStream();
      readResponseHeaders();
      // readResponseHeaders() leaves responseHeaders null when the stream ends before a complete
      // status line.
      if (responseHeaders == null)
        throw new IOException("Server returned EOF");

      String connection = getResponseHeader("Connection");
      if (connection != null && connection.equals("close")) {
        rawOut = null; // no further request on this connection; commit() closes the socket
      }
      // Chunked wins over close. A close connection reads the body to EOF. Otherwise
      // content-length bounds it, e.g. 512 stops after 512 bytes, so the next response can follow
      // on the same stream.
      if ("chunked".equals(getResponseHeader("Transfer-Encoding")))
        bodyIn = new ChunkedInputStream(rawIn, true);
      else if ("close".equals(getResponseHeader("Connection")))
        bodyIn = rawIn;
      else {
        contentLength = getIntHeader("content-length", -1);
        if (contentLength < 0)
          throw new IOException("content-length not provided for persistent connection");
        bodyIn = new LimitedInputStream(rawIn, contentLength, true);
      }
      // clear non-persistent headers for future requests
      requestHeaders.removeAllElements();
      return bodyIn;
    }
    catch (IOException e) {
      if (transport != null) {
        transport.commit();
        transport = null;
      }
      throw e;
    }
  }

  @Override
  public OutputStream openOutputStream()
  throws IOException
  {
    try {
      // if body already exists, just return output stream
      if (requestBody != null && rawOut == null)
        throw new IllegalStateException("output stream already closed");

      // A persistent connection reuses the open request stream; it is only fetched from the
      // transport on first use.
      if (rawOut == null)
        rawOut = transport.openOutputStream();
      // Clearing these makes the next openStream() send a new request instead of returning the old
      // body.
      bodyIn = null;
      responseHeaders = null;
      requestBody = new ByteArrayOutputStream();
      return requestBody;
    }
    catch (IOException e) {
      if (transport != null) {
        transport.commit();
        transport = null;
      }
      throw e;
    }
  }

  public String getResponseHeader(String key)
  throws IOException
  {
    // Looking up a header sends the request first if it has not been sent yet.
    if (responseHeaders == null)
      openStream();

    Enumeration en = responseHeaders.elements();
    while (en.hasMoreElements()) {
      HeaderEntry h = (HeaderEntry)en.nextElement();
      // Names match case-insensitively; the first match wins when a header repeats.
      if (StringUtils.compareIgnoreCase(h.name, key) == 0)
        return h.value;
    }
    return null;
  }
  
  public int getIntHeader(String key, int def) throws IOException {
    try {
      // A missing header gives null, which Integer.parseInt rejects with NumberFormatException, so
      // def is returned.
      return Integer.parseInt(getResponseHeader(key));
    } catch (NumberFormatException e) {
      return def;
    }
  }
  
  /**
   * Returns the http status code of this connection
   */
  @Override
  public int size() throws IOException {
    // The status code is exposed through size(); the request is sent first if needed.
    if (responseHeaders == null) openStream();
      return responseCode;
  }
  
  /**
   * Method for this connection
   */
  @Override
  public void removeEntry(String key) throws IOException {
    if (key == null) throw new IllegalArgumentException("method may not be null");
    // The method is upper-cased, so "post" is stored as "POST"; only GET, POST and OPTIONS pass.
    String k = key.toUpperCase();
    if (!(k.equals("GET") || k.equals("POST") || k.equals("OPTIONS")))
      throw new IllegalArgumentException("method must be one of GET, PUT, POST or OPTIONS");
    method = k;
  }

  /** 
   * Adds or replaces a request header for the next request
   */
  @Override
  public void putEntry(String key, String value) throws IOException {
      // Entries last for one request only; openStream() clears them once the response headers are
      // read.
      if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value))
        throw new IllegalArgumentException("key and value must not be empty");

      HeaderEntry h = findRequestHeader(key);
      if (h != null)
        h.value = value;
      else {
        h = new HeaderEntry(key, value);
        requestHeaders.addElement(h);
      }
    }
  
  /**
   * Returns a reference to the request entry if it exists or null otherwise.
   * Header names are case insensitive
   */
  public HeaderEntry findRequestHeader(String key) {
    Enumeration en = requestHeaders.elements();
    while (en.hasMoreElements()) {
      HeaderEntry h = (HeaderEntry)en.nextElement();
      if (StringUtils.compareIgnoreCase(key, h.name) == 0)
        return h;
    }
    return null;
  }

  /**
   * Commonly used request headers are sent automatically.
   * Values set with putEntry() take precedence over the defaults.
   */
  private void sendRequestHeaders() throws IOException {
    
    writeLine(method + " " + url.getPathAndQuery() + " HTTP/1.1");
    writeHeader("Host", url.getHost());
    
    // if a user agent is set use it, otherwise look for default
    writeHeader("User-Agent", userAgent);
    
    // only request a specific content type if none is set
    writeHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    // write accept-language headers to indicate preference for English content
    writeHeader("Accept-Language", "en-us,en;q=0.5");
    
    // keepalive unless set otherwise
    writeHeader("Connection", "keep-alive");
    
    // Empty defaults mean these headers are sent only when set through putEntry().
    writeHeader("Referer", "");
    writeHeader("Content-Type", "");
    writeHeader("Content-Encoding", "");
    // Always written, 0 when there is no body, unless putEntry() overrides it.
    writeHeader("Content-Length", String.valueOf(requestBody.size()));
    // write cookies
    writeHeader("Cookie", "");
    writeHeader("Authorization", "");
    // The blank line ends the header block.
    rawOut.write(lineBreak);
  }

  public void writeHeader(String name, String value) throws IOException {
    HeaderEntry h = findRequestHeader(name);
    // A putEntry() value replaces the default; an empty default with no entry writes nothing.
    if (h != null)
      writeLine(name + ": " + h.value);
    else if (!StringUtils.isEmpty(value))
      writeLine(name + ": " + value);
  }

  /**
   * HTTP headers must be terminated with lineBreak
   */
  private void writeLine(String s) throws IOException {
    // Uses the platform default charset, so non-ASCII header text may encode differently per
    // device.
    rawOut.write(s.getBytes());
    rawOut.write(lineBreak);
  }

  /**
   * Process incoming http headers
   */
  private void readResponseHeaders() throws IOException {
    // Reads byte by byte, each byte taken as one char. CRLF followed by a space or tab continues
    // the line; CRLF followed by CR ends the headers. The first byte of the next line is already
    // consumed, so it seeds the new line after the current one is parsed.
    StringBuffer line = new StringBuffer();
    while (true) {
      int ch = rawIn.read();
      // if stream is closed, exit
      if (ch == -1)
        return;
      if (ch == '\r') {
        // if CRLF then line is done
        if (rawIn.read() != '\n')
          throw new IOException("illegal character after \r in headers");
        // if CRLF + LWS then next line is a header continuation
        ch = rawIn.read();
        if (ch == ' ' || ch == '\t')
          continue;
        if (ch == '\r')
          break;
        // otherwise a new line has begun
        parseResponseLine(line.toString());
        line.setLength(0);
        line.append((char)ch);
      }
      else
        line.append((char)ch);
    }
    // Reached only after CRLF CR; the LF of the blank line must follow.
    if (rawIn.read() != '\n')
      throw new IOException("illegal character after \r in headers");
    // flush stray line
    parseResponseLine(line.toString());
 }

  private void parseResponseLine(String line) throws IOException {
    // A null responseHeaders marks the first line as the status line.
    if (responseHeaders == null) {
      // first line is the status line
      Vector parts = StringUtils.split(line, ' ');
      if (parts.size() < 3)
        throw new IOException("illegal status-line " + line);
      // ignore version field
      try {
        // E.g. "HTTP/1.1 404 Not Found" gives code 404 and statusText "Not Found", with words
        // rejoined by single spaces.
        responseCode = Integer.parseInt((String)parts.elementAt(1));
      } catch (NumberFormatException e) {
        throw new IOException("illegal status-line " + line);
      }
      statusText = (String)parts.elementAt(2);
      for(int i = 3; i < parts.size(); i++) {
        statusText += " ";
        statusText += parts.elementAt(i);
      }
      responseHeaders = new Vector();
    }
    else {
      // response header
      int n = line.indexOf(':');
      if (n == -1)
        throw new IOException("illegal header " + line);
      // The name keeps its exact text; the value is trimmed, e.g. "Content-Length:  12 " gives
      // "12".
      HeaderEntry h = new HeaderEntry(line.substring(0, n), line.substring(n + 1).trim());
      responseHeaders.addElement(h);
    }
  }

}
