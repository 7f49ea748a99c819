package org.calvotec.documentation;

import com.vladsch.flexmark.util.ast.Document;

/**
 * One help page: its identifier, the path of the file it was parsed from, its title, and the
 * parsed document.
 */
public record HelpPage(String id, String path, String title, Document document) {

    @Override
    public String toString() {
        // The title alone, so a list or tree of pages shows titles.
        return title;
    }
}
