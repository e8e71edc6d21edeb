/*
 * Declares an FBObject subtype with no members of its own.
 */
package org.fb.foobillarddemo;

class FBQuad extends FBObject {
}
