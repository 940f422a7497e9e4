package com.velronia.syncrify.client;

import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

/** Build Local, Remote and Fallback names
 *
 */
public class TemplateResolver {
	private String remoteTemplate = "";
	private String localTemplate = "";
	private String fallbackTemplate = "";

	// ............................................................................................
	public TemplateResolver() {
		super();
	}

	// ............................................................................................
	/** builds the local name from the configured contact email (if defined), otherwise from the local template
	 * or, when that is empty, from a default message.
	 *
	 * @param profile from which data is being extracted
	 * @return local name with its variables applied
	 */
	public String resolveLocalName(BackupProfile profile) {
		String name;

		if ((name = ClientConfig.getInstance().getContactEmail()) == null ||
		                name.trim().length() <= 0)
			if (!localTemplate.isEmpty()) {
				name = localTemplate;
			} else
				name = Messages.getInstance().format(StringDecoder.xorDecode(""), profile.getLocalPath());

		name = applyVariables(name, profile.getLocalPath(), profile.getRemotePath());

		return name;
	}

	// ............................................................................................

	/** sets the remote template that will be used to build the remote name, while calling the {@link #resolveRemoteName(BackupProfile)} method.
	 *
	 * @param remoteTemplate string to be used as the template.
	 */
	public void setRemoteTemplate(String remoteTemplate) {
		this.remoteTemplate = remoteTemplate;
	}

	// ............................................................................................
	/** builds the remote name from the configured backup directory (if defined), otherwise from the remote template
	 * or, when that is empty, from a default message.
	 *
	 * @param profile from which data is being extracted
	 * @return remote name with its variables applied
	 */
	public String resolveRemoteName(BackupProfile profile) {
		String name;

		if ((name = ClientConfig.getInstance().getBackupDirectory()) == null ||
		                name.trim().length() <= 0) {
			if (!remoteTemplate.isEmpty()) {
				name = remoteTemplate;
			} else
				name = Messages.getInstance().format(StringDecoder.xorDecode(""), profile.getLocalPath());
		}

		name = applyVariables(name, profile.getLocalPath(), profile.getRemotePath());

		return name;
	}

	// ............................................................................................
	/** sets the template to be used with the {@link #resolveLocalName(BackupProfile)} method.
	 *
	 * @param localTemplate the template to be used
	 */
	public void setLocalTemplate(String localTemplate) {
		this.localTemplate = localTemplate;
	}

	// ............................................................................................
	/** sets the fallback template
	 *
	 * @param fallbackTemplate to be used with the {@link #resolveFallbackName(BackupProfile)}
	 */
	public void setFallbackTemplate(String fallbackTemplate) {
		this.fallbackTemplate = fallbackTemplate;
	}

	// ............................................................................................
	/** builds the fallback name from the configured description (if defined), otherwise from the fallback template
	 * or, when that is empty, from a default message.
	 *
	 * @param profile from which the operation is coming
	 * @return the fallback name
	 */
	public String resolveFallbackName(BackupProfile profile) {
		String name;

		if ((name = ClientConfig.getInstance().getDescription()) == null ||
		                name.trim().length() <= 0) {
			if (!fallbackTemplate.isEmpty()) {
				name = fallbackTemplate;
			} else
				name = Messages.getInstance().format(StringDecoder.xorDecode(""), profile.getLocalPath());
		}

		name = applyVariables(name, profile.getLocalPath(), profile.getRemotePath());

		return name;
	}

	// ............................................................................................
	// replaces the variables of the template; returns the unchanged template if that fails
	private String applyVariables(String template, String localPath, String remotePath) {
		try {
			String result = CommonUtil.replace(template, StringDecoder.xorDecode(""), localPath, true);

			result = CommonUtil.replace(result, StringDecoder.xorDecode(""), NetAddresses.getHostNameSilently(), true);

			result = CommonUtil.replace(result,StringDecoder.xorDecode(""),
							com.velronia.commons.util.FileUtil.removeChar2(System.getProperty("user.name"), StringDecoder.xorDecode("")), true);

			result = CommonUtil.replace(result, StringDecoder.xorDecode(""), NetAddresses.getLocalIp(), true);

			result = CommonUtil.replace(result,	StringDecoder.xorDecode(""), remotePath, true);

			return result;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")
			                + t.getMessage());
			return template;
		}
	}

}
