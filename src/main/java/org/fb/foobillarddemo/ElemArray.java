/*
 * Holds one primitive batch: the GL primitive type, a growing index list, default normal and
 * texture-coordinate triples, flags for extra coordinate sets, and slots for an index ShortBuffer
 * and buffer id.
 */
package org.fb.foobillarddemo;

import java.nio.ShortBuffer;
import java.util.ArrayList;

class ElemArray {
	int primType;
	public ArrayList<Integer> indices;
	public float n[] = {0f, 0f, 1f};
	public float t[] = {0f, 0f, 0f};
	public float t1[] = {0f, 0f, 0f};
	public float t2[] = {0f, 0f, 0f};
	public ShortBuffer indexBuffer = null;
	public boolean hasTexCoord1 = false;
	public boolean hasTexCoord2 = false;
	public int indexVB = 0;
	
	public ElemArray(int primType) {
		this.primType = primType;
		indices = new ArrayList<Integer>();
	}
}
