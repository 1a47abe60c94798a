/*
 * Screen for adding a contact by phone number and alias, driven by a PhoneVerificationModel and by
 * commands set from outside. The base class calls updateViewFromModel, which binds the views on
 * its first call, copies the model's phone, country code and alias into the fields, and hands each
 * new model state to handleStateChange. That method switches the flipper page, shows progress or
 * result dialogs and logs analytics events. TextWatchers write edits back into the model and
 * refresh the two buttons. The search button runs addCommand, while the add button first asks for
 * WRITE_CONTACTS and then writes a phonebook entry and a contact-list entry before running
 * doneCommand.
 */
package com.tellevel.astrachat.views.contact;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.share.ShareIntents;

import com.melreno.astrachat.AppResources;

import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.PermissionDialogs;

import sasl.Jid;

import com.tellevel.astrachat.views.ViewActivityBase;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import android.support.v4.view.ViewCompat;

import java.util.ArrayList;

import unnamed.ParameterizedCommand;
import unnamed.ExecutableCommand;
import unnamed.Analytics;
import unnamed.PhoneVerificationModel;
import unnamed.ServiceContainer;
import unnamed.ConnectionManager;

/**
 * setModel must be called before the first updateViewFromModel, since that path and both
 * button-state helpers dereference the model without null checks.
 */
