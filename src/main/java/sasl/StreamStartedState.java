package sasl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import encoding.StringEncoder;
import util.Base64Util;
import util.StringUtils;

/**
 * Stream features negotiation: STARTTLS, SASL (or non-SASL iq:auth), compression,
 * resource binding, session and XEP-0198 enable/resume
 */
public class StreamStartedState extends StreamState
{
	private int depth = 0;
	private String element = "";
	private String elementNamespace = "";
	private Map<String, String> elementAttribs;
	private String condition = "";
	private String child = "";
	private final StringBuilder text = new StringBuilder();

	private boolean tlsOffered;
	private boolean bindOffered;
	private boolean sessionOffered;
	private boolean sessionOptional;
	private boolean smOffered;
	private boolean iqAuthOffered;
	private boolean zlibOffered;
	private final List<String> mechanisms = new ArrayList<String>();

	private SaslMechanism mechanism;
	private String mechanismName;
	private String pendingId = "";
	private String bindId = "";
	private boolean resuming;

	@Override
	public StepResult onStartElement(ConnectionConfig config, String localName, String namespace, String nodeName, Map<String, String> attribs)
	{
		depth++;
		text.setLength(0);
		if(depth == 1) {
			element = localName;
			elementNamespace = namespace == null ? "" : namespace;
			elementAttribs = attribs;
			condition = "";
		}
		else if(depth == 2) {
			child = localName;
			if(!"text".equals(localName) && !"iq".equals(element)) condition = localName;
		}
		else if(depth == 3 && "error".equals(child) && !"text".equals(localName)) {
			condition = localName;
		}

		if("features".equals(element)) {
			if("starttls".equals(localName)) tlsOffered = true;
			else if("bind".equals(localName)) bindOffered = true;
			else if("session".equals(localName)) sessionOffered = true;
			else if("optional".equals(localName) && depth == 3) sessionOptional = true;
			else if("sm".equals(localName) && "urn:xmpp:sm:3".equals(namespace)) smOffered = true;
			else if("auth".equals(localName) && "http://jabber.org/features/iq-auth".equals(namespace)) iqAuthOffered = true;
		}
		return StepResult.NeedMoreData;
	}

	@Override
	public StepResult onCharacters(ConnectionConfig config, char[] chars, int start, int length)
	{
		text.append(chars, start, length);
		return StepResult.NeedMoreData;
	}

	@Override
	public StepResult onEndElement(ConnectionConfig config, String localName, String namespace, String nodeName)
	{
		depth--;
		if(depth < 0) { // </stream:stream>
			setErrorCode(3);
			return StepResult.Error;
		}
		if(depth > 0) {
			String value = text.toString().trim();
			if("mechanism".equals(localName)) mechanisms.add(value);
			else if("method".equals(localName) && "zlib".equals(value)) zlibOffered = true;
			else if("jid".equals(localName)) config.streamJid = value;
			return StepResult.NeedMoreData;
		}
		try {
			return onTopElementEnd(config, text.toString().trim());
		} catch (IOException e) {
			setErrorCode(9);
			return StepResult.Error;
		}
	}

	private StepResult onTopElementEnd(ConnectionConfig config, String value) throws IOException
	{
		if("features".equals(element)) {
			config.bindRequired = bindOffered;
			return negotiate(config);
		}
		if("error".equals(element) && "http://etherx.jabber.org/streams".equals(elementNamespace)) {
			return fail(3, condition);
		}
		if("urn:ietf:params:xml:ns:xmpp-tls".equals(elementNamespace)) {
			if(!"proceed".equals(element)) return fail(4, element);
			config.tlsActive = true;
			return StepResult.TransitionStartTLS;
		}
		if("http://jabber.org/protocol/compress".equals(elementNamespace)) {
			if(!"compressed".equals(element)) return fail(7, condition);
			config.compressed = true;
			return StepResult.TransitionStreamCompression;
		}
		if("urn:ietf:params:xml:ns:xmpp-sasl".equals(elementNamespace)) {
			return onSasl(config, value);
		}
		if("urn:xmpp:sm:3".equals(elementNamespace)) {
			return onStreamManagement(config);
		}
		if("iq".equals(element) && pendingId.equals(elementAttribs.get("id"))) {
			return onIqResult(config);
		}
		return StepResult.NeedMoreData;
	}

