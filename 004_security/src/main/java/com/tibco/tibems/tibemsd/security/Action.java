package com.tibco.tibems.tibemsd.security;

/**
 * Represents a client action on a destination: queues have receive, send and
 * browse actions; topics have subscribe, publish and durable actions.
 */
public interface Action
{
    Type getType();
    String getDestination();

    enum Type {
        QUEUE_RECEIVE,
        QUEUE_SEND,
        QUEUE_BROWSE,
        TOPIC_SUBSCRIBE,
        TOPIC_PUBLISH,
        TOPIC_DURABLE,
        TOPIC_USE_DURABLE
        }
}
