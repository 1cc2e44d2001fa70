/*
 * Command-line entry point that runs the class conflict detector on the classpath given as the
 * first argument. It prints warnings, resource conflicts and class conflicts to standard error,
 * then exits with status 1 if any printed item belongs to a category set to fail. getOptions runs
 * first and fills the static flags that both main and printErrorMessage read.
 */
package com.amazon.brazil.classconflictdetector.main;

import com.amazon.brazil.classconflictdetector.ClassConflictDetector;
import com.amazon.brazil.classconflictdetector.Conflict;
import com.amazon.brazil.classconflictdetector.ResourceConflict;
import com.amazon.brazil.classconflictdetector.ResourceSetClassConflicts;

import java.io.IOException;
import java.util.Iterator;

public class CLIMain {

	private static String classpath;
	
	private static boolean failOnResourceConflicts = true;   // default value
	private static boolean failOnClassConflicts = true;      // default value
	private static boolean failOnWarnings = false;           // default value	

	public static void main(String[] args) throws IOException {

		// When no argument is given, getOptions exits before args[0] is read below.
		getOptions(args);

		ClassConflictDetector app = new ClassConflictDetector(args[0]);

		boolean failed = false;

		Iterator i = app.getWarnings().iterator();
		// Any printed item sets this, which adds the single trailing pointer message.
		boolean loggedSomething = false;
		while (i.hasNext()) {
			System.err.println("WARNING: " + i.next());
			loggedSomething = true;
			// Setting the failure flag does not stop the loop, so every item is still printed.
			if (failOnWarnings) failed = true;
		}

		i = app.getResourceConflicts().iterator();
		while (i.hasNext()) {
			printErrorMessage((Conflict)i.next());
			loggedSomething = true;
			if (failOnResourceConflicts) failed = true;
		}

		i = app.getResourceSetClassConflicts().iterator();
		while (i.hasNext()) {
			printErrorMessage((Conflict)i.next());
			loggedSomething = true;
			if (failOnClassConflicts) failed = true;
		}
		
		if(loggedSomething) {
		   System.err.println("WARNING: These warnings/errors are explained here:\nWARNING: https://docs.example/JavaClassConflictDetector");
		}

		// Status 1 means at least one printed item came from a category whose fail flag is on.
		System.exit(failed ? 1 : 0);
	}


	/**
	 * Determine options for this execution
	 */
	private static void getOptions(String[] args) {		
		if (args.length == 0) {
			System.err.println("error: No classpath provided");

			usage();
			System.exit(1);
		}

		classpath = args[0];

		// Boolean.valueOf yields true only for "true" in any case, so a value like "yes" turns the
		// flag off. An absent property keeps the default.
		if (System.getProperty("ClassConflictDetector.failOnResourceConflicts") != null) {
			failOnResourceConflicts = Boolean.valueOf(System.getProperty("ClassConflictDetector.failOnResourceConflicts")).booleanValue();
		}
		if (System.getProperty("ClassConflictDetector.failOnWarnings") != null) {
			failOnWarnings = Boolean.valueOf(System.getProperty("ClassConflictDetector.failOnWarnings")).booleanValue();
		}		
		if (System.getProperty("ClassConflictDetector.failOnClassConflicts") != null) {
			failOnClassConflicts = Boolean.valueOf(System.getProperty("ClassConflictDetector.failOnClassConflicts")).booleanValue();
		}		

	}	
	
	/**
	 * Print the conflict error message, cleaning up text
	 */
	private static void printErrorMessage(Conflict conflict) {
		String msg = conflict.getErrorMessage();
		
		String level;
		// && binds tighter than ||, so each conflict type is checked against its own flag. With
		// failOnClassConflicts=false, a class conflict prints as WARNING.
		if ( (conflict instanceof ResourceConflict) && failOnResourceConflicts ||
			 (conflict instanceof ResourceSetClassConflicts) && failOnClassConflicts 
		   ) {
			level = "ERROR:   ";
		} else {
			level = "WARNING: ";
		}
		
		// Prefixing every line keeps each line tagged, so "a\nb" becomes "ERROR:   a" and "ERROR:
		// b".
		msg = msg.replaceAll("\n", "\n" + level);
		System.err.println(level + msg);
	}

	
	/**
	 * Print out the usage
	 */
	private static void usage() {
		// Runs before the properties are read, so the defaults shown are the initial field values.
		System.err.println("Usage:\n\tjava <options> -jar JavaClassConflictDetector.jar <classpath-to-analyze>");
		System.err.println("Valid options are:" +
				           "\n\t-DClassConflictDetector.failOnResourceConflicts=true|false (default " + failOnResourceConflicts + ")" + 
				           "\n\t-DClassConflictDetector.failOnClassConflicts=true|false (default " + failOnClassConflicts + ")" +
				           "\n\t-DClassConflictDetector.failOnWarnings=true|false (default " + failOnWarnings + ")" 
				          );
	}

}
