package com.obmevan.share.processor.event;

import com.obmevan.share.processor.Processor;

/**
 * Message event within a processing chain.
 */
public interface Event<DATA> {

    String getType( );
    DATA getBody ( ) ;
    long getTimestampInMs( );
    Processor getOrigin( );

    /** Default message event class. Stores a type and a body, timestamped at creation, and has no origin.
     */
    public class Default implements Event {

        private String _type;
        private Object _body;
        private long _timestamp;

        public Default ( String type, Object body ){
            _type = type;
            _body = body;
            // The timestamp is taken when the event is built, not when it is dispatched.
            _timestamp = System.currentTimeMillis();
        }

        @Override
        public String getType(){ return _type; }

        @Override
        public Object getBody(){ return _body; }

        @Override
        public long getTimestampInMs(){ return _timestamp; }

        /**
         * Default events never carry an origin, so callers must handle null.
         */
        @Override
        public Processor getOrigin(){ return null; }

    }

}
