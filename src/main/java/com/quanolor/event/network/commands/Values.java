package com.quanolor.event.network.commands;

/**
 * Base of the row sets a JsonAdapter builds from a server answer.
 */
public abstract class Values {
}
