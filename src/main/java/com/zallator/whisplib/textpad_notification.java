/*
 * Converts text pad notifications to and from colon-separated strings in two layouts chosen by
 * Type. The multi-files layout has 6 fields: source, body, visible, action, sender id and
 * parameter. The alpha-indirect layout has 10, adding width and height percentages and fore and
 * back colours after the visible flag. Flags are "1" or "0", and Id is never part of the string.
 */
package com.zallator.whisplib;

public class textpad_notification
{

         public String Source;
         public int Id;
         public int Type;
         public boolean Visible;
         public boolean Action;
         public int SenderId;
         public String Parameter;

         public String Body;      
         public int WidthPurcentage;
         public int HeightPurcentage;
         public String ForeColor;
         public String BackColor;
         public int TypeAction;

         boolean error;

         public textpad_notification(String notif,Integer Type)
        {
            init();
            if (notif.length()==0)
            {
                error = true;
                return;
            }

	         // An empty string or any other type sets error, but a wrong field count only returns
	         // and leaves the init defaults with error still false.
	         if (Type!=CGEdit.TYPE_MULTI_FILES && Type!=CGEdit.TYPE_ALPHA_INDIRECT)
	         {
		         error = true;
		         return;
	         }

            this.Type=Type;
            if (Type==CGEdit.TYPE_MULTI_FILES)
            {
                String args[]=notif.split(":");
                if(args.length!=6)return;

                Source=args[0];
                Body=args[1];
                Visible=args[2].equals("1");
                Action=args[3].equals("1");
                // parseInt throws NumberFormatException on a non-numeric sender id.
                SenderId=Integer.parseInt(args[4]);
                Parameter=args[5];
            }
            else
            {
			 String args[]=notif.split(":");
			 if(args.length!=10)return;
			 Source=args[0];
			 Body=args[1];
			 Visible=args[2].equals("1");
			 // Percentages are capped at 100 but have no lower bound.
			 WidthPurcentage=Math.min(Integer.parseInt(args[3]),100);
			 HeightPurcentage=Math.min(Integer.parseInt(args[4]),100);
			 ForeColor=args[5];
			 BackColor=args[6];
			 Action=args[7].equals("1");
			 SenderId=Integer.parseInt(args[8]);
			 Parameter=args[9];
		    }
        }

        public textpad_notification()
        {
            init();
        }

        void init()
        {
	        Source = "";
	        Id=-1;
	        Type=0;
	        Visible = false;
	        Action = false;
	        SenderId=-1;
	        Parameter="";
	        Body="";
	        WidthPurcentage=100;
	        HeightPurcentage=100;
	        ForeColor="";
	        BackColor="";
	        error=false;
        }

        String buildString()
        {
            String notif;
		    if (Type==CGEdit.TYPE_ALPHA_INDIRECT)
		    {
			    notif = Source+":";
			    notif+=Body;
			    notif+=":";
			    if (Visible) notif+="1";
			    else notif+="0";
			    notif+=":";
			    notif+=String.valueOf(WidthPurcentage);
			    notif+=":";
			    notif+=String.valueOf(HeightPurcentage);
			    notif+=":";
			    notif+=ForeColor;
			    notif+=":";
			    notif+=BackColor;
			    notif+=":";
		    }
            else
            {
                notif = Source+":";
                // Body is padded only in this layout; the alpha-indirect branch writes it as it
                // is.
                if (Body.length()==0) Body=" ";
                notif+=Body;
                notif+=":";
                if (Visible) notif+="1";
                else notif+="0";
                notif+=":";
            }

            if (Action) notif+="1";
            else notif+="0";
            notif+=":";
            notif+=String.valueOf(SenderId);
            notif+=":";
            // An empty parameter would be the last field, and split drops trailing empty strings,
            // so "s:b:1:0:5::" would give 5 parts and fail the 6-field check; a space keeps the
            // count.
            if (Parameter.length()==0) Parameter=" ";
            notif+=Parameter;
            notif+=":";
            return notif;
        }
}
