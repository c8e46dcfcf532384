/*
 * Lazily creates one Volley request queue and returns that same instance on every call;
 * synchronization keeps concurrent first calls from building two.
 */
package fenrelia.ads;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueSingleton {
    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getInstance(Context applicationContext){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(applicationContext);
        }
        return requestQueue;
    }
}
