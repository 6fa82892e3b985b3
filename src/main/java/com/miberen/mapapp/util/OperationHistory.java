package com.miberen.mapapp.util;

import java.util.ArrayList;

/**
 * Undo/redo stack. The first `position` entries of operations are applied; entries from `position`
 * up to the end were undone and can be redone.
 */
public final class OperationHistory {

	public interface ChangeListener {
		public void onChanged();
	}
		
	
	private final String prefix;
	private final String suffix;
	
	/**
	 * Always between 0 and operations.size(). It is the index of the next operation to redo, and
	 * one past the last one to undo.
	 */
	private int position; 
	
	private final ArrayList<Lifecycle> operations;
	
	private ChangeListener changeListener;

	public OperationHistory() {
		this(null, null);
	}
	
	public OperationHistory(String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
		
		operations = new ArrayList<Lifecycle>();
	}
	
	/**
	 * Notifies the <code>ChangeListener</code> (if set) that something has changed. 
	 */
	private void notifyChanged(){
		if(changeListener != null) {
			changeListener.onChanged();
		}
	}
	
	/**
	 * Add the given operation to the stack.
	 * If operations were "undone" before the new item is added those operations are dropped.
	 */
	public void addOperation(Lifecycle op){
		int len = operations.size();
		// Removing at the same index each time works because the list shifts left after every
		// removal. The loop runs len - position times and drops the whole redo tail, e.g. size 5
		// and position 2 removes three entries.
		if(position < len){
			for(int i = position; i < len; i++){
				operations.remove(position);
			}			
		}
		// The operation is started before it is recorded. If onStart throws, the history is left
		// without it, but the redo tail is already gone.
		op.onStart();
		operations.add(op);
		position++;
		
		notifyChanged();
	}
	
	/**
	 * Set the change listener
	 */
	public void setChangeListener(ChangeListener l){
		this.changeListener = l;
	}
	
	/**
	 * @return Returns 'true' if the state of the operations stack was modified by any operation.
	 */
	public boolean isModified(){
		// Depends only on the position. Undoing every operation makes this false again, even
		// though entries remain for redo.
		return operations.size() > 0 && position != 0;
	}
	
	/**
	 * Return the text for the undo operation if there is one, otherwise the prefix will be returned.
	 *  
	 * @return the text (prefix + operation name) or the given prefix if there is no operation to undo.
	 */
	public String getUndoText(){
		// With a null prefix, this returns null whether or not there is something to undo.
		if (position > 0) {
			if (prefix != null) {
				StringBuilder sb = new StringBuilder(prefix);
				String opName = operations.get(position - 1).getName();
				if(opName != null){
					sb.append(" ").append(opName);
				}
				return sb.toString();
			}
		}
		return prefix;
	}
	
	/**
	 * Return the text for the redo operation if there is one, otherwise the suffix will be returned.
	 * 
	 * @return The text (suffix + operation name) or the given suffix if there is no operation to redo. 
	 */
	public String getRedoText(){
		if(position < operations.size()) {
			if(suffix != null) {
				StringBuilder sb = new StringBuilder(suffix);
				String opName = operations.get(position).getName();
				if(opName != null) {
					sb.append(" ").append(opName);
				}
				return sb.toString();
						
			}
		}
		return suffix;
	}
	
	/**
	 * "Undo" the last operation. If possible.
	 * 
	 * @return Returns true if an operation was undone.
	 */
	public boolean undo(){
		if(position > 0){
			position--;
			// Undo pauses the operation that now sits at `position`. Redo later calls onStop on
			// the same entry, which AbstractOperation forwards to onStart.
			Lifecycle op = operations.get(position);
			op.onPause();
			notifyChanged();
			
			return true;
		}
		return false;
	}
	
	/**
	 * "Redo" the next event in the stack. Depending on the position of the stack and the number of
	 * 	operations in the stack, it will be checked if we are able to do so.
	 *  
	 * @return Returns true if the next operation in the stack was resumed.
	 */
	public boolean redo(){
		if(position < operations.size()){
			Lifecycle op = operations.get(position);
			position++;
			op.onStop();
			notifyChanged();
			
			return true;
		}
		return false;
	}
	
	/**
	 * @return Returns TRUE if the stack position indicates that we are able to "undo" and PAUSE the last operation.
	 */
	public boolean canUndo(){
		return position > 0;
	}

	/**
	 * @return Returns TRUE if the stack position indicates that we are able to "redo" and RESUME the next operation in the stack.
	 */
	public boolean canRedo(){
		return position < operations.size();
	}
}
