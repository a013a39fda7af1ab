package com.android.audiopatch;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class AudiopatchActivity extends Activity {
    //used for copyStream
    public static int DEFAULT_BUFFER_SIZE =  512 * 1024;
    
    //the context of application
    private Context mContext;
    
    //log tag for log
    private final String TAG = "TvdPatchActivity";

    String mKey    = "sys.audiopatch.exist";
    String mValue  = "true";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.main);
        
        Button sButtom = (Button)findViewById(R.id.patch_id);
        sButtom.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                boolean ret = false;
                AssetManager am = getAssets();
                try {
                    // copy every bundled library from assets/libs into the app's private files
                    String[] libsName = am.list("libs");
                    for (int i = 0; i < libsName.length; i++) {
                        Log.v(TAG, "libsName : " + libsName[i]);
                        // MODE_PRIVATE truncates any existing file of the same name, so repeated
                        // clicks overwrite earlier copies.
                        // Both streams are closed on leaving the block, also when a copy throws.
                        try (FileOutputStream fos = openFileOutput(libsName[i], 
                                                MODE_PRIVATE);
                             InputStream in = am.open("libs/" + libsName[i])) {
                            copyStream(in, fos);
                            fos.flush();
                        }
                    }
                    
                    ret = true;
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String ReturnVal = null;
                
                Object[] params = new Object[2];
                params[0] = mKey;  
                params[1] = mValue;  
                
                // Only reaches the marker and the finish message when every listed file was copied
                // without an IOException.
                if (ret) {
                    // SystemProperties is hidden API, so it is called through reflection
                    Load("android.os.SystemProperties", "set", params);
                    ReturnVal = getResources().getString(R.string.patch_finish);
                } else {
                    ReturnVal = getResources().getString(R.string.patch_failed);
                }
                Toast toast = Toast.makeText(mContext, ReturnVal, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
    
    public static long copyStream(InputStream in, OutputStream out) 
                                                throws IOException {
        byte [] buf = new byte[DEFAULT_BUFFER_SIZE];
        int rlen;
        long wtotal = 0;
        // Stops at the first read that returns zero or less. The total counts bytes written, in
        // chunks of up to 524288 bytes (512 * 1024).
        while((rlen = in.read(buf)) > 0){
            wtotal += rlen;
            out.write(buf, 0, rlen);
        }
        return wtotal;
    }
    
    /**
     * Builds an instance through the no-argument constructor, public or not, and calls the named
     * method on it. Any failure is logged and yields null, so callers get no exception.
     */
    private Object Load(String cName, String MethodName, Object[] params) {
        Class cls;
        Object retObject = null;
        try {
            cls = Class.forName(cName);
            java.lang.reflect.Constructor ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object obj = ctor.newInstance();
            Class[] paramTypes = getParamTypes(cls, MethodName) ;
            java.lang.reflect.Method meth = cls.getMethod(MethodName, paramTypes);
            meth.setAccessible(true);
            retObject = meth.invoke(obj, params);

        } catch (Exception e) {
            Log.e(TAG, "*********************load method: " + cName + "." + MethodName + "catch exception ********************");
            System.err.println(e);
        }
        return retObject;
    }

    /**
     * If several declared methods share the name, the last one listed wins. With no match it
     * returns null, which getMethod treats as a lookup with no parameters.
     */
    @SuppressWarnings("unchecked")
    private Class[] getParamTypes(Class cls, String mName) {
        Class [] cs = null;
        Method[] mtd= cls.getDeclaredMethods();
        for (int i=0;i< mtd.length;i++){
            if(!mtd[i].getName().equals(mName)){
                continue;
            }
            cs = mtd[i].getParameterTypes();
        }
        return cs;
    }
    
}
