/*
 * Ties an Action to the handler's timer, driven through CHandler.PtHandler. Every instance uses
 * the same GlobalTimerIdc id, so activating one timer kills whatever timer that id held.
 */
package com.zallator.whisplib;

class CTimer {
	static int GlobalTimerIdc = 1;

	protected int Period = 0;
	protected boolean Active = false;
	protected Action PtAction = new Action();;

	void delete_Timer() {
		if (Active)
			GetHandler().W_KillTimer(GlobalTimerIdc);
		PtAction = null;
	}

	int DoAction(boolean AvecDestruction) {
		if (AvecDestruction)
			ActiveTimer(false);
		return PtAction.DoAction(AvecDestruction);
	}

	void SetPeriod(int val) {
		Period = val;
		// Values from 1 up to just below CThreadTimer.portion are raised to portion, e.g. 50
		// becomes 100; zero and negative values are kept as they are.
		if (Period < CThreadTimer.portion && (Period > 0)) Period = CThreadTimer.portion;

	}

	int GetPeriod() {
		return Period;
	}

	void ActiveTimer(boolean active) {

		// Activation needs a nonzero Period, a timer that is not already active, and an existing
		// canvas.
		if (active) {
			if (Period == 0) {
				System.out.println("ActiveTimer period : NULL");
				return;
			}
			if (Active)
				return;

			if (my_canvas.GetCanvas() == null) {
				System.out.println("GetCanvas null");
				return;
			}
			Active = active;
			GetHandler().W_KillTimer(GlobalTimerIdc);
			if (Period < CThreadTimer.portion)
				Period = CThreadTimer.portion;
			GetHandler().W_SetTimer(GlobalTimerIdc, Period);
		} else {
			Active = active;
			GetHandler().W_KillTimer(GlobalTimerIdc);
		}

	}

	void ReadParam(String param) {
		int i;
		// For "x250*abc", i is 4 and digits 1 to 3 give Period 250, then the Action receives
		// "*abc". Without a '*', i is -1 and the substring call throws.
		i = param.indexOf("*", 1);// the search starts after the first character

		int res = 0;
		if ((i - 1) > 0) {
			for (int j = 1; j < i; j++) {
				res = res * 10;
				res = res + (int) (param.charAt(j)) - (int) '0';
			}
			SetPeriod(res);
		} else
			Period = 0;

		String s;
		s = param.substring(i, param.length());
		PtAction.ReadParam(s);
	}

	void SetStringParam(String param) {
		String Indice = "*";
		int valeur = Period;
		Indice = param + Indice + valeur;
		PtAction.SetStringParam(Indice);
	}

	Action GetAction() {
		return PtAction;
	}

	private CHandler GetHandler() {
		return CHandler.PtHandler;
	}

}
