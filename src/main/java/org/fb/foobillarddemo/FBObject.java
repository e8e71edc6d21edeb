/*
 * A scene-graph node that places itself by a matrix relative to its parent, renders its subtree
 * and can carry its own indexed geometry. Geometry is recorded with glBegin,
 * glNormal3f/glTexCoord2f, glVertex3f and glEnd. compileElemArrays must then run before
 * drawElemArrays draws anything. Rendering goes from render to draw: the node's matrix is
 * multiplied onto FBMain's model-view stack, shader children are applied and texture children
 * bound, the geometry is drawn, the other children are rendered, and the shaders are removed in
 * reverse order. update and setParameter only walk down the children.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Scene node: a transform (16 floats, column-major as android.opengl.Matrix), a name, children and
 * optional geometry recorded in immediate mode (glBegin .. glEnd) and drawn from ElemArrays. Works
 * before FBMain exists; anything that draws needs it.
 */
public class FBObject {

	public float[] transform = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	private String name = "";
	private FBObject parent = null;
	/**
	 * Children stay in insertion order, which is the order used by update, render, shader
	 * application and parameter passing.
	 */
	private final ArrayList<FBObject> children = new ArrayList<FBObject>();
	private boolean visible = true;
	private boolean debug = false;
	/**
	 * Holds the last target given to lookAt. getLookAt hands out this array itself, so a caller
	 * writing into it changes it here.
	 */
	private float[] lookAtPoint = { 0, 0, 0 };

	// recorded geometry: one vertex list shared by all primitives, indexed per ElemArray
	private final ArrayList<Float> vertices = new ArrayList<Float>();
	private final ArrayList<Float> normals = new ArrayList<Float>();
	private final ArrayList<Float> texCoords = new ArrayList<Float>();
	private final ArrayList<ElemArray> elemArrays = new ArrayList<ElemArray>();
	/**
	 * This is the primitive between glBegin and glEnd. glEnd sets it to null, so glNormal3f,
	 * glTexCoord2f and glVertex3f need an open glBegin.
	 */
	private ElemArray actElemArray = null;
	/**
	 * compileElemArrays builds these from the lists. They are null before that and after
	 * deleteElemArrays, and then drawElemArrays draws nothing.
	 */
	private FloatBuffer vertexBuffer, normalBuffer, texCoordBuffer;
	private boolean useVBO = false;
	/**
	 * Buffer ids for positions, normals and texture coordinates. 0 means the data is read from the
	 * client buffers instead.
	 */
	private int[] vbo = { 0, 0, 0 };

	public FBMain getMain() {
		return FBMain.getInstance();
	}

	// ---- hierarchy ----

	public void addChild(FBObject obj) {
		obj.parent = this;
		children.add(obj);
	}

	public void addChild(String name, FBObject obj) {
		obj.setName(name);
		addChild(obj);
	}

	/** Null past the end, so loops can run until the first null. */
	public FBObject getChild(int i) {
		return (i >= 0 && i < children.size()) ? children.get(i) : null;
	}

	public FBObject getLastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public void setChild(int i, FBObject obj) {
		obj.parent = this;
		children.set(i, obj);
	}

	public void removeChild(int i) {
		if (i >= 0 && i < children.size())
			children.remove(i);
	}

	public void removeChild(String name) {
		// Only the first direct child with the name is removed; deeper descendants are not
		// searched.
		for (int i = 0; i < children.size(); i++)
			if (name.equals(children.get(i).getName())) {
				children.remove(i);
				return;
			}
	}

	public FBObject getParent() {
		return parent;
	}

