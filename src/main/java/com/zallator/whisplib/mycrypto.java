package com.zallator.whisplib;

import java.security.SecureRandom;
import java.util.Random;

public class mycrypto {
    
	byte[] l_key;
	int lg_key;
    static final int BLOCK_SIZE_DATA = 1000;
    static final int BUFFER_SIZE_CRYPT = (BLOCK_SIZE_DATA + 8);
    
    mycrypto() {  }
    
    void InitCrypto()
    {
        lg_key=256;
 
        l_key=new byte[lg_key];

        for(int i=0;i<lg_key;i++){
        	l_key[i]=(byte) i;
        }
    }

    
    /** 
     * Cryptage ou Decryptage de trame
     * m_data   est le buffer d'entrée
     */
	byte[] Crypt(byte[] m_data,byte[] key) throws Exception
	{
		int    n,i,t,u,r,j;
		
		// s et k serons de la taille de la clef
		int     lb_key  = key.length;
		int     lb_Data = m_data.length;
		
		byte    s[] = new byte[ lb_key ];
		byte    k[] = new byte[ lb_key ];
		
		
		String defaultkey="DEFAULT_CRYPT_KEY_PLACEHOLDER";
		
		byte[] default1key = defaultkey.getBytes();
		
		int lendef=default1key.length;
		if (lb_key == 0){
			for(j=0;j<lendef;){
				for(i=0;i<lendef && j<lendef;i++,j++){
					k[j] = default1key[i];
				}
			}
		}
		else{
			for(j=0;j<lb_key;){
				for(i=0;i<lb_key && j<lb_key;i++,j++){
					k[j] = key[i];
				}
			}
		}
		
		// generation de la table a partir de la clef
		for (i = 0; i < lb_key; i++){
			s[i] = (byte) i;
		}
		
		j = 0;
		
		for (i = 0; i < lb_key; i++) {
			
			j = Math.abs( j + s[i] + k[i]) % lb_key;
			t = s[j];
			s[j] = s[i];
			s[i] = (byte) t;
			
		}
		
		
		// generation du flux applique a chaque octet de m_data
		i = j = 0;
		
		int donne_min = generique.donne_min(lb_key,lb_Data);
		
		for (n = 0; n < lb_Data; n++) {
			
			i = (i + 1) % donne_min;
			
			j = Math.abs( j + s[i]) % donne_min;
			
			t  = s[i];
			s[i] = s[j];
			s[j] = (byte) t;
			u = Math.abs( s[i] + s[j]) % donne_min;
			r = s[u] ^ m_data[n];  // for decoding : r = s[u] ^ data[n]
			// for coding   : data[n] = r
			m_data[n] = (byte) r;
			
		}
		
		return ( m_data );
	}
	
	
	byte[] ExportKey(byte[] data,int lg)
	{
		byte[] cle = generique.init_byte_array(data, lg);

		// on remplie l'octet de cle commme si c'etait du hexadécimal
		int i;
		String text_hex =  "0123456789ABCDEF";
		char[] valeur_hex = text_hex.toCharArray(); 

		Random ranm = new SecureRandom();       
		int nombre_alea= 0;
		for(i=0;i<lg;i++) {
			nombre_alea = ranm.nextInt();
			nombre_alea = Math.abs(nombre_alea % 16);
			cle[i]=(byte) valeur_hex[nombre_alea];
		}
		l_key = cle;
		lg_key=l_key.length;
		return cle;
	}

	void ImportKey(byte[] cle)
	{
		l_key = cle;
		lg_key=l_key.length;
	}
	
	
	byte[] Encrypt(byte[] data)
	{    
		try {
				return Crypt(data, l_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	byte[] Decrypt(byte[] data)
	{  
		try {
				return Crypt(data, l_key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}

}
