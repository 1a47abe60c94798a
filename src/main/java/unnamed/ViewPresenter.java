package unnamed;

/**
 *  Abstract base class for presenters.  A presenter is responsible for the
 *  presentation service required to display one or more views.
 */
public abstract class ViewPresenter implements Route
{
    /**
     *  The current view instance
     */
    protected ObservableState view;

    /**
     *	Saved view state
     */
    private Object savedViewState;

    /**
     *	The current view model
     */
    protected Observer viewModel;

    /**
     *	The current context
     */
    protected ApplicationHost context;

    /**
     *	Flag indicating if the view is currently detached
     */
    protected boolean viewDetached = true;

    /**
     *	Flag indicating if the presenter has been started
     */
    protected boolean started = false;

    /**
     *  Abstract getViewClass method.  This method will be invoked by start.
     *  This method should return the Class which is used to uniquely identify
     *  the view.
     */
    protected abstract Class getViewClass();

    /**
     *  Abstract configureView method. This method will be invoked by start
     *  before the view model is installed. Configure the view using the view
     *  instance created by start.
     */
    protected abstract void configureView();

    /**
     *  Abstract createViewModel method.  Create the view model and initialize its
     *  state.
     *
     *  @return The view model
     */
    protected abstract Observer createViewModel() ;

    /**
     *  Abstract onStart method which is invoked by a call to start after
     *  the view model is installed to commence presenter operation.
     */
    protected abstract void onStart();

    /**
     *  Abstract onStop method which is invoked by a call to stop to let the
     *  derived object do necessary clean up.
     */
    protected abstract void onStop();

    /**
     *	Abstract onPause method which is invoked by a call to pause().
     */
    protected abstract void onPause();

    /**
     *	Abstract onResume method which is invoked by a call to resume().
     */
    protected abstract void onResume();

    /**
     *  Start the presentation service.  Invokes onStart after view setup.
     *
     *  @param context The operational context; its application context is used
     *                 to display the view.
     *  @param isUI If this parameter is true the view will be displayed
     */
    public void start (ApplicationHost context, boolean isUI) throws ValidationException
    {
        // Starting an already-started presenter does nothing.
        if (!started)
        {
            setContext (context);

            // bindView runs before started is set. If it throws, the presenter stays unstarted and
            // start can be retried.
            ServiceRegistry agent = bindView ();

            // Set before display, so a display failure still leaves a started presenter that stop
            // can clean up.
            started = true;

            if (isUI)
            {
                try
                {
                    agent.replace (view, context.getIApplicationContext());
                }
                catch (Exception e)
                {
                    throw new ValidationException ("Failed to display view: " + view.getClass().getName() + " Details: " + e.getMessage());
                }
            }

            // onStart runs after the view is bound, whether or not it was displayed.
            onStart ();
        }
    }


    @Override
    public void navigate(ApplicationHost context) throws ValidationException
    {
       // Navigation always displays the view.
       start(context, true);
    }


    /**
     *	Get the presentation agent
     *
     *  @return The presentation agent
     */
    private ServiceRegistry getPresenter()
    {
        // A missing registry is raised as an Error, not a checked exception.
        try
        {
            return (ServiceRegistry)ServiceContainer.resolve (ServiceRegistry.class);
        }
        catch (IllegalAccessException ex1)
        {
            ex1.printStackTrace();
            throw new Error ("IPresenter not registered in Container");
        }
        catch (InstantiationException ex1)
        {
            ex1.printStackTrace();

            throw new Error ("IPresenter not registered in Container");
        }
    }


    /**
     *  Stop presenter operation.  After the view model is removed onStop will
     *  be invoked to allow the derived object to do final cleanup.
     */
    public void stop()
    {
        // The view leaves the registry first and onStop runs next. View and model are cleared
        // last, so onStop can still use them.
        if (started)
        {
            if (view != null )
            {
                getPresenter().remove (view);
            }

            viewDetached = true;
            started = false;

            onStop();

            view = null;
            viewModel = null;
        }
    }


    /**
     *	If the view is currently attached, pause will remove and detach it
     *  from the presenter and save its state.
     */
    public boolean pause()
    {
        boolean result = false;

        // Pauses only an attached, started presenter. The return value tells whether anything was
        // paused.
        if (!viewDetached && started)
        {
            if (view == null)
            {
                throw new IllegalStateException(getClass ().getName () + ".pause - view is null");
            }

            ServiceRegistry presenter = getPresenter ();
            // onPause runs before the view state is captured, so the saved state includes whatever
            // onPause changed.
            onPause ();
            savedViewState = presenter.get (view);
            viewDetached = true;
            // The view is dropped; resume looks up a new one through bindView.
            view = null;
            result = true;
        }

        return result;
    }


    /**
     *	If the view is currently detached, resume will reattach it and restore
     *  its state.
     */
    public boolean resume() throws ValidationException
    {
        boolean result = false;

        if (viewDetached && started)
        {
            // The existing view model is reused, and only the view is looked up again.
            ServiceRegistry presenter = bindView ();
            viewDetached = false;
            // The saved state goes to the new view and is then cleared, so it is applied only
            // once.
            presenter.put (view, savedViewState);
            savedViewState = null;
            onResume ();
            result = true;
        }

        return result;
    }


    /**
     *	Create view instance, instantiate and add viewModel,  and register it
     * 	with Presenter.  Setup content in View instance
     */
    public ServiceRegistry bindView () throws ValidationException
    {
        // The view model is created once per start–stop cycle, because stop nulls it.
        if (viewModel == null)
        {
            try
            {
                viewModel = createViewModel ();
            }
            catch (Exception e)
            {
                throw new ValidationException(getClass().getName() + " failed to create its view model.  Details: " + e.getMessage());
            }
        }

        ServiceRegistry presenter = getPresenter ();

        try
        {
            view = presenter.lookup (getViewClass ());
        }
        catch (LookupException ex)
        {
            throw new ValidationException("View not configured for: " + getViewClass ().getName());
        }

        // Runs after the view is assigned and before the model is registered on it.
        configureView ();

        view.registerObserver (viewModel);

        viewDetached = false;

        return presenter;
    }


    /**
     *  Set the operational context for this instance.
     */
    public void setContext (ApplicationHost context)
    {
        this.context = context;
    }


    /**
     *	Determine if the view is detached.
     *
     *  @return True if the view is detached, false otherwise.
     */
    public boolean isViewDetached ()
    {
        return viewDetached;
    }


    /**
     *	Determine if the presenter has been started.
     *
     *  @return True if the presenter has been started, false otherwise.
     */
    public boolean isStarted ()
    {
        return started;
    }
}
