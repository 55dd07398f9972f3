package com.ibm.ram.buildforge.policy.bundles;

import com.ibm.ram.internal.common.util.SessionHandler;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalization bundle class for the messages of the Build Forge policy, looked up in the
 * given locale or the session's locale.
 */
public class Messages
{
   /**
    * Name of the bundle used for looking up resources; it ships in the policy's jar.
    */
   private static final String BUNDLE_NAME = "com.ibm.ram.buildforge.policy.bundles.messages"; //$NON-NLS-1$

   /**
    * Returns the String in this bundle corresponding to the given key for the given locale, or if
    * the locale is null, for the session's locale.
    * @return The string, or the key between '!' if the key is not in the bundle.
    */
   public static String getString(String key, Locale locale)
   {
      try
      {
         // A null locale falls back to the session's locale, looked up again on every call.
         ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? SessionHandler.getSessionHandler().getLocale() : locale);
         return resourceBundle.getString(key);
      }
      catch (MissingResourceException e)
      {
         // A missing bundle and a missing key both come back as the key between '!', e.g.
         // "!title!". Callers never get MissingResourceException.
         return '!' + key + '!';
      }
   }

   /**
    * Returns the String in this bundle corresponding to the given key for the session's locale.
    */
   public static String getString(String key)
   {
      return getString(key, null);
   }
}
