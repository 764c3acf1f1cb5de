package com.zallator.whisplib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that keeps the main activity alive by relaunching it on a timer. It also
 * keeps GPS updates registered while it runs.
 */
public class Srv extends Service implements LocationListener
{

    
    public static String className = "com.android.whisp.whisp";
    public static String packageName ; 
    private static boolean isRunning;
        
 	/**
 	 * Both values are read once in onCreate, so changing them later has no effect on the running
 	 * timer.
 	 */
 	public int TimeBeforeStart = 1000;
    public int TimeInterval = 30000;
      private int        counter = 0 ;
      private int        incrementby = 1;
  
	private Timer 	  timer=new Timer();
	LocationListener mlocListener=null;
	/**
	 * Never assigned in this class.
	 */
	static String locationprovider;
	static LocationManager mLocationManager;
    

    /**
     * Simply return null, since our Service will not be communicating with
     * any other components. It just does its work silently.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    /**
     * This is called when the Service is first created. We request GPS
     * updates and start a Timer that checks every TimeInterval ms whether
     * the main activity is running.
     */
    @Override
    public void onCreate()
    { 
        super.onCreate();
        System.out.println("MyServiceService Started.");
        
        
        packageName= (this.getApplicationContext()).getPackageName();
        
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	if (mLocationManager!=null)
    	{
    		mlocListener = new MyLocationListener();
        //activation GPS
        mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
    	}
        
        // The first tick fires 1 s after creation, then every 30 s at a fixed rate.
        timer.scheduleAtFixedRate(
        		new TimerTask()
                {
                    public void run()
                    {
                      onTimerTick(); // call service
                    }
                }, TimeBeforeStart, TimeInterval);
        
        isRunning=true;
        
        
        
    }

    private void showGPSDisabledAlertToUser()
    {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Srv.this);
      
      
        alertDialogBuilder
        .setMessage("Votre GPS est inactif! Voulez-vous l'activer?")
        .setCancelable(false)
        .setPositiveButton("Activer GPS",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        final Intent  i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        Srv.this.startActivity(i);
                    }
                });
        alertDialogBuilder.setNegativeButton("Annuler",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("MyServiceReceived start id " + startId + ": " + intent);
        // START_STICKY lets the system recreate the service after it is killed, which restarts the
        // timer.
        return START_STICKY; // run until explicitly stopped.
    }

    public static boolean isRunning() 
    {
            return isRunning;
    }
    
    /**
     * Runs on the Timer thread, not the main thread; counter only feeds the log line.
     */
    private void onTimerTick() {
        // This method is called directly by the timer
        // and runs in the same thread as the timer.
        Log.i("TimerTick", "Timer doing work." + counter);
        try {
        	
                counter +=incrementby;
                
                // demarrer sa main activity qui contient la notion de tservice
                /*
                 * procedure qui parcourt la liste des processus => faire à chaque etape
                 * examiner le package name
                 * examiner le classname
                 * examiner si la tache tourne
                 */
                Intent  intent = new Intent();

                intent.setClassName(packageName, className);
                // Starting an activity from a service context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // obligatrire sinon crash
                Bundle bundle=new Bundle();
                // The activity can read "startmode" to tell it was launched by this service.
                bundle.putString("startmode","service");
                intent.putExtras(bundle);
                boolean dejalance=false;
                ActivityManager am = ((ActivityManager )getSystemService(Context.ACTIVITY_SERVICE));

                // Only the first 100 tasks are examined.
                List<ActivityManager.RunningTaskInfo> runningTasks=am.getRunningTasks(100);
                
                for( ActivityManager.RunningTaskInfo task:runningTasks )
                {
                	if  (packageName.equals(task.baseActivity.getPackageName())==true	&& className.equals(task.baseActivity.getClassName())==true )
                	{
                		// A matching task with no running activity still counts as absent, so a
                		// relaunch is attempted.
                		if (task.numRunning>0)
                		{
                			System.out.println("Client deja lance state: "+task.description);
                			dejalance=true;
                			break;
                		}
                	}
                }
                if  (dejalance==false )
                {
                		try
                		{
                			startActivity(intent);
                		}
                		catch (Exception e)
                		{
                			Log.e("SRV:TimerTick startActivity",e.getMessage());
                		}
                }                	
        	
        } catch (Throwable t) { //you should always ultimately catch all exceptions in timer tasks.
           Log.e("TimerTick", "Timer Tick Failed.", t);
        }
    }

    /**
     * When the Service is destroyed, we stop the location updates and cancel the Timer.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
    	
          if (mLocationManager!=null && mlocListener!=null)
                         {
        mLocationManager.removeUpdates(mlocListener);
                         }
        
        // A cancelled Timer cannot be reused; a recreated service gets a new one from the field
        // initializer.
        if (timer != null) {timer.cancel();}
        counter=0;
        Log.i("MyService", "Service Stopped.");
        // Cleared last, after updates and the timer have stopped.
        isRunning=false;
    }
    
public class MyLocationListener implements LocationListener
    {
	
    public void onLocationChanged(Location location)
    {
             // Called when a new location is found by the location provider.
    }
                    public void onStatusChanged(String provider, int status, Bundle extras)
                    {
                    	/*
                    	 * provider = gps or network
                    	 * status= 0 OUT OF SERVICE,1 TEMPORARY UNAVAILABLE,2 AVAILABLE
                    	 */
                    }

     public void onProviderEnabled(String provider)
     {
     }

     public void onProviderDisabled(String provider)
     {
     }
     };
    
	/**
	 * These service-level callbacks receive nothing, because the service itself is never
	 * registered as a listener.
	 */
	@Override
	public void onLocationChanged(Location arg0)
	{
	}

	@Override
	public void onProviderDisabled(String arg0)
	{
	}

	@Override
	public void onProviderEnabled(String arg0)
	{
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2)
	{
	}

}
