/*
 * Keeps one lazily created, process-wide instance that stores the Application passed to init.
 */
package cn.jallavio.lib.auth;

import android.app.Application;

public class AuthManager {

    private static AuthManager instance;

    public static AuthManager getInstance() {
        if (null != instance) {
            return instance;
        }
        // The second null check inside the class lock stops two threads that both saw null from
        // each creating an instance.
        synchronized (AuthManager.class) {
            if (null == instance) {
                instance = new AuthManager();
            }
        }
        return instance;
    }

    private Application application;

    private AuthManager() {

    }

    public void init(Application application) {
        this.application = application;
    }

}
