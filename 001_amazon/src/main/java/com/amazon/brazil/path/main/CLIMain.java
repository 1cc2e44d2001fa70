/*
 * Parses the command line, expands each requested variable for the package found from the current
 * directory, and prints the results. Options are read first, and then the formatter is chosen.
 * Each argument is then expanded through BrazilPath, first into a set of variable names and then
 * into values. Output goes to stdout, either one raw value per line or through the formatter. Any
 * exception ends the run with a one-line message on stderr and exit status 1.
 */
package com.amazon.brazil.path.main;

import com.amazon.brazil.path.BrazilPath;
import com.amazon.brazil.path.DependencyClosureType;
import com.amazon.brazil.path.Formatter;
import com.amazon.brazil.path.FormatterFactory;
import com.amazon.brazil.path.RecipeFactory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The brazil-path command: run inside a package of a workspace, it expands each variable into
 * paths and writes them in the chosen format.
 */
public class CLIMain {

    /**
     * Printed as part of the argument-error messages and at the top of the help text.
     */
    private static final String USAGE = "Usage: brazil-path [-format NAME] [-prefix NAME] VARIABLE...\n"
            + "       brazil-path -help";

    public static void main(String[] args) {
        // Logged warnings go to stderr, one line each.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");

        String format = null;
        String prefix = null;
        List<String> variables = new ArrayList<String>();
        try {
            for (int i = 0; i < args.length; i++) {
                // A leading double dash becomes a single one, so "--format" and "-format" match
                // alike; any other argument, including an unknown dash option, is taken as a
                // variable.
                String option = args[i].replaceFirst("^--", "-");
                if (option.equals("-help")) {
                    printHelp(System.out);
                    return;
                } else if (option.equals("-format") || option.equals("-prefix")) {
                    // Steps past the option to its value; if the option was the last argument, the
                    // message names it through args[i - 1].
                    if (++i == args.length) {
                        throw new IllegalArgumentException(args[i - 1] + " needs a value\n" + USAGE);
                    }
                    if (option.equals("-format")) {
                        format = args[i];
                    } else {
                        prefix = args[i];
                    }
                } else {
                    variables.add(args[i]);
                }
            }
            if (variables.isEmpty()) {
                throw new IllegalArgumentException("No variable given\n" + USAGE);
            }

            // A null formatter means no format was asked for, and each value is printed bare on
            // its own line.
            Formatter formatter = null;
            if (format != null) {
                formatter = FormatterFactory.getFormatterByName(format);
                if (formatter == null) {
                    // The known names go through a TreeSet, so the error lists them sorted.
                    throw new IllegalArgumentException("Unknown format '" + format + "'; the formats are "
                            + new TreeSet<String>(FormatterFactory.getAllFormatterNames()));
                }
            } else if (prefix != null) {
                // A prefix only makes sense inside a format, so -prefix without -format picks the
                // shell format.
                formatter = FormatterFactory.getFormatterByName("shell");
            }

            BrazilPath brazilPath = new BrazilPath();
            List<Formatter.KeyValue> values = new ArrayList<Formatter.KeyValue>();
            for (String argument : variables) {
                // A wildcard argument can yield several variable names; values keep argument order
                // and then the set's own order within one argument.
                for (String variable : brazilPath.expandWildcards(argument)) {
                    values.add(new Formatter.KeyValue(variable, brazilPath.expandVariable(variable)));
                }
            }

            if (formatter == null) {
                for (Formatter.KeyValue value : values) {
                    System.out.println(value.getValue());
                }
            } else {
                // The prefix may still be null here when -format was given without -prefix; the
                // formatter receives it as is.
                formatter.format(System.out, values, prefix);
            }
            System.out.flush();
        } catch (Exception e) {
            // Flushing stdout first lets values written before the failure appear ahead of the
            // error text.
            System.out.flush();
            // Some exceptions carry no message, so toString is used to keep at least the exception
            // class in the output.
            System.err.println("brazil-path: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            System.exit(1);
        }
    }

    /**
     * Each section is sorted by name through a TreeSet so the help text is stable. The closures
     * come in enum declaration order.
     */
    private static void printHelp(PrintStream out) {
        out.println(USAGE);
        out.println("\nFormats (-format; with -prefix alone, shell):");
        for (String name : new TreeSet<String>(FormatterFactory.getAllFormatterNames())) {
            out.println("    " + name + ": " + FormatterFactory.getFormatterByName(name).getHelp());
        }
        out.println("\nRecipes (closure.recipe[.extra]):");
        for (String name : new TreeSet<String>(RecipeFactory.getAllRecipeNames())) {
            out.println("    " + name + ": " + RecipeFactory.getRecipeByName(name).getHelp());
        }
        out.println("\nClosures:");
        for (DependencyClosureType closure : DependencyClosureType.values()) {
            out.println("    " + closure.getName() + ": " + closure.getHelpMessage());
        }
    }
}
