package com.zallator.whisplib;

import android.os.Message;

/**
 * An action as a view carries it: number, parameters, the link label the host sees through
 * InterfaceIOActions, and optionally a text pad input to store before the action runs.
 */
public class DescAction {

	/**
	 * Param1 of a notification action (5 online) telling which screen layout to show. The values
	 * are those of the offline GotoPage (action 1) page indexes that InterfaceIOActions matches.
	 */
	public enum SenderId {
		RestoreScreen(0),
		FullScreen_Text(1),
		FullScreen_Image(2);
		private int Value;
		private SenderId(int value) {
			Value = value;
		}
		public int getValue() {
			return Value;
		}
	}

	int actionNum = 0;
	int Param1 = 0;
	String Param2 = "";
	String LabelLink = null;
	/** Input index to fill with textpadContaint before the action runs; -1 for none. */
	int indexTextpad = -1;
	String textpadContaint = "";

	public int getActionNum() {
		return actionNum;
	}

	public int getParam1() {
		return Param1;
	}

	public String getParam2() {
		return Param2;
	}

	public String getLabelLink() {
		return LabelLink;
	}

	/**
	 * Posts the action to whisp.handler (what 50000), which runs it on its thread. With an input
	 * index set, what 10001 goes first so the input is stored before the action reads it.
	 */
	public void Send() {
		if (whisp.handler == null)
			return;
		if (indexTextpad >= 0) {
			Message in = new Message();
			in.what = 10001;
			in.obj = this;
			whisp.handler.sendMessage(in);
		}
		Message msg = new Message();
		msg.what = 50000;
		msg.obj = this;
		whisp.handler.sendMessage(msg);
	}

	/**
	 * Posts the action for recording (what 50005); whisp keeps it only in simulator mode.
	 */
	public void SendSimulator() {
		if (whisp.handler == null)
			return;
		Message msg = new Message();
		msg.what = 50005;
		msg.obj = this;
		whisp.handler.sendMessage(msg);
	}
}
