/*
 * Holds an LMessage and a fixed customization file path; LOADSTRING forwards an id to the static
 * LMessage.LoadString.
 */
package com.zallator.whisplib;

public class messages 
{

		String  WHISPCUSTOMIZATION;
		
		public LMessage	LocalizationMessage;

		public messages()
		{
			LocalizationMessage = new LMessage();
			WHISPCUSTOMIZATION = "\\program files\\clientppc\\WhispCustomization.xml";
			
		}
		

		public String LOADSTRING(int id)
		{
			return LMessage.LoadString(id);			

		}
		
};
