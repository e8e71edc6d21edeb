package org.fb.foobillarddemo;

/**
 * Marker for the classes that share the game's global constants; it holds none yet.
 */
interface GlobalFinals {
}
