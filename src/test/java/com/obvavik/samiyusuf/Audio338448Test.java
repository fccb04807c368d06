/*
 * Supplies Audio338448 as the screen that the inherited AudioScreenTest cases open.
 */
package com.obvavik.samiyusuf;

public class Audio338448Test extends AudioScreenTest {
    @Override
    protected Class<Audio338448> screen() {
        return Audio338448.class;
    }
}
