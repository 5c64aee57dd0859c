package com.welneria.framework.xml;

import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.filter.Filters;

/**
 * Rewrites the text of an XML tree in place.
 */
public class TextModeFormatter {

    private final TextMode mode;

    public TextModeFormatter(TextMode mode) {
        this.mode = mode;
    }

    public void format(Element element) {
        for (Text text : element.getDescendants(Filters.textOnly())) {
            if (mode == TextMode.NORMALIZE) {
                text.setText(Text.normalizeString(text.getText()));
            }
        }
    }
}
