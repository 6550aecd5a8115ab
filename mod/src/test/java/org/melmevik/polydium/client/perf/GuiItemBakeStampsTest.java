package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The per-item stamps that decide whether a GUI item must be drawn again. */
class GuiItemBakeStampsTest {

    @Test
    void anItemIsDueUntilItsStampIsCommittedAndAgainWhenTheStampMoves() {
        GuiItemBake.Stamps stamps = new GuiItemBake.Stamps();
        Object item = "item";

        assertTrue(stamps.due(item, 7L), "a never drawn item is due");
        assertTrue(stamps.due(item, 7L), "a stamp only counts once committed");
        stamps.commit();
        assertFalse(stamps.due(item, 7L), "the committed stamp is current");
        assertTrue(stamps.due(item, 8L), "a moved stamp makes the item due");
        stamps.commit();
        assertFalse(stamps.due(item, 8L));
        assertTrue(stamps.due("other", 8L), "stamps are kept per item");
    }

    @Test
    void pastItsLimitTheMapIsClearedAtCommit() {
        GuiItemBake.Stamps stamps = new GuiItemBake.Stamps();
        for (int i = 0; i <= 4096; i++) stamps.due(i, 1L);
        stamps.commit();
        assertFalse(stamps.due(0, 1L), "4097 entries are still kept");
        stamps.due("one more", 1L);
        stamps.commit();
        assertTrue(stamps.due(0, 1L), "the commit after passing the limit starts over");
    }
}
