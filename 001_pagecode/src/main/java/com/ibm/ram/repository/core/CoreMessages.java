package com.ibm.ram.repository.core;

import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.util.SessionHandler;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalization bundle class for the messages of the repository core, looked up in the given
 * locale or the session's locale.
 */
public class CoreMessages extends AbstractMessages
{
   /**
    * Name of the bundle used for looking up resources.
    */
   private static final String BUNDLE_NAME = "com.ibm.ram.repository.core.coreMessages"; //$NON-NLS-1$

   /**
    * Returns the String in this bundle corresponding to the given key for the given locale, or if
    * the locale is null, for the session's locale.
    * @return The string, or the key between '!' if the key is not in the bundle.
    */
   public static String getString(String key, Locale locale)
   {
      return getStringWithDefault(key, null, locale);
   }

   /**
    * Returns the String in this bundle corresponding to the given key for the given locale (the
    * session's locale when null), or the default string if the key is not found. A null default
    * gives the key between '!'.
    */
   public static String getStringWithDefault(String key, String defaultString, Locale locale)
   {
      try
      {
         // A null locale falls back to the locale of the current session.
         ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? SessionHandler.getSessionHandler().getLocale() : locale);
         // A missing bundle and a missing key both raise MissingResourceException, so both end in
         // the catch below.
         return resourceBundle.getString(key);
      }
      catch (MissingResourceException e)
      {
         // For example, the key "a.b" with no default gives "!a.b!". A missing message then shows
         // on the page instead of failing the request.
         return (defaultString != null) ? defaultString : '!' + key + '!';
      }
   }

   /**
    * Returns the String in this bundle corresponding to the given key for the session's locale.
    */
   public static String getString(String key)
   {
      return getString(key, null);
   }

   /**
    * The instance methods only delegate to the static lookups above.
    */
   public String getStringMethod(String key)
   {
      return getString(key);
   }

   public String getStringMethod(String key, Locale locale)
   {
      return getString(key, locale);
   }

   public String getStringWithDefaultMethod(String key, String defaultValue, Locale locale)
   {
      return getStringWithDefault(key, defaultValue, locale);
   }
}
