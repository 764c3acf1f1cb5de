/*
 * Keeps an image bitmap and a table of companion entries, with loading and saving done through
 * native methods. Each entry carries an Index name, a Behavior (zone or view context), a mask
 * colour or rectangle, and drawing colours. get_ID turns a touch point into a selected entry,
 * either by matching the datamask colour under the point or by intersecting a small square with
 * entry rectangles; highlightID selects by name instead. The selection fields these set drive
 * updateRect and updateViewcontext, which draw on a Canvas. Bitmaps are released by clearBitmap or
 * finalize.
 */
package com.zallator.whisplib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

public class imageWhisp 
{
	/**
	 * Half the side of the square tested around a touch point when there is no mask; 5 gives a 10
	 * by 10 pixel square.
	 */
	public static int offset_input = 5;

	/**
	 * These pen settings are static and non-final, so changing one affects frame drawing in every
	 * instance.
	 */
	public static int PEN_VC_SIZE =3; //taille en pixel du pinceau
	//couleurs
	public static  int PEN_VC_RED =128;
	public static  int PEN_VC_GREEN =0;
	public static  int PEN_VC_BLUE =0;
	//alpha
	public static  int PEN_VC_ALPHA =255;
	
	int type_file;
	int Width;
	int Height;
	
	int sizeBitmap;
	imageWhisp()
	{
		Width =0;
		Height = 0;
		
		hasMask = false; // défini s'il y a un masque associé au viewcontext.
		this.filename = "";
		this.errorType = 0;
		this.ref =0;
		this.nbEntries = 0;
		tab_compagnon = null;
		this.curr_selection = -1;
		this.curr_selection_vc = -1;
		
		this.last_curr_selection=-1;
		this.last_curr_selection_vc = -1;
	}

	@Override
	protected void finalize()
	{
		if (databyte != null)
			databyte.recycle();
		if (hasMask)
		{
			if (datamask != null)
				datamask.recycle();
			if (maskselection != null)
				maskselection.recycle();
		}
		if (nbEntries > 0)
		{
			xmlCompagnon = null;
			tab_compagnon = null;
			curr_selection_id = null;
		}
	}

	 void clearBitmap()
	 {
		 if (databyte != null)
		 databyte.recycle();
		 databyte = null;
		 if (hasMask)
		 {
			 if (datamask != null)
				 datamask.recycle();
			 datamask = null;
			 if (maskselection != null)
				 maskselection.recycle();
			 maskselection = null;
		 }
	 }

	 /**
	  * nbEntries must be set before this call, and the new array replaces any earlier table.
	  */
	 compagnon[] createTabCompagnon()
	 {
		 tab_compagnon = new compagnon[nbEntries];
		 for (int i = 0; i < nbEntries; i++)
			 tab_compagnon[i] = new compagnon();
		 return tab_compagnon;
	 }

	 int get_Height()
	 {
		 return Height;
	 }

	 int get_Width()
	 {
		 return Width;
	 }

	 public native int load(String fileName);
	 public native int load(String fileName ,byte[] szData , int dwLen, boolean file);
	 public native int save(String filename,byte[] szData,int dwLen);
	 public boolean buildBitmap()
	 {
		 return false;
	 }
	 public void drawRect(Canvas g)
	 {
	 }
	 public int getSize()
	{
		 return 0;
	}
	
	String filename;  //  nom du fichier
	int errorType; // type de l'erreur.
	int ref;
	/**
	 * Codes compared against each entry's Behavior field.
	 */
	int BEHAVIOR_ZONE = 0;
	int BEHAVIOR_VC = 1;

	
	Bitmap databyte;
	int nbEntries;   // nombre d'entrées utiles dans le tableau des entrées.
	boolean hasMask; // défini s'il y a un masque associé au viewcontext.
	 /**
	  * Index of the selected zone entry, or -1. last_curr_selection keeps the last zone found by
	  * get_ID and is returned when a touch hits no zone colour.
	  */
	 int curr_selection;
	 int curr_selection_type;
	 int curr_behavior;
	  int curr_selection_vc;
	  int curr_selection_color;
	  String curr_selection_id;
	  
	 int	 last_curr_selection;
	  int last_curr_selection_vc;
	  
	  
	  
	 //Masque interactif
	 Bitmap datamask;
	  compagnon tab_compagnon[]; // tableau contenant les infos générales des compagnons.

	  Bitmap maskselection;
	 String xmlCompagnon;
	
	 public native void getselectionmask(int zone_color,int paint_color);
	 
