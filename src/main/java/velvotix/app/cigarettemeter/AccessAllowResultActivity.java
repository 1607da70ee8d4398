/*
 * Asks for read access to external storage as soon as the screen starts, then reports the user's
 * answer to the activity that launched it. It sets RESULT_OK when the first permission in the
 * result was granted and RESULT_CANCELED otherwise, and finishes in both cases.
 */
package velvotix.app.cigarettemeter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class AccessAllowResultActivity extends BaseActivity
{
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored and the activity stays open.
     */
    private static final int MY_PERMISSIONS_REQUEST = 7;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("CIGA TEST","AccessAllowResultActivity onCreate()");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every onStart, so the request is made again each time the activity becomes
        // visible before it has finished.
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,MY_PERMISSIONS_REQUEST);
    }

    private void requestPermission(String permissionName, int permissionRequestCode)
    {
        Log.d("CIGA TEST","requestPermission()");
        ActivityCompat.requestPermissions(this,new String[]{permissionName},permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST:
            {
                Log.d("CIGA TEST","onRequestPermissionsResult() permissions:"+permissions+" | grantResults:"+grantResults);
                // An empty grantResults array counts as a refusal, so the caller gets
                // RESULT_CANCELED.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                break;
            }
        }
    }
}
