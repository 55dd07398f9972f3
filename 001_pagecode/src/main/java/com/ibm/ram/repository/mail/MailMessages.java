package com.ibm.ram.repository.mail;

import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.util.SessionHandler;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the repository's e-mails. A community may have its own texts (see
 * {@link CustomMailManager}): a text it gives is taken before the default one.
 */
public class MailMessages extends AbstractMessages
{
   private static final String BUNDLE_NAME = "com.ibm.ram.repository.mail.mailMessages"; //$NON-NLS-1$

   public static String getString(String key, Locale locale)
   {
      return getStringWithDefault(key, null, locale);
   }

   public static String getStringWithDefault(String key, String defaultString, Locale locale)
   {
      try
      {
         // A null locale means the locale of the current session.
         ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? SessionHandler.getSessionHandler().getLocale() : locale);
         return resourceBundle.getString(key);
      }
      catch (MissingResourceException e)
      {
         // A missing key gives the default or, without one, "!key!", so the gap shows in the mail
         // instead of failing.
         return (defaultString != null) ? defaultString : '!' + key + '!';
      }
   }

   /**
    * Returns the text of the community's own e-mail texts, if it has them and they give the key,
    * else the default text.
    * 
    * @param groupId the number of the community
    */
   public static String getString(String key, int groupId)
   {
      // Every call reads the community's jar again through getClassloader.
      ClassLoader custom = CustomMailManager.getInstance().getClassloader(groupId);
      if (custom != null)
      {
         try
         {
            // Only properties files are looked up, so no bundle class is loaded from the
            // community's jar. The session's locale picks the file.
            return ResourceBundle.getBundle(BUNDLE_NAME, SessionHandler.getSessionHandler().getLocale(), custom,
                  ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
         }
         catch (MissingResourceException e)
         {
            // the default text below
         }
      }
      // This covers a community without a jar, or with a jar that has no text for the key.
      return getString(key, (Locale) null);
   }

   public String getStringMethod(String key)
   {
      return getString(key, (Locale) null);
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
