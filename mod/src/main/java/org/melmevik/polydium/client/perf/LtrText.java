package org.melmevik.polydium.client.perf;

/** Whether a text needs bidirectional reordering at all. */
public final class LtrText {
    /** Below the Hebrew block no character is right-to-left, an Arabic number or a bidi control. */
    private static final int FIRST_BIDI = 0x0590;

    private LtrText() {
    }

    /**
     * True when the text, laid out left to right, is one left-to-right run: it holds no right-to-left
     * letters, no Arabic numbers and no explicit embedding, override or isolate controls. Such a text
     * comes out of bidi reordering unchanged.
     */
    public static boolean isSingleLtrRun(String text) {
        for (int index = 0, length = text.length(); index < length; ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint < FIRST_BIDI) continue;
            switch (Character.getDirectionality(codePoint)) {
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                     Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                     Character.DIRECTIONALITY_ARABIC_NUMBER,
                     Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                     Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE,
                     Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                     Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE,
                     Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT,
                     Character.DIRECTIONALITY_LEFT_TO_RIGHT_ISOLATE,
                     Character.DIRECTIONALITY_RIGHT_TO_LEFT_ISOLATE,
                     Character.DIRECTIONALITY_FIRST_STRONG_ISOLATE,
                     Character.DIRECTIONALITY_POP_DIRECTIONAL_ISOLATE -> {
                    return false;
                }
                default -> {
                }
            }
        }
        return true;
    }
}
