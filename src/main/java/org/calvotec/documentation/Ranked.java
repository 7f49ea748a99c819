package org.calvotec.documentation;

/** Ordering helper for {@link HelpSearch} hits. */
record Ranked(HelpSearch.Hit hit, int order) {}
