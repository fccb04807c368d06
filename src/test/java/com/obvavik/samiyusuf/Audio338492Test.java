/*
 * Supplies Audio338492 as the screen that the inherited AudioScreenTest cases open.
 */
package com.obvavik.samiyusuf;

public class Audio338492Test extends AudioScreenTest {
    @Override
    protected Class<Audio338492> screen() {
        return Audio338492.class;
    }
}
