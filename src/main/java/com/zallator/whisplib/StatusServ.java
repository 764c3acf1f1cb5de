package com.zallator.whisplib;

public class StatusServ
{
	public services Serv = null; //Contient l'url et le numéro du Alt courant pour le service
	public boolean PageCompleted[] = null; //Il y a abonnement au service () 1 abonnement par appel de webplayer
	public boolean Status = false;
	/**
	 * Page indexes for PageCompleted must stay within 0 to 99.
	 */
	static final int MAXPAGE = 100;
	StatusServ() 
	{
		PageCompleted = new boolean[MAXPAGE];
		// A fresh service entry is created for every status.
		Serv = new services(true);
		Status = false;

	}
}
