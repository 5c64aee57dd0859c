package com.vallevik.blob;

import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The clipboard needs a display: .ci/run gives one (Xvfb); elsewhere without one the test is skipped.
 */
class XorizerTest {

    @Test
    void maskedKeyIsCopiedAsCArray() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless() || "true".equals(System.getenv("CI")), "no display");
        Xorizer.main(new String[] {"AB"});
        // 'A' ^ 0xBB = 250, 'B' ^ 0xBB = 249
        assertEquals("    const unsigned char blockedKey[] = {250, 249, 0}; // AB",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
