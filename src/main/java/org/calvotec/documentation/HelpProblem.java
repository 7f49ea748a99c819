package org.calvotec.documentation;

/**
 * A fault in the VCell help sources, with where it is: the file, and the line when the fault
 * lies on one line of it.
 *
 * <p>An empty {@code path} means the help source folder as a whole.
 */
public record HelpProblem(Kind kind, String path, int line, String message) {

    /** Whether a problem is an error or only a warning. */
    public enum Severity {
        ERROR, WARNING
    }

    /** The kinds of help-source fault, each with the label a listing of faults gives it and its severity. */
    public enum Kind {
        // Pages
        BROKEN_LINK("Broken link", Severity.ERROR),
        /**
         * Every kind but the two warnings below is an error; isWarning reads this severity.
         */
        MISSING_HEADING("Link to a missing heading", Severity.ERROR),
        LINK_NOT_ALLOWED("Link not allowed", Severity.ERROR),
        IMAGE("Image can't be shown", Severity.ERROR),
        HTML("HTML not shown", Severity.ERROR),
        OBSIDIAN_SYNTAX("Obsidian-only syntax", Severity.ERROR),
        NO_TITLE("Page has no title", Severity.ERROR),
        UNLINKED_PAGE("Page nothing links to", Severity.ERROR),

        // Files
        FILE_NAME("File name not allowed", Severity.ERROR),
        NOT_A_PLAIN_FILE("Link or special file", Severity.ERROR),
        DUPLICATE_NAME("Duplicate page name", Severity.ERROR),
        CONTENTS("Contents problem", Severity.ERROR),
        TOO_LARGE("Too large", Severity.ERROR),
        UNREADABLE("Can't be read", Severity.ERROR),

        // The folder
        MISSING_PAGE_FOR_VCELL("Page VCell needs is missing", Severity.ERROR),

        // Warnings
        UNUSED_IMAGE("Image no page shows", Severity.WARNING),
        LARGE_IMAGE("Large image file", Severity.WARNING);

        private final String label;
        private final Severity severity;

        Kind(String label, Severity severity) {
            this.label = label;
            this.severity = severity;
        }

        public String label() {
            return label;
        }

        public Severity severity() {
            return severity;
        }
    }

    /** A fault with no line: in a whole file, or, with an empty path, in the folder itself. */
    public static HelpProblem of(Kind kind, String path, String message) {
        // Line 0 stands for "no line". location and toString treat only a line above 0 as a line.
        return new HelpProblem(kind, path, 0, message);
    }

    /** Whether this is a warning rather than an error. */
    public boolean isWarning() {
        return kind.severity() == Severity.WARNING;
    }

    /** Where the fault is, for showing beside its message. */
    public String location() {
        // path must not be null, since isEmpty is called on it. Empty is the only way to name the
        // folder itself.
        if (path.isEmpty()) {
            return "Help source folder";
        }

        return line > 0 ? path + ", line " + line : path;
    }

    @Override
    public String toString() {
        // Only warnings are marked; errors carry no prefix.
        String severity = isWarning() ? "warning: " : "";

        if (path.isEmpty()) {
            return severity + message;
        }

        // Example: path "intro.md", line 12, a warning gives "intro.md:12: warning: message". With
        // line 0 it gives "intro.md: warning: message".
        return path + (line > 0 ? ":" + line : "") + ": " + severity + message;
    }
}
