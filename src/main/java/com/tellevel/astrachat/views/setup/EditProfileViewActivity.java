/*
 * Lets the user view and edit a profile item's nickname, personal message, availability status and
 * avatar. The item's field policy decides which of these are shown and which are locked.
 * updateViewFromModel builds the screen once and then resyncs it with the model on every resume,
 * while text watchers and the spinner listener write edits back into the model. Save and back go
 * through injected commands. Changing the avatar is a chain: permission request, camera or gallery
 * chooser, copy into a temporary file, square crop, then decode and encode into the model.
 * setModel must run before the first resume.
 */
package com.tellevel.astrachat.views.setup;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevel.astrachat.android.os.AndroidDisplayDensity;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.mangga.AndroidApplication;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import android.support.v4.view.ViewCompat;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.SystemUtils;
import app.ui.helpers.ImageLoader;
import app.ui.helpers.PermissionDialogs;
import rendering.AvatarRenderer;
import com.melreno.astrachat.AppResources.DrawableIds;
import com.melreno.astrachat.AppResources.Ids;
import com.melreno.astrachat.AppResources.Layouts;
import com.melreno.astrachat.AppResources.StringIds;
import app.share.ShareIntents;
import util.StringUtils;
import app.xmpp.Packet.Availability;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApplicationHost;
import unnamed.AvatarLoader;
import unnamed.BitmapImage;
import unnamed.CustomStatus;
import unnamed.ExecutableCommand;
import unnamed.FieldPolicy;
import unnamed.Item;
import unnamed.Log2;
import unnamed.ServiceContainer;
import unnamed.ItemList;

public class EditProfileViewActivity extends ViewActivityBase
{

	/**
	 * These are the Bundle keys for the pending temporary image path and for which text field held
	 * focus, followed by the two focus codes stored under the second key.
	 */
	private static final String CAMERA_OUTPUT_FILE = "CAMERA_OUTPUT_FILE";
	private static final String KEY_FOCUS = "focus";
	private static final int FOCUS_NICKNAME = 1;
	private static final int FOCUS_PERSONAL_FIELD_MESSAGE = 2;

	// Recognised Intents
	private static final short RESULT_LOAD_IMAGE = 25174;
	/**
	 * onActivityResult compares these request codes to tell the chooser's result from the crop
	 * screen's result.
	 */
	private static final short RESULT_CROP_IMAGE = 25650;

	protected TextInputEditText nicknameField;
	protected TextInputEditText personalMessageField;
	protected TextView labelPhone;

	private ExecutableCommand backCommand;
	protected TextView phone;
	protected ImageView avatarButton;
	protected Item model;
	protected ExecutableCommand saveCommand;
	/**
	 * Holds copies of the model's statuses with display messages filled in; the spinner's adapter
	 * reads from this array and getPosition searches it.
	 */
	CustomStatus[] statusesArray;

	protected boolean initialised;
	protected AppCompatButton saveButton;
	/**
	 * The temporary image file is shared by the whole avatar chain: the camera writes to it, a
	 * gallery pick is copied into it, the crop screen is pointed at it and the final decode reads
	 * it; after the avatar is stored it is deleted and set to null.
	 */
	private File cameraOutputFile;
	/**
	 * Holds the permission subscription so onDestroy can cancel it before its callback could reach
	 * a destroyed activity.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	private RxPermissions rxPermissions;
	private Spinner statusSpinner;
	/**
	 * The watcher instances are kept so onDestroy can detach exactly these listeners.
	 */
	private TextWatcher nicknameWatcher;
	private TextWatcher personalMessageWatcher;

