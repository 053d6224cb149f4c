package com.quanolor.event.network.commands;

/**
 * Formats the local date of a time only, e.g. "2012-05-01".
 */
public class LocalTimeDateOnlyFormatter extends LocalTimeFormatter {

	public LocalTimeDateOnlyFormatter() {
		super("yyyy-MM-dd");
	}
}
