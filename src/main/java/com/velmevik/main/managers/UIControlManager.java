/*
 * Routes remote-control key releases to focus moves and actions over a FocusGraph of integer
 * control ids, reporting focus loss, focus gain and actions to a ControlListener. Callers build
 * the graph with addControl, addAction and addMotion, or load a ready graph, and then call start
 * to focus a control. Each handled key release goes through onKeyUP, which asks FocusStepPolicy
 * for a step from the current id, the previous id and the button. Until start or a move sets
 * currentId, the graph's first node stands in as the current control.
 */
package com.velmevik.main.managers;

import android.util.Log;
import android.view.KeyEvent;

import com.velmevik.config.IConstants.BUTTON;
import com.velmevik.main.L;
import com.velmevik.main.controls.FocusGraph;
import com.velmevik.main.controls.FocusStepPolicy;

public class UIControlManager {
	public static final String N = "UIControlManager";

    private final ControlListener listener;
    /**
     * Replaced wholesale by load(); the add methods edit whichever graph is current at the time.
     */
    private FocusGraph graph;
    /**
     * null means nothing was focused yet, and readers fall back to the graph's first node.
     */
    private Integer currentId;
    /**
     * Previously focused id, passed to FocusStepPolicy.next so a step can depend on where focus
     * came from.
     */
    public int idLast;

    public UIControlManager(final ControlListener listener) {
        this.listener = listener;
        this.graph = new FocusGraph();
        this.currentId = null;
        this.idLast = 0;
    }

    public interface ControlListener {
        void onAction(int controlId, BUTTON button);
        void onSetFocus(int controlId);
        void onKillFocus(int controlId);
    }
    
    public void load(final FocusGraph xGraph) {
    	graph = xGraph;
    }

    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Held-key repeats are ignored, so a long press acts at most once.
        if (event.getRepeatCount() != 0) return false;

        final int keyCode = event.getKeyCode();
        // Only the key release acts; presses of these keys are left unconsumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return false;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return false;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return false;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return false;
            else if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) return false;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return onKeyUP(BUTTON.UP);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return onKeyUP(BUTTON.DOWN);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return onKeyUP(BUTTON.LEFT);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return onKeyUP(BUTTON.RIGHT);
            else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return onKeyUP(BUTTON.CENTER);
            else if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) return onKeyUP(BUTTON.BACK);
        }

        return false;
    }

    /**
     * Resolves the current control, asks FocusStepPolicy for a step, and then fires an action,
     * moves focus, or returns false when the step is neither.
     */
    private Boolean onKeyUP(final BUTTON button) {
        final Integer control = getCurrentControl();
    	if(control == null) {
			L.log(N, "onKeyUP(): " + button + " :  control = null : -> return", false, false, "UIControlManager", Log.INFO);
			return false;
		}

        final FocusStepPolicy.Step step = FocusStepPolicy.next(graph, control, idLast, button);
		if(step.kind == FocusStepPolicy.Kind.ACTION) {
			// An action step may carry a different target; focus moves there first, and the action
			// is then reported for the control that had focus when the key arrived.
			if(step.toId != control) moveTo(step.toId, control);
			listener.onAction(control, button);
			L.log(N, "onKeyUP(): btn = " + button + " : ACTION : id = " + control + " -> " + control, false, false, "UIControlManager");
			return true;
		}
		if(step.kind == FocusStepPolicy.Kind.MOVE) {
			moveTo(step.toId, control);
			L.log(N, "onKeyUP(): btn = " + button + " : MOTION : id = " + control + " -> " + currentId, false, false, "UIControlManager");
			return true;
		}
		L.log(N, "onKeyUP(): btn = " + button + " : NONE : id = " + control, false, false, "UIControlManager");
    	return false;
    }

    /**
     * The old control loses focus and is recorded in idLast before the new id is stored and told
     * to take focus.
     */
    private void moveTo(final int toId, final int from) {
        listener.onKillFocus(from);
        idLast = from;
        currentId = toId;
        listener.onSetFocus(currentId);
    }

    private Integer getCurrentControl() {
        if (currentId == null) {
            if (graph.isEmpty()) return null;
            return graph.firstId();
        }
        return currentId;
    }

    /**
     * Sets the current id without any focus callbacks, unlike moveFocusTo. Ids not in the graph
     * are logged and ignored, and the already current id is a no-op.
     */
    public void setCurrentControl(int id) {
    	Integer control = getCurrentControl();
    	if(control != null && control == id) {
    		L.log(N, "setCurrentControl(): id = " + id + " : -> return", false, false, "UIControlManager");
    		return;
    	}
    	
    	if(graph.contains(id)) {
    		L.log(N, "setCurrentControl(): id = " + (control == null ? 0 : control) + " : -> " + id, false, false, "UIControlManager");
    		currentId = id;
    	} else {
    		L.log(N, "setCurrentControl(): Error! : id = " + id + " : -> return", false, false, "UIControlManager", Log.INFO);
    	}
    } //end setCurrentControl
    
    /**
     * Moves focus with callbacks and returns true, or returns false when the id is already current
     * or not in the graph.
     */
    public boolean moveFocusTo(final int id) {
    	final Integer control = getCurrentControl();
    	if(control != null && control == id) return false;
    	
    	if(graph.contains(id)) {
    		if(control != null) {
				listener.onKillFocus(control);
    			idLast = control;
			} else idLast = id;
    		currentId = id;
    		listener.onSetFocus(id);
    		L.log(N, "moveFocusTo(): -> " + id, false, false, "UIControlManager");
    		return true;
    	}
    	
    	L.log(N, "moveFocusTo(): Error! : id = " + id + " : нет в графе", false, false, "UIControlManager", Log.INFO);
    	return false;
    } //end moveFocusTo
    
    public boolean performButton(final BUTTON button) {
        return onKeyUP(button);
    }

    public boolean hasControl(int id) {
        return graph.contains(id);
    }

    /**
     * Same fallback as getCurrentControl, but reports -1 for an empty graph instead of null.
     */
    public int getCurrentControlId() {
        if (currentId == null) {
            if (graph.isEmpty()) return -1;
            return graph.firstId();
        }
        return currentId;
    }
    
    public void addControl(int id) {
    	graph.addNode(id);
    }

    public void addAction(int id, BUTTON button) {
        // Passes id as its own target control, the single-id form of the three-argument addAction.
        graph.addAction(id, id, button);
    }

    public void addAction(int id, int controlId, BUTTON button) {
    	graph.addAction(id, controlId, button);
    }

    public void addMotion(int id, int toId, BUTTON button) {
        // Same as addMotion2 with 0 as the second target id.
        graph.addMotion(id, toId, 0, button);
    }

    public void addMotion2(int id, int toId, int toIdSecond, BUTTON button) {
    	graph.addMotion(id, toId, toIdSecond, button);
    }
    
    /**
     * Focuses id when the graph has it and otherwise falls back to start(). idLast is set to the
     * start id, so there is no earlier control to return to. An empty graph leaves all state
     * untouched.
     */
    public void start(final int id) {
    	if(graph.isEmpty()) return;
    	
        if (graph.contains(id)) {
            currentId = id;
            idLast = id;
            listener.onSetFocus(id);
        } else start();
    }

    public void start() {
    	if(graph.isEmpty()) return;
    	
        currentId = graph.firstId();
        idLast = currentId;
        listener.onSetFocus(currentId);
    } //end start
}