	/** This node or the first of its descendants, depth first, that has the name. */
	public FBObject getObjByName(String name) {
		if (name.equals(this.name))
			return this;
		for (int i = 0; i < children.size(); i++) {
			FBObject o = children.get(i).getObjByName(name);
			if (o != null)
				return o;
		}
		return null;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setVisible(boolean vis) {
		visible = vis;
	}

	public boolean getVisible() {
		return visible;
	}

	/** Visible together with every ancestor. */
	public boolean getVisibleRec() {
		// A visible node under a hidden grandparent gives false.
		return visible && (parent == null || parent.getVisibleRec());
	}

	public boolean getDebug() {
		return debug;
	}

	// ---- transform ----

	public void setTransform(float... m) {
		// Copies the first 16 values, column-major; passing fewer than 16 throws.
		System.arraycopy(m, 0, transform, 0, 16);
	}

	/** The product of the ancestors' transforms and this one. */
	public void getFullTransform(float[] m) {
		if (parent == null) {
			System.arraycopy(transform, 0, m, 0, 16);
		} else {
			float[] pm = new float[16];
			parent.getFullTransform(pm);
			// Computes pm * transform, so the node's own matrix acts first, then the parent's. A
			// parent translated by (1,0,0) with a child translated by (0,2,0) gives a full
			// translation of (1,2,0).
			Matrix.multiplyMM(m, 0, pm, 0, transform, 0);
		}
	}

	/** Turns this object, at its place, so that its -z axis points at p with +z up. */
	public void lookAt(float[] p) {
		System.arraycopy(p, 0, lookAtPoint, 0, 3);
		float[] view = new float[16];
		// The view matrix maps the world into a camera standing at the current position and
		// looking at p. Its inverse is that camera's placement in the world, so the position stays
		// in the last column and only the axes turn.
		Matrix.setLookAtM(view, 0, transform[12], transform[13], transform[14], p[0], p[1], p[2], 0, 0, 1);
		Matrix.invertM(transform, 0, view, 0);
	}

	public float[] getLookAt() {
		return lookAtPoint;
	}

	// ---- update, render, input ----

	public void update() {
		for (int i = 0; i < children.size(); i++)
			children.get(i).update();
	}

	public void render() {
		if (visible) {
			// The push and pop keep this node's matrix from reaching its siblings, while its
			// children see the product of all ancestors.
			getMain().pushModelView();
			getMain().multModelView(transform);
			draw();
			getMain().popModelView();
		}
	}

	/**
	 * Applies the FBShader children and binds the FBTexture children, draws the own geometry,
	 * renders the other children, then removes the shaders again.
	 */
	public void draw() {
		// Shaders come first so the geometry and every rendered child are drawn with them.
		applyShaders();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof FBTexture)
				((FBTexture) children.get(i)).bind();
		drawElemArrays();
		for (int i = 0; i < children.size(); i++) {
			FBObject c = children.get(i);
			if (!(c instanceof FBShader) && !(c instanceof FBTexture))
				c.render();
		}
		removeShaders();
	}

