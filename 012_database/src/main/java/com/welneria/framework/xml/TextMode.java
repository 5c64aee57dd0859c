package com.welneria.framework.xml;

/**
 * How TextModeFormatter treats the text of an XML tree.
 */
public enum TextMode {
    /** trims the text and folds each run of white space into one blank */
    NORMALIZE
}