	private StepResult negotiate(ConnectionConfig config) throws IOException
	{
		StringEncoder encoder = StringEncoder.getInstance();

		if(!config.tlsActive && config.useTls) {
			if(!tlsOffered) return fail(4, "");
			return send(config, "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
		}

		if(config.authMechanism == null) {
			// useSasl carries the "non-SASL login" choice
			if(config.useSasl) {
				if(!iqAuthOffered) return fail(5, "");
				pendingId = config.features.nextId();
				return send(config, String.format("<iq type='set' id='%s'><query xmlns='jabber:iq:auth'>" +
						"<username>%s</username><password>%s</password><resource>%s</resource></query></iq>",
						pendingId, encoder.encode(Jid.extractLocalPart(config.password)),
						encoder.encode(config.domain), encoder.encode(config.resource)));
			}
			if(mechanisms.contains("SCRAM-SHA-1")) mechanism = new ScramSha1Mechanism();
			else if(mechanisms.contains("DIGEST-MD5")) mechanism = new DigestMd5Mechanism();
			else if(mechanisms.contains("PLAIN")) mechanism = new PlainMechanism();
			else return fail(9, "no supported authentication mechanism");
			mechanismName = mechanism.getMechanismName();
			return mechanism.start(config);
		}

		if(config.useCompression && !config.compressed) {
			if(!zlibOffered) return fail(7, "");
			return send(config, "<compress xmlns='http://jabber.org/protocol/compress'><method>zlib</method></compress>");
		}

		if(smOffered && !StringUtils.isEmpty(config.resumeId)) {
			resuming = true;
			return send(config, String.format("<resume xmlns='urn:xmpp:sm:3' h='%d' previd='%s'/>",
					config.resumeCount, encoder.encode(config.resumeId)));
		}
		return bind(config);
	}

	private StepResult bind(ConnectionConfig config)
	{
		if(!bindOffered) return fail(3, "bind");
		pendingId = config.features.nextId();
		String resource = StringUtils.isEmpty(config.resource) ? "" :
				"<resource>" + StringEncoder.getInstance().encode(config.resource) + "</resource>";
		bindId = pendingId;
		return send(config, String.format("<iq type='set' id='%s'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>%s</bind></iq>",
				pendingId, resource));
	}

	private StepResult onIqResult(ConnectionConfig config)
	{
		if(!"result".equals(elementAttribs.get("type"))) {
			return fail("conflict".equals(condition) ? 6 : 9, condition);
		}
		if(pendingId.equals(bindId)) {
			// the full JID replaces the resource token in outgoing stanzas
			config.resource = config.streamJid;
			if(sessionOffered && !sessionOptional) {
				pendingId = config.features.nextId();
				return send(config, String.format("<iq type='set' id='%s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>", pendingId));
			}
		}
		else if(config.authMechanism == null) {
			// non-SASL login done: no bind step follows
			config.authMechanism = "iq:auth";
			config.resource = config.streamJid = fullJid(config);
			return bound(config);
		}
		if(smOffered) {
			return send(config, "<enable xmlns='urn:xmpp:sm:3' resume='true'/>");
		}
		return bound(config);
	}

	private StepResult onSasl(ConnectionConfig config, String value) throws IOException
	{
		if("challenge".equals(element)) {
			StepResult result;
			try {
				result = mechanism.handleChallenge(value, config);
			} catch (RuntimeException e) { // the mechanism rejected the challenge
				result = StepResult.Error;
			}
			return result == StepResult.Error ? fail(9, "invalid challenge") : result;
		}
		if("success".equals(element)) {
			if(value.length() > 0 && mechanism.state != 3) {
				mechanism.processChallenge(new String(Base64Util.decode(value), "UTF-8"), config);
				if(mechanism.state != 3) return fail(9, "server not verified");
			}
			config.authMechanism = mechanismName;
			return StepResult.TransitionStartStream;
		}
		return fail(9, condition);
	}

	private StepResult onStreamManagement(ConnectionConfig config)
	{
		if("enabled".equals(element)) {
			config.smEnabled = true;
			config.resumeId = "true".equals(elementAttribs.get("resume")) ? elementAttribs.get("id") : "";
			return StepResult.TransitionBound;
		}
		if("resumed".equals(element)) {
			config.resumeCount = Integer.parseInt(elementAttribs.get("h"));
			config.smEnabled = true;
			config.resource = config.streamJid = fullJid(config);
			return StepResult.TransitionResumed;
		}
		if(resuming) { // <failed/> to resume: a fresh session
			resuming = false;
			config.resumeId = "";
			return bind(config);
		}
		return bound(config);
	}

	// the resource given to a resumed or iq:auth session is the one asked for
	private String fullJid(ConnectionConfig config)
	{
		return Jid.extractLocalPart(config.password) + "@" + config.username + "/" + config.resource;
	}

	private StepResult bound(ConnectionConfig config)
	{
		config.smEnabled = false;
		config.resumeId = "";
		return StepResult.TransitionBound;
	}

	private StepResult send(ConnectionConfig config, String data)
	{
		config.outgoingBuffer.setLength(0);
		config.outgoingBuffer.append(data);
		return StepResult.DataAvailable;
	}

	private StepResult fail(int code, String message)
	{
		setErrorCode(code);
		setErrorMessage(message);
		return StepResult.Error;
	}

	@Override
	public String toString()
	{
		return "StreamStarted";
	}
}