	@Override
	public int getContentViewId()
	{
		return Layouts.edit_profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Permission helper
		this.rxPermissions = new RxPermissions(this);

		// Keeps the soft keyboard hidden when the screen first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		this.nicknameField = (TextInputEditText) findViewById(Ids.nickname);
		this.personalMessageField = (TextInputEditText) findViewById(Ids.pm_field);

		// Only on recreation, the temporary image path is restored so a camera or crop result that
		// arrives after the activity was rebuilt still finds its file.
		if (savedInstanceState != null)
		{

			String cameraFilePath = savedInstanceState.getString(CAMERA_OUTPUT_FILE);
			if (!StringUtils.isEmpty(cameraFilePath))
			{
				this.cameraOutputFile = new File(cameraFilePath);
			}

			// A missing key yields 0, which matches neither focus code, so no field gets focus.
			int focus = savedInstanceState.getInt(KEY_FOCUS);
			if (focus == FOCUS_NICKNAME)
			{
				// The focus request is posted rather than called directly, so it runs after
				// onCreate has returned.
				this.handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						nicknameField.requestFocus();
					}
				});
			}
			else if (focus == FOCUS_PERSONAL_FIELD_MESSAGE)
			{
				this.handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						personalMessageField.requestFocus();
					}
				});
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Every resume resyncs the screen, which also picks up an avatar set in onActivityResult,
		// since Android delivers that result before onResume.
		updateViewFromModel();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a still pending permission request before the rest of the teardown.
		this.disposables.clear();

		super.onDestroy();

		if (nicknameField != null)
		{
			nicknameField.removeTextChangedListener(this.nicknameWatcher);
		}

		if (this.personalMessageField != null)
		{
			this.personalMessageField.removeTextChangedListener(this.personalMessageWatcher);
		}

		if (statusSpinner != null)
		{
			this.statusSpinner.setOnItemSelectedListener(null);
		}

		// The commands and model are dropped so the destroyed activity no longer holds them.
		this.backCommand = null;
		this.saveCommand = null;
		this.model = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The path is written only while an avatar chain is in progress; onCreate treats a missing
		// or empty path as none.
		if (this.cameraOutputFile != null)
		{
			outState.putString(CAMERA_OUTPUT_FILE, this.cameraOutputFile.getAbsolutePath());
		}

		// Records which field had focus so onCreate can post a focus request for it; the nickname
		// is checked first.
		if (this.nicknameField.isFocused())
		{
			outState.putInt(KEY_FOCUS, FOCUS_NICKNAME);
		}
		else if (this.personalMessageField.isFocused())
		{
			outState.putInt(KEY_FOCUS, FOCUS_PERSONAL_FIELD_MESSAGE);
		}
	}

	public void onSave()
	{
		// The save button is only faded, never disabled, so the command's own check decides here;
		// when it refuses, a nickname shorter than two characters, such as one letter, gets the
		// warning text on the field.
		if (saveCommand.canExecute())
		{
			saveCommand.execute();
		}
		else if (nicknameField.getText().length() < 2)
		{
			this.nicknameField.setError(this.getString(StringIds.nickname_warning));
		}
		else if (nicknameField.getText().length() <= 0)
		{
			this.nicknameField.setError(this.getString(StringIds.error_required_nickname));
		}
	}

	protected void validateSaveButton()
	{
		if (saveCommand.canExecute())
		{
			// Fades to full opacity over 200 ms when saving is possible and to half opacity when
			// not; the button takes clicks in both cases.
			ViewCompat.animate(saveButton).setDuration(200).alpha(1f);
		}
		else
		{
			ViewCompat.animate(saveButton).setDuration(200).alpha(0.5f);
		}
	}

	@Override
	protected void updateViewFromModel()
	{
		// Skipped while the activity is finishing.
		if (this.isFinishing())
			return;

		// One-time setup, guarded by initialised, fills the fields, attaches listeners, builds the
		// status list and applies the field policy; everything after this block runs on every
		// call.
		if (!initialised)
		{

			if (getSupportActionBar() != null)
			{
				getSupportActionBar().show();
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setIcon(DrawableIds.ic_launcher);
			}

			// The text is set before the watchers are attached, so this first fill does not write
			// back into the model.
			this.nicknameField.setText(model.getNickname());
			this.personalMessageField.setText(model.getPersonalMessage());

			// Puts the caret at the end of the existing text, e.g. after the fifth character of a
			// five-letter nickname.
			if (!StringUtils.isEmpty(model.getNickname()))
			{
				this.nicknameField.setSelection(model.getNickname().length());
			}

			if (!StringUtils.isEmpty(model.getPersonalMessage()))
			{
				this.personalMessageField.setSelection(model.getPersonalMessage().length());
			}

			if (this.model.isSetup())
			{
				// The title depends on whether the item is in its setup flow.
				getSupportActionBar().setTitle(StringIds.setup_mangga_profile_label);
			}
			else
			{
				getSupportActionBar().setTitle(StringIds.edit_mangga_profile_label);
			}

			this.avatarButton = (ImageView) findViewById(Ids.avatar_button);
			avatarButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					viewProfilePicture();
				}
			});

			View changeAvatarButton = findViewById(Ids.changeAvatar);
			changeAvatarButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					changeAvatar();
				}
			});

			this.nicknameWatcher = new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// While the app reports itself encrypted, typing into an existing profile
					// routes to the screen lock instead of changing the model; during setup the
					// nickname is always written.
					if (AndroidApplication.isEncrypted() && !model.isSetup())
					{
						routeToOpenScreenLock();
					}
					else
					{
						model.setNickname(s.toString());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Re-evaluates the save button's fade after each nickname edit; edits to the
					// message do not trigger this.
					validateSaveButton();
				}
			};

			this.nicknameField.addTextChangedListener(this.nicknameWatcher);

			this.personalMessageWatcher = new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Unlike the nickname check, this one ignores the setup flag, so message edits
					// route to the screen lock whenever the app is encrypted.
					if (AndroidApplication.isEncrypted())
					{
						routeToOpenScreenLock();
					}
					else
					{
						model.setPersonalMessage(s.toString());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void afterTextChanged(Editable s)
				{}
			};

			this.personalMessageField.addTextChangedListener(this.personalMessageWatcher);

			// Status
			ItemList statuses = this.model.getStatuses();
			// Builds display copies: each keeps its availability and hidden flag but takes its
			// message from getMessageFromAvailability.
			statusesArray = new CustomStatus[statuses.size()];

			for (int i = 0; i < statusesArray.length; i++)
			{
				CustomStatus s = (CustomStatus) statuses.get(i);
				statusesArray[i] = new CustomStatus(s.getAvailability(), getMessageFromAvailability(s), s.isHidden());
			}

			this.statusSpinner = (Spinner) findViewById(Ids.availabilitySpinner);
			this.statusSpinner.setAdapter(new StatusArrayAdapter(this, Layouts.status_spinner_item, Ids.status, Ids.status_icon, statusesArray));
			this.statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{}

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// It is the array copy, not the original list element, that goes into the
					// model.
					model.setStatus((CustomStatus) statusSpinner.getItemAtPosition(position));
				}
			});

			// Phone
			this.phone = (TextView) findViewById(Ids.phone);
			this.phone.setText(this.model.getUsername());
			// Every policy-controlled view starts hidden, and the policy checks below reveal only
			// those marked visible.
			this.phone.setVisibility(View.GONE);

			this.labelPhone = (TextView) findViewById(Ids.label_phone_number);
			this.labelPhone.setVisibility(View.GONE);

			this.avatarButton.setVisibility(View.GONE);
			this.nicknameField.setVisibility(View.GONE);
			this.personalMessageField.setVisibility(View.GONE);
			this.statusSpinner.setVisibility(View.GONE);

			// Field Policy
			final FieldPolicy policy = this.model.getFieldPolicy();
			// Visible but not editable means shown and inert: the avatar and the spinner stop
			// taking clicks, and the text fields are disabled.
			if (policy.isAvatarVisible())
			{
				this.avatarButton.setVisibility(View.VISIBLE);
				if (!policy.isAvatarEditable())
				{
					this.avatarButton.setClickable(false);
				}
			}

			if (policy.isNicknameVisible())
			{
				this.nicknameField.setVisibility(View.VISIBLE);
				if (!policy.isNicknameEditable())
				{
					this.nicknameField.setEnabled(false);
				}
			}

			if (policy.isPersonalMessageVisible())
			{
				this.personalMessageField.setVisibility(View.VISIBLE);
				if (!policy.isPersonalMessageEditable())
				{
					this.personalMessageField.setEnabled(false);
				}
			}

			if (policy.isStatusVisible())
			{
				this.statusSpinner.setVisibility(View.VISIBLE);
				if (!policy.isStatusEditable())
				{
					this.statusSpinner.setClickable(false);
				}
			}
			if (policy.isPhoneVisible())
			{
				this.phone.setVisibility(View.VISIBLE);
				this.labelPhone.setVisibility(View.VISIBLE);
			}

			// Save button
			this.saveButton = (AppCompatButton) this.findViewById(Ids.btnSave);

			// Background drawable selector
			if (Build.VERSION.SDK_INT >= 16)
			{
				// The state-based accent background is set only from API 16 on, where
				// View.setBackground exists.
				this.saveButton.setBackground(AvatarDrawables.createAccentStateDrawable(this));
			}

			this.saveButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					onSave();
				}
			});

			this.initialised = true;
		}

		// Updated avatar
		if (this.model.getAvatar() != null)
		{
			// On every call, the model's avatar is scaled to the intrinsic width and height of the
			// avatar drawable before it is shown on the button.
			int newW = this.getResources().getDrawable(DrawableIds.avatar).getIntrinsicWidth();
			int newH = this.getResources().getDrawable(DrawableIds.avatar).getIntrinsicHeight();
			Bitmap b = Bitmap.createScaledBitmap(((BitmapImage) model.getAvatar()).getBitmap(), newW, newH, true);

			this.avatarButton.setImageBitmap(b);
		}

		// The texts are compared first because setText would fire the watcher and write the same
		// text back; only a model value that differs from the field replaces its text.
		if (!this.nicknameField.getText().toString().equals(this.model.getNickname()))
		{
			this.nicknameField.setText(this.model.getNickname());
		}

		if (!this.personalMessageField.getText().toString().equals(this.model.getPersonalMessage()))
		{
			this.personalMessageField.setText(this.model.getPersonalMessage());
		}

		// The check compares references: whenever the model's status is not the very object the
		// spinner holds, the selection is looked up again by availability.
		if (this.statusSpinner.getSelectedItem() != this.model.getStatus())
		{
			this.statusSpinner.setSelection(this.getPosition(this.model.getStatus(), statusesArray));
		}

		this.validateSaveButton();
	}

	/**
	 * Hidden statuses keep their own message, the four known availabilities get the localized
	 * standard text, and anything else falls back to the status's own message.
	 */
	private String getMessageFromAvailability(CustomStatus status)
	{
		if (status.isHidden())
		{
			return status.getMessage();
		}

		Availability a = status.getAvailability();

		if (a == Availability.ONLINE)
		{
			return getString(StringIds.message_status_available);
		}
		else if (a == Availability.AWAY)
		{
			return getString(StringIds.message_status_away);
		}
		else if (a == Availability.DND)
		{
			return getString(StringIds.message_status_dnd);
		}
		else if (a == Availability.XA)
		{
			return getString(StringIds.message_status_xa);
		}

		return status.getMessage();
	}

	/**
	 * Returns the index of the first entry with the same availability, or 0 when none matches;
	 * e.g. for entries ONLINE, AWAY, DND and a model status of AWAY it returns 1.
	 */
	private int getPosition(CustomStatus status, CustomStatus[] adapter)
	{
		for (int i = 0; i < adapter.length; i++)
		{
			if (status.getAvailability().equals(adapter[i].getAvailability()))
			{
				return i;
			}
		}
		return 0;
	}

	public void setModel(Item model)
	{
		this.model = model;
	}

	public void setSaveCommand(ExecutableCommand saveCommand)
	{
		this.saveCommand = saveCommand;
	}

	public void setBackCommand(ExecutableCommand backCommand)
	{
		this.backCommand = backCommand;
	}

	public void viewProfilePicture()
	{
		if (this.isFinishing())
			return;

		// There is nothing to show during setup or when the model has no avatar.
		if (model.isSetup() || model.getAvatar() == null)
		{
			return;
		}

		// The inherited preventEncrypt flag is set before each hand-off to another activity in
		// this class.
		preventEncrypt = true;

		// The avatar is scaled to 600x600 and passed as PNG bytes to the full-screen viewer; a
		// null intent is ignored.
		Intent intent = ShareIntents.createFullScreenImageIntent(this, null,
				ImageLoader.bitmapToPng(Bitmap.createScaledBitmap(((BitmapImage) this.model.getAvatar()).getBitmap(), 600, 600, true)), Long.MAX_VALUE, true);

		if (intent != null)
		{
			this.startActivity(intent);
		}
	}

	//
	// Avatar change
	//

	public void changeAvatar()
	{
		if (this.isFinishing())
			return;

		// Ensure read/write permissions are available
		final RxPermissions rxPermissions = this.rxPermissions;
		// requestEachCombined emits one Permission for all three, which counts as granted only
		// when each of them is.
		Disposable onPermissionsGranted = rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
				.subscribe(new Consumer<Permission>()
				{

					@Override
					public void accept(Permission permission) throws Exception
					{
						if (permission.granted)
						{

							try
							{
								// IO failures, such as failing to create the temporary file, get
								// their own error message, and any other exception gets the
								// general one.
								openImageIntent();
							} catch (IOException ioe)
							{
								Log2.error(this.getClass().getName() + ".onSelectAvatar", ioe);
								new AlertDialog.Builder(EditProfileViewActivity.this).
										setTitle(StringIds.title_dialog_error).
										setMessage(StringIds.message_avatarSelectionFailed_ioerror).
										show();
							} catch (Exception e)
							{
								Log2.error(this.getClass().getName() + ".onSelectAvatar", e);
								new AlertDialog.Builder(EditProfileViewActivity.this).
										setTitle(StringIds.title_dialog_error).
										setMessage(StringIds.message_avatarSelectionFailed).
										show();
							}
						}
						else if (!permission.shouldShowRequestPermissionRationale)
						{
							// A denial for which the system would show no rationale gets the
							// default permission dialog; a denial where a rationale is still
							// available is ignored.
							PermissionDialogs.showPermissionDialogDefault(EditProfileViewActivity.this);
						}
					}
				});

		this.disposables.add(onPermissionsGranted);

	}

	private void openImageIntent() throws IOException
	{
		// Determine Uri of camera image to save.
		preventEncrypt = true;

		// A new temporary file is created on each call and replaces any earlier path in
		// cameraOutputFile.
		this.cameraOutputFile = SystemUtils.createImageFile((Context) this);
		Uri outputFileUri = FileProvider.getUriForFile(this, getString(StringIds.file_provider_authority), this.cameraOutputFile);

		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// Each camera app gets its own explicit intent plus write and read access to the
		// FileProvider Uri, so it can store the photo straight into the temporary file.
		for (ResolveInfo res : listCam)
		{
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);

			this.grantUriPermission(packageName,
					outputFileUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			cameraIntents.add(intent);
		}

		// Filesystem
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		// ACTION_PICK is used from API 19 on, and ACTION_GET_CONTENT before that.
		if (Build.VERSION.SDK_INT >= 19)
		{
			galleryIntent.setAction(Intent.ACTION_PICK);
		}
		else
		{
			galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		}

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, this.getString(StringIds.title_select_source));

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

		// The chooser offers the gallery picker, with the camera intents added as extra choices,
		// and either way the result returns under RESULT_LOAD_IMAGE.
		startActivityForResult(chooserIntent, RESULT_LOAD_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results return early and leave cameraOutputFile in place.
		if (resultCode != RESULT_OK)
		{
			return;
		}

		try
		{
			if (requestCode == RESULT_LOAD_IMAGE)
			{
				// A gallery pick returns a content Uri whose bytes are copied into the temporary
				// file; a camera capture has already written there, so with no Uri the file is
				// used as it is, and both cases then go to the crop screen.
				updateFilePath(data);

				openCropIntent();
			}
			else if (requestCode == RESULT_CROP_IMAGE)
			{
				((ApplicationHost) getApplication()).setEncrypted(false);

				// A crop result without an image path stops here, after the application's
				// encrypted flag has already been cleared.
				if (data.getStringExtra(CropImage.IMAGE_PATH) == null)
				{
					return;
				}

				// The image is read back from the temporary file, which is the same path the crop
				// screen was given.
				Bitmap bm = BitmapFactory.decodeFile(cameraOutputFile.getPath());

				// The array holds one int per pixel, e.g. 360000 entries for a 600x600 image.
				int[] pixels = new int[bm.getWidth() * bm.getHeight()];
				bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());

				BitmapImage bmpImg = BitmapImage.fromPixels(pixels, bm.getWidth(), bm.getHeight(), true);

				// Avatar encoder
				AvatarLoader loader = new AvatarLoader();
				AvatarRenderer renderer = new AvatarRenderer(new AndroidDisplayDensity(this));

				// Sets and encodes the avatar
				byte[] bytes = loader.encodeAvatar(renderer, bmpImg);
				// The encoded bytes replace the model's avatar, and the resync on the next resume
				// shows them on the button.
				this.model.setAvatar(bytes);

				// The temporary file is removed and the field set to null, so onSaveInstanceState
				// stops saving the path.
				if (this.cameraOutputFile.exists())
				{
					this.cameraOutputFile.delete();
				}

				this.cameraOutputFile = null;
			}
		} catch (Exception ex)
		{

			// A failure in either branch is logged and reported with the general avatar error
			// dialog.
			Log2.error(this.getClass().getName() + ".onActivityResult", ex);
			new AlertDialog.Builder(EditProfileViewActivity.this).
					setTitle(StringIds.title_dialog_error).
					setMessage(StringIds.message_avatarSelectionFailed).show();
		}
	}

	private void updateFilePath(Intent data) throws IOException
	{
		// new image selected
		if (data != null && data.getData() != null)
		{
			// update the filePath with new image
			InputStream ins = getContentResolver().openInputStream(data.getData());
			// Overwrites the temporary file with the picked image's bytes.
			OutputStream outs = new FileOutputStream(this.cameraOutputFile);
			copyStream(ins, outs);
			outs.close();
			ins.close();
		}
	}

	private void openCropIntent()
	{
		// Requests a 1:1 crop of the image at the temporary path, scaled to a 600x600 output.
		preventEncrypt = true;

		Intent cropIntent = new Intent(this, CropImage.class);
		cropIntent.putExtra(CropImage.IMAGE_PATH, this.cameraOutputFile.getPath());
		cropIntent.putExtra(CropImage.SCALE, true);
		cropIntent.putExtra(CropImage.ASPECT_X, 1);
		cropIntent.putExtra(CropImage.ASPECT_Y, 1);
		cropIntent.putExtra(CropImage.OUTPUT_X, 600);
		cropIntent.putExtra(CropImage.OUTPUT_Y, 600);

		startActivityForResult(cropIntent, RESULT_CROP_IMAGE);
	}

	public void copyStream(InputStream input, OutputStream output) throws IOException
	{
		// Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read;
		// neither stream is closed here.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, bytesRead);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while finishing; otherwise the injected back command runs, with no
		// fallback to the default back handling.
		if (this.isFinishing())
			return;

		backCommand.execute();
	}

	@Override
	protected void goBackFromSwiping()
	{
		// A swipe back takes the same path as the back button, but without the finishing check.
		backCommand.execute();
	}
}
