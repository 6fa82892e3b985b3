/*
 * Collects error and warning strings for one source and renders them as a text report with errors
 * listed first. The lists are created on first use, so a null list means nothing of that kind was
 * added.
 */
package com.miberen.mapapp;

import java.util.ArrayList;

public class MessageLog {
	private ArrayList<String> errors;
	private ArrayList<String> warnings;
	private String name;

    MessageLog() {
	}

    public void addWarning(String name, String warning) {
		// Each add overwrites name, so getName returns the name from the latest call.
		this.name = name;
		if (warnings == null)
			warnings = new ArrayList<String>();
		warnings.add(warning);
	}

    boolean hasWarnings() {
		// Also true when only errors exist, so any message at all counts here.
		return warnings != null || errors != null;
	}

    public void addError(String name, String error) {
		this.name = name;
		if (errors == null)
			errors = new ArrayList<String>();
		errors.add(error);
	}

    boolean hasErrors() {
		return errors != null;
	}

    String getName() {
		return this.name;
	}

    String getReport() {
		StringBuilder sb = new StringBuilder();
		if (errors != null) {
			for (String error : errors) {
				sb.append("Error: ").append(error).append("\n");
			}
		}
		if (warnings != null) {
			for (String warning : warnings) {
				sb.append("Warning: ").append(warning).append("\n");
			}
		}
		return sb.toString();
	}

}
