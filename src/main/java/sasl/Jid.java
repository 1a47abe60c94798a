package sasl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import util.StringUtils;
import unnamed.ApplicationHost;
import unnamed.BinarySerializable;
import unnamed.ServiceContainer;

/**
 * Stores the jid as one string plus cached part indices. Local part and domain are lowercased, the
 * resource keeps its case. The indices are shorts, and the 3071-character cap in the string
 * constructor keeps them in range.
 */
public class Jid implements BinarySerializable {
	private String value;
	private short atIndex;
	private short domainStart;
	private short slashIndex;
	private short resourceStart;
	
	/**Extracts the part before the last '@' of a jid
	 * @param jid the jid to read
	 * @return the local part, an empty string if there is none, or null for a null jid
	 */
	public static String extractLocalPart(final String jid) {
		if (null == jid) {
			return null;
		}
		final int index = jid.lastIndexOf('@');
		// An '@' at position 0 also gives an empty local part, e.g. "@host" -> "".
		if (0 >= index) {
			return "";
		}
		return jid.substring(0, index);
	}
	
	public Jid()
	{		
	}

	public Jid(String jidFromServer) {
		if(StringUtils.isEmpty(jidFromServer))
			throw new IllegalArgumentException("Empty Jid");
		
		if(jidFromServer.length() > 3071)
			throw new IllegalArgumentException("JID exceeds maximum length of 3071 characters");
		
		this.value = normalize(jidFromServer);
		parseParts();
	}
	
	/**
	 * Only text before the first '/' is lowercased, e.g. "Bob@Host/Phone" -> "bob@host/Phone".
	 */
	private String normalize(String serverJid)	{		
		int slashIndex = serverJid.indexOf('/');
		if(slashIndex > -1)	{
		    // case where there is a resource
		    return serverJid.substring(0, slashIndex).toLowerCase() +
		    		serverJid.substring(slashIndex);
		}
		return serverJid.toLowerCase();
	}	
	
	private void parseParts() {
		atIndex = -1;
		domainStart = -1;
	    slashIndex = (short)0;
	    resourceStart = -1;

	    // A missing '@' casts to -1, which marks "no local part".
	    atIndex = (short) value.indexOf('@');
	    if( atIndex > -1) {
	    	domainStart = (short) (atIndex + 1);	    		    	

	    	// Rejects a value ending in '@', e.g. "a@" has domainStart 2 == length 2.
	    	if( domainStart >= value.length()) {
	    		throw new IllegalArgumentException("JID::ctor - jid does not have required domain part");
	    	}
	    } else {
			domainStart = 0;
	    }
		    
	    // Searching from domainStart skips any '/' before the '@'.
	    slashIndex = (short) value.indexOf('/', domainStart);

	    if( slashIndex > -1 ) {
	      // A trailing '/' leaves resourceStart at -1 but keeps slashIndex on the slash, so
	      // getDomain still excludes it. For example, "a@b/" gives domain "b" and resource "".
	      if( slashIndex + 1 < value.length() ) {
	        resourceStart = (short) (slashIndex + 1);
	      }	      
	    } else {
	      // assign slashIndex to the length of the string for extracting the domain part.
	      slashIndex = (short) value.length();
	    }
	}


	public Jid(String domain, String localPart, String resourceId) {
		if(StringUtils.isEmpty(domain) )
			throw new IllegalArgumentException("Required domain identifier is not given");
		StringBuilder builder = new StringBuilder();
		if(!StringUtils.isEmpty(localPart))
		{
			builder.append(localPart.toLowerCase());
			builder.append('@');
		}
		builder.append(domain.toLowerCase());
		if(!StringUtils.isEmpty(resourceId))
		{
			builder.append('/');
			builder.append(resourceId);
		}
		this.value = builder.toString();
		this.parseParts();
	}	
	
	/**
	 * Sentinel jid. isNullJid compares by value, and toString prints this jid as "".
	 */
	public static Jid nullJid() {
		return new Jid("nulljid@empty.null.illegal.jid.domain");
	}
	
	public boolean isNullJid() {
		return equals(nullJid());
	}
	public String getLocalPart(){
		if( atIndex < 1 ) {
		      return "";
		    }
		
		return value.substring(0, atIndex );
	}

	public boolean hasLocalPart() {
		return atIndex  >= 0;
	}

	public String getDomain() {
		return value.substring(domainStart, slashIndex);
	}
	
	
	public String getResource() {
		if(resourceStart >= 0)
			return value.substring(resourceStart);
		return "";
	}
	
	
	/** Sets resource part.  Passing in an empty string or null to
	 * remove any existing resource. 
	 * */		
	public void setResource(String newResourcePart) {
		// slashIndex always marks the end of the bare part, with or without a resource. The new
		// resource is not lowercased. parseParts must run afterwards because every index changes
		// with value.
		if( StringUtils.isEmpty( newResourcePart ) ) {
			value = value.substring(0, slashIndex);
		} else {
			value = value.substring(0, slashIndex) + "/" + newResourcePart;
		}
		parseParts();
	}

	 /** 
	  * Converts a Jid to a bare jid.
	  * @return A string representation of the 
	  * static jid-bare a jid
	  * */
	public String toBareJid() {
		// Only a non-empty resource is cut off. A value ending in '/' is returned as is.
		if( resourceStart == -1) {
		      return value;
		    }
		    return value.substring(0, slashIndex );
	}

	/**
	 * Returns the display name of this Jid: the full jid when screen lock is
	 * not supported, otherwise the local part cut to at most 8 characters.
	 * @return The Jid's display name
	 */
	public String getDisplayName() {
		try {
			// If ApplicationHost cannot be resolved, the short form below is used.
			ApplicationHost resolve = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
			if(!resolve.isSupportScreenLock()) {
				return value;
			}
		} catch (IllegalAccessException | InstantiationException e) {}
	    
		String localPart = getLocalPart();
	    // Local parts of up to 8 characters are returned whole. Longer ones are cut, e.g.
	    // "alexandria" -> "alexandr".
	    if(StringUtils.isEmpty(localPart) || localPart.length() < 9) {
	    	return localPart;
	    }
	    return getLocalPart().substring(0, 8);
	}

	@Override
	public boolean equals(Object other) {
		// instanceof also checks null
	    return (other instanceof Jid ) && 
	    		value.equals(((Jid)other).value);
	}
  
  @Override
public int hashCode()
  {
    return value.hashCode();
  }
  
  @Override
public String toString()
  {
    // Builds the sentinel on every call and compares by value.
    if( isNullJid() ) {
      return "";
    }
    return value;
  }
  
  
  @Override
  public void writeTo(DataOutputStream output) throws IOException {
	  output.writeUTF(value);
	}
  @Override
  public void readFrom(DataInputStream input) throws IOException {
	  // Only value is serialized. The indices are rebuilt here, and the value is normalized again.
	  value = normalize(input.readUTF());
	  parseParts();
  }

  /**
   * Matches anywhere in the bare jid, the domain included.
   */
  public boolean isWeatherBot() {
	  String id = this.toBareJid();
	  return id.contains("weatherbot") || id.contains("cuacabot");
  }
  
  public boolean isTranslateBot() {
	  String id = this.toBareJid();
	  return id.contains("translatebot") || id.contains("terjemahanbot");
  }
}
