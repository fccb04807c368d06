/*
 * Supplies Audio338483 as the screen that the inherited AudioScreenTest cases open.
 */
package com.obvavik.samiyusuf;

public class Audio338483Test extends AudioScreenTest {
    @Override
    protected Class<Audio338483> screen() {
        return Audio338483.class;
    }
}