public class AddContactViewActivity extends ViewActivityBase
{
	/**
	 * Constructor.
	 */
	public AddContactViewActivity()
	{
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppResources.StringIds.menu_contacts_addContact);
		getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);

		// Created here so that onAdd can request WRITE_CONTACTS later through the same instance.
		this.rxPermissions = new RxPermissions(this);
	}

	/*
	 * (non-Javadoc)
	 * @see ViewActivityBase#updateViewFromModel()
	 */
	@Override
	protected void updateViewFromModel()
	{
		// loadViews also resets previousModelState to 0. So if the model is still in state 0 on
		// the first call, handleStateChange is not called; if it is in state 1, that state is
		// handled at once.
		if( !this.initialized )
		{
			loadViews();
			this.initialized = true;
		}

		final String username = this.model.getPhone();
		final String alias = this.model.getAlias();
		final String countryCode = this.model.getCountryCode();

		// Text is written only when it differs, because setText fires the TextWatchers again and
		// moves the cursor. The cursor is then put at the end, so "49" gives selection 2. A null
		// country code leaves its field untouched, whereas a null phone number or alias clears its
		// field.
		if( ( this.countryCodeField != null ) && ( countryCode != null ) && ( !countryCode.equals(this.countryCodeField.getText().toString())) )
		{
			this.countryCodeField.setText(countryCode);
			this.countryCodeField.setSelection(countryCode.length());
		}

		if( ( this.phoneNumberField != null ) && ( username != null ) && ( !username.equals(this.phoneNumberField.getText().toString())) )
		{
			this.phoneNumberField.setText(username);
			this.phoneNumberField.setSelection(username.length());
		}
		else if( ( username == null ) && ( this.phoneNumberField != null ) )
		{
			this.phoneNumberField.setText("");
			this.phoneNumberField.setSelection(0);
		}

		if( ( this.aliasField != null ) && ( alias != null ) && ( !alias.equals(this.aliasField.getText().toString())) )
		{
			this.aliasField.setText(alias);
		}
		else if( ( alias == null ) && ( this.aliasField != null ) )
		{
			this.aliasField.setText("");
		}

		// react on state changes of the model
		final int state = this.model.getState();
		// State handling runs only when the state changes, so repeated model updates in the same
		// state neither reopen dialogs nor log analytics again.
		if( this.previousModelState != state )
		{
			this.previousModelState = state;
			handleStateChange(state);
		}
	}

	/**
	 * Loads the views once and assigns them.
	 */
	private void loadViews()
	{
		// (re)assign views
		this.viewFlipper = (ViewFlipper) findViewById(AppResources.Ids.inputPhoneAddContact);

		this.searchButton = (Button) findViewById(AppResources.Ids.btnSearch);
		this.addButton = (Button) findViewById(AppResources.Ids.btnAdd);

		// setBackground exists from API 16, and older versions use the deprecated setter. Each
		// button gets its own drawable from a separate call.
		if( Build.VERSION.SDK_INT >= 16 )
		{
			this.searchButton.setBackground(AvatarDrawables.createAccentStateDrawable(this));
			this.addButton.setBackground(AvatarDrawables.createAccentStateDrawable(this));
		}
		else
		{
			this.searchButton.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
			this.addButton.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
		}
		// Sets the buttons' initial clickability and alpha from the model before anything is
		// typed.
		updateButtonState();
		updateAliasButtonState();

		this.phoneNumberField = (EditText) findViewById(AppResources.Ids.addContactPhoneNumber);
		this.countryCodeField = (EditText) findViewById(AppResources.Ids.country_code_field);
		// Country code edits are taken in afterTextChanged and re-evaluate only the search button.
		this.countryCodeField.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				AddContactViewActivity.this.model.setCountryCode( s.toString() );

				updateButtonState();
			}
		});

		// Each phone edit pushes the full new text into the model from onTextChanged and
		// re-evaluates the search button.
		final TextWatcher watcher = new TextWatcher()
		{
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				AddContactViewActivity.this.model.setPhone( s.toString() );
				updateButtonState();
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{ /* NOP */ }

			@Override
			public void afterTextChanged( Editable s )
			{ /* NOP */ }
		};
		this.phoneNumberField.addTextChangedListener(watcher);

		// Alias edits update the model's alias and affect only the add button.
		final TextWatcher aliasWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				AddContactViewActivity.this.model.setAlias( s.toString() );
				updateAliasButtonState();
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{ /* NOP */ }

			@Override
			public void afterTextChanged( Editable s )
			{ /* NOP */ }
		};
		this.aliasField = (EditText) findViewById(AppResources.Ids.addAlias);
		this.aliasField.addTextChangedListener(aliasWatcher);

		this.previousModelState = 0;

		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(this.phoneNumberField, InputMethodManager.SHOW_IMPLICIT);
		// showSoftInput asks for the keyboard now, and the window soft-input mode asks for it to
		// be visible when the window takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Focus is requested through post, so it runs later on the UI thread instead of inside
		// loadViews.
		this.phoneNumberField.post( new Runnable() {
			@Override
			public void run() {
				AddContactViewActivity.this.phoneNumberField.requestFocus();
			}
		});

	}

	/**
	 * Update the state of the alias button depending on whether alias had
	 * input.
	 */
	private void updateAliasButtonState()
	{
		// Disabling makes the button unclickable and fades it to half alpha over 200 ms; the
		// button stays visible.
		if( this.model.isAliasValid())
		{
			this.addButton.setClickable(true);
			ViewCompat.animate(this.addButton).setDuration(200L).alpha(1.0f);
		}
		else
		{
			this.addButton.setClickable(false);
			ViewCompat.animate(this.addButton).setDuration(200L).alpha(0.5f);
		}
	}

	/**
	 * Update the state of the search button depending on whether fields had input.
	 */
	private void updateButtonState()
	{
		// Validity is decided by the model, which both the phone and country code watchers update.
		if( this.model.isPhoneNumberValid() )
		{
			this.searchButton.setClickable(true);
			ViewCompat.animate(this.searchButton).setDuration(200L).alpha(1.0f);
		}
		else
		{
			this.searchButton.setClickable(false);
			ViewCompat.animate(this.searchButton).setDuration(200L).alpha(0.5f);
		}
	}

	/**
	 * Called when the current model was changed and new values of the model
	 * have been applied.
	 *
	 * @param state
	 *            the state of the target top element this view has to react
	 *            on
	 */
	private void handleStateChange(final int state)
	{
		// Clears the dialog registered through setDialog; the cases that show a dialog register a
		// new one, and the others leave none.
		setDialog(null);

		switch( state )
		{
		case 0:
			this.viewFlipper.setDisplayedChild(AddContactViewActivity.ENTER_PHONENUMBER_VIEW);
			break;
		// States 0 and 1 both show the phone-number page, but only 1 logs an event. A failure to
		// resolve Analytics is caught and printed, so the state change still goes on.
		case 1:
			try{
				((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "INPUT_NUMBER", null, null);
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(InstantiationException ex){
				ex.printStackTrace();
			}
			this.viewFlipper.setDisplayedChild(AddContactViewActivity.ENTER_PHONENUMBER_VIEW);
			break;
		case 2:
			try{
				((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "VALIDATING_NUMBER", null, null);
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(InstantiationException ex){
				ex.printStackTrace();
			}
			// setCancelable(false) blocks the default cancel, but the overridden back handler asks
			// the model to cancel the search. The dialog stays registered until the next state
			// change clears it.
			final ProgressDialog progressDialog = new ProgressDialog(this){

				@Override
				public void onBackPressed() {
					AddContactViewActivity.this.model.cancelSearch();
				}
			};
			progressDialog.setTitle(AppResources.StringIds.message_searching);
			progressDialog.setMessage( getResources().getString(AppResources.StringIds.message_contactLookupRunning));
			progressDialog.setCancelable(false);
			progressDialog.show();

			setDialog(progressDialog);
			break;
		// States 5 and 9 share one dialog. State 9 logs both the timeout and the failed-search
		// events and swaps in the timeout text, while 5 logs only the failed-search event. OK runs
		// backCommand only when it is set and can execute; otherwise the button just closes the
		// dialog.
		case 5:
		case 9:
			if( state == 9 )
			{
				try{
					((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "ERROR_FAILED_TIMEOUT", null, null);
				}catch(IllegalAccessException ex){
					ex.printStackTrace();
				}catch(InstantiationException ex){
					ex.printStackTrace();
				}
			}
			try{
				((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "ERROR_FAILED_SEARCH", null, null);
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(InstantiationException ex){
				ex.printStackTrace();
			}
			// search failed, start again?
			String message = getResources().getString(AppResources.StringIds.message_addManggaContact_unavailable);
			if( state == 9 )
			{
				message = getResources().getString(AppResources.StringIds.message_addManggaContact_timeout);
			}

			final AlertDialog.Builder searchFailedDialogBuilder = new AlertDialog.Builder(this);
			searchFailedDialogBuilder.setMessage(message).setPositiveButton( AppResources.StringIds.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
					final ExecutableCommand command = AddContactViewActivity.this.backCommand;
					if( command != null )
					{
						if( command.canExecute() )
						{
							setDialog(null);
							command.execute();
						}
					}
				}
			});
			setDialog(searchFailedDialogBuilder.show());
			break;
		case 4:
			try{
				((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "NOT_A_REGISTERED_CONTACT", null, null);
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(InstantiationException ex){
				ex.printStackTrace();
			}

			final AlertDialog.Builder incompatibleDialogBuilder = new AlertDialog.Builder(this);
			// The first route fills the message's format argument and is later the SMS recipient.
			// The dialog cannot be cancelled, so the user must pick No, which runs backCommand, or
			// OK, which sends the SMS invite.
			final String contactName = this.model.getFirstRoute();

			final String failedDialogMessage = String.format(getResources().getString(AppResources.StringIds.message_referUnknownDeviceContact2),contactName);
			incompatibleDialogBuilder.setMessage(failedDialogMessage).setNegativeButton(AppResources.StringIds.button_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
					final ExecutableCommand command = AddContactViewActivity.this.backCommand;
					if( command != null )
					{
						if( command.canExecute() )
						{
							setDialog(null);
							command.execute();
						}
					}
				}
			}).setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
					sendSMSIntent();
				}
			}).setCancelable(false);
			setDialog(incompatibleDialogBuilder.show());
			break;
		// OK behaves as in the failure dialog and leaves through backCommand when it can execute.
		case 3:
			try{
				((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "CONTACT_ALREADY_EXISTS", null, null);
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(InstantiationException ex){
				ex.printStackTrace();
			}
			// the user tried to add a contact which does already exist
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage( AppResources.StringIds.message_addManggaContact_alreadyContact ).setPositiveButton( AppResources.StringIds.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
					final ExecutableCommand command = AddContactViewActivity.this.backCommand;
					if( command != null )
					{
						if( command.canExecute() )
						{
							setDialog(null);
							command.execute();
						}
					}
				}
			});
			setDialog(builder.show());
			break;
		case 8:
			try{
				((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "SUCCESS_ADDED", null, null);
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(InstantiationException ex){
				ex.printStackTrace();
			}
			// the contact was added successfully - close this view
			this.backCommand.execute();
			break;
		// Shows the alias page and fills its label with the first route through the string's
		// format argument.
		case 10:
			try{
				((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "INPUT_ALIAS", null, null);
			}catch(IllegalAccessException ex){
				ex.printStackTrace();
			}catch(InstantiationException ex){
				ex.printStackTrace();
			}
			this.viewFlipper.setDisplayedChild(AddContactViewActivity.ENTER_ALIAS_VIEW);
			((TextView) findViewById( AppResources.Ids.lblInputAlias )).setText(String.format(getResources().getString(AppResources.StringIds.message_addManggaContact_setAlias), this.model.getFirstRoute()) );
			break;
		// States 6 and 7 are accepted with no change. Any other value throws
		// IllegalArgumentException, so every new model state needs a case here.
		case 6:
		case 7:
			break;
		default:
			throw new IllegalArgumentException("AddContactViewActivity.handleStateChange - illegal state "+ state);
		}
	}

	/**
	 * Opens the SMS app to invite the contact.
	 */
	private void sendSMSIntent()
	{
		// The invite is addressed to the first route and carries the account's display name. Its
		// result comes back to onActivityResult under SEND_INTENT_MAGIC_NUMBER.
		final Intent sendSMSIntent = ShareIntents.createInviteSmsIntent( this, this.model.getFirstRoute(), true, this.model.getAccount().getDisplayName(), null );
		startActivityForResult( sendSMSIntent, SEND_INTENT_MAGIC_NUMBER);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent resultData )
	{
		// For the SMS request, whatever the result code, backCommand runs and then doneCommand,
		// each only if set and able to execute. Other request codes go to the base class.
		if( requestCode == SEND_INTENT_MAGIC_NUMBER)
		{
			final ExecutableCommand cancelCommand = this.backCommand;
			if( ( cancelCommand != null ) && ( cancelCommand.canExecute() ))
			{
				cancelCommand.execute();
			}
			final ExecutableCommand command = this.doneCommand;
			if( ( command != null ) && ( command.canExecute() ))
			{
				command.execute();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, resultData);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see ViewActivityBase#getContentViewId()
	 */
	@Override
	public int getContentViewId()
	{
		return AppResources.Layouts.add_contact;
	}

	/*
	 * (non-Javadoc)
	 * @see ViewActivityBase#getMenuRes()
	 */
	@Override
	protected int getMenuRes()
	{
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see ViewActivityBase#updateMenu(android.view.Menu)
	 */
	@Override
	protected void updateMenu(final Menu inMenu)
	{
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see ViewActivityBase#saveState()
	 */
	@Override
	public Object saveState()
	{
		// Returns the field's Editable itself rather than a String. resumeState accepts it as a
		// CharSequence, and writing it back fires the phone watcher, which updates the model.
		return this.phoneNumberField.getText();
	}

	/*
	 * (non-Javadoc)
	 * @see ViewActivityBase#resumeState(java.lang.Object)
	 */
	@Override
	public void resumeState( final Object inState )
	{
		if( ( inState instanceof CharSequence ) && ( this.phoneNumberField != null ) )
		{
			this.phoneNumberField.setText( (CharSequence) inState );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		// A non-null backCommand takes over back completely, so back does nothing when that
		// command cannot execute. Only a null command falls back to the base class handling.
		final ExecutableCommand command = this.backCommand;
		if( command != null )
		{
			if( command.canExecute() )
			{
				command.execute();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Called when the search button was clicked, starts the search.
	 *
	 * @param inView
	 *            - the view of the search button
	 */
	public void onSearch(final View inView)
	{
		// The search button runs addCommand; a null or non-executable command makes the click do
		// nothing.
		final ExecutableCommand command = this.addCommand;

		// start command
		if( ( command != null ) && ( command.canExecute() ))
		{
			command.execute();
		}
	}

	/**
	 * Called when the Add button was clicked, adds the contact to the
	 * phonebook.
	 *
	 * @param inButton
	 *            - the Add button
	 */
	public void onAdd( View inButton )
	{
		// requestEachCombined emits one combined Permission for the array. Only a grant reaches
		// addContact; a plain denial does nothing, and a permanent denial shows the default
		// permission dialog.
		this.rxPermissions.requestEachCombined(
				new String[]{ Manifest.permission.WRITE_CONTACTS }).subscribe(new Consumer<Permission>() {
		@Override
		public void accept(Permission permission) throws Exception {
			if (permission.granted) {
				addContact();
			} else if (permission.shouldShowRequestPermissionRationale) {
				// Denied permission without ask never again
			} else {
				// Denied permission with ask never again
				PermissionDialogs.showPermissionDialogDefault(AddContactViewActivity.this);
			}
		}
		});
	}

	/**
	 * Adds the contact to the phonebook and to the contact list.
	 */
	private void addContact()
	{
		// name is the alias entered in the input field below
		String alias = this.aliasField.getText().toString();
		String firstName = alias;
		String surname = "";

		// The alias is split at its last space, so "Ana Maria Lopez" gives first name "Ana Maria"
		// and surname "Lopez". With no space, or only a leading one at index 0, the whole alias
		// becomes the first name and the surname stays empty.
		int index = alias.lastIndexOf(' ');

		if( index > 0 )
		{
			firstName = alias.substring(0, index);
			surname = alias.substring(index + 1);
		}

		// One batch holds three inserts: a raw contact, a mobile number stored as "+" followed by
		// the first route, and a structured name from the split alias.
		final ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();

		// backRef is 0, the index of the raw-contact insert. The two data inserts use it as a back
		// reference, so when the batch is applied they receive that new raw contact's id.
		int backRef = operationsList.size();
		// Null account type and name create a raw contact that is not tied to any sync account.
		operationsList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue( ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue( ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// phone number
		operationsList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRef)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue( ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
				.withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, "+"+ this.model.getFirstRoute() ).build());

		// first and last names
		operationsList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, backRef)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, surname).build());

		try
		{
			// All three operations are applied in one call. An exception here or later in the
			// block, including from the contact-list step or doneCommand, ends in the failure
			// dialog below.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsList);

            try{
                ((Analytics)ServiceContainer.resolve(Analytics.class)).trackEvent("AddContactViewActivity", "Add contact successfully completed" , null, null);
            }catch(IllegalAccessException ex){
                ex.printStackTrace();
            }catch(InstantiationException ex){
                ex.printStackTrace();
            }

			// contact list
			final Jid jid = new Jid( this.model.getFirstRoute() + "@" + this.model.getAccount().getServer());
			final ArrayList<String> noGroups = new ArrayList<String>(0);
			ConnectionManager.getSettings(model.getAccount()).postMessages(jid, alias, noGroups);

			// submit command and close activity
			this.doneCommand.execute();
		}
		catch( final Exception e )
		{
			// OK only clears the registered dialog, so the screen stays open and the user can try
			// adding again.
			final AlertDialog.Builder builder = new AlertDialog.Builder( this ).setTitle(AppResources.StringIds.message_asyncOperatioFailed).setMessage(AppResources.StringIds.message_addManggaContact_failed_add_phonebook).setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					setDialog(null);
				}
			});
			setDialog(builder.show());
		}
	}

	/**
	 * Sets the command to execute when a new contact should be added.
	 *
	 * @param inCommand
	 *            - a command (null is allowed)
	 */
	public void setAddCommand(final ExecutableCommand inCommand)
	{
		this.addCommand = inCommand;
	}

	/**
	 * Sets the command to execute when the back button was pressed.
	 *
	 * @param inCommand
	 *            - a command (null is allowed)
	 */
	public void setBackCommand(final ExecutableCommand inCommand)
	{
		this.backCommand = inCommand;
	}

	/**
	 * Ignored by this view.
	 *
	 * @param inCommand
	 *            - a command (null is allowed)
	 */
	public void setSendSMSCommand(final ExecutableCommand inCommand)
	{
	}

	/**
	 * Sets the command to execute when the done button was pressed.
	 *
	 * @param inCommand
	 *            - a command (null is allowed)
	 */
	public void setDoneCommand(final ExecutableCommand inCommand)
	{
		this.doneCommand = inCommand;
	}

	/**
	 * Ignored by this view.
	 */
	public void setCancelCommand(final ExecutableCommand inCommand)
	{
	}

	/**
	 * Ignored by this view.
	 *
	 * @param inCommand
	 *            - a command (null is allowed)
	 */
	public void setAddPhonebookCommand(final ParameterizedCommand inCommand)
	{
	}

	/**
	 * Sets the data model of this view user session data.
	 *
	 * @param inModel
	 *            the session data model this view can interact with NOT
	 *            null!!!
	 */
	public void setModel(final PhoneVerificationModel inModel)
	{
		this.model = inModel;
	}

	/**
	 * Holds the two pages selected by ENTER_PHONENUMBER_VIEW and ENTER_ALIAS_VIEW.
	 */
	private ViewFlipper viewFlipper;

	private EditText phoneNumberField;

	private EditText countryCodeField;

	private Button searchButton;

	private Button addButton;

	private ExecutableCommand backCommand;

	private ExecutableCommand doneCommand;

	private ExecutableCommand addCommand;

	private EditText aliasField;

	/**
	 * The last state passed to handleStateChange; it starts at 0 and is set to 0 again in
	 * loadViews.
	 */
	private int previousModelState;

	private PhoneVerificationModel model;

	/**
	 * Becomes true after the first loadViews, so the views and watchers are bound only once.
	 */
	private boolean initialized;

	private RxPermissions rxPermissions;

	private static int ENTER_PHONENUMBER_VIEW = 0;

	private static int ENTER_ALIAS_VIEW = 1;

	private static final short SEND_INTENT_ADD_CONTACT = 28144;

	/**
	 * Request code that onActivityResult matches to the SMS invite activity.
	 */
	private static final short SEND_INTENT_MAGIC_NUMBER = 28153;
}
