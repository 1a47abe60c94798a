/*
 * Presenter for a setup screen. createViewModel copies the primary and secondary routes set
 * through the setters into a SecureValueHolder. configureView binds two commands on the view,
 * which it treats as a CommandSetter. The setters must run before the view model is created,
 * because the holder keeps the values present at that moment.
 */
package unnamed;

import com.tellevel.astrachat.views.setup.CommandSetter;

public class SetupController
	extends ViewPresenter
{
	private RequestState primaryAction;
	private RequestState secondaryAction;

	@Override
	protected Observer createViewModel()
	{
		SecureValueHolder holder = new SecureValueHolder();
		holder.setPrimary(primaryAction);
		holder.setSecondary(secondaryAction);
		
		return holder;
	}

	@Override
	protected Class getViewClass()
	{
		return com.tellevel.astrachat.views.setup.OpenFingerprintLockView.class; // CommandSetter is the edit-profile screen's
	}

	@Override
	protected void configureView()
	{
		final SecureValueHolder holder = (SecureValueHolder) viewModel;
		CommandSetter setter = (CommandSetter) view;

		bindBackCommand(setter, holder);
		bindNextCommand(setter, holder);
	}

	/**
	 * Bound as the view's back command. With a secondary route it navigates there; otherwise it
	 * resets the context rather than doing nothing.
	 */
	private void bindNextCommand(CommandSetter setter, final SecureValueHolder holder)
	{
		ExecutableCommand backCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				if (!this.canExecute())
				{
					context.reset();
					return;
				}

				RequestState state = holder.getSecondary();
				context.attachRequestState(state);
			}

			@Override
			public boolean canExecute()
			{
				return holder.hasSecondary();
			}
		};

		setter.setBackCommand(backCommand);
	}

	/**
	 * Bound as the view's save command. It navigates to the holder's first route while
	 * holder.isAvailable() is true, and otherwise does nothing.
	 */
	private void bindBackCommand(CommandSetter setter, final SecureValueHolder holder)
	{
		ExecutableCommand nextCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				if (!this.canExecute())
					return;

				RequestState state = holder.getFirstRoute();
				context.attachRequestState(state);
			}

			@Override
			public boolean canExecute()
			{
				return holder.isAvailable();
			}
		};

		setter.setSaveCommand(nextCommand);
	}

	@Override
	protected void onPause()
	{
	}

	@Override
	protected void onResume()
	{
	}

	@Override
	protected void onStart()
	{
	}

	@Override
	protected void onStop()
	{
	}

	public void setPrimaryAction(RequestState primaryAction)
	{
		this.primaryAction = primaryAction;
	}

	public void setSecondaryAction(RequestState secondaryAction)
	{
		this.secondaryAction = secondaryAction;
	}
}
