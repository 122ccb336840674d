package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) message, which no registry serves.
 */
public interface Message
{}
