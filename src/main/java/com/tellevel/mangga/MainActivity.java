/*
 * Launcher activity that reports each lifecycle step to the AndroidPresenter resolved from
 * ServiceContainer and then hands control to AndroidApplication.startUserInterface on every
 * resume. Its static tables map generated URIs to RequestStates, so an Intent can carry a route as
 * its data URI. registerRoute fills the tables; onResume looks the URI up and removes the entry
 * unless it was registered as persistent.
 */
package com.tellevel.mangga;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.tellevel.astrachat.views.ViewContract;

import java.util.Hashtable;

import unnamed.CommandBase;
import unnamed.RequestState;
import unnamed.ServiceContainer;
import unnamed.ServiceRegistry;

public class MainActivity extends Activity implements ViewContract
{
    /**
     * Start out paused and stopped until onResume and onStart clear them.
     */
    private boolean paused = true;
    private boolean stopped = true;
    private boolean destroyed = false;

    /**
     * Both tables are shared by every instance and guarded together by locking on uriRouteMapping.
     */
    private static Hashtable<Uri, RequestState> uriRouteMapping = new Hashtable<Uri, RequestState>();
    private static Hashtable<Uri, Boolean> uriPersistentMapping = new Hashtable<Uri, Boolean>();
    private static int uriUniqueId = 0;

    public static Uri registerRoute(RequestState routeInfo, boolean persistent)
    {
        synchronized (uriRouteMapping) {
            Uri routeUri = Uri.parse("mangga://" + uriUniqueId);
            uriUniqueId++;
            uriRouteMapping.put(routeUri, routeInfo);
            // A persistent entry survives lookups in onResume; a non-persistent one is removed
            // after its first use.
            uriPersistentMapping.put(routeUri, persistent);

            return routeUri;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        platform.AndroidPresenter presenter;
        try {
            presenter = (platform.AndroidPresenter)ServiceContainer.resolve(ServiceRegistry.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            presenter = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            presenter = null;
        }
        presenter.addActivity(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        platform.AndroidPresenter presenter;
        try {
            presenter = (platform.AndroidPresenter)ServiceContainer.resolve(ServiceRegistry.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            presenter = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            presenter = null;
        }
        presenter.onActivityStarted(this);
        stopped = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;

        platform.AndroidPresenter presenter;
        try {
            presenter = (platform.AndroidPresenter)ServiceContainer.resolve(ServiceRegistry.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            presenter = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            presenter = null;
        }
        // The presenter's onActivityCreated is called on every resume, not in onCreate.
        presenter.onActivityCreated(this);

        EasyTracker.getInstance(this).activityStart(this);

        RequestState routeToForward = null;

        synchronized (uriRouteMapping) {
            Intent currentIntent = this.getIntent();
            // With no data URI, or a URI not in the table, the route stays null and
            // startUserInterface decides what to show.
            Uri routeId = currentIntent.getData();

            if (routeId != null) {
                routeToForward = uriRouteMapping.get(routeId);

                if (routeToForward != null) {
                    // Both tables are written together under the same lock, so a route found here
                    // always has a persistence entry.
                    boolean persistent = uriPersistentMapping.get(routeId);

                    if (persistent == false) {
                        uriRouteMapping.remove(routeId);
                        uriPersistentMapping.remove(routeId);
                    }
                }
            }
        }

        ((AndroidApplication)this.getApplication()).startUserInterface(this, routeToForward);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
        platform.AndroidPresenter presenter;
        try {
            presenter = (platform.AndroidPresenter)ServiceContainer.resolve(ServiceRegistry.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            presenter = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            presenter = null;
        }
        presenter.onActivityPaused(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stopped = true;
        platform.AndroidPresenter presenter;
        try {
            presenter = (platform.AndroidPresenter)ServiceContainer.resolve(ServiceRegistry.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            presenter = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            presenter = null;
        }
        presenter.onActivityStopped(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
        platform.AndroidPresenter presenter;
        try {
            presenter = (platform.AndroidPresenter)ServiceContainer.resolve(ServiceRegistry.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            presenter = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            presenter = null;
        }
        presenter.onActivityDestroyed(this);
        EasyTracker.getInstance(this).activityStop(this);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean isDestroyed()
    {
        // Activity.isDestroyed exists only from API 17, so older versions use the flag set in
        // onDestroy.
        if (Build.VERSION.SDK_INT < 17) {
            return destroyed;
        }

        return super.isDestroyed();
    }

    public boolean isPaused()
    {
        return paused;
    }

    @Override
    public boolean isStopped()
    {
        return stopped;
    }


    @Override
    public void onCommandUpdated(CommandBase arg0)
    {
    }

    @Override
    public void resumeState(Object arg0)
    {
    }

    @Override
    public Object saveState()
    {
        return null;
    }

    @Override
    public void update()
    {

    }
}
