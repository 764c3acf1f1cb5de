package com.zallator.whisplib;

import android.graphics.Bitmap;

public class StatusFile {
	
	Bitmap hbitmap;
	BitmapCE Bitmap = new BitmapCE();
	String FileName = "";
	byte[] 	f_data;//fichier
	boolean Modified; //Pour savoir si on recopie le fichier dans un lien symbolique html ou non
	boolean FileArrived;//Si le fichier à été téléchargé (wget udp vers SC)
	boolean RootServiceFile = false;//True si fichier issu de la racine de l'adresse service hors adresse service
	int lg_data;
        int index;
	
	void delete()
	{
		// This clears the BitmapCE field named Bitmap, not an android.graphics.Bitmap.
		Bitmap = null;
		FileName = "";
		f_data = null;
		lg_data = 0;
		FileArrived=false;

		RootServiceFile=false;
		hbitmap = null;
	}

}
