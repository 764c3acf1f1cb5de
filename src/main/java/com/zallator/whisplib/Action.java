package com.zallator.whisplib;

import android.os.Message;

/**
 * One action of a page object: a number from NAMES (the record may give the number or the name),
 * an int and a string parameter. The record part is "*<action>*<Param1>*<Param2>".
 */
class Action {

	/** Action number = index. 0 is no action. The README lists the parameters of each. */
	static final String[] NAMES = {
		"",				// 0 none
		"GotoPage",		// 1 Param1 page index, Param2 service name ("" = current service)
		"GotoPageName",	// 2 Param2 "<service name>#<page name>"
		"PreviousPage",	// 3
		"NextPage",		// 4
		"Send",			// 5 Param1 sender id, Param2 command
		"GotoHomePage",	// 6
		"RefreshPage",	// 7
		"Run",			// 8 Param2 url, mailto: or facebook:
		"GSMCall",		// 9 Param2 number
		"SMSSend",		// 10 Param2 "<number>##<text>"
		"EMAILSend",	// 11 Param2 mailto: uri [&attachment=<file>]
		"Update",		// 12 Param1 page number sent with UPDATE
		"Popup",		// 13 Param1 input ident, Param2 "<caption>#<button1>[#<button2>[#<button3>]]"
		"Transac",		// 14 Param1 port, Param2 address
		"Script",		// 15 Param1 sender id, Param2 process name
		"Wifi",			// 16 Param1 port, Param2 address
		"TextToSpeech",	// 17 Param2 text
		"RunPackage",	// 18 Param2 package name
		"InstallPackage",// 19 Param2 package name
		"EndWhisp",		// 20 Param1 exit code (1 or 3 finish, 2 reconnect)
		"Hide",			// 21
		"Show",			// 22
		"Speak",		// 23 whisp 4000, Param2 text
		"VocalConfig",	// 24 whisp 4002, Param1 passed as arg1
		"ASR",			// 25 whisp 5000
		"Scanner",		// 26 whisp 6000, Param1 IdMes of the text pad that gets the result
		"Map",			// 27 whisp 9000, Param2 "lat;lon"
		"Exit",			// 28 whisp 1000
		"Disconnect"	// 29 whisp 2000
	};

	int TypeAction = 0;
	int Parameter1 = 0;
	String Parameter2 = "";
	int RedrawMode = 0;
	String StringParam = "";

	Action() {
	}

	Action(DescAction desc) {
		TypeAction = desc.getActionNum();
		Parameter1 = desc.getParam1();
		Parameter2 = desc.getParam2() == null ? "" : desc.getParam2();
	}

	int GetTypeAction() {
		return TypeAction;
	}

	int GetParameter1() {
		return Parameter1;
	}

	String GetParameter2() {
		return Parameter2;
	}

	String GetActionName() {
		if (TypeAction < 0 || TypeAction >= NAMES.length)
			return "";
		return NAMES[TypeAction];
	}

	/** Accepts a name of NAMES (any case) or a decimal number; anything else gives 0. */
	void SetAction(String name) {
		TypeAction = 0;
		if (name == null)
			return;
		name = name.trim();
		for (int i = 1; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(name)) {
				TypeAction = i;
				return;
			}
		try {
			int n = Integer.parseInt(name);
			if (n > 0 && n < NAMES.length)
				TypeAction = n;
		} catch (NumberFormatException e) {
		}
	}

	void SetAction(int num) {
		TypeAction = num;
	}

	void SetParameter1(int p) {
		Parameter1 = p;
	}

	void SetParameter2(String p) {
		Parameter2 = p == null ? "" : p;
	}

	void SetRedrawMode(int mode) {
		RedrawMode = mode;
	}

