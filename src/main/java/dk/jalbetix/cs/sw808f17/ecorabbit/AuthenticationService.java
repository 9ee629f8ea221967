package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.facebook.AccessToken;

/**
 * A bound service that tells its clients whether the user is signed in with Facebook.
 */
public class AuthenticationService extends Service {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        AuthenticationService getService() {
            return AuthenticationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The user counts as signed in while the Facebook sign-in holds a current access token.
     */
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }
}
