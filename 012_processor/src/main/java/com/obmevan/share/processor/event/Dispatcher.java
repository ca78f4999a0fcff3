package com.obmevan.share.processor.event;

import java.util.concurrent.Callable;

/**
 *  A means of forwarding system state updates to dependent objects.
 */
public interface Dispatcher {

    /**
     * Sends a message out for all subscribed clients.
     *
     * @param type the type of the message.
     * @param newValue the object to send out.
     */
    void send ( String type, Object newValue );

    /**
     * Sends all the values of a collection out to all dependent clients.
     * @param pType the type of message to be broadcasted to each obtained collection element.
     * @param pCollection the Callable providing the elements to relay out.
     */
    void sendToEach( String pType, Callable<? extends Object> pCollection );

    /**
     * Sends an {@link Event} out to all subscribed clients.
     *
     * @param event the event to send out.
     */
    void send( Event event );

    /** Registers an object to receive dispatched events.
     * @param pSubscriber the object to alert upon occurrences.*/
    void subscribe( Object pSubscriber );

}
