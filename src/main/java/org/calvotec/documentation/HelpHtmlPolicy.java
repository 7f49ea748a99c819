package org.calvotec.documentation;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which raw HTML the help pages may contain: a fixed set of tags, each with the attributes it may
 * carry, and attribute values checked by kind. Markup that does not match as a plain tag is
 * refused, and so is an address the book's link policy or the image check would refuse.
 */
final class HelpHtmlPolicy {

    /**
     * Group 1 is the slash of a closing tag, group 2 the name and group 3 the run of attributes.
     * Values must be double-quoted and hold no quote, < or >. So <img src="a.png" alt="x"/>
     * matches, while <img src=a.png>, single quotes, valueless attributes and comments fail as
     * "not a plain tag".
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\\s+[a-zA-Z-]+=\"[^\"<>]*\")*)\\s*/?>");
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s+([a-zA-Z-]+)=\"([^\"<>]*)\"");
    /**
     * One to five digits, so 0 to 99999, with no sign, unit or percent.
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]{1,5}");
    private static final Pattern ALIGNMENT = Pattern.compile("left|center|right");

    /** An ampersand that does not begin one of the four entities {@link #unescape} decodes. */
    private static final Pattern OTHER_ENTITY = Pattern.compile("&(?!amp;|lt;|gt;|quot;)");

    /**
     * The class allowed on a code tag: "language-" followed by up to 40 letters, digits,
     * underscores, hyphens, or pluses.
     */
    private static final Pattern CODE_CLASS = Pattern.compile("language-[A-Za-z0-9_+-]{1,40}");

    /** A tag name with no allowance for attributes. */
    private static final Set<String> NO_ATTRIBUTES = Set.of();

    private static final Map<String, Set<String>> ALLOWED = Map.ofEntries(
            // Structure and text.
            Map.entry("p", NO_ATTRIBUTES),
            Map.entry("br", NO_ATTRIBUTES),
            Map.entry("hr", NO_ATTRIBUTES),
            Map.entry("h1", Set.of("id")),
            Map.entry("h2", Set.of("id")),
            Map.entry("h3", Set.of("id")),
            Map.entry("h4", Set.of("id")),
            Map.entry("h5", Set.of("id")),
            Map.entry("h6", Set.of("id")),
            Map.entry("a", Set.of("href", "title", "name")),
            Map.entry("img", Set.of("src", "alt", "width", "height")),
            Map.entry("strong", NO_ATTRIBUTES),
            Map.entry("em", NO_ATTRIBUTES),
            Map.entry("code", Set.of("class")),
            Map.entry("pre", NO_ATTRIBUTES),
            Map.entry("blockquote", NO_ATTRIBUTES),
            Map.entry("ul", NO_ATTRIBUTES),
            Map.entry("ol", Set.of("start")),
            Map.entry("li", NO_ATTRIBUTES),
            // The table family.
            Map.entry("table", NO_ATTRIBUTES),
            Map.entry("thead", NO_ATTRIBUTES),
            Map.entry("tbody", NO_ATTRIBUTES),
            Map.entry("tr", NO_ATTRIBUTES),
            Map.entry("th", Set.of("align", "colspan")),
            Map.entry("td", Set.of("align", "colspan"))
    );

    private HelpHtmlPolicy() {
    }

    /**
     * The first tag or attribute in a page body that the policy refuses, stated in words fit for
     * the body of a message; {@code null} if there is none. Only tags are judged here, not the
     * text between them.
     */
    static String findViolation(String html, Predicate<String> allowedImageSource) {
        int index = 0;

        while (true) {
            int open = html.indexOf('<', index);

            if (open < 0) {
                return null;
            }

            // Anchored at this '<' with lookingAt, so a bare '<' in text such as "a < b" is
            // refused as well.
            Matcher tag = TAG.matcher(html);
            tag.region(open, html.length());

            if (!tag.lookingAt()) {
                return "markup that is not a plain tag at character " + open;
            }

            // Names are compared in lower case, so <P> and <p> share one entry; the same holds for
            // attributes.
            String name = tag.group(2).toLowerCase();
            Set<String> allowedAttributes = ALLOWED.get(name);

            if (allowedAttributes == null) {
                return "a <" + name + "> tag";
            }

            // An empty group 1 means an opening or self-closing tag. Only these have their
            // attributes judged.
            if (tag.group(1).isEmpty()) {
                Matcher attribute = ATTRIBUTE.matcher(tag.group(3));

                while (attribute.find()) {
                    String attributeName = attribute.group(1).toLowerCase();
                    String value = attribute.group(2);

                    if (!allowedAttributes.contains(attributeName)) {
                        return "a " + attributeName + " attribute on <" + name + ">";
                    }

                    String problem = valueProblem(name, attributeName, value, allowedImageSource);
                    if (problem != null) {
                        return problem;
                    }
                }
            } else if (!tag.group(3).isEmpty()) {
                return "attributes on a closing tag";
            }

            // Resumes after the tag, so the text up to the next '<' is never inspected.
            index = tag.end();
        }
    }

    private static String valueProblem(String tag, String attribute, String value,
                                       Predicate<String> allowedImageSource) {
        // An address holding any entity other than the four that are decoded is refused, since
        // the address it stands for cannot be judged.
        if ((attribute.equals("href") || attribute.equals("src")) && OTHER_ENTITY.matcher(value).find()) {
            return "an encoded address " + value;
        }

        return switch (attribute) {
            // The value is unescaped before it is judged, so "a&amp;b" is checked as "a&b". A link
            // inside the book is refused only when it is protocol-relative ("//") or holds a
            // backslash.
            case "href" -> HelpBook.isExternal(unescape(value))
                    ? (HelpBook.isAllowedExternalLink(unescape(value)) ? null : "a link to " + value)
                    : (value.startsWith("//") || value.contains("\\")
                    ? "a link to " + value
                    : null);
            case "src" -> allowedImageSource.test( unescape(value) ) ? null : "an image from " + value;
            case "width", "height", "colspan", "start" -> NUMBER.matcher(value).matches()
                    ? null : "a " + attribute + " of " + value;
            case "align" -> ALIGNMENT.matcher(value).matches() ? null : "an alignment of " + value;
            case "class" -> CODE_CLASS.matcher(value).matches()
                    ? null : "a class of " + value + " on <" + tag + ">";
            // id, title, name and alt take any value the TAG pattern lets through.
            default -> null;
        };
    }

    /**
     * Decodes the four entities an attribute value may hold. Ampersand is decoded last, so an
     * encoded entity is not decoded a second time.
     */
    private static String unescape(String value) {
        // Example: "&amp;lt;" becomes "&lt;", not "<".
        return value.replace("&quot;", "\"")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }
}
