package com.zallator.whisplib;

import java.util.Vector;

public class page {
	
	Vector<objet>       objets = new Vector<objet>(0, 10);
	private int page_number;
	String ptr_page_name;
    
	int priority;
	int acces_count;
	int LastIndexRequested;
	int max_objet_number;
	int objet_number;
	
	    
	    public page()
	    {
	    	super();
	    	ptr_page_name="";
	    	max_objet_number = 0;
	    	page_number = -1; // par defaut, pas de page
	      
	    }

	    void delete(){
	    	objets.removeAllElements();
	    	objets = null;
	    }
	    
	    void clear_objet(){
	    	objets.removeAllElements();
	    	objet_number = 0;
	    	max_objet_number =0;
	    	acces_count = 0;
	      
	    	LastIndexRequested = 0;
	    }

	    int put_acces_count(int val){
	    	return acces_count += val;
	    }
	    int get_objet_number(){
	    	return objet_number;
	    }
	    int get_max_objet_number(){
	    	return max_objet_number;
	    }
	    void put_max_objet_number(int lg){
	    	max_objet_number = lg;
	    	objets.ensureCapacity(lg);
	    }
	    void put_page_number(int pg_number){
	    	page_number = pg_number;
	    	ptr_page_name = new String("Page"+Integer.toString(pg_number));
	    }
	    int get_page_number(){
	    	return page_number;
	    }
	    void put_page_name(String s){
	    	ptr_page_name = s;
	    }
	    String get_page_name(){
	    	return ptr_page_name;
	    }

	    int put_objet( objet p_objet,boolean append ){
	    	try{
	    		int ident= p_objet.ident;
	    		if (p_objet.page_number != page_number)
	    			return -1;

	    		int idents = objets.size();
	    		int i = 0;
	    		boolean ok=false;

	    		while ((i != idents) && (ok == false))
	    		{
	    			if ((objets.elementAt(i).ident) == ident)
	    				ok = true;
	    			else
	    				i++;
	    		}

	    		if (ok == false)
	    		{
	    			objets.add(p_objet);
	    			objet_number=objet_number+1;
	    			if (objet_number > max_objet_number)	// incremente la taille maximun atteinte de la page
	    				max_objet_number=objet_number; 
	    			return 0;
	    		}

	    		if (append == true) // on veut gardé l'historique du objet
	    		{
	    			String asString = whisp.mergeObject(objets.elementAt(i).ptr_containt, p_objet.ptr_containt); // on fusionne le contenu du nouvel objet avec le vieux objet

		    		objets.elementAt(i).put_containt(asString);
		    		// ne pas changer les flags de messages pour append
	    			return 0;		// le objet existe, on a ajoute le nouveau  objet dans le vieux
	    			
	    		}
	    		objets.setElementAt(p_objet, i);
	    	}
	    	catch (Exception e){

	    		System.out.println("put objet erreur "+e.getMessage());
	    		return -1;
	    	}

	    	if (objet_number > max_objet_number )	// incremente la taille maximun atteinte de la page
	    		max_objet_number=objet_number;

	    	return 0;
	    }

	    void remove_objet(int objet_ident)
	    {
	    	int idents = objets.size();

	    	int i = 0;
	    	boolean ok=false;

	    	while ((i != idents) && (ok == false))
	    	{
	    		if (objets.elementAt(i).get_ident() == objet_ident)
	    			ok = true;
	    		else
	    			i++;
	    	}

	    	if (ok == true){
	    		objets.removeElementAt(i);

	    		objet_number = objet_number - 1;		// decremente le nombre d'objet de la page
	    	}
	    }

    /**
     * remet tous les objets a non demandes.
     */
	void clear_requested()
	{
		int idents = objets.size();

		for (int i = 0; i != idents; i++)
		{
			objets.elementAt(i).requested = false;
		}

		LastIndexRequested = 0;
	}
	
	void get_objet( int objet_ident,objet _objet )
	{
		int idents = objets.size();

		int i = 0;
		boolean ok=false;

		while ((i != idents) && (ok == false))
		{
			if (objets.elementAt(i).get_ident() == objet_ident)
				ok = true;
			else
				i++;
		}

		if (ok == true) // on a le objet_ident
		{
			_objet.put_ident(objets.elementAt(i).get_ident());
			String ptemp;
			ptemp = objets.elementAt(i).get_containt();
			objets.elementAt(i).put_requested();
			_objet.put_containt(ptemp);
			_objet.put_page_number(objets.elementAt(i).get_page_number());
		}
		else {
            _objet.put_ident(-1);
			_objet.put_containt("");
			_objet.put_page_number(-1);
		}
	}

	boolean find_objet( objet p_objet )
	{
		int idents = objets.size();

		int i = 0;
		boolean ok=false;

		while ((i != idents) && (ok == false))
		{
			if (objets.elementAt(i).get_ident() == p_objet.get_ident())
				ok = true;
			else
				i++;
		}

		return ok;
	}

	/**
	 * retourne la priorité de la page
	 */
	int get_priority_page()
	{
		return priority;
	}

	/**
	 * defini la priorité de la page
	 */
	int set_priority_page(int priority)
	{
		this.priority = priority;
		return 0;
	}

	int get_acces_count(){
		return acces_count;
	}
	void reset_acces_count(){
		acces_count = 0;
	}
	

