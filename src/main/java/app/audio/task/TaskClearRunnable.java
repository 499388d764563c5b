/*
 * Clears the manager's current task, its task type and its thread reference, so no task is
 * recorded.
 */
package app.audio.task;

public class TaskClearRunnable implements Runnable {
	public final TaskManager owner;
	
	public TaskClearRunnable(TaskManager owner) {
		this.owner = owner;
	}
	
	public void run() {
    	this.owner.currentTask = null;
    	this.owner.currentTaskType = TaskManager.TaskType.NONE_TASK;
        this.owner.taskThread = null;
    }
}
