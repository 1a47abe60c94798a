/*
 * Static text lookup that forwards each key, with an optional second string, to a TextFormatter
 * obtained once from ServiceContainer.
 */
package unnamed;

public class LocalizedStrings
{
	private static TextFormatter localeImpl;

	private static void ensureLocale()
  {
    // Double-checked so the container is asked only once, and calls after the formatter is set
    // skip the lock. A resolve failure prints the stack trace and is rethrown as an Error.
    if (localeImpl == null)
      synchronized (LocalizedStrings.class)
      {
        if (localeImpl == null)
          try
          {
            localeImpl = ((TextFormatter)ServiceContainer.resolve(TextFormatter.class));
          }
          catch (IllegalAccessException localIllegalAccessException)
          {
            localIllegalAccessException.printStackTrace();
            throw new Error("LocaleImpl not registered in container.");
          }
          catch (InstantiationException localInstantiationException)
          {
            localInstantiationException.printStackTrace();
            throw new Error("LocaleImpl not registered in container.");
          }
      }
  }

  public static String getString(String paramString)
  {
    ensureLocale();
    return localeImpl.transform(paramString);
  }

  public static String getString(String paramString1, String paramString2)
  {
    ensureLocale();
    return localeImpl.transform(paramString1, paramString2);
  }
}
