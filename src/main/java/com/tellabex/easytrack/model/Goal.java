/*
 * Event with type code 2 that forms a tree: each goal holds child goals, a back reference to its
 * parent, reminders, a title, a repeat code and a modified flag. A child added with a non-empty
 * name replaces any child of the same name in place, and every added or copied child gets this
 * goal as parent. The copy constructor and copyFrom rebuild reminders and children as new objects,
 * so edits to a copy do not reach the source's reminders or children.
 */
package com.tellabex.easytrack.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Goal extends Event {

	private String title;
	private ArrayList reminders;
	private ArrayList children = new ArrayList();
	private Goal parent = null;
	private int repeat = 0;
	private boolean modified = false;

	public Goal() {
		super.setType(2);
	}

	/**
	 * Deep copy: reminders and children are duplicated, and each copied child points back to this
	 * copy. parent is shared, not copied. The modified flag is kept.
	 */
	public Goal(Goal o) {
		super(o);
		title = o.title;
		this.setResult(o.getResult());
		this.parent = o.parent;
		this.modified = o.modified;
		if (o.reminders != null) {
			this.reminders = new ArrayList();
			Iterator it = o.reminders.iterator();
			while (it.hasNext()) {
				Reminder r = new Reminder((Reminder) it.next());
				this.reminders.add(r);
			}

		}
		if (o.children != null) {
			Iterator it = o.children.iterator();
			while (it.hasNext()) {
				Goal g = new Goal((Goal) it.next());
				g.setParent(this);
				this.children.add(g);
			}
		}

	}

	public String getTitle() {
		return title;
	}

	/**
	 * Unlike the copy constructor, children are cleared before copying, the modified flag is left
	 * alone, and reminders stay as they were when the other goal has none.
	 */
	public void copyFrom(Goal other) {
		super.copyFrom(other);

		title = other.title;
		this.setResult(other.getResult());
		this.parent = other.parent;
		if (other.reminders != null) {
			this.reminders = new ArrayList();
			Iterator it = other.reminders.iterator();
			while (it.hasNext()) {
				Reminder r = new Reminder((Reminder) it.next());
				this.reminders.add(r);
			}

		}
		if (other.children != null) {
			this.children.clear();
			Iterator it = other.children.iterator();
			while (it.hasNext()) {
				Goal g = new Goal((Goal) it.next());
				g.setParent(this);
				this.children.add(g);
			}

		}

	}

	/**
	 * Creates the list on first use, since reminders starts out null.
	 */
	public void addReminder(Reminder r) {
		if (reminders == null) {
			reminders = new ArrayList();
		}
		reminders.add(r);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to it show here.
	 */
	public void setReminders(ArrayList reminders) {
		this.reminders = reminders;
	}

	/**
	 * Replaces the reminders with this single goal reminder, as a sub-goal has one at its end time.
	 */
	public void setReminder(Reminder reminder) {
		reminder.setEventType(2);
		reminders = new ArrayList<Reminder>(Arrays.asList(reminder));
	}

	/**
	 * Stored as given, without the isValidRepeat range check that the other repeat setters apply.
	 */
	public void setRepeatType(int repeat) {
		this.repeat = repeat;
	}

	/**
	 * Flags a stored goal whose fields were edited, so that only flagged goals are written back.
	 */
	public void markModified() {
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	public ArrayList getReminders() {
		return reminders;
	}

	/**
	 * Names are matched with equals; adding a goal named like the second child replaces index 1
	 * and keeps the order. An empty name never matches, so such a goal is always appended.
	 */
	public void addChild(Goal goal) {
		if (goal.getName().length() > 0) {
			boolean nameExists = false;
			for (int i = 0; i < children.size(); i++) {
				Goal g = (Goal) children.get(i);
				if (g.getName().equals(goal.getName())) {
					children.remove(i);
					children.add(i, goal);
					goal.setParent(this);
					nameExists = true;
					break;
				}
			}
			if (nameExists)
				return;
		}

		goal.setParent(this);
		children.add(goal);
	}

	public ArrayList getChildren() {
		return children;
	}

	public void setParent(Goal goal) {

		this.parent = goal;
	}

	public Goal getParent() {
		return parent;
	}

	@Override
	public int getTypeCode() {
		return 2;
	}

}