	private void applyShaders() {
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof FBShader)
				((FBShader) children.get(i)).apply();
	}

	private void removeShaders() {
		// Walks backwards so shaders are removed in the reverse of the order they were applied.
		for (int i = children.size() - 1; i >= 0; i--)
			if (children.get(i) instanceof FBShader)
				((FBShader) children.get(i)).remove();
	}

	/** Screen pixels; true when this object takes the click. */
	public boolean click(float x, float y) {
		return false;
	}

	public void setParameter(String name, float x) {
		// The base node only passes the value down to every child, so a call on the root reaches
		// the whole subtree.
		for (int i = 0; i < children.size(); i++)
			children.get(i).setParameter(name, x);
	}

	public void setParameter(String name, float x, float y) {
		for (int i = 0; i < children.size(); i++)
			children.get(i).setParameter(name, x, y);
	}

	public void setParameter(String name, float x, float y, float z) {
		for (int i = 0; i < children.size(); i++)
			children.get(i).setParameter(name, x, y, z);
	}

	public void setParameter(String name, float x, float y, float z, float w) {
		for (int i = 0; i < children.size(); i++)
			children.get(i).setParameter(name, x, y, z, w);
	}

	// ---- immediate mode geometry ----

	public void setUseVBO(boolean use) {
		useVBO = use;
	}

	public void glBegin(int type) {
		actElemArray = new ElemArray(type);
		elemArrays.add(actElemArray);
	}

	public void glNormal3f(float x, float y, float z) {
		actElemArray.n[0] = x;
		actElemArray.n[1] = y;
		actElemArray.n[2] = z;
	}

	public void glTexCoord2f(float s, float t) {
		actElemArray.t[0] = s;
		actElemArray.t[1] = t;
	}

	public void glVertex3f(float x, float y, float z) {
		// The index is the vertex count before this vertex, so the third vertex of the object gets
		// 2. Indices count over the whole object, not per primitive.
		actElemArray.indices.add(vertices.size() / 3);
		vertices.add(x);
		vertices.add(y);
		vertices.add(z);
		// Each vertex copies the normal and texture coordinate last set on the open primitive, as
		// in OpenGL immediate mode.
		for (int i = 0; i < 3; i++)
			normals.add(actElemArray.n[i]);
		texCoords.add(actElemArray.t[0]);
		texCoords.add(actElemArray.t[1]);
	}

	public void glEnd() {
		actElemArray = null;
	}

	/** Filled rectangle from (x1,y1) to (x2,y2), texture coordinates 0..1 over it. */
	public void createRect(float x1, float y1, float x2, float y2) {
		// The order (x1,y1), (x2,y1), (x1,y2), (x2,y2) makes the strip two triangles that cover
		// the rectangle.
		glBegin(GLES20.GL_TRIANGLE_STRIP);
		glTexCoord2f(0, 0);
		glVertex3f(x1, y1, 0);
		glTexCoord2f(1, 0);
		glVertex3f(x2, y1, 0);
		glTexCoord2f(0, 1);
		glVertex3f(x1, y2, 0);
		glTexCoord2f(1, 1);
		glVertex3f(x2, y2, 0);
		glEnd();
		// This compiles every primitive recorded so far, not only this rectangle.
		compileElemArrays();
	}

	private static FloatBuffer toBuffer(ArrayList<Float> list) {
		// Uses four bytes per float in native order, as GL reads it. Position 0 makes reading
		// start at the first value.
		FloatBuffer fb = ByteBuffer.allocateDirect(list.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < list.size(); i++)
			fb.put(list.get(i));
		fb.position(0);
		return fb;
	}

	/** Turns the recorded primitives into buffers; with setUseVBO on GLES 2.0 also into VBOs. */
	public void compileElemArrays() {
		vertexBuffer = toBuffer(vertices);
		normalBuffer = toBuffer(normals);
		texCoordBuffer = toBuffer(texCoords);
		for (ElemArray ea : elemArrays) {
			// Indices are stored in 16 bits and drawn as unsigned shorts, so one object can
			// address at most 65536 vertices.
			ea.indexBuffer = ByteBuffer.allocateDirect(ea.indices.size() * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			for (int i = 0; i < ea.indices.size(); i++)
				ea.indexBuffer.put((short) (int) ea.indices.get(i));
			ea.indexBuffer.position(0);
		}
		// VBOs are made only for the GLES 2.0 path, that is, when FBMain has no GL10 object.
		// Unbinding afterwards makes later pointers with a Buffer read client memory.
		if (useVBO && getMain() != null && getMain().gl == null) {
			GLES20.glGenBuffers(3, vbo, 0);
			uploadVBO(vbo[0], vertexBuffer);
			uploadVBO(vbo[1], normalBuffer);
			uploadVBO(vbo[2], texCoordBuffer);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
	}

	private void uploadVBO(int id, FloatBuffer fb) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES20.GL_STATIC_DRAW);
	}

	public void deleteElemArrays() {
		// Buffers are deleted only when VBOs were made. The ids are then zeroed, so setAttrib
		// falls back to client buffers.
		if (vbo[0] != 0)
			GLES20.glDeleteBuffers(3, vbo, 0);
		vbo[0] = vbo[1] = vbo[2] = 0;
		elemArrays.clear();
		vertices.clear();
		normals.clear();
		texCoords.clear();
		vertexBuffer = normalBuffer = texCoordBuffer = null;
	}

	/** The GLES 2.0 program in use, 0 for none. */
	static int currentProgram() {
		int[] prog = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, prog, 0);
		return prog[0];
	}

	private static int attribLocation(int prog, String name) {
		return prog == 0 ? -1 : GLES20.glGetAttribLocation(prog, name);
	}

	/** Attribute location in the program in use, -1 when it has none. */
	public int getActualShaderAttrib(String name) {
		return attribLocation(currentProgram(), name);
	}

	private void setAttrib(int prog, String name, int size, int id, FloatBuffer fb) {
		int loc = attribLocation(prog, name);
		if (loc < 0)
			return;
		// With a VBO the last argument is a byte offset into it, here 0. Without one, GL reads
		// straight from fb.
		if (id != 0) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
			GLES20.glVertexAttribPointer(loc, size, GLES20.GL_FLOAT, false, 0, 0);
		} else {
			GLES20.glVertexAttribPointer(loc, size, GLES20.GL_FLOAT, false, 0, fb);
		}
		GLES20.glEnableVertexAttribArray(loc);
	}

	private void disableAttrib(int prog, String name) {
		int loc = attribLocation(prog, name);
		if (loc >= 0)
			GLES20.glDisableVertexAttribArray(loc);
	}

	/** Draws the compiled primitives: GL10 client arrays when FBMain.gl is set, GLES20 else. */
	void drawElemArrays() {
		if (vertexBuffer == null || elemArrays.isEmpty())
			return;
		GL10 gl = getMain().gl;
		// The GLES 1.x path uses fixed-function client arrays, enabled only for this draw and
		// disabled again after it.
		if (gl != null) {
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
			for (ElemArray ea : elemArrays)
				if (ea.indexBuffer != null && ea.indices.size() > 0)
					gl.glDrawElements(ea.primType, ea.indices.size(), GL10.GL_UNSIGNED_SHORT, ea.indexBuffer);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			return;
		}
		int prog = currentProgram();
		FBMain main = getMain();
		// Uniforms are looked up by name in the program in use on every draw. The matrices come
		// from FBMain as they stand, so render must have multiplied in this node's matrix first.
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "ModelViewMatrix"), 1, false, main.modelViewMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "ProjectionMatrix"), 1, false, main.projectionMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "WorldViewMatrix"), 1, false, main.worldViewMatrix, 0);
		setAttrib(prog, "Position", 3, vbo[0], vertexBuffer);
		setAttrib(prog, "Normal", 3, vbo[1], normalBuffer);
		setAttrib(prog, "TexCoord", 2, vbo[2], texCoordBuffer);
		// Attribute pointers already set keep their buffer, so unbinding here does not change this
		// draw.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		for (ElemArray ea : elemArrays)
			if (ea.indexBuffer != null && ea.indices.size() > 0)
				GLES20.glDrawElements(ea.primType, ea.indices.size(), GLES20.GL_UNSIGNED_SHORT, ea.indexBuffer);
		disableAttrib(prog, "Position");
		disableAttrib(prog, "Normal");
		disableAttrib(prog, "TexCoord");
	}
}
