/*
 * Holds screen-wide static state, such as size, scroll offsets and key codes, and forwards canvas
 * actions to the shared CHandler and whisp. Navigation calls go to CHandler.PtHandler through
 * GetHandler. Exiting stops reception before leaving through MenuManager. An inactivity check
 * compares elapsed time with CHandler.InactivityTimeout. One instance is shared through SetCanvas
 * and GetCanvas.
 */
package com.zallator.whisplib;

import android.graphics.PointF;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class my_canvas
{
	// generic 
	static final int VK_HOME = 3;
	static final int VK_END = 2;

	static public int hauteur;
	static public int largeur;
	
	static public final int VK_LEFT = -3;
	static public final int VK_RIGHT = -4;
	static public	final int  VK_UP  = -1;
	static public  final int VK_DOWN = -2;
	static public	int VK_BACK = -8;
	static public	final int VK_DELETE = 4;
	static public final int VK_RETURN = -5;

	static public int scrollX = 0;
	static public int scrollY = 0;
	static int dd = 1;
	static int temps_old = (int) System.currentTimeMillis();
	
	boolean flag = false;

	protected int LEFT_SOFTKEY_CODE = -6;
	protected int RIGHT_SOFTKEY_CODE = -7;


	static public int width_fond;
	static public int height_fond;

	boolean fire_button;

	boolean init_client      = false;

	PointF point = new PointF();
	Lock l = new ReentrantLock();
	   
	// variables pour connaitre la taille de l'ecran (prise en compte de la barre du haut)
	int hauteur_disponible_ecran = 0;
	int largeur_disponible_ecran = 0;
	int barre_haut = 0;
	float scaleDensity = 1.0f;

	static int hauteur_max_display_offset = 5;

	protected void keyReleased(int keyCode)
	{
	}

	/**
	 * Returns true for any of five key codes treated as rightward input; isLeft below does the
	 * same with its own five codes.
	 */
	public boolean isRight(int keyCode)
	{
		if ( keyCode == -203 || keyCode == -22 ||  keyCode == -7 || keyCode == 10 || keyCode == 22) {// si c'est une touche vers la droit du clavier  
			return true;
		}
		else {
			return false;
		}
	}
	public boolean isLeft(int keyCode)
	{
		if ( keyCode == -202 || keyCode == -21 ||  keyCode == -6 || keyCode == 9 || keyCode == 21) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public my_canvas()
	{
		generique.init_float();
	}
	/**
	 * Shared instance, null until SetCanvas is called.
	 */
	public static my_canvas PtCanvas;
	public static my_canvas GetCanvas(){
		return PtCanvas;
	}
	public static void SetCanvas(my_canvas ptcanvas){
		PtCanvas = ptcanvas;
	}

	/**
	 * Reception is stopped at most once, because the stop_reception flag guards repeat calls.
	 * StopReceptionCE runs only if whisp.start_receive is set, and an interruption is printed
	 * before exit continues.
	 */
	public void exitGUI()
	{
		if ( CHandler.stop_reception == false) {
	    	  CHandler.stop_reception = true;
	    	  if ( whisp.start_receive == true) {
		    	  try {
					this.GetHandler().StopReceptionCE(false);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	  }
		}

		    MenuManager.ExitWhisp();
	}

	/**
	 * The info argument is ignored; each call just runs whisp.HandleMessage.
	 */
	public void Invalidate(String info)
	{
		whisp.HandleMessage();
	}

	public CHandler GetHandler(){
		return CHandler.PtHandler;
	}

	void OnMainPage()
	{
		GetHandler().GotoHomePage(); 	// rappel de la page principale
	}

	void OnHistoryLeft()
	{
		GetHandler().PreviousPage(0);
	}
	void OnHistoryRight()
	{
		GetHandler().NextPage(0);
	}

	void delete()
	{
	}

	public void donne_taille_disponible_ecran()
	{
	}

	static public boolean GetInactivityTimeout()
	{
		long temps;

		// Both times are cast to int before subtracting, so this gives the milliseconds elapsed
		// since temps_old. A value equal to the timeout still counts as not timed out.
		temps = (int) System.currentTimeMillis()  - temps_old;

		if (temps > CHandler.InactivityTimeout){
			return true;
		}
		else {
			return false;
		}
	}
}
