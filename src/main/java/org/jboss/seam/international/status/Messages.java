package org.jboss.seam.international.status;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;

import org.jboss.seam.international.status.builder.BundleKey;

/**
 * Request-scoped convenience API for building status messages that are
 * queued immediately, one method pair per severity, either from a
 * {@link BundleKey} or from plain message text.
 */
@RequestScoped
public interface Messages extends Serializable
{
   /**
    * Clears all current messages
    */
   public void clear();

   /**
    * Returns true if there are no queued messages.
    * 
    * @return true if there are no queued messages.
    */
   public boolean isEmpty();

   /**
    * Queues a message of severity INFO built from the given bundle key.
    * 
    * @param message
    */
   public void info(BundleKey message);

   /**
    * Queues a message of severity INFO built from the given bundle key.
    * 
    * @param message
    * @param params
    */
   public void info(BundleKey message, Object... params);

   /**
    * Queues a message of severity WARN built from the given bundle key.
    * 
    * @param message
    */
   public void warn(BundleKey message);

   /**
    * Queues a message of severity WARN built from the given bundle key.
    * 
    * @param message
    * @param params
    */
   public void warn(BundleKey message, Object... params);

   /**
    * Queues a message of severity ERROR built from the given bundle key.
    * 
    * @param message
    */
   public void error(BundleKey message);

   /**
    * Queues a message of severity ERROR built from the given bundle key.
    * 
    * @param message
    * @param params
    */
   public void error(BundleKey message, Object... params);

   /**
    * Queues a message of severity FATAL built from the given bundle key.
    * 
    * @param message
    */
   public void fatal(BundleKey message);

   /**
    * Queues a message of severity FATAL built from the given bundle key.
    * 
    * @param message
    * @param params
    */
   public void fatal(BundleKey message, Object... params);

   /**
    * Queues the given message text with severity INFO.
    * 
    * @param message
    */
   public void info(String message);

   /**
    * Queues the given message text with severity INFO.
    * 
    * @param message
    * @param params
    */
   public void info(String message, Object... params);

   /**
    * Queues the given message text with severity WARN.
    * 
    * @param message
    */
   public void warn(String message);

   /**
    * Queues the given message text with severity WARN.
    * 
    * @param message
    * @param params
    */
   public void warn(String message, Object... params);

   /**
    * Queues the given message text with severity ERROR.
    * 
    * @param message
    */
   public void error(String message);

   /**
    * Queues the given message text with severity ERROR.
    * 
    * @param message
    * @param params
    */
   public void error(String message, Object... params);

   /**
    * Queues the given message text with severity FATAL.
    * 
    * @param message
    */
   public void fatal(String message);

   /**
    * Queues the given message text with severity FATAL.
    * 
    * @param message
    * @param params
    */
   public void fatal(String message, Object... params);
}
