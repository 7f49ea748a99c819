package org.calvotec.documentation;

import java.util.List;

/**
 * A tree of TOC entries obtained from one toc.md file
 */
public record HelpTocEntry(String title,String pagePath, List<HelpTocEntry> children) {
    @Override
    public String toString() {
        // The contents tree shows each entry by its title.
        return title;
    }
}
