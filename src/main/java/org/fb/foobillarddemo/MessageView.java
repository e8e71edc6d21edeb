/*
 * Queues text messages and display objects and shows them one at a time over the scene. The queue
 * is four parallel lists: messages, durations and conditions get one entry per item, while
 * msgObjects holds only the objects, in the same order as their "##obj##" marker entries in
 * messages. On each render frame the code checks whether the current item is done. If so, it takes
 * the next item, sets the text or attaches the object as child 1 of messageObj, and adjusts the
 * full-screen filter. It then draws messageObj with a fixed scale, and click applies the same
 * scale.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

public class MessageView extends FBObject {
	private List<String> messages;
	private List<FBCondition> conditions;
	private List<Float> durations;
	private List<FBObject> msgObjects;
	private float defaultTimePerMessage = 2;
	private float actDuration = 2.0f;
	private FBCondition actCondition = null;
	/**
	 * Time, from FBUtils.time_s, at which the current item was taken from the queue; together with
	 * actDuration it drives the time trigger in render.
	 */
	private double lastMessageTime = 0.0;
	
	/**
	 * Text shown for messages; a dequeued object is attached to it as child 1 and removed again
	 * when that item ends.
	 */
	private Text messageObj = null;
	
	public MessageView() { 
		messages = new ArrayList<String>();
		msgObjects = new ArrayList<FBObject>();
		conditions = new ArrayList<FBCondition>();
		durations = new ArrayList<Float>();
		
		messageObj = new Text("<empty>");
		messageObj.setJustify(3);
		messageObj.setSlantY(0.0f); messageObj.setSlant(0.0f);
		messageObj.addChild(new FBShader(R.raw.messageshader));
		
		actCondition = null;
	}	
	
	public void update() {
		super.update();
	}
	
	public boolean click(float x, float y) {
		boolean rval = false;
		getMain().pushClickMatrix();
		getMain().setClickMatrixIdentity();
		// Same scale that render applies to the model-view, so clicks are tested against the
		// children where they are drawn.
		getMain().scaleClickMatrix(0.037f/getMain().getScreenAspectSqrt(), 0.037f*getMain().getScreenAspectSqrt(), 1.0f);
		for (int i=0; messageObj.getChild(i)!= null; i++)
			if (messageObj.getChild(i).click(x, y))
				rval = true;
		getMain().popClickMatrix();
		return rval;
	}
	
	public void render() {
		// && binds tighter than ||, so the time trigger is (actDuration>=0 and
		// elapsed>actDuration). A negative duration disables it, and the item stays until its
		// condition is true or its object becomes invisible. Example: a 2 s item taken at t=10
		// ends on the first frame after t=12.
		if (actDuration>=0.0f && FBUtils.time_s()-lastMessageTime>actDuration || // time triggered
			 (actCondition!=null && actCondition.isTrue()) ||  // condition triggered
			 (messageObj.getChild(1)!=null && !messageObj.getChild(1).getVisible())) { // No active Children
			if (messageObj.getChild(1)!=null && !messageObj.getChild(1).getVisible()) {// no more visible Children
				FBObject filter = getMain().getObjByName("FullScreenFilter");
				if (filter!=null) { ((FullScreenFilter)filter).setNoise(0.5f); ((FullScreenFilter)filter).setDarken(-0.2f);  ((FullScreenFilter)filter).setFalloff(0.6f); }
			}
			// Drops the previous item's object, if any, before the next item is chosen.
			messageObj.removeChild(1);
			// With the duration at zero, an empty queue is checked again on every later frame,
			// since any elapsed time exceeds it.
			actDuration = 0.0f;
			if (messages.isEmpty()) {
				messageObj.setText("");
				FBObject filter = getMain().getObjByName("FullScreenFilter");
				if (filter!=null) { ((FullScreenFilter)filter).setNoise(0.5f); ((FullScreenFilter)filter).setDarken(-0.2f);  ((FullScreenFilter)filter).setFalloff(0.6f); }
			} else {
				lastMessageTime = FBUtils.time_s();
				String mstr = messages.get(0);
				messages.remove(0);
				// durations and conditions are removed together with messages, so index 0 of all
				// three always describes the same item.
				actDuration = durations.get(0);
				durations.remove(0);
				actCondition = conditions.get(0);
				conditions.remove(0);
				
				if (mstr.equals("##obj##")) {
					messageObj.setText(" ");
					// The front of msgObjects belongs to this marker because objects are queued
					// and removed in the same order as their markers.
					messageObj.addChild(msgObjects.get(0));
					msgObjects.get(0).setVisible(true);
					msgObjects.remove(0);
					FBObject filter = getMain().getObjByName("FullScreenFilter");
					if (filter!=null) { ((FullScreenFilter)filter).setNoise(1.0f); ((FullScreenFilter)filter).setDarken(0.4f);  ((FullScreenFilter)filter).setFalloff(0.9f); }					
				} else {
					messageObj.setText(mstr);
					FBObject filter = getMain().getObjByName("FullScreenFilter");
					if (filter!=null) { ((FullScreenFilter)filter).setNoise(0.5f); ((FullScreenFilter)filter).setDarken(-0.2f);  ((FullScreenFilter)filter).setFalloff(0.6f); }					
				}
			}
		}
		FBLog.e("MessageView", "render!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Draws with GLES20 calls only when getMain().gl is null; the depth test is turned off so
		// the overlay is drawn over the scene, then turned back on.
		if (getMain().gl==null) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			getMain().pushMatricesAndLoadIdentity();
			getMain().scaleModelView(0.037f/getMain().getScreenAspectSqrt(), 0.037f*getMain().getScreenAspectSqrt(), 0.0f);
			if (messageObj!=null) { messageObj.update(); messageObj.render(); }
			getMain().popMatrices();
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		
	}
	
	public void flushAll() {
		messages.clear();
		durations.clear();
		conditions.clear();
		msgObjects.clear();
		// Also clears what is currently shown, so isEmpty reports true right after this call.
		messageObj.removeChild(1);
		messageObj.setText("");		
	}
	
	public void flushMessages() {
		// Removes only text items and keeps objects; i-- re-checks the index that the removal
		// shifted down. msgObjects is untouched because no marker entry is removed.
		for (int i=0; i<messages.size(); i++)
			if (!messages.get(i).equals("##obj##")) {
				messages.remove(i);
				durations.remove(i);
				conditions.remove(i);
				i--;
			}
		// Zero duration ends whatever is showing on the next frame.
		actDuration = 0.0f;
	}
	
	public void flushObjects() {
		for (int i=0; i<messages.size(); i++)
			if (messages.get(i).equals("##obj##")) {
				messages.remove(i);
				durations.remove(i);
				conditions.remove(i);
				// Each marker found here maps to the front of msgObjects, because every earlier
				// marker has already been removed along with its object.
				msgObjects.remove(0);
				i--;
			}
	}
	
	public void queueMessage(String msg) {
		queueMessage(msg, defaultTimePerMessage);
	}
	
	public void queueMessage(String msg, float timeout) {
		queueMessage(msg, timeout, null);
	}	
	
	public void queueMessage(String msg, FBCondition cond) {
		queueMessage(msg, defaultTimePerMessage, cond);
	}	

	/**
	 * All queueMessage forms end here; with a null condition and a negative timeout the message
	 * stays up until a flush.
	 */
	public void queueMessage(String msg, float timeout, FBCondition cond) {
		messages.add(msg);
		durations.add(timeout);
		conditions.add(cond);
	}
	
	public void queueObject(FBObject obj) {
		queueObject(obj, defaultTimePerMessage);
	}	
	
	public void queueObject(FBObject obj, float timeout) {
		queueObject(obj, timeout, null);
	}
	
	public void queueObject(FBObject obj, FBCondition cond) {
		queueObject(obj, defaultTimePerMessage, cond);
	}
	
	/**
	 * A null object is ignored, so no marker is queued for it.
	 */
	public void queueObject(FBObject obj, float timeout, FBCondition cond) {
		if (obj==null) return;
		obj.setVisible(true);
		msgObjects.add(obj);
		messages.add("##obj##");
		durations.add(timeout);
		conditions.add(cond);
	}

	public boolean isEmpty() {
		// True only when nothing is queued, the text is empty and no object is attached, so it
		// stays false while the last item is still showing.
		boolean empty = messages.isEmpty() && messageObj.getText().equals("") && messageObj.getChild(1)==null;
		FBLog.i("MessageView.isEmpty", "=" + empty + "  txt=<" + messageObj.getText() + ">  " + messages.isEmpty());
		return empty;		
	}
	
	public void setDefaultTimePerMessage(float t) { defaultTimePerMessage = t; }
	
}
