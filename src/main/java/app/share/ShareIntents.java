/*
 * Static helpers that build Android intents: SMS invitations to one or several numbers, a
 * plain-text share, an image-crop screen, a full-screen image viewer and the app's settings page.
 * Invitation texts come from string resources filled with the application name, the download link
 * and, when given, the sender's names.
 */
package app.share;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import rendering.AvatarRenderer;
import com.melreno.astrachat.R;
import app.services.ZipProvider;
import util.StringUtils;
import unnamed.Log2;

import com.tellevel.astrachat.views.FullScreenImage;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;

public class ShareIntents
{

	/**
	 * Throws for an empty number; otherwise the intent opens an SMS to that number. With
	 * shareDownloadLink set, one of four body templates is chosen by which of fromProfileName and
	 * fromName are non-empty; without it, no body is set.
	 */
	public static Intent createInviteSmsIntent(Context context, String contactNumber, boolean shareDownloadLink, String fromName, String fromProfileName)
	{
		if (StringUtils.isEmpty(contactNumber))
			throw new IllegalArgumentException("A contact number must be specified");

		Intent intent = buildSmsUri(contactNumber);
		if (shareDownloadLink)
		{
			String applicationName = context.getString(R.string.application_name);
			String downloadUrl = context.getString(R.string.download_link);
			if (!StringUtils.isEmpty(fromProfileName))
			{

				if (!StringUtils.isEmpty(fromName))
				{
					intent.putExtra("sms_body", context.getString(R.string.message_mangga_invitation_name_from, fromProfileName, applicationName, applicationName, downloadUrl, fromName));
				} else
				{
					intent.putExtra("sms_body", context.getString(R.string.message_mangga_invitation_name, fromProfileName, applicationName, applicationName, downloadUrl));
				}
			} else
			{
				if (!StringUtils.isEmpty(fromName))
				{
					intent.putExtra("sms_body", context.getString(R.string.message_mangga_invitation_from, applicationName, applicationName, downloadUrl, fromName));
				} else
				{
					intent.putExtra("sms_body", context.getString(R.string.message_mangga_invitation, applicationName, applicationName, downloadUrl));
				}
			}
		}
		return intent;
	}

