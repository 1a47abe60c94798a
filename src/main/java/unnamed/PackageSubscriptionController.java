/*
 * Presenter for the package subscription screen. It builds a SubscriptionWizard for the given
 * msisdn as its view model and binds two commands on the view. One navigates to the supplied
 * route; the other hands a chosen ManggaPackage to the wizard's subscribe.
 */
package unnamed;

import com.tellevel.astrachat.views.subscription.SubscriptionCommandTarget;
import subscription.SubscriptionWizard;

public class PackageSubscriptionController
	extends ViewPresenter
{
	private RequestState navigator;
	private String msisdn;

	/**
	 * msisdn must be non-null. navigator may be null, in which case dismissing does nothing while
	 * still reporting itself executable.
	 */
	public PackageSubscriptionController(String msisdn, RequestState navigator)
	{
		if (msisdn == null)
			throw new IllegalArgumentException("MSISDN cannot be null fro subscription");
		
		this.msisdn = msisdn;
		this.navigator = navigator;
	}

	@Override
	protected Observer createViewModel()
	{
		return new SubscriptionWizard(msisdn);
	}

	@Override
	protected Class getViewClass()
	{
		return SubscriptionCommandTarget.class;
	}

	@Override
	protected void configureView()
	{
		SubscriptionCommandTarget subView = (SubscriptionCommandTarget) view;
		SubscriptionWizard subWizard = (SubscriptionWizard) viewModel;

		bindDismissCommand(subView, subWizard);
		bindSubscribeCommand(subView, subWizard);
	}

	private void bindDismissCommand(SubscriptionCommandTarget subView,
		final SubscriptionWizard subWizard)
	{
		ExecutableCommand dismissCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				if (navigator != null)
					context.attachRequestState(navigator);
			}

			@Override
			public boolean canExecute()
			{
				return true;
			}
		};
		subView.setCancelCommand(dismissCommand);
	}

	private void bindSubscribeCommand(SubscriptionCommandTarget subView,
		final SubscriptionWizard subWizard)
	{
		ParameterizedCommand subscribeCommand = new ParameterizedCommand()
		{
			@Override
			public void run(ValueProvider valueProvider)
			{
				// run does not call canRun, so callers must check first; a non-ManggaPackage value
				// fails the cast here.
				subWizard.subscribe((ManggaPackage) valueProvider.getValue());
			}

			@Override
			public boolean canRun(ValueProvider valueProvider)
			{
				// Runnable only when a provider is given and the wizard is in state 6. In that
				// state a non-ManggaPackage value throws; in any other state the value is not
				// inspected. For example, state 6 with a package returns true, and state 3 returns
				// false.
				if (valueProvider != null &&
					subWizard.getState() == 6)
				{
					if (!(valueProvider.getValue() instanceof ManggaPackage))
						throw new IllegalArgumentException(
							"Expecting ManggaPacakge - " + "PackageSubscriptionViewController");
					return true;
				}
				else
					return false;
			}
		};
		subView.setSelectCountryCodeCommand(subscribeCommand);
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
}