	/**
	 * les objets qui ne sont pas marqués "requested" vont être
	 * le suivant.
	 */
	int get_next_objet( objet _objet) {
		
	// l'index ou l'on a été oblige de s'interompre la dernière fois
	int i = LastIndexRequested;
	
	int idents = objets.size();

	boolean ok=false;

	while ((i != idents) && (ok == false))
	{
		if (objets.elementAt(i).requested == false)
			ok = true;
		else
			i++;
	}

	if (ok == true) // on a le p_objet
	{
		objet t_objet;
		
		t_objet=objets.elementAt(i);

		if (objets == null)
			System.out.println("objets null");

		if (t_objet != null) {
			_objet.ident = t_objet.ident;
			_objet.length = t_objet.length;
			_objet.ptr_containt = t_objet.ptr_containt;
			_objet.page_number = t_objet.page_number;
			
			// le p_objet est envoye donc on ne va plus l'envoyer tant que la page n'a pas subi de modification
			t_objet.requested = true;
			// on remet cet index plus un. donc si on arrive en fin d'index,
			// cela va faire = idents => donc sortie de la fonction
			LastIndexRequested = LastIndexRequested+1;
		}
		return 0;
	}
	else {
		return -1;
	}
}

	void RemoveAll(Vector<objet> VectorObjet){
		if (VectorObjet != null){
			VectorObjet.removeAllElements();
		}
	}

	public void strcpy(byte[] dst,byte[] src)
	{
		System.arraycopy( src, 0, dst, 0, src.length );
	}


	public void strcat(byte[] dst,byte[] src)
	{

		int lendst = dst.length;

		byte[] dstcopy = new byte[lendst];

		System.arraycopy( dst, 0, dstcopy, 0, dst.length );

		int lengst = src.length + lendst;
		dst = new byte[lengst];
		int i;
		for (i =0;i<lendst;i++){
			dst[i]=dstcopy[i];
		}

		for (;lendst<lengst;lendst++){
			dst[lendst]=src[lendst - dstcopy.length];
		}
	}


	public void memcpy(Object ptrDst,Object ptrSrc,int length)
	{
		System.arraycopy(ptrSrc, 0, ptrDst, 0, length );
	}

	int save(byte[] buffer)
	{
		int size;
		byte[] temp;
		int offset = 0;
		objet objet;
		
		System.arraycopy(generique.intToByteArrayBis(page_number), 0, buffer, offset, 4);
		offset += 4;
		System.arraycopy(generique.intToByteArrayBis(max_objet_number), 0, buffer, offset, 4);
		offset += 4;
		System.arraycopy(generique.intToByteArrayBis(objet_number), 0, buffer, offset, 4);
		offset += 4;
		System.arraycopy(generique.intToByteArrayBis(priority), 0, buffer, offset, 4);
		offset += 4;
		System.arraycopy(generique.intToByteArrayBis(acces_count), 0, buffer, offset, 4);
		offset += 4;

		for (int z = 0;z < objet_number;z++){ //les objets;
			objet = objets.elementAt(z);
			System.arraycopy(generique.intToByteArrayBis(objet.ident), 0, buffer, offset, 4);
			offset += 4;
			temp = objet.ptr_containt.getBytes();
			size = temp.length;
			System.arraycopy(generique.intToByteArrayBis(size), 0, buffer, offset, 4);
			offset += 4;
			System.arraycopy(temp,0, buffer, offset, size);
			offset += size;
		}
		return offset;
	}
	public int sizeof(){
		/**
		 * 20 => page_number + max_objet_number + objet_number + priority + acces_count
		 */
		int size = 20 + objet_number * 12;

		for (int i = 0;i < objet_number;i++){
			size += objets.elementAt(i).ptr_containt.getBytes().length;
		}
		return size;
	}

	int load(byte[] buffer,int offset)
	{
		int size;
		objet t_objet;
		int nombre;
		//variable protocole pour récupérer l'entier 
		page_number= ((buffer[offset+2] & 0xFF)<<8) | ((buffer[offset+3] & 0xFF)<<0);
		offset += 4;
		max_objet_number = ((buffer[offset+2] & 0xFF)<<8) | ((buffer[offset+3] & 0xFF)<<0);
		offset += 4;
		nombre = ((buffer[offset+2] & 0xFF)<<8) | ((buffer[offset+3] & 0xFF)<<0);
		offset += 4;
		objet_number = 0;
		priority = ((buffer[offset+2] & 0xFF)<<8) | ((buffer[offset+3] & 0xFF)<<0);
		offset += 4;
		acces_count = ((buffer[offset+2] & 0xFF)<<8) | ((buffer[offset+3] & 0xFF)<<0);
		offset += 4;
		objets.ensureCapacity(nombre);
		for (int i = 0;i<nombre;i++){// les objets

			objets.insertElementAt(new objet(),i);

			int objet_ident = (((buffer[offset+2] & 0xFF)<<8) | ((buffer[offset+3] & 0xFF)<<0));
			offset += 4;
			//on prend toutes les données du tableau dont on a besoin.
			t_objet = objets.elementAt(i);
			t_objet.ident = objet_ident;
			t_objet.page_number = page_number;

			size = ((buffer[offset+2] & 0xFF)<<8) | ((buffer[offset+3] & 0xFF)<<0);
			offset += 4;

			t_objet.ptr_containt = new String(buffer,offset, size);
			offset += size;
			t_objet.length = t_objet.ptr_containt.length();
		}
		objet_number = nombre;

		return offset;
	}


};
