/*
 * Provides directory authentication whose settings live in a file in the static config folder. The
 * private constructor loads them once, getInstance hands out the shared instance, the setters
 * change fields in memory, and saveConfig writes them back to the same file. lookupUser picks an
 * Active Directory style or generic directory from ldapType and validates the login and password
 * against it. On success it fills an LdapUserInfo with the account's name and DN plus the
 * inherited quota, version count, notification flag and repository path.
 */
package com.velronia.syncrify.auth;

import com.velronia.commons.ldap.GenericLdap;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.ldap.LdapUser;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.StringDecoder;

public class LdapConfig extends AuthConfigBase {

	private static final String AD_DOMAIN_KEY = "adDomain";
	private static final String AD_HOST_KEY = "adHost";
	private static final String BASE_DN_KEY = "baseDN";
	private static final String ENABLED_KEY = "enabled";
	private static final String LDAP_TYPE_KEY = "ldapType";
	private static final String MEMBER_OF_KEY = "memberOf";
	private static final String RDN_ATTR_KEY = "rdnattr";
	private static final String UNATTR_KEY = "unattr";
	private static final String UO_FILTER_KEY = "uofilter";

	private static final String CONFIG_NAME = "SyncrifyLdapConfig";

	public static final String LT_ACTIVE_DIRECTORY = "ltActiveDirectory"; 
	public static final String LT_GENERIC = "ltGeneric";

	private static LdapConfig instance = null;
	/**
	 * These initial values stay in effect when the config file is missing or cannot be loaded;
	 * once the file loads, each field takes the file's value.
	 */
	String adDomain = "";
	String adHost = "";
	String baseDN = "";
	boolean enabled;
	String ldapType = LT_ACTIVE_DIRECTORY; // Assume default value
	String memberOf = "";
	String rdnAttr = "";
	String unattr = "uid";
	String uoFilter = "(objectclass=inetorgperson)";

	/**
	 * If the file does not exist, the defaults are left untouched. A file that fails to parse is
	 * logged and skipped, read errors are logged, and the stream is closed in the finally block on
	 * every path.
	 */
	protected void loadConfig() {
		File configFile = getConfigFile();
		if (!configFile.exists())
			return;
		InputStream is = null;

		try {
			is = new FileInputStream(configFile);
			ConfigFile cf = new ConfigFile(is);
			if (!cf.isLoaded()) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + configFile + StringDecoder.decode(""));
				return;
			}
			adDomain = cf.getValue(AD_DOMAIN_KEY);
			adHost = cf.getValue(AD_HOST_KEY);
			baseDN = cf.getValue(BASE_DN_KEY);

			// The def* keys fill the inherited per-user defaults rather than directory settings.
			diskQuota = cf.getValue("defDiskQuota");
			maxVersions = FileUtil.parseInt(cf.getValue("defMaxVersions"), 0);
			// A boolean setting is true only when its stored text equals a decoded literal,
			// ignoring case, and false for any other text.
			notifyUserViaEmail = cf.getValue("defNotifyUserViaEmail").equalsIgnoreCase(StringDecoder.decode(""));
			repositoryPath = cf.getValue("defRepositoryPath");

			enabled = cf.getValue(ENABLED_KEY).equalsIgnoreCase(StringDecoder.decode(""));
			ldapType = cf.getValue(LDAP_TYPE_KEY);
			memberOf = cf.getValue(MEMBER_OF_KEY);

