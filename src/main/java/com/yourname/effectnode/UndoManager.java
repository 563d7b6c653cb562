/*
 * Keeps an undo/redo history of actions. execute applies an action and records it, undo and redo
 * move the latest action between the two stacks and apply the matching side, and any new execute
 * discards the redo history. At most 50 actions are kept for undo.
 */
package com.yourname.effectnode;

import java.util.ArrayList;
import java.util.List;

public class UndoManager {
    private List<Action> undoStack;
    private List<Action> redoStack;
    private int maxHistory = 50;
    
    public interface Action {
        void undo();
        void redo();
        String getDescription();
    }
    
    public UndoManager() {
        undoStack = new ArrayList<Action>();
        redoStack = new ArrayList<Action>();
    }
    
    public void execute(Action action) {
        // The action runs before it is recorded, so if redo throws, nothing is added and the redo
        // stack is kept.
        action.redo();
        undoStack.add(action);
        redoStack.clear();
        // The oldest entry is dropped. undo and redo only move entries between the stacks, so the
        // combined count never exceeds the cap.
        if (undoStack.size() > maxHistory) {
            undoStack.remove(0);
        }
    }
    
    public boolean canUndo() {
        return !undoStack.isEmpty();
    }
    
    public boolean canRedo() {
        return !redoStack.isEmpty();
    }
    
    public void undo() {
        if (canUndo()) {
            Action action = undoStack.remove(undoStack.size() - 1);
            action.undo();
            redoStack.add(action);
        }
    }
    
    public void redo() {
        if (canRedo()) {
            Action action = redoStack.remove(redoStack.size() - 1);
            action.redo();
            undoStack.add(action);
        }
    }
    
    /**
     * Returns an empty string rather than null when there is nothing to undo, so callers can show
     * it directly.
     */
    public String getUndoDescription() {
        if (canUndo()) {
            return undoStack.get(undoStack.size() - 1).getDescription();
        }
        return "";
    }
    
    public String getRedoDescription() {
        if (canRedo()) {
            return redoStack.get(redoStack.size() - 1).getDescription();
        }
        return "";
    }
    
    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
