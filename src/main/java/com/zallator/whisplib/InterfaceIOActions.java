/*
 * Keeps one static list of the actions declared in the current page, filled through
 * ResetListActions and AddActionToListActions, and answers queries on it. ListOfActions and
 * ListOfLinkActions return new lists, but the DescAction objects in them are the shared ones. The
 * three Act finders pick the full-screen image, full-screen text and split actions, using
 * different action and parameter codes in offline and connected mode, and they stamp a
 * SpecificActionLabel into the matched action's LabelLink. Once stamped, ExecuteLinkAction can
 * find that action by its label and call Send on it.
 */
package com.zallator.whisplib;

import java.util.ArrayList;

public class InterfaceIOActions {
	
	/**
	 * Shared by every caller and never replaced, so ResetListActions must run before a new page's
	 * actions are added, or the old ones stay and can match first.
	 */
	private static ArrayList <DescAction> ListActionsInPage=new ArrayList<DescAction>();  
	/**
	 * Each constant carries the marker string that the finders write into LabelLink, so the action
	 * can later be looked up by that text.
	 */
	public enum SpecificActionLabel
	{
		FullScrenImage("<=ActFullScreenImage=>"),
		FullScrenText("<=ActFullScreenText=>"),
		SplitTextImage("<=ActSplitImageText=>");		
		private String Label;
        private SpecificActionLabel(String label)
        {
        	Label=label;
        }        
        public String getLabel()
        {
        	return(Label);
        }			
	}

	
	
	public static void ResetListActions()
	{
		InterfaceIOActions.ListActionsInPage.clear();
	}
	public static void AddActionToListActions(DescAction DAction)
	{
		InterfaceIOActions.ListActionsInPage.add(DAction);
	}
	
	/**
	 * A shallow copy: adding to or removing from the result leaves the page list alone, but
	 * changes to its actions are seen everywhere.
	 */
	public static ArrayList <DescAction> ListOfActions()
	{
		if (ListActionsInPage!=null)
		{
			return(new ArrayList <DescAction>(ListActionsInPage));
		}
		else
		{
			return( new ArrayList <DescAction>());
		}
	}
	/**
	 * Keeps only actions whose label is non-null and non-empty, in page order, so an action found
	 * by one of the Act finders is counted from then on.
	 */
	public static ArrayList <DescAction> ListOfLinkActions()
	{
		if (ListActionsInPage!=null)
		{
			ArrayList <DescAction> NewListActionsInPage;
			NewListActionsInPage=new ArrayList<DescAction>();
			for (DescAction dA :ListActionsInPage)
			{
				if (dA.getLabelLink()!=null && !dA.getLabelLink().isEmpty())
				{
					NewListActionsInPage.add(dA);
				}
			}
			return(NewListActionsInPage);
		}
		else
		{
			return( new ArrayList <DescAction>());
		}
	}
	/**
	 * Returns zero to three actions in the fixed order image, text, split. Each finder already
	 * stamps the label, so the assignments here only set the same value again.
	 */
	public static ArrayList <DescAction> ListOfSpecificActions()
	{
			ArrayList <DescAction> NewListActionsInPage;
			NewListActionsInPage=new ArrayList<DescAction>();
			DescAction dA=ActFullScreenImage();
			if (dA!=null)
			{
				 dA.LabelLink=SpecificActionLabel.FullScrenImage.getLabel() ;
				 NewListActionsInPage.add(dA);
			}
			dA=ActFullScreenText();
			if (dA!=null)
			{
				 dA.LabelLink=SpecificActionLabel.FullScrenText.getLabel();
				 NewListActionsInPage.add(dA);
			}
			dA=ActSplitImageText();
			if (dA!=null)
			{
				 dA.LabelLink=SpecificActionLabel.SplitTextImage.getLabel();
				 NewListActionsInPage.add(dA);
			}
			return(NewListActionsInPage);
	}
	
	/**
	 * Offline mode needs a non-null Handler with OffLine set; a null Handler falls through to the
	 * connected-mode search. In both modes the first match in page order wins, and null means no
	 * match.
	 */
	public static DescAction ActFullScreenImage()
	{
		if (whisp_user.Handler != null && whisp_user.Handler.OffLine)
        {
			for (DescAction dA :ListActionsInPage)
			{
				// Offline image action: action number 1 with first parameter 2.
				if (dA.getActionNum() == 1 && dA.getParam1() == 2)
                {
					dA.LabelLink=SpecificActionLabel.FullScrenImage.getLabel() ;
                    return(dA);
                }                
			}
            return(null);
        }            
        else
        // Connected mode
        {
			for (DescAction dA : ListActionsInPage)
			  {
				  // Connected mode compares against the SenderId value instead of a fixed code.
				  if (dA.getActionNum() == 5 && dA.getParam1() == DescAction.SenderId.FullScreen_Image.getValue())
			       {
				        dA.LabelLink=SpecificActionLabel.FullScrenImage.getLabel();
				        return(dA);
			       }
			  }
            
        }
		 return(null);
		
	}
	public static DescAction ActFullScreenText()
	{
		if (whisp_user.Handler != null && whisp_user.Handler.OffLine)
        {

			for (DescAction dA :ListActionsInPage)
			{
				// Offline text action: action number 1 with first parameter 1.
				if (dA.getActionNum() == 1 && dA.getParam1() == 1)
                {
					dA.LabelLink=SpecificActionLabel.FullScrenText.getLabel() ;
                    return(dA);
                }                

			}
            return(null);
        }
        else
        {
			for (DescAction dA : ListActionsInPage)
			  {
				  if (dA.getActionNum() == 5 && dA.getParam1() == DescAction.SenderId.FullScreen_Text.getValue())
			       {
				        dA.LabelLink=SpecificActionLabel.FullScrenText.getLabel();
				        return(dA);
			       }
			  }            
        }
		return(null);
	}
		
	public static DescAction ActSplitImageText()
	{		
		if (whisp_user.Handler != null && whisp_user.Handler.OffLine)
        {
			for (DescAction dA :ListActionsInPage)
			{
				// Offline split action: action number 1 with first parameter 0.
				if (dA.getActionNum() == 1 && dA.getParam1() == 0)
                {
                    dA.LabelLink=SpecificActionLabel.SplitTextImage.getLabel() ;
                    return(dA);
                }                

			}
            return(null);
        }
        else
        {
			for (DescAction dA : ListActionsInPage)
			  {
				  if (dA.getActionNum() == 5 && dA.getParam1() == DescAction.SenderId.RestoreScreen.getValue())
			       {
                       dA.LabelLink=SpecificActionLabel.SplitTextImage.getLabel();
                       return(dA);
			       }
			  }            
        }
		return(null);
	}
	
	/**
	 * Sends only the first action whose label equals the argument and returns true; a null
	 * argument never matches, because equals(null) is false.
	 */
	public static boolean ExecuteLinkAction(String LabelLink)
	{
		for (DescAction dA :ListActionsInPage)
		{
			if (dA.getLabelLink()!=null && dA.getLabelLink().equals(LabelLink))
			{
					dA.Send();
					return true;
			}
		}
		return false;
	}
	
    /**
     * A null argument throws NullPointerException; no lookup or check is made.
     */
    public static void ExecuteAction(DescAction dA)
    {
    	dA.Send();
    }
}
