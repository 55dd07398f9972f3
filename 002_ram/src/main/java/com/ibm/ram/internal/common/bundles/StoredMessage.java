package com.ibm.ram.internal.common.bundles;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One or more messages of a bundle class, kept as keys and arguments so they can be stored and
 * formatted later in the reader's locale (see AbstractMessages.formatStoredMessage).
 * <p>
 * The serialized form (toString) is the bundle class name followed by one line per message; each
 * line is the key and the arguments separated by '|', every part URL-encoded. Arguments are
 * stored as their string values, and a null argument as '~'.
 */
public class StoredMessage
{
   /**
    * Java always supports UTF-8, so the catch branches in encode and decode are not expected to
    * run.
    */
   private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

   /**
    * URLEncoder encodes '\n', '|' and '~', so a separator or the null marker never appears inside
    * an encoded part.
    */
   private static final char MESSAGE_SEPARATOR = '\n';

   private static final char PART_SEPARATOR = '|';

   private static final String NULL_ARGUMENT = "~"; //$NON-NLS-1$

   /**
    * A message key with its arguments.
    */
   static class Message
   {
      private final String key;

      private final Object[] arguments;

      Message(String key, Object[] arguments)
      {
         this.key = key;
         // Null arguments are stored as an empty array, so a message with no arguments is
         // serialized as its key alone.
         this.arguments = (arguments == null) ? new Object[0] : arguments;
      }

      String getKey()
      {
         return key;
      }

      Object[] getArguments()
      {
         return arguments;
      }
   }

   private final String bundleClassName;

   private final List<Message> messages = new ArrayList<Message>();

   /**
    * @param bundleClass
    *           The bundle class whose keys the messages use.
    */
   public StoredMessage(Class<? extends AbstractMessages> bundleClass)
   {
      // Only the class name is kept, so the class must still be loadable by that name when the
      // message is formatted.
      this(bundleClass.getName());
   }

   private StoredMessage(String bundleClassName)
   {
      this.bundleClassName = bundleClassName;
   }

   /**
    * Adds a message.
    * @return this stored message, so calls can be chained.
    */
   public StoredMessage addMessage(String key, Object[] arguments)
   {
      messages.add(new Message(key, arguments));
      return this;
   }

   /**
    * @return The serialized form of this stored message, the same as toString().
    */
   public String getStoredMessage()
   {
      return toString();
   }

   String getBundleClassName()
   {
      return bundleClassName;
   }

   List<Message> getMessages()
   {
      // This is the message's own list, not a copy.
      return messages;
   }

   /**
    * Rebuilds a stored message from its serialized form. Arguments come back as strings.
    */
   public static StoredMessage createFromSerializedStoredMessage(String serialized)
   {
      // For example, class "a.B" with key "k" and arguments {"x", null} is stored as "a.B\nk|x|~".
      // Reading that back gives {"x", null}.
      String[] lines = split(serialized, MESSAGE_SEPARATOR);
      StoredMessage storedMessage = new StoredMessage(decode(lines[0]));
      for (int i = 1; i < lines.length; i++)
      {
         String[] parts = split(lines[i], PART_SEPARATOR);
         Object[] arguments = new Object[parts.length - 1];
         for (int j = 1; j < parts.length; j++)
            arguments[j - 1] = NULL_ARGUMENT.equals(parts[j]) ? null : decode(parts[j]);
         storedMessage.addMessage(decode(parts[0]), arguments);
      }
      return storedMessage;
   }

   public String toString()
   {
      StringBuilder buffer = new StringBuilder(encode(bundleClassName));
      for (Message message : messages)
      {
         buffer.append(MESSAGE_SEPARATOR).append(encode(message.getKey()));
         for (Object argument : message.getArguments())
         {
            buffer.append(PART_SEPARATOR);
            // Each argument is stored as its String.valueOf text. Its type is lost.
            buffer.append(argument == null ? NULL_ARGUMENT : encode(String.valueOf(argument)));
         }
      }
      return buffer.toString();
   }

   private static String[] split(String text, char separator)
   {
      // Unlike String.split, this keeps trailing empty parts and uses no regex, so an empty last
      // argument survives the round trip.
      List<String> parts = new ArrayList<String>();
      int start = 0;
      int end;
      while ((end = text.indexOf(separator, start)) != -1)
      {
         parts.add(text.substring(start, end));
         start = end + 1;
      }
      parts.add(text.substring(start));
      return parts.toArray(new String[parts.size()]);
   }

   private static String encode(String text)
   {
      try
      {
         return URLEncoder.encode(text, ENCODING);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static String decode(String text)
   {
      try
      {
         return URLDecoder.decode(text, ENCODING);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