	 /**
	  * Asks native code for a selection mask of the current zone, passing its BackColor reduced to
	  * the 24 RGB bits and red as the paint colour; returns false when nothing is selected.
	  */
	 public boolean get_selection_mask()
		{      // int * format (:24:color) + (:8:alpha)
			if (curr_selection != -1)
			{
				getselectionmask (tab_compagnon[curr_selection].BackColor  & 0xffffff, Color.RED);	
				return true;
			}
			return false;
		}
	 /**
	  * True only when the native load returns 1.
	  */
	 public boolean reload_image_whisp()
	 {
		 if (load(filename) == 1)
			 return true;
		 return false;
	 }
	 /**
	  * Records tfilename and loads it by name, returning true only for a native result of 1.
	  */
	 public boolean load_image_whisp(String tfilename,byte[] szData, int dwLen,boolean file)
	 {
		 filename = tfilename;
		 if (load(tfilename) == 1)
		 {
			 return true;
		 }
		 else
		 {
			 return false;
		 }
	 }
	 public boolean save_image(String tfilename,byte[] szData,int dwLen)
	 {
			 if (save(tfilename,szData,dwLen)==1)
			 {
				 return true;
			 }else
			 {
				 return false;
			 }
	 }
	 /**
	  * Unlike the four-argument overload, any native result other than -1 counts as success.
	  */
	 public boolean load_image_whisp(String tfilename)
	 {
		 filename = tfilename;
		 if (load(filename)!=-1)
		 {
			 System.out.println("load_image_whisp fichier OK " + filename);
			 return true;
		 }else
		 {
			 System.out.println("load_image_whisp fichier introuvable " + filename);
			 return false;
		 }
	 }		
		/**
		 * With a mask, the point must lie inside datamask. Its RGB value, ignoring alpha, is
		 * matched against each entry's BackColor, and the first match becomes the selection. A
		 * pixel of 0 or an unmatched colour returns last_curr_selection and leaves the selection
		 * as it was. After a match, the first entry counted from 0 with the same Index and
		 * view-context behaviour becomes curr_selection_vc, or it is -1 if there is none.
		 */
		public int get_ID(int x,int y)
		{
			if (hasMask)
			{
				int r=0;
				int g=0;
				int b=0;
				
				int pix = datamask.getPixel(x, y);
				r = (pix & 0xff0000)>>16;
				g = (pix & 0xff00)>>8;;
				b=  pix & 0xff;
				int n=0;

				if (pix == 0)
				{
					return last_curr_selection;
				}
						
				for (int i=0;i < nbEntries;i++)
				{
					int bc = tab_compagnon[i].BackColor;
					if (r == ((bc & 0xff0000)>>16))
						if (g == ((bc & 0xff00)>>8))
							if (b == ((bc & 0xff)))
							{
								curr_selection = i;
								curr_selection_id = tab_compagnon[i].Index;
								curr_behavior = tab_compagnon[i].Behavior;
								n=0;
								curr_selection_vc = -1;
								last_curr_selection=curr_selection;

								//cherche si viewcontext
								do
								{
									if (curr_selection_id.equals(tab_compagnon[n].Index))
									{
										if (tab_compagnon[n].Behavior == BEHAVIOR_VC)
										{
											curr_selection_vc = n;
											curr_selection_id = tab_compagnon[n].Index;
											this.last_curr_selection_vc = curr_selection_vc;
											break;
										}
									}
									n++;
								}while (n < nbEntries);

								return i;
							}
							
				}
				return last_curr_selection;
			}else
			{
				// Without a mask, a square of side 2 * offset_input around the point is tested
				// against each entry's mask rectangle, and the first zone entry hit wins and picks
				// its view context as above. Only when no zone is hit is the first view-context
				// entry hit returned, which sets curr_selection_vc but not curr_selection; no hit
				// returns -1. Example: touch (100, 50) tests Rect(95, 45, 105, 55).
				int tp = imageWhisp.offset_input;
			
				Rect r1= new Rect(x-tp,y-tp,x+tp,y+tp);
				int i = 0;
				while (i<nbEntries)
				{
					CRect t1 = tab_compagnon[i].mask;	
					Rect r2= new Rect(t1.left,t1.top,t1.right,t1.bottom);
					if (Rect.intersects(r2,r1))
					{
						if (tab_compagnon[i].Behavior == BEHAVIOR_ZONE)
						{
							curr_selection = i;
							curr_selection_id = tab_compagnon[i].Index;
							curr_behavior = tab_compagnon[i].Behavior;
							//cherche si viewcontext
							int n = 0;
							curr_selection_vc = -1;
							this.last_curr_selection=curr_selection;
							do
							{
								if (curr_selection_id.equals(tab_compagnon[n].Index))
								{
									if (tab_compagnon[n].Behavior == BEHAVIOR_VC)
									{
										curr_selection_vc = n;
										curr_selection_id = tab_compagnon[n].Index;
										this.last_curr_selection_vc = curr_selection_vc; 
										break;
									}
									
								}
								n++;
							}while (n < nbEntries);
							return i;
						}
					}
					i++;
				}

				i = 0;
				while (i<nbEntries)
				{
					CRect t1 = tab_compagnon[i].mask;	
					Rect r2= new Rect(t1.left,t1.top,t1.right,t1.bottom);

					if (Rect.intersects(r2,r1))
					{
						if (tab_compagnon[i].Behavior == this.BEHAVIOR_VC)
						{
							curr_selection_vc = i;
							curr_selection_id = tab_compagnon[i].Index;
							this.last_curr_selection_vc = curr_selection_vc;
							return i;
						}
					}
					i++;
				}
			}
			return -1;
		}
		  public int get_selection_vc()
		  {
			  return curr_selection_vc;
		  }
		  /**
		   * Draws a dashed frame (10 on, 20 off, with width and colour from the PEN_VC values) for
		   * every view-context entry from curr_selection_vc onward whose Index equals
		   * curr_selection_id.
		   */
		  public void updateViewcontext(Canvas g)
		  {
			  
				if (nbEntries == 0)
					return ;
				
				if (get_selection_vc() == -1) //-1  = pas de VC sur la selection
				{
					return ;
				}
				Paint p=new Paint();
				p.setColor(Color.argb(PEN_VC_ALPHA, PEN_VC_RED, PEN_VC_GREEN, PEN_VC_BLUE));
				p.setStrokeWidth(PEN_VC_SIZE);
				p.setStyle(Paint.Style.STROKE);

				p.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));												
				CRect tmp = null;
				int i = curr_selection_vc;
				for (;i<nbEntries ;i++)
				{
					if (tab_compagnon[i].Index.equals(curr_selection_id) && ( tab_compagnon[i].Behavior==BEHAVIOR_VC))
					{
						 tmp = tab_compagnon[i].Viewcontext;
						 g.drawRect(tmp.left, tmp.top, tmp.left + tmp.getWidth(), tmp.top + tmp.getHeight(), p);							                                          
					}
				}

		  }
		  /**
		   * Fills, in that entry's ForeColor, the mask rectangle of every zone entry from
		   * curr_selection onward whose Index equals curr_selection_id.
		   */
		  public void updateRect(Canvas g)
			{
				
				if (nbEntries == 0) return;
				if (curr_selection == -1) return;

				Paint pen = new Paint();
				pen.setStrokeWidth(PEN_VC_SIZE);
				pen.setStyle(Paint.Style.FILL_AND_STROKE);
				
				CRect tmp = null ;
				int i = curr_selection;
				for (;i<nbEntries ;i++)
				{
					if (tab_compagnon[i].Index.equals(curr_selection_id) && (tab_compagnon[i].Behavior == BEHAVIOR_ZONE))
					{
						pen.setColor(tab_compagnon[i].ForeColor);
						tmp = tab_compagnon[i].mask;
						g.drawRect(tmp.left, tmp.top, tmp.left + tmp.getWidth(), tmp.top + tmp.getHeight(), pen);
					}
				}
			}
		 
		  /**
		   * Clears the selection, then sets curr_selection to the first zone entry named idname
		   * and curr_selection_vc to the first view-context entry with that name. Either stays -1
		   * when nothing matches, and the id stays empty only when both searches miss. The early
		   * return keeps the do-while loops from reading an empty table.
		   */
		  void highlightID( String idname) 
		  { 
			    
				if (nbEntries==0) return;
					
				int i = 0;
				curr_selection_id = "";
				curr_selection = -1;
				curr_selection_vc = -1;
				do
				{
					if (tab_compagnon[i].Index.equals(idname) && (tab_compagnon[i].Behavior == BEHAVIOR_ZONE))
					{                  
						curr_selection_id = idname;
						curr_selection = i;
						break;
					}
					i+=1;
				}while (i<nbEntries) ;

				i = 0;
				do
				{
					if (tab_compagnon[i].Index.equals(idname) && (tab_compagnon[i].Behavior == BEHAVIOR_VC))
					{                  
						curr_selection_id = idname;
						curr_selection_vc = i;
						break;
					}

					i+=1;
				}while (i<nbEntries);
			}
		/**
		 * Stores i as given and returns false only when the table is empty.
		 */
		public boolean set_curr_selection(int i)
		  {  
			  if (nbEntries ==0)
				  return false;
			  curr_selection = i;
			   return true;
		  }
		  /**
		   * Returns the Index of entry i, or an empty string when i is outside 0..nbEntries-1 or
		   * the table is empty.
		   */
		  String get_TEXTID_Index(int i) 
		  {
				if (nbEntries == 0) return "";
			          
				if ((i >= 0) && (i<nbEntries))
					{
						return tab_compagnon[i].Index;
					}
				return "";
			}
		  
		  public native static void SetPath(String szPath);
}
