package com.zallator.whisplib;

public class new_cache {
	
	boolean new_file;
	String GUID;
	String StrVersion;
	byte[] version=new byte[32];
	boolean diff;
	
	
	public new_cache() {
	}
	
	new_cache( String site_guid )
	{
		byte ptguid[] = new byte[32];
		byte pt_buff[];
		
		System.arraycopy(site_guid.getBytes(), 0, ptguid, 0, 32);
		
		GUID = new String( ptguid );
  
		try {
		
			pt_buff = RMS.getRmsValue_pld(GUID + ".ver");
			
			if (pt_buff == null){
				new_file = true;
				StrVersion = new String("");
				diff = false;
			}
			else {
				new_file = false;
				StrVersion  = new String( pt_buff );
				
				pt_buff = RMS.getRmsValue_pld(GUID + ".differentiel");
				
				if (pt_buff != null){
					if (pt_buff[0] == 1) {
						diff = true;    
					}
					else {
						diff = false;
					}
				}
				else {
					diff = false;
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();

			// erreur grave => on supprime tout
			// On supprime les donnes cache du service
			RMS.deleteRms(GUID + ".ver");
			RMS.deleteRms(GUID + ".differentiel");
			RMS.deleteRms(GUID + ".diff");
			RMS.deleteRms(GUID + ".hnd");

			new_file = true;
			StrVersion = "";
			diff = false;
			return;
		}
	}  

	/**
	 * Creation du cache session : sauve le service, la version et le mode differentiel
	 */
	void create_cache(service_diffusion BB,CHandler Handler)
	{
		
	    
    	
		try {
			BB.save(GUID + ".diff");
		}
		catch (Exception e) {
			e.printStackTrace();

			// on a eu un gros probleme. on supprime le cache completement
			RMS.deleteRms(GUID + ".ver");
			new_file=true;
			StrVersion = "";
			diff = false;
			return ;

		}

		// les fichiers sont sauves, on sauve le dernier numero de version
		// si une erreur de sauvegarde etait intervenue, on sortait par erreur avant
		RMS.saveRmsValue_old(GUID + ".ver", version);

		if (BB.BB_site.get_differential_period() != 0)
			diff = true;
		else
			diff = false;
	    
		// sauvegarde si on diffuse de modu ou de manière statique
		byte[] bByte = new byte[1];
		if (diff){
			bByte[0] = 1;
		}
		else {
			bByte[0] = 0;
		}
		RMS.saveRmsValue_old(GUID + ".differentiel", bByte);
	}

	// charge le hnd et le service sauves
	int load_cache(service_diffusion BB,CHandler Handler)
	{
		
		int erreur;
			
		System.out.println("debut load_cache");

		try {
			
			// on charge le dernier handler
			erreur = Handler.load( GUID + ".hnd");

			if (erreur == -1) {
				RMS.deleteRms(GUID + ".ver");
				RMS.deleteRms(GUID + ".differentiel");
				RMS.deleteRms(GUID + ".diff");
				RMS.deleteRms(GUID + ".hnd");
				new_file = true;
				StrVersion = "";
				diff = false;
				return -1;
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
			// le cache hnd est foireux
			RMS.deleteRms(GUID + ".ver");
			RMS.deleteRms(GUID + ".differentiel");
			RMS.deleteRms(GUID + ".diff");
			RMS.deleteRms(GUID + ".hnd");
			new_file = true;
			StrVersion = "";
			diff = false;
			return -1;
		}

		// on charge la suite
		try {
		  
			erreur = BB.load(GUID + ".diff");

			if (erreur == -1) {
				RMS.deleteRms(GUID + ".ver");
				RMS.deleteRms(GUID + ".differentiel");
				RMS.deleteRms(GUID + ".diff");
				RMS.deleteRms(GUID + ".hnd");
				new_file = true;
				StrVersion = "";
				diff = false;
				return -1;
			}
		}
		catch (Exception e){
			e.printStackTrace();

			// on a un cache de session incorrect alors on supprime tout
			// On supprime les donnes cache du service
			RMS.deleteRms(GUID + ".ver");
			RMS.deleteRms(GUID + ".differentiel");
			RMS.deleteRms(GUID + ".diff");
			RMS.deleteRms(GUID + ".hnd");

			new_file = true;
			StrVersion = "";
			diff = false;
			
			return -1;
		}

		System.out.println("fin load_cache");

		return 0;
	}
  
	void put_version(byte[] key_version){
		StrVersion = new String(key_version);
		System.arraycopy(key_version,0 ,version, 0, key_version.length);
	}

	int get_version(byte[] buff)
	{
		
		byte [] pt_buff;
    
		if (StrVersion.length() == 0)
			new_file = false;
		if (buff.length == 0){
			pt_buff = RMS.getRmsValue_pld( GUID + ".ver");
			System.arraycopy(pt_buff,0,version,0, pt_buff.length);
		}

		System.arraycopy(version,0 ,buff, 0, version.length);
		
		if (new_file == false ) {
			return -1;
		}
		else{
			return 0;
		}
	}
  
	boolean compare_version(byte[] version)
	{
		
		String curver = new String(version);
		if (new_file == true)
			return false;

		if ( curver.equals( StrVersion) ) {
			return true;
		}
		else {    
			return false;
		}
	}
  
	boolean newfile()
	{
		return new_file;
	}
  
	void clear_cache()
	{
		new_file = true;
	}
}
