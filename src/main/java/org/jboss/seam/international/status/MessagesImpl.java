/*
 * Each severity method asks the injected factory for a builder, and enqueueBuilder builds it and
 * turns the result into a FacesMessage on the current FacesContext. clear and isEmpty read and
 * change that same context message list directly, so there is no local state. Every call needs a
 * current FacesContext on the calling thread.
 */
package org.jboss.seam.international.status;

import java.util.Iterator;

import javax.enterprise.context.RequestScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.seam.international.status.builder.BundleKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues messages into the current FacesContext and keeps them in the flash
 * so they survive a redirect.
 * 
 * @see FacesMessage
 */
@RequestScoped
public class MessagesImpl implements Messages
{
   private static final long serialVersionUID = -2908193057765795662L;
   /**
    * Supplies one builder per severity and source; this class only calls build on what it returns.
    */
   @Inject
   private MessageFactory factory;

   private Logger log = LoggerFactory.getLogger(getClass());

   @Override
   public void clear()
   {
      // Walks every queued message, global or component-bound, and drops each one through the
      // iterator, which must support remove.
      Iterator<FacesMessage> it = FacesContext.getCurrentInstance().getMessages();
      while (it.hasNext())
      {
         // next must come before remove, or remove throws IllegalStateException by the Iterator
         // contract.
         it.next();
         it.remove();
      }
   }

   @Override
   public boolean isEmpty()
   {
      // The list is empty exactly when the iterator over all messages has no first element.
      return !FacesContext.getCurrentInstance().getMessages().hasNext();
   }

   private void enqueueBuilder(MessageBuilder builder)
   {
      Message message = builder.build();
      // The targets value is passed as the JSF client id, and in JSF a null client id makes the
      // message global.
      FacesContext.getCurrentInstance().addMessage(
               message.getTargets(),
               new FacesMessage(message.getSeverity(), message.getText(), message.getDetail()));

      // This is set again on every enqueue, so any added message is carried over to the next
      // request.
      FacesContext.getCurrentInstance().getExternalContext().getFlash()
               .setKeepMessages(true);
   }

   @Override
   public void info(BundleKey message)
   {
      // Each overload only picks the matching factory method and passes its builder on.
      enqueueBuilder(factory.info(message));
   }

   @Override
   public void info(BundleKey message, Object... params)
   {
      enqueueBuilder(factory.info(message, params));
   }

   @Override
   public void warn(BundleKey message)
   {
      enqueueBuilder(factory.warn(message));
   }

   @Override
   public void warn(BundleKey message, Object... params)
   {
      enqueueBuilder(factory.warn(message, params));
   }

   @Override
   public void error(BundleKey message)
   {
      enqueueBuilder(factory.error(message));
   }

   @Override
   public void error(BundleKey message, Object... params)
   {
      enqueueBuilder(factory.error(message, params));
   }

   @Override
   public void fatal(BundleKey message)
   {
      enqueueBuilder(factory.fatal(message));
   }

   @Override
   public void fatal(BundleKey message, Object... params)
   {
      enqueueBuilder(factory.fatal(message, params));
   }

   @Override
   public void info(String message)
   {
      enqueueBuilder(factory.info(message));
   }

   @Override
   public void info(String message, Object... params)
   {
      enqueueBuilder(factory.info(message, params));
   }

   @Override
   public void warn(String message)
   {
      enqueueBuilder(factory.warn(message));
   }

   @Override
   public void warn(String message, Object... params)
   {
      enqueueBuilder(factory.warn(message, params));
   }

   @Override
   public void error(String message)
   {
      enqueueBuilder(factory.error(message));
   }

   @Override
   public void error(String message, Object... params)
   {
      enqueueBuilder(factory.error(message, params));
   }

   @Override
   public void fatal(String message)
   {
      enqueueBuilder(factory.fatal(message));
   }

   @Override
   public void fatal(String message, Object... params)
   {
      enqueueBuilder(factory.fatal(message, params));
   }
}
