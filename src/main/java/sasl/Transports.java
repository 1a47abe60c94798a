/*
 * Groups the transport kinds, TCP and BOSH, as the two shared instances of a nested type-safe
 * enumeration.
 */
package sasl;

public class Transports {
	/**
	 * Type-Safe enumeration with methods for converting to and from a textual representation
	 */
	public static final class TransportType {
		public static final TransportType TCP = new TransportType("tcp");
		public static final TransportType BOSH = new TransportType("bosh");
		
		private TransportType(String name) {
			this.name = name;
		}
		
		private String name;

		/**
		 * An unknown or null name yields null.
		 */
		public static TransportType fromName(String name) {
			if(TCP.name.equals(name)) return TCP;
			if(BOSH.name.equals(name)) return BOSH;
			return null;
		}
		
		@Override
		public String toString() {
			return name;
		}

		/**
		 * Reference comparison is enough because the private constructor leaves only the two
		 * constants.
		 */
		public boolean matches(TransportType type) {
			return this == type;
		}
	};
}
