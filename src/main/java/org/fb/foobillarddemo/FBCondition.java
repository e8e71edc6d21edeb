/*
 * Condition object whose isTrue answers false unless a subclass overrides it.
 */
package org.fb.foobillarddemo;

class FBCondition {
	public boolean isTrue() { return false; }
}