			rdnAttr = cf.getValue(RDN_ATTR_KEY);
			unattr = cf.getValue(UNATTR_KEY);
			uoFilter = cf.getValue(UO_FILTER_KEY);
			// An empty or missing quota becomes "-1", the same value saveConfig writes for a null
			// quota.
			if (diskQuota == null || diskQuota.isEmpty())
				diskQuota = "-1";
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + configFile + StringDecoder.decode("") + e.getMessage());
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					// Ignore
				}
		}
	}

	public void setAdDomain(String adDomain) {
		this.adDomain = adDomain;
	}

	public String getMemberOf() {
		return this.memberOf;
	}

	public void setAdHost(String adHost) {
		this.adHost = adHost;
	}

	public String getUnattr() {
		return unattr;
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}
	
	/**
	 * Both loadConfig and saveConfig resolve the file through this method, so they always read and
	 * write the same path.
	 */
	public File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	@Override
	public LdapUserInfo lookupUser(String loginId, String ldapPassword, String cacheKey, StringBuffer failureReason) {
		if (!enabled)
			return null;

		LdapDirectory ldapService;
		String searchScope = loginId;
		// Requires an exact match. Any other ldapType value takes the generic branch, which is
		// configured with the unattr, rdnAttr and uoFilter settings.
		if (ldapType.equals(LT_ACTIVE_DIRECTORY))
			ldapService = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltExchange);
		else {
			ldapService = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltGeneric);
			((GenericLdap) ldapService).setSearchAttributes( unattr, rdnAttr, uoFilter);

			// A system property, with a decoded name and default, decides whether only the part
			// extracted by JavaMailWrapper.extractUserName is searched instead of the full login.
			String authType = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (authType.equalsIgnoreCase(StringDecoder.decode("")))
				searchScope = JavaMailWrapper.extractUserName(loginId);
		}

		// A null result means the directory rejected the credentials.
		LdapUser ldapAccount = ldapService.validateUser(searchScope, ldapPassword, adDomain, adHost, baseDN);
		if (ldapAccount == null) {
			// A failure reason is appended only when the caller passed a buffer.
			if (failureReason != null)
				failureReason.append(StringDecoder.decode(""));
			return null;
		}

		LdapUserInfo ldapUserInfo = new LdapUserInfo();
		ldapUserInfo.fullName = ldapAccount.getDisplayName();
		ldapUserInfo.userDn = ldapAccount.getDN();
		// When the DN is empty, the account's user ID is stored in its place.
		if (ldapUserInfo.userDn == null || ldapUserInfo.userDn.isEmpty())
			ldapUserInfo.userDn = ldapAccount.getUserID();
		ldapUserInfo.diskQuota = diskQuota;
		ldapUserInfo.numVersionsToKeep = maxVersions;
		ldapUserInfo.notifyUser = notifyUserViaEmail;
		ldapUserInfo.repositoryPath = repositoryPath;
		// Stores the original loginId, not the possibly shortened searchScope.
		ldapUserInfo.login = loginId;

		return ldapUserInfo;
	}

	public void setUnattr(String unAttr) {
		this.unattr = unAttr;
	}

	public String getUoFilter() {
		return uoFilter;
	}

	public String getRdnAttr() {
		return rdnAttr;
	}

	public void setMemberOf(String memberOf) {
		this.memberOf = memberOf;
	}

	public void setUoFilter(String uoFilter) {
		this.uoFilter = uoFilter;
	}

	public String getAdDomain() {
		return adDomain;
	}

	/**
	 * A null type is replaced by LT_ACTIVE_DIRECTORY and kept in the field, so later reads see the
	 * default too.
	 */
	public String getLdapType() {
		if (ldapType == null)
			ldapType = LT_ACTIVE_DIRECTORY;

		return ldapType;
	}

	public void setRdnAttr(String rdnAttr) {
		this.rdnAttr = rdnAttr;
	}

	/**
	 * Private, so getInstance is the only way to get an instance, and the settings are read at
	 * construction.
	 */
	private LdapConfig() {
		loadConfig();
	}

	public String getAdHost() {
		return adHost;
	}

	/**
	 * Created lazily on the first call; later calls return the same object and its settings as
	 * changed by the setters.
	 */
	public static LdapConfig getInstance() {
		if (instance == null)
			instance = new LdapConfig();

		return instance;
	}

	public String getBaseDN() {
		return baseDN;
	}

	public boolean saveConfig() {
		// Any type other than the two known constants is changed to LT_ACTIVE_DIRECTORY in the
		// field itself before writing.
		if( ! ldapType.equals(LT_ACTIVE_DIRECTORY) && ! ldapType.equals(LdapConfig.LT_GENERIC))
			ldapType = LT_ACTIVE_DIRECTORY;
		ConfigBuilder configBuilder = new ConfigBuilder(CONFIG_NAME);
		configBuilder.addElement(AD_DOMAIN_KEY, adDomain);
		configBuilder.addElement(AD_HOST_KEY, adHost);
		configBuilder.addElement(BASE_DN_KEY, baseDN);
		configBuilder.addBoolean(ENABLED_KEY, enabled);
		configBuilder.addElement(LDAP_TYPE_KEY, ldapType);
		configBuilder.addElement(MEMBER_OF_KEY, memberOf);
		configBuilder.addElement(RDN_ATTR_KEY, rdnAttr);
		configBuilder.addElement(UNATTR_KEY, unattr);
		configBuilder.addElement(UO_FILTER_KEY, uoFilter);
		// A null quota is saved as "-1", matching the default that loadConfig applies.
		configBuilder.addElement("defDiskQuota", diskQuota == null ? "-1" : diskQuota);
		configBuilder.addLong("defMaxVersions", maxVersions);
		configBuilder.addBoolean("defNotifyUserViaEmail", notifyUserViaEmail );
		configBuilder.addCData("defRepositoryPath", repositoryPath );
		// Returns whether savePretty reported success.
		return configBuilder.savePretty(getConfigFile());		
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLdapType(String ldapType) {
		this.ldapType = ldapType;
	}
}
