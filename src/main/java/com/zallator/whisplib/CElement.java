/*
 * Holds the base state of an element: page, object and message ids, priority, transition mode,
 * service name, type, and a display mode switched among none, focus and selected.
 * ReadParamCElement_old fills these fields from a star-separated string. SetStringParam writes the
 * priority and ids back out, and Copy carries ids, priority and name over from another element.
 */
package com.zallator.whisplib;

public class CElement {

    public static final String STARTMSG ="**";
    public static final String ENDMSG = "**";
    public static final String SEPAR = "*";

    protected  boolean code_retour;
    protected int IdPag=-1;
    protected int IdObj=-1;
    protected String SerName;
    protected int Priority,TransitionMode;

    protected  int display_mode=0;
    final static int D_MODE_NONE=0;
    final static int D_MODE_FOCUS=1;
    final static int D_MODE_SEL=2;
    protected int IdMes;
    int Marker;
    boolean HasAction;
    boolean Visible;
    int Type;
    final static int MAXPRIORITY=100;

    public native String ReadParamCElement(String mess);

    void ResetDisplay()
    {
        display_mode=D_MODE_NONE;
    }

    void SetFocus()
    {
        display_mode=D_MODE_FOCUS;
    }
    void SetSelected()
    {
        display_mode=D_MODE_SEL;
    }

    int GetDisplayMode()
    {
        return display_mode;
    }

    int  GetIdMes(){return  IdMes;}
    void SetIdMes(int idm){IdMes=idm;}

    int GetIdPag(){return IdPag;}
    public void 	SetPriority(int priority){Priority=priority;}
    void	SetIdPag(int id)
    {	IdPag=id;}
    int GetIdObj(){return IdObj;};
    /**
     * Returns the id held before the change.
     */
    int SetIdObj(int id){int temp=IdObj; IdObj=id ; return temp;}
    String GetSerName(){return SerName;}
    int GetPriority(){return Priority;}
    void SetSerName(String name){SerName=name;}
    public CRect GetBounds()
    {
        return null;
    }
    public int GetType()
    {

        return Type;
    }
    /**
     * Expects the string to open with a separator and reads five fields in order: priority,
     * message id, object id, transition mode and service name. Digits are summed as character code
     * minus '0' without checks. The object id is kept only while IdObj is -1, and the fourth field
     * sets TransitionMode and also IdPag while IdPag is -1. For "*3*12*7*2*svc*rest" this gives 3,
     * 12, 7, 2 and "svc" and returns "*rest".
     */
    public  String ReadParamCElement_old(String mess)
    {   int fin,debut;
        int i;
        try
        {
            fin=mess.indexOf(SEPAR,1);
            if (fin-1>0 )
            {
                Priority=0;
                for (i=1;i<fin;i++ )
                    Priority=Priority*10+(mess.charAt(i)-'0');
            } else
                Priority=0;
            debut=fin;
            debut=mess.indexOf(SEPAR,debut)+1;
            fin=mess.indexOf(SEPAR,debut);
            if (fin-debut>0 )
            {
                IdMes=0;
                for (i=debut;i<fin;i++ )
                    IdMes=IdMes*10+(mess.charAt(i)-'0');
            } else
                IdMes=0;
            debut=mess.indexOf(SEPAR,fin)+1;
            fin=mess.indexOf(SEPAR,debut);
            if (fin-debut>0)
            {
                if (IdObj==-1)
                {
                    int id=0;
                    for (i=debut;i<fin;i++)
                        id=id*10+(mess.charAt(i)-'0');
                    SetIdObj(id);
                }
            }
            debut=mess.indexOf(SEPAR,fin)+1;
            fin=mess.indexOf(SEPAR,debut);
            if (fin-debut>0 )
            {
                TransitionMode=0;
                for (i=debut;i<fin;i++)
                    TransitionMode=TransitionMode*10+(mess.charAt(i)-'0');
                if (IdPag==-1)
                {
                    IdPag=0;
                    for (i=debut;i<fin;i++)
                        IdPag=IdPag*10+(mess.charAt(i)-'0');
                }
            }

            debut=mess.indexOf(SEPAR,fin)+1;
            fin=mess.indexOf(SEPAR,debut);
            if (fin-debut>0)
            {
                SerName=mess.substring(debut, fin);

            } else
            {
                SerName="";
            }
            // A missing closing separator leaves fin at -1, so this substring throws; the catch
            // then returns "", and the fields already parsed keep their new values.
            return mess.substring(fin, mess.length());
        }
        catch(Exception e)
        {
            System.out.println(" exception "+e.getMessage());
            return "";
        }
    }
    int GetTransitionMode()
    {
        return TransitionMode;
    }

    String SetStringParam(String mess,CElement itp)
    {String st;
        // With mess "X", Priority 3, IdMes 12 and IdObj 7, this gives "X*3*12*7".
        st=mess+SEPAR+Priority;
        st+=SEPAR+IdMes;
        st+=SEPAR+IdObj;
        return st;
    }
    /**
     * TransitionMode, display mode and Type are not copied.
     */
    void Copy(CElement itp)
    {	SetPriority(itp.GetPriority());
        SetIdMes(itp.GetIdMes());
        SetIdObj(itp.GetIdObj());
        SetIdPag(itp.GetIdPag());
        SetSerName(itp.GetSerName());
    }
    public int GetParameter1()
    {
        return 0;
    }
    public String GetParameter2()
    {
        return "";
    }
    public void delete()
    {

    }

}
