/*
 * Supplies Audio338464 as the screen that the inherited AudioScreenTest cases open.
 */
package com.obvavik.samiyusuf;

public class Audio338464Test extends AudioScreenTest {
    @Override
    protected Class<Audio338464> screen() {
        return Audio338464.class;
    }
}
