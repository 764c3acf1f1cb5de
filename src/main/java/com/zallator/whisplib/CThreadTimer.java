/*
 * Runs a periodic callback on its own thread. SetTimer stores the target, the event object and the
 * period, then starts a thread whose run calls ThreadFunction. ThreadFunction counts down NbSleep
 * in sleeps of cur_portion, then calls a method chosen by the target's type, and repeats. The loop
 * ends when the target returns -1 or throws, when isActive is cleared, or when
 * CHandler.stop_reception is set. NbSleep, isActive and threadHandle are shared between callers
 * and the timer thread, so ResetTimer, Suspend, KillTimer and AskForKill act on a thread that is
 * already running.
 */
package com.zallator.whisplib;

import java.util.Random;

public class CThreadTimer implements Runnable {
	Thread t = null;
	String nameThread = null;
	int NbSleep;
	/**
	 * Nonzero while a thread runs; run resets it to 0 when ThreadFunction returns.
	 */
	int threadHandle = 0;
	int threadId;
	public Object proc = null;
	Object idEvent = null;
	int elapse = 0;
	boolean isActive;

	/**
	 * Sleep slice used by ResetTimer and Suspend, and the minimum period enforced by CTimer.
	 */
	static int portion = 100;  //valeur reference
	static int portion1 = 100;

	/**
	 * Slice length that ThreadFunction actually sleeps; setTempo changes it.
	 */
	int cur_portion=portion1;


	public CThreadTimer(String nom) {
		nameThread = nom;
		idEvent = null;
		elapse = 0;
		isActive = false;
		threadHandle = 0;
		proc = null;
	}




	/**
	 * Returns IdEvent when a thread is started and null when one is already running. The event,
	 * the period and the Thread object are overwritten even in that case. A target of an unlisted
	 * type leaves proc as it was.
	 */
	Object SetTimer(Object procedure, Object IdEvent, int Elapse) {
		idEvent = IdEvent;
		elapse = Elapse;

		t = new Thread(this);

		if (procedure instanceof whisp_user) {
			proc = procedure;
			t.setName("whisp_user");
		} else if (procedure instanceof CPage) {
			proc = procedure;
			t.setName("CPage");
		} else if (procedure instanceof service_diffusion) {
			proc = procedure;
			t.setName("service_diffusion");
		} else if (procedure instanceof my_canvas) {
			proc = procedure;
			t.setName("my_canvas");
		} else if (procedure instanceof CGEdit) {
			proc = procedure;
			t.setName("CGEdit");
		} else if (procedure instanceof TCPsocket) {
			proc = procedure;
			t.setName("TCPsocket");
		} else if (procedure instanceof whisp) {
			proc = procedure;
			t.setName("whisp");
		}

		NbSleep = elapse;
		if (threadHandle != 0)
			return null;
		if (isActive) {
			return null;
		}
		isActive = true;

		Random generator = new Random();
		int n = generator.nextInt();
		threadHandle = Math.abs(n);
		t.start();
		Thread.yield();//attendre un peu que la tâche se déclenche pour qu'il n'y ait pas trop d'écart sur les perfs !

		return IdEvent;
	}


	/**
	 * Based on threadHandle rather than isActive, so this stays true until the thread has
	 * finished.
	 */
	boolean IsActive() {
		if (threadHandle != 0)
			return true;
		else
			return false;
	}


	static public int Sleep(int tps) {
		try {
			Thread.sleep(tps);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Clearing isActive stops the loop after the current slice. delete then interrupts and joins
	 * the thread, so the thread has ended when this returns true.
	 */
	boolean KillTimer() {
		isActive = false;
		NbSleep = 0;
		if (threadHandle == 0)
			return false;
		delete();
		return true;
	}

	/**
	 * Only signals the thread; it exits after its current sleep slice, and this method does not
	 * wait.
	 */
	boolean AskForKill() {
		isActive = false;
		NbSleep = 0;

		return true;
	}

	//! dans les fonction fille on redonne le nombre de portion secondes
	void ResetTimer() {
		// Uses portion, not cur_portion: with elapse 1000 and portion 100, the countdown restarts
		// at 10 slices.
		NbSleep = elapse / portion;
	}


	void Suspend() {
		// With portion at 100 this gives 990 slices.
		NbSleep = 99000 / portion;
	}

	public void setTempo(int tempo) {
		cur_portion = tempo;
	}

	/**
	 * Each cycle first waits elapse / cur_portion slices, e.g. elapse 1000 and cur_portion 100
	 * give 10 sleeps of 100; if elapse is smaller than cur_portion, the count is 0 and the action
	 * runs again with no wait.
	 */
	public void ThreadFunction() {
		Object obj = proc;
		int NbSleep2;
		boolean fini = false;
		int res = 0;
		do {
			NbSleep2 = elapse / cur_portion;
			NbSleep = NbSleep2;
			while ((!fini) && (NbSleep2 > 0)) {
				try {
					Thread.sleep(cur_portion);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				} catch (NullPointerException ex) {
					ex.printStackTrace();
					return;
				}
				// Checked after every slice, so the global stop flag ends each timer within one
				// slice.
				if (CHandler.stop_reception) {
					return;
				}

				fini = !isActive;
				if (fini) {
					System.out.println("sortie ThreadFunction obj.isActive");
					return;
				}
				// NbSleep may have been changed by ResetTimer, Suspend or KillTimer
				NbSleep2 = NbSleep - 1;

				NbSleep = NbSleep2;

			}
			if (t.isInterrupted()) {
				System.out
						.println("sortie ThreadFunction t.isInterrupted");
				return;
			}
			if (!fini) {
				try {
					if (obj instanceof whisp_user) {
						whisp_user t = (whisp_user) obj;
						res = t.notice_keep_alive((TCPsocket) idEvent);
						NbSleep = elapse / portion;

					} else if (obj instanceof CPage) {
						// nothing to do for a page
					} else if (obj instanceof service_diffusion) {
						service_diffusion t = (service_diffusion) obj;
						res = t.clean_up(idEvent);
						System.out.println("ThreadFunction: valeur NbSleep " + NbSleep2);
					} else if (obj instanceof whisp) {
						whisp t = (whisp) obj;
						t.thread_whisp();
						res = 0;
					} else {
						res = -1;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					res = -1;
					System.out.println("cthreadtimer exception");
				}

				if (res == -1) {
					fini = true;
				}
			}
		} while (!fini);
	}


	/**
	 * The interrupt breaks Thread.sleep in ThreadFunction, which then returns; join waits for that
	 * before the references are cleared.
	 */
	void delete() {
		try {
			if (t != null && t.isAlive()) {
				try {
					t.interrupt();
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}
				t = null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		idEvent = null;
		proc = null;
		isActive = false;
	}

	private int askforstop_thread(CThreadTimer t, int server_connexion_handle) {
		t.isActive=false;
		return 2;
	}

	@Override
	public void run() {
		ThreadFunction();
		t = null;
		threadHandle = 0;
		isActive = false;
	}

}
