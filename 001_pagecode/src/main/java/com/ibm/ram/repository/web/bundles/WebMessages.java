package com.ibm.ram.repository.web.bundles;

import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.util.SessionHandler;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalization bundle class used to lookup the locale with given
 * locale.
 */
public class WebMessages extends AbstractMessages
{
   /**
    * Name of the bundle used for looking up resources.
    */
   private static final String BUNDLE_NAME = "com.ibm.ram.repository.web.bundles.webMessages"; //$NON-NLS-1$

   /**
    * Returns the String in this bundle corresponding to the given key for
    * the given locale, or if the locale is null, for the session's locale.
    * @param key
    *           The key for the desired string.
    * @param locale
    *          The locale for which a string should be lookup.  Null if and only if
    *          using the locale provided by SessionHandler.
    * @return
    *           The string or a replacement string if the key is not in the bundle.
    */
   public static String getString(String key, Locale locale)
   {
      // A null default means a missing key yields the key wrapped in '!'.
      return getStringWithDefault(key, null, locale);
   }

   /**
    * Returns the String in this bundle corresponding to the given key for
    * the given locale, or if the locale is null, for the session's locale,
    * and if the key was not found returns the given default string.
    * @param key
    *           The key for the desired string.
    * @param defaultString
    *           The default string to return if the key is not found.  If this is <code>null</code>,
    *           then replacement text with '!' around the key is returned.
    * @param locale
    *          The locale for which a string should be lookup.  Null if and only if
    *          using the locale provided by SessionHandler.
    * @return
    *           The string or a replacement string if the key is not in the bundle.
    */
   public static String getStringWithDefault(String key, String defaultString, Locale locale)
   {
      try
      {
         // A null locale falls back to the session's locale. A missing bundle and a missing key
         // both raise MissingResourceException, so both end in the fallback below.
         ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? SessionHandler.getSessionHandler().getLocale() : locale);
         return resourceBundle.getString(key);
      }
      catch (MissingResourceException e)
      {
         // Because key is a String, '!' + key concatenates as text. For example, a missing "title"
         // with no default gives "!title!".
         return (defaultString != null) ? defaultString : '!' + key + '!';
      }
   }

   /**
    * Returns the String in this bundle corresponding to the given key for
    * the session's locale.
    * @param key
    *           The key for the desired string.
    * @return
    *           The string or a replacement string if the key is not in the bundle.
    */
   public static String getString(String key)
   {
      return getString(key, null);
   }

   /**
    * See {@link AbstractMessages#getStringMethod(String)}
    */
   public String getStringMethod(String key)
   {
      // The instance methods delegate to the static lookups, so callers going through
      // AbstractMessages read this bundle.
      return getString(key);
   }

   /**
    * See {@link AbstractMessages#getStringMethod(String, Locale)}
    */
   public String getStringMethod(String key, Locale locale)
   {
      return getString(key, locale);
   }

   /**
    * See {@link AbstractMessages#getStringWithDefaultMethod(String, String, Locale)}
    */
   public String getStringWithDefaultMethod(String key, String defaultValue, Locale locale)
   {
      return getStringWithDefault(key, defaultValue, locale);
   }
}