	/**
	 * Builds an ACTION_SEND text/plain intent with the application name as subject and an
	 * invitation text that includes fromName only when it is non-empty.
	 */
	public static Intent createShareTextIntent(Context context, String fromName)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String applicationName = context.getString(R.string.application_name);
		String downloadUrl = context.getString(R.string.download_link);

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.application_name));

		if (StringUtils.isEmpty(fromName))
		{
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.message_mangga_invitation, applicationName, applicationName, downloadUrl));
		} else
		{
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.message_mangga_invitation_from, applicationName, applicationName, downloadUrl, fromName));
		}

		return shareIntent;
	}

	/**
	 * Prefixes '+' unless the number already starts with '+' or '0': "12345" becomes smsto:+12345,
	 * while "0123" stays smsto:0123.
	 */
	private static Intent buildSmsUri(String contactNumber)
	{
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		StringBuilder buffer = new StringBuilder();
		buffer.append("smsto:");
		if (!contactNumber.startsWith("+") && !contactNumber.startsWith("0"))
			buffer.append("+");
		buffer.append(contactNumber);

		smsIntent.setData(Uri.parse(buffer.toString()));
		return smsIntent;
	}

	/**
	 * Joins all numbers into one smsto URI in set order, each followed by a separator, so the list
	 * ends with a separator too. A null set throws on size(), and an empty set throws
	 * IllegalArgumentException.
	 */
	public static Intent createGroupSmsIntent(Context context, LinkedHashSet<String> phoneNumbers, boolean shareDownloadLink, String fromName)
	{
		if (phoneNumbers.size() == 0)
			throw new IllegalArgumentException("A contact number size must be at least 1");

		Intent smsIntent = new Intent(Intent.ACTION_VIEW);

		StringBuilder buffer = new StringBuilder();
		buffer.append("smsto:");
		for (String contactNumber : phoneNumbers)
		{
			// Unlike buildSmsUri, '+' is added only when the first character is a digit, so
			// entries starting with a letter stay as they are; an empty string fails on charAt(0).
			if (!contactNumber.startsWith("+") && !contactNumber.startsWith("0") && Character.isDigit(contactNumber.charAt(0)))
				buffer.append("+");
			buffer.append(contactNumber);

			// The separator is a comma on devices whose Build.MANUFACTURER matches the tested
			// name, ignoring case, and a semicolon elsewhere; elsewhere {"0123", "456"} gives
			// smsto:0123;+456;.
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
				buffer.append(",");
			else
				buffer.append(";");
		}

		smsIntent.setData(Uri.parse(buffer.toString()));
		if (shareDownloadLink)
		{
			String applicationName = context.getString(R.string.application_name);
			String downloadUrl = context.getString(R.string.download_link);

			if (!StringUtils.isEmpty(fromName))
				smsIntent.putExtra("sms_body", context.getString(R.string.message_mangga_invitation_from, applicationName, applicationName, downloadUrl, fromName));
			else
				smsIntent.putExtra("sms_body", context.getString(R.string.message_mangga_invitation, applicationName, applicationName, downloadUrl));
		}

		return smsIntent;
	}

	/**
	 * Passes the path, scale flag, aspect ratio and output size as extras to the CropImage
	 * activity.
	 */
	public static Intent createCropImageIntent(Context context, String filePath, boolean scale, int aspectX, int aspectY, int outputX, int outputY)
	{
		Intent cropIntent = new Intent(context, CropImage.class);
		cropIntent.putExtra("image-path", filePath);
		cropIntent.putExtra("scale", scale);
		cropIntent.putExtra("aspectX", aspectX);
		cropIntent.putExtra("aspectY", aspectY);
		cropIntent.putExtra("outputX", outputX);
		cropIntent.putExtra("outputY", outputY);

		return cropIntent;
	}

	/**
	 * Small images travel inside the intent as bytes. Images that AvatarRenderer.isTooLarge flags
	 * are written to a jpg under the external storage directory and passed by the URI string that
	 * ZipProvider returns. The timeout and screenshot flags are added in both cases.
	 */
	public static Intent createFullScreenImageIntent(Context context, String userId, byte[] image, long timeout, boolean allowScreenshot)
	{
		Intent fullScreenImageIntent = new Intent(context, FullScreenImage.class);
		if (AvatarRenderer.isTooLarge(image))
		{
			// On API 23 and above, null is returned only when both the read and the write storage
			// permission are denied; either one granted is enough to go on.
			if(AvatarRenderer.isTooLarge(image) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if(context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
						&& context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
				{
					return null;
				}
			}

			// An empty userId is replaced by "no_name" in the file name, which is the application
			// name, a dash, the userId and .jpg.
			if (StringUtils.isEmpty(userId))
				userId = "no_name";

			Log2.log("FullScreenImage", "Image size is more than 400kb, save into temp file");
			String uri = null;
			try
			{
				File file = ZipProvider.get().createFile(
						Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.application_name) + File.separator + context.getString(R.string.image) + File.separator,
						context.getString(R.string.application_name) + "-" + userId, ".jpg");
				uri = ZipProvider.get().writeFile(file.getPath(), image);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// If the write failed, uri stays null and no path extra is added, yet the intent is
			// still returned with the other extras.
			if (!StringUtils.isEmpty(uri))
				fullScreenImageIntent.putExtra("image filepath", uri);

		} else
			fullScreenImageIntent.putExtra("image source", image);
		fullScreenImageIntent.putExtra("close in millis", timeout);
		fullScreenImageIntent.putExtra("allow screenshot", allowScreenshot);
		return fullScreenImageIntent;
	}

	/**
	 * On Gingerbread and later, this opens this package's details screen through a package: URI;
	 * earlier versions get the general application list.
	 */
	public static Intent createAppSettingsIntent(Context context)
	{
		Intent myAppSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			myAppSettings.setData(Uri.parse("package:" + context.getPackageName()));
		} else
			myAppSettings = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

		return myAppSettings;
	}
}
