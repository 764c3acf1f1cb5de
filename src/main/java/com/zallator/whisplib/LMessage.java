/*
 * Builds a table of 45 messages, each holding its own index plus a French text and an English
 * text. The table is static but is filled by the instance constructor. So at least one LMessage
 * must be constructed before LoadString is called, or every slot is still null and the lookup
 * throws NullPointerException. Each new LMessage overwrites all 45 slots with fresh msg objects.
 */
package com.zallator.whisplib;

public class LMessage {
	/**
	 * Static count, separate from the message table; nothing in this class reads it.
	 */
	public static int nb_WhispHotKeys=3;
	/**
	 * Sized to match nb_WhispMessages; valid indexes run from 0 to 44.
	 */
	public static msg[] WhispMessage=new msg[45];
	/**
	 * Instance field that repeats the array length; it is not tied to the array, so resizing one
	 * means editing both.
	 */
	public int nb_WhispMessages=45;
	public LMessage() {
		// The first constructor argument equals the array slot, so each msg knows its own
		// position. This entry's second text is empty.
		WhispMessage[0]=new msg(0,"Erreur ouverture fichier\n","");
		WhispMessage[1]=new msg(1,"Erreur ouverture fichier\n","Error opening file\n");
		WhispMessage[2]=new msg(2,"Service indisponible\n","No site available");
		WhispMessage[3]=new msg(3,"Délai dépassé!\nVoulez-vous réessayer?","Time Out : Do you want to retry");
		// Same texts as entry 11, so either index gives the same message.
		WhispMessage[4]=new msg(4,"Connexion en cours...\n","Connecting ...");
		WhispMessage[5]=new msg(5,"Fichiers en cours de chargement.\nVoulez-vous arreter le chargement?","You have download file in progress. Do you want to stop the transfer?");
		// The English text holds a %s placeholder, while the French text does not, so a caller
		// that fills placeholders gets different results per text.
		WhispMessage[6]=new msg(6,"Site re\u00e7u\n","Site %s received");
		WhispMessage[7]=new msg(7,"Vous devez entrer\nune valeur num\u00e9rique!","You must enter a numeric value !");
		WhispMessage[8]=new msg(8,"Sauvegarder fichier d'erreur\n","Save Error File");
		WhispMessage[9]=new msg(9,"Error File (*.txt)|*.txt||\n","Error File (*.txt)|*.txt||");
		WhispMessage[10]=new msg(10,"************* Rapport d'erreur\n","************* Error Report for Site ");
 		WhispMessage[11]=new msg(11,"Connexion en cours...\n","Connecting ...");
		WhispMessage[12]=new msg(12,"Chargement en cours...\n","Loading in progress ...");
		WhispMessage[13]=new msg(13,"Site xml (*.bbx)|*.bbx||\n","Site xml (*.bbx)|*.bbx||");
		WhispMessage[14]=new msg(14,"Mise \u00e0 jour en cours\n","Update site in progress ...");
		WhispMessage[15]=new msg(15,"Erreur d'inscription\n","Subscribing Error!\nRetry later");
		WhispMessage[16]=new msg(16,"Service inaccessible\n","Service unreachable Error!\nRetry later");
		WhispMessage[17]=new msg(17,"fonctionnalit\u00e9 non disponible\nsur le terminal\n","Service none available on your terminal");
		WhispMessage[18]=new msg(18,"Erreur d'envoi SMS\n","SMS send error");
		WhispMessage[19]=new msg(19,"Erreur de connexion:\nserveur non disponible\n","Connexion error : server unavailable");
		WhispMessage[20]=new msg(20,"Erreur de connexion réseau!\nveuillez ressayer ultérieurement\n","Network interface error!\nCheck your configuration and retry later");
		WhispMessage[21]=new msg(21,"Connexion arr\u00e9t\u00e9e par le serveur\n","Communication was aborted by the server. Stop the current session and Retry later!");
	    WhispMessage[22]=new msg(22,"Vous avez \u00e9t\u00e9 d\u00e9connect\u00e9!\nR\u00e9essayer ult\u00e9rieurement\n","You are disconnected.\nStop the current session and Retry!");
	    WhispMessage[23]=new msg(23,"Chargement en cours!\nR\u00e9essayez ult\u00e9rieurement\n","Loading site in progress. Retry later!");
	    WhispMessage[24]=new msg(24,"Erreur format fichier!\n","File format error!");
		WhispMessage[25]=new msg(25,"Vous avez \u00e9t\u00e9 d\u00e9connect\u00e9!\nR\u00e9essayer ult\u00e9rieurement\n","You are disconnected\non Inactivity timeout!");
		WhispMessage[26]=new msg(26,"\n","Open an existing Site file");
		WhispMessage[27]=new msg(27,"Page non disponible\n","Page unavailable");
		WhispMessage[28]=new msg(28,"Arr\u00eat...\n","Stop ...");
		WhispMessage[29]=new msg(29,"V\u00e9rifiez votre adresse\n","Check your address !");
		// The range inside the French text (0..65535) is the range of an unsigned 16-bit value.
		WhispMessage[30]=new msg(30,"Vous devez entrer \nune valeur num\u00e9rique (0..65535)\n","You must enter a numeric value (0..65536) !");
		WhispMessage[31]=new msg(31,"Fichier site erreur \u00e9criture\n","Site file %s write data failed");
		WhispMessage[32]=new msg(32,"Fichier site erreur taille fichier\n","Site file %s file size");
		WhispMessage[33]=new msg(33,"Fichier site erreur lecture\n","Site file %s read data");
		WhispMessage[34]=new msg(34,"Fichier site erreur identifiant vide\n","Site file %s null identifier");
		WhispMessage[35]=new msg(35,"Ajout service %s fichier,\nexiste d\u00e9j\u00e0!\n","Add service %s file %s still exist");
		WhispMessage[36]=new msg(36,"Service\n","Service %s Serprocess file %s  does not exist");
		// The English text expects two %d values in order, declared then counted.
		WhispMessage[37]=new msg(37,"Erreur nombre de services\n: d\u00e9clar\u00e9s, pr\u00e9sents\n","Bad number of services: declared %d, counted %d");
		WhispMessage[38]=new msg(38,"Fichier service erreur taille\n","Service file %s file size");
		WhispMessage[39]=new msg(39,"Fichier service erreur lecture\n","Service file %s read data");
		WhispMessage[40]=new msg(40,"Fichier service identifiant vide\n","Service file %s null identifiant");
		WhispMessage[41]=new msg(41,"Fichier service\nerreur lecture objet\n","Service file %s read object %s");
		// The English text takes three values in order: a page string, then two integers.
		WhispMessage[42]=new msg(42,"Erreur nombre d'objets dans la page :\nd\u00e9clar\u00e9s, pr\u00e9sents\n","Bad number of Objects in page %s : declared %d, counted %d");
	    WhispMessage[43]=new msg(43,"Erreur nombre de pages d\u00e9clar\u00e9s,\npr\u00e9sents\n","Bad number of pages : declared %d, counted %d");
		WhispMessage[44]=new msg(44,"Fichier service, erreur \u00e9criture\n","Service file %s write data failed");
	}
	/**
	 * Returns the CMessage field of the msg at that index. An index outside 0..44 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String LoadString(int index)
	{
	  return(WhispMessage[index].CMessage);	
	}
}
