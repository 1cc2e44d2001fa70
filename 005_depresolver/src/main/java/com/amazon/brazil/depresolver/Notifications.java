/*
 * Turns graph-edit notifications into log entries. formatIgnored and formatReplaced each build a
 * Message that pairs a log level with formatted text. ReplacementWarningsCallback receives the
 * notifications during graph construction and logs each distinct text once. Ignored declarations
 * become FINE or INFO entries, while replacements are always WARNING.
 */
package com.amazon.brazil.depresolver;

import com.amazon.brazil.common.DependencyType;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for formatting the messages that get sent as notifications.
 */
public class Notifications {
    /**
     * Pairs a log level with the text to log; the format methods return it and the callback reads
     * both fields.
     */
    public static class Message {
        private  Level level;
        private String message;

        public Message(final Level level, final String message) {
            this.level = level;
            this.message = message;
        }

        public Level getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Logger for replacement warnings. */
    public static class ReplacementWarningsCallback extends VersionSet.GraphNotificationCallback {
        /**
         * Static, so the set of texts already logged is shared by every callback instance; a text
         * logged by one callback is suppressed in all the others.
         */
        private static Set<String> messages = new HashSet<>();
        private final Logger log = Logger.getLogger(VersionSet.class.getName());
        /**
         * Passed to formatIgnored to decide whether ignored declarations on a root package rise to
         * INFO.
         */
        private final boolean messageIgnoredReplacements;

        public ReplacementWarningsCallback() {
            this(false);
        }

        public ReplacementWarningsCallback(boolean messageIgnoredReplacements) {
            this.messageIgnoredReplacements = messageIgnoredReplacements;
        }

        @Override
        public void notifyReplaced(VersionSet.ReplacedNotification note) {
            Message msg = formatReplaced(note);
            // Deduplicates on the formatted text, so two notifications that format identically
            // produce a single log line.
            if (! messages.contains(msg.getMessage())) {
                log.log(msg.getLevel(), msg.getMessage());
                messages.add(msg.getMessage());
            }
        }

        @Override
        public void notifyIgnored(VersionSet.IgnoredNotification note) {
            Message msg = formatIgnored(note, messageIgnoredReplacements);
            if (! messages.contains(msg.getMessage())) {
                log.log(msg.getLevel(), msg.getMessage());
                messages.add(msg.getMessage());
            }
        }
    }

    public static Message formatIgnored(final VersionSet.IgnoredNotification note, boolean messageIgnoredReplacements) {
        // Ignored declarations on a root package are surfaced at INFO when requested.
        Level level = Level.INFO;
        // Example: a root source with the flag set stays at INFO; a non-root source, or a root one
        // without the flag, drops to FINE.
        if (! note.isSourceRoot() || ! messageIgnoredReplacements) {
            // Everything else is only logged at FINE
            level = Level.FINE;
        }

        // The four %s slots are filled at the end with the dependency type name, package name,
        // major version description and declaring source.
        String msg = "'%s' for '%s-%s' declared in %s's Config has no effect " +
                "in this dependency closure because ";

        switch (note.getReason()) {
            case NO_CONFLICT:
                msg += "only one major version of the specified package is present.";
                break;
            case NO_REPLACEMENT:
                msg += "the specified package is not present.";
                break;
            default:
                // Any reason other than the two handled constants aborts with an AssertionError
                // instead of producing a message.
                throw new AssertionError("UnknownReason: " + note.getReason());
        }

        // Add caveat for non-full (i.e., closure) graphs
        if (! note.isFullGraph()) {
            msg += " (However, this declaration may be applicable to the overall closure.)";
        }

        // Appended text becomes part of the format string before String.format runs, so any
        // literal percent sign in it would be read as a specifier.
        msg += " See http://wiki.example/?BadConflictResolve";
        return new Message(
                level,
                String.format(msg,
                        note.getIgnored().getDependencyType().getName(),
                        note.getIgnored().getPackageName(),
                        note.getIgnored().getMajorVersionDescription(),
                        note.getIgnoredSource().toString()
                )
        );
    }

    /**
     * Tells us if the type of the dependency is concrete, and not one that is specified solely by
     * our build system.
     */
    private static boolean isConcreteNonBuildToolType(DependencyType type) {
        // The build-tool type is rejected first, so isConcrete decides only for other types; type
        // must be non-null.
        return ! DependencyType.BUILD_TOOL_DEP_TYPE.equals(type) && type.isConcrete();
    }

    public static Message formatReplaced(final VersionSet.ReplacedNotification note) {
        // Exactly one of three exclusive cases fills the text. Case 1 wins even when no target is
        // set, so a same-source concrete conflict is reported as ignoring rather than removing.
        String msg = "";

        // Case 1: cause and ignored come from the same source, and the ignored type is concrete and not a build tool
        if (note.getCauseSource().equals(note.getIgnoredSource()) &&
                isConcreteNonBuildToolType(note.getIgnored().getDependencyType())) {
            msg = String.format(
                    "Ignoring %s's '%s' dependency on %s-%s because of '%s' dependency on %s-%s.",
                    note.getIgnoredSource().getNameMajorVersion().toString(),
                    note.getIgnored().getDependencyType().getName(),
                    note.getIgnored().getPackageName(),
                    note.getIgnored().getMajorVersionDescription(),
                    note.getCause().getDependencyType().getName(),
                    note.getCause().getPackageName(),
                    note.getCause().getMajorVersionDescription());
        } else
        // Case 2: no target, so the edge was removed
        if (null == note.getTarget()) {
            // The target is null here, and the text names the cause's source as where the removal
            // was specified.
            msg += String.format(
                    "Removing dependency edge %s -> %s-%s, as specified in %s's Config.",
                    note.getIgnoredSource().getNameMajorVersion().toString(),
                    note.getIgnored().getPackageName(),
                    note.getIgnored().getMajorVersionDescription(),
                    note.getCauseSource().getNameMajorVersion().toString());
        } else {
            // Case 3: Otherwise, the ignored dependency was replaced with the target
            msg += String.format(
                    "Replacing %s's dependency on %s-%s with %s, as specified in '%s' Config.",
                    note.getIgnoredSource().getNameMajorVersion().toString(),
                    note.getIgnored().getPackageName(),
                    note.getIgnored().getMajorVersionDescription(),
                    note.getTarget().getNameMajorVersion().toString(),
                    note.getCauseSource().getNameMajorVersion().toString());
        }

        msg += " See https://wiki.example/?ForcedConflictResolve";

        // Unlike ignored notifications, every replacement is reported at WARNING, whatever its
        // source.
        return new Message(Level.WARNING, msg);

    }
}
