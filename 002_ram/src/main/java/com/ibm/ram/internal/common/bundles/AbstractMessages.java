package com.ibm.ram.internal.common.bundles;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class of the message bundle classes. Each subclass looks its keys up in its own
 * ResourceBundle through static methods; the instance methods below let code that only holds the
 * bundle class (such as a StoredMessage) look up and format its messages.
 */
public abstract class AbstractMessages
{
   /**
    * The locales the product has messages for, keyed by the locale's string form. Only English
    * bundles are shipped.
    */
   public static final Map<String, Locale> SUPPORTED_LOCALES;
   static
   {
      // A LinkedHashMap keeps the insertion order. The map is wrapped as unmodifiable, so callers
      // cannot add locales.
      Map<String, Locale> locales = new LinkedHashMap<String, Locale>();
      // The key is "en".
      locales.put(Locale.ENGLISH.toString(), Locale.ENGLISH);
      SUPPORTED_LOCALES = Collections.unmodifiableMap(locales);
   }

   /**
    * Returns the String in this bundle corresponding to the given key for the session's locale.
    */
   public abstract String getStringMethod(String key);

   /**
    * Returns the String in this bundle corresponding to the given key for the given locale, or if
    * the locale is null, for the session's locale.
    */
   public abstract String getStringMethod(String key, Locale locale);

   /**
    * Returns the String in this bundle corresponding to the given key for the given locale (the
    * session's locale when null), or the default value if the key is not found.
    */
   public abstract String getStringWithDefaultMethod(String key, String defaultValue, Locale locale);

   /**
    * Returns the supported locale that best matches the given one: the same language and country,
    * else the same language, else English.
    */
   public static Locale getSupportedLocale(Locale locale)
   {
      if (locale != null)
      {
         // The exact form is tried first and then the language alone. For example, "en_US" is not
         // a key, so "en" matches and ENGLISH is returned.
         Locale supported = SUPPORTED_LOCALES.get(locale.toString());
         if (supported == null)
            supported = SUPPORTED_LOCALES.get(locale.getLanguage());
         if (supported != null)
            return supported;
      }
      // A null locale, or a language with no messages, gives English.
      return Locale.ENGLISH;
   }

   /**
    * Formats each message of the stored message with its bundle, in the session's locale.
    * @return one formatted string per message; a message whose bundle class cannot be loaded is
    *         given as its key between '!'.
    */
   public static String[] formatStoredMessage(StoredMessage storedMessage)
   {
      List<StoredMessage.Message> messages = storedMessage.getMessages();
      String[] result = new String[messages.size()];
      // The bundle is made once and used for all the messages. It is null if the class cannot be
      // loaded.
      AbstractMessages bundle = getBundle(storedMessage.getBundleClassName());
      for (int i = 0; i < result.length; i++)
      {
         StoredMessage.Message message = messages.get(i);
         if (bundle == null)
            result[i] = '!' + message.getKey() + '!';
         else
            result[i] = MessageFormat.format(bundle.getStringMethod(message.getKey()), message.getArguments());
      }
      return result;
   }

   private static AbstractMessages getBundle(String className)
   {
      try
      {
         // The bundle class needs an accessible no-argument constructor. Any failure, including a
         // class that is not an AbstractMessages, gives null.
         return (AbstractMessages) Class.forName(className).getDeclaredConstructor().newInstance();
      }
      catch (Exception e)
      {
         return null;
      }
   }
}
