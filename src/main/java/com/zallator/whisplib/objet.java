package com.zallator.whisplib;

import java.io.UnsupportedEncodingException;

public class objet {
	public static int MAX_objet_SIZE = 4096;

	public int length; // lg for the String containt
	public int ident;
	public int page_number;
    public String ptr_containt;
    public int lg_bytes;
	
	public boolean requested; // false =  not requested // true = requested
	
	public objet () {
	}

	public int get_ident()
	{
		return ident;
	}
	
	public int get_length() {
		return length;
	}
	
	public void set_length(int m_length) {
		length = m_length;
	}
	
	public int get_page_number()
	{
		return page_number;
	}

	public objet(byte[] data,int taille){
		int offset = 0;
		length = 0;
		page_number = 0;
		if (taille > 0 && taille <= MAX_objet_SIZE){
		// le numero de page du objet est inital
		while (data[offset] != ',' ){
			page_number = page_number * 10 + (data[offset] - 48); // on est dans des chiffres strings => donc on soustrait 48
			offset += 1;
		}
		offset += 1;
		
		// l'ident de page est maintenant lisible
		ident = 0;
		while (data[offset] != ',' ){
			ident = ident * 10 + (data[offset] - 48); // on est dans des chiffres strings => donc on soustrait 48
			offset += 1;
		}
		offset += 1;
		
		// a ce niveau, il reste le containt du objet
		length = 0;
		lg_bytes = taille - offset;
		try {
			ptr_containt = new String(data,offset,lg_bytes, "UTF-8");
			length = ptr_containt.length();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
	}
		requested = false;
}

	public void put_ident(int m_ident)
	{
		if (m_ident >= -1){
			ident = m_ident;
		}
	}

	public void put_containt(String buffer)
	{
		length = buffer.length();
		if (length >= 0){
// on recopie le contenu du buffer
			ptr_containt = buffer;
		}
	}

	public void put_page_number(int m_page_number)
	{
		if (m_page_number >= -1){
			page_number = m_page_number;
		}
	}
	
	public String get_containt()
	{
		return ptr_containt;
	}
	
	// genere la suite de string servant donc a l'obtention de la trame suivante a recevoir.
	public String export_containt()
	{
	      
        return page_number+","+ident+","+ptr_containt;
	}
	
	public void put_requested(){
		requested = true;
	}
	
	public boolean get_requested(){
		return requested;
	}
	public void clear_requested()
	{
		requested = false;
	}

	public void clear_objet(){
		ptr_containt = "";
	}

	public void memcpy(byte[] dst, byte[] src, int lg){
		System.arraycopy(src, 0, dst, 0, dst.length);		
	}


};
