/*
 * Lets a user upload a certificate file into a folder under the web root and record it in a config
 * store. handle routes one operation to uploadCertificate and everything else to the form;
 * uploadCertificate uploads, renames the first file to a fixed name, then calls
 * validateCertificate and collects every error into one message that decides between the success
 * page and the error page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AppConfig2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.settings.ImageFileInfo;
import com.velronia.sradef.handler.FileUpload;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class ImportCert extends FileUpload
{
	private void showImportForm()
	{
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void uploadCertificate()
	{
		String certsDir = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("");
		StringBuffer errors = new StringBuffer();
		Map<String, String> parameters = new HashMap<String, String>(3);

		List<ImageFileInfo> files;
		try
		{
			files = uploadFiles(request, "", "", certsDir, parameters);
		}
		catch (VelroniaException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			// No page is dispatched on this path; the failure is only logged.
			return;							// Something went wrong, there's no point proceeding any further
		}

		// Only the first uploaded file is renamed; any further files stay under their upload
		// paths.
		if ( files.size() >= 1 )	// If a file was attempted to be uploaded
		{
			// Rename the uploaded file to its final name
			if ( !( new File(files.get(0).getPath())).renameTo(new File(certsDir, StringDecoder.decode(""))))
			{
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				errors.append(StringDecoder.decode(""));
			}
		}
		else
			errors.append(StringDecoder.decode(""));

		// This runs even after an upload error, using a value from the form parameters, which is
		// null if the form did not send it.
		String validationError = validateCertificate(parameters.get(StringDecoder.decode("")));		// Validate the certificate
		if ( validationError != null)
			errors.append(validationError);

		if ( errors.length() == 0)		// No validation errors?
		{
			dispatchToJsp(StringDecoder.decode(""));
		}
		else
			displayError(StringDecoder.decode(""), errors.toString() );
	}

	/*
	 * 				== validateCertificate ==
	 * 				Stores the certificate settings, returning an error message on failure
	 */
	private String validateCertificate( String filename )
	{
		AppConfig2 googleApiConfig = new AppConfig2();
		// The first failing write returns its message and stops, so the filename is stored only
		// after the first value succeeds.
		if ( !googleApiConfig.setValue(StringDecoder.decode(""), StringDecoder.decode(""), true))
			return StringDecoder.decode("");

		if ( !googleApiConfig.setValue(StringDecoder.decode(""), filename, true))
			return StringDecoder.decode("");

		return null;		// No error, we're good
	}

	@Override
	public boolean handle()
	{
		// Only authorization levels of 2 and above get this extra attribute.
		if ( worker.getAuthorizationLevel() >= 2 )
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		String operation = request.getParameter(StringDecoder.decode(""));

		if ( operation != null && operation.equalsIgnoreCase(StringDecoder.decode("")))
			uploadCertificate();
		else									// Default
			showImportForm();
		return true;
	}
}
