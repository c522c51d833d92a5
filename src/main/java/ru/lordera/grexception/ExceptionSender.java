package ru.lordera.grexception;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

import ru.lordera.Start_layout;
import ru.lordera.sender.HTTPHelper;

public class ExceptionSender extends AsyncTask<Void, Void, Void> {
	 
    /**
     * Context from the activity for which Crash Handler is used
     **/
    private final Activity context;
 
    private HTTPHelper httpHelper = new HTTPHelper();
 
    /**
     * Creates Exception Sender for given context
     *
     * @param context    for which context
     */
    public ExceptionSender(Start_layout context) {
        this.context = context;
    }
 
	protected Void doInBackground(Void... args) {
		while(!context.isFinishing()){
	        try {
				Thread.sleep(600000);
			} catch (InterruptedException e) {
 	        }	        
	        if((Start_layout.getConnManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && Start_layout.getConnManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) || Start_layout.getConnManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
				File root = Environment.getExternalStorageDirectory();
				File errfile = new File(root,CustomExceptionHandler.fileName);
				if(errfile.exists()){			
					StringBuilder text = new StringBuilder();
					// A report that cannot be read whole is not posted; the next pass tries again.
					try (BufferedReader br = new BufferedReader(new FileReader(errfile))) {
					    String line;
					    while ((line = br.readLine()) != null) {
					        text.append(line);
					        text.append('\n');
					    }
					}
					catch (IOException e) { continue; }
					byte[] bytes = text.toString().getBytes(); 				
				
					ByteArrayEntity data = new ByteArrayEntity(bytes);	
					Map<String, String> params = new HashMap<String, String>();
					params.put("IMEI", Start_layout.getIMEI());
					// A delivered report is deleted, so it is sent once.
					if (httpHelper.performPost("http://crashreports.example/exception",null,null,params,data).startsWith("HTTP_RESPONSE"))
						errfile.delete();
					params.clear();
				}
	        }
		}
		return null;
	}	
}
