/*
 * Two public flags with no behaviour of their own; both start false.
 */
package com.garsafen.mp3.chanson;

/**
 * Whether ads were looked up for this process, and whether they are on.
 */
public class AdState {
    public boolean checked;
    public boolean enabled;
}
