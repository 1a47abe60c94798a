/*
 * Registers a domain with groups, returning an int, and exposes its PhonebookRegistrar.
 */
package unnamed;

import java.util.List;

public interface RegistrarProvider
{
	public int register(String domain, List<String> groups);

	public PhonebookRegistrar getRegistrar();
}