	/**
	 * Reads "*<action>*<Param1>*<Param2>"; Param2 ends at the next '*' or at the end. An empty or
	 * unknown action ("*****" among them) or a Param1 that is not a number gives false.
	 */
	boolean ReadParam(String s) {
		if (s == null || s.length() == 0 || s.charAt(0) != '*')
			return false;
		String[] f = s.substring(1).split("\\*", -1);
		SetAction(f[0]);
		if (TypeAction == 0)
			return false;
		Parameter1 = 0;
		Parameter2 = "";
		if (f.length > 1 && f[1].trim().length() > 0) {
			try {
				Parameter1 = Integer.parseInt(f[1].trim());
			} catch (NumberFormatException e) {
				TypeAction = 0;
				return false;
			}
		}
		if (f.length > 2)
			Parameter2 = f[2];
		return true;
	}

	/** Keeps the record s followed by this action's part, as ReadParam reads it. */
	void SetStringParam(String s) {
		StringParam = s + "*" + GetActionName() + "*" + Parameter1 + "*" + Parameter2;
	}

	String GetStringParam() {
		return StringParam;
	}

	/**
	 * With execute false only returns the action number. With true runs it on the handler and
	 * returns 1 when it started work that ends with a progress stop message (Send, Update,
	 * Transac), else 0.
	 */
	int DoAction(boolean execute) {
		if (!execute)
			return TypeAction;
		CHandler h = whisp.GetHandler();
		if (h == null)
			return 0;
		String p2 = Parameter2;
		switch (TypeAction) {
		case 1:
			h.GotoPage(p2, Parameter1, RedrawMode);
			break;
		case 2: {
			int i = p2.indexOf('#');
			if (i >= 0)
				h.GotoPage(p2.substring(0, i), p2.substring(i + 1), RedrawMode);
			break;
		}
		case 3:
			h.PreviousPage(RedrawMode);
			break;
		case 4:
			h.NextPage(RedrawMode);
			break;
		case 5:
			h.Send(p2, Parameter1, false);
			return 1;
		case 6:
			h.GotoHomePage();
			break;
		case 7:
			h.Refresh_Page();
			break;
		case 8:
			h.Run(p2);
			break;
		case 9:
			h.GSMCall(p2);
			break;
		case 10:
			h.SMSSend(p2);
			break;
		case 11:
			h.EMAILSend(p2);
			break;
		case 12:
			h.Update(Parameter1);
			return 1;
		case 13:
			h.Popup(p2, Parameter1);
			break;
		case 14:
			return h.Transac(p2, Parameter1, true) >= 0 ? 1 : 0;
		case 15:
			h.Script(p2, Parameter1);
			break;
		case 16:
			h.Wifi(p2, Parameter1);
			break;
		case 17:
			h.TextToSpeech(p2);
			break;
		case 18:
			h.RunPackage(p2);
			break;
		case 19:
			h.InstallPackage(p2);
			break;
		case 20:
			h.EndWhisp(Parameter1);
			break;
		case 21:
			h.Hide();
			break;
		case 22:
			h.Show();
			break;
		case 23:
			post(4000, 0, p2);
			break;
		case 24:
			post(4002, Parameter1, null);
			break;
		case 25:
			post(5000, 0, null);
			break;
		case 26: {
			textpadmsf msf = new textpadmsf();
			msf.InputIndex = Parameter1;
			CPage page = h.GetCurrentPage();
			if (page != null && page.getTabObject() != null)
				for (int i = 0; i < page.CptObj; i++)
					if (page.getTabObject()[i] instanceof CGEdit && page.getTabObject()[i].GetIdMes() == Parameter1)
						msf.ptredit = (CGEdit) page.getTabObject()[i];
			post(6000, 0, msf);
			break;
		}
		case 27:
			post(9000, 0, p2);
			break;
		case 28:
			post(1000, 0, null);
			break;
		case 29:
			post(2000, 0, null);
			break;
		default:
			return 0;
		}
		return 0;
	}

	private static void post(int what, int arg1, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		whisp.handler.sendMessage(msg);
	}
}
