/*
 * Supplies Audio338442 as the screen that the inherited AudioScreenTest cases open.
 */
package com.obvavik.samiyusuf;

public class Audio338442Test extends AudioScreenTest {
    @Override
    protected Class<Audio338442> screen() {
        return Audio338442.class;
    }
}
