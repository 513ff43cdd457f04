package com.norterix.qmote.event;

/**
 * Empty payload object
 */
public class EmptyPayload {
}
