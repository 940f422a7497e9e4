/*
 * Defines the string keys under which settings are looked up as system properties. Each constant
 * holds only a key; no value, default or parsing rule is kept here. Every field is a compile-time
 * constant String, so the compiler copies its text into each class that reads it. Changing a key's
 * text therefore means recompiling those classes, and anything stored under the old text is no
 * longer found by the new key. Most keys are lowercase words joined by dots, but some use camel
 * case, underscores or digits, so every use must reproduce the literal exactly.
 */
package com.velronia.xeams.config;

// Names of system properties.
public interface SysProps {

	/**
	 * Shares the dictionary.attack.alerter prefix with DICTIONARY_ATTACK_THRESHOLD. That key ends
	 * in blockedMinutes rather than threshold, so searching stored properties by the constant's
	 * wording will not find it.
	 */
	public static final String DICTIONARY_ATTACK_ENABLED = "dictionary.attack.alerter.enabled";

	public static final String ALLOW_USERS_TO_RESTORE_PASSWORD = "allow.users.to.restore.password";

	public static final String READ_RECEIPT_STALE_DAYS = "read.receipt.stale.days";

	/**
	 * The key mixes an underscore into its dotted words and says qmarks, plural, where the
	 * constant says QMARK. A lookup typed by hand from the constant name would not match.
	 */
	public static final String USE_QMARK_FOR_OBC_LINKS = "use.qmarks_for_obc_links";

	public static final String TLS_REPORT_RECIPIENT_FOR_TESTING = "tls.report.recipient.for.testing";

	/**
	 * The digit 4 stands in for "for" here and in many other keys, such as TLS_CIPHERS_FOR_SMTP.
	 * Search raw settings for the exact key text, not for the constant's wording.
	 */
	public static final String TLS_PROTOCOLS_FOR_SMTP = "tls.protocols.4.smtp";
	public static final String ADD_EXTRA_CRLF_IN_SMTP = "add.extra.crlf.in.smtp";

	/**
	 * The key starts with temp., which the constant name leaves out. FIXUP_THRESHOLD and
	 * FIXUP_RECIPIENT_EMAIL use different key prefixes, so the fixup settings do not share one
	 * common key prefix.
	 */
	public static final String FIXUP_EXTENSION = "temp.fixup.extension";

	public static final String SEND_TEMP_REJECT_FOR_INVALID_USERS = "send.temp.reject.for.invalid.users";
	public static final String SEARCH_MIME_TYPES_IN_PDF = "search.mime.types.in.pdf";

	/**
	 * Raw property listings show only the key text, blockedMinutes. A reader matching them to code
	 * has to go through this constant, not its THRESHOLD name.
	 */
	public static final String DICTIONARY_ATTACK_THRESHOLD = "dictionary.attack.alerter.blockedMinutes";

	/**
	 * Pairs with MSG_PER_PAGE_DV. The two keys differ only in their last segment, cv versus dv, so
	 * a one-letter slip silently reads the other setting.
	 */
	public static final String MSG_PER_PAGE_CV = "msg.per.page.cv";

	public static final String UPDATE_HEADERS_WITH_BODY = "update.headers.when.body.is.modified";
	public static final String XEAMS_CLOUD = "is.xeams.cloud";
	/**
	 * Works as a pair with OB_DIAGNOSTIC_HOST, which is declared well below. The two keys share
	 * the ob.diagnostic prefix.
	 */
	public static final String OB_DIAGNOSTIC_PORT = "ob.diagnostic.port";

	public static final String URL_FOR_MASTER_CLUSTER = "url.for.master.cluster";

	public static final String NDR_TRACKING_DOMAIN = "ndr.tracking.domain.name";

	/**
	 * The key embeds camel-case classC inside otherwise lowercase dotted text. String keys match
	 * exactly, case included, so the capital C must be kept in every lookup.
	 */
	public static final String IP_REPUTATION_CLASS_C = "mark.entire.classC.4.ip.reputation";

	public static final String PR_QUEUE_ALERT_SUBJECT = "pr.queue.alert.subject";
	public static final String MEA_SUBJECT = "missed.email.alert.subject";

	/**
	 * The key mentions only a "new method" and never names the library that the constant name
	 * refers to. Search by the key text when tracing stored values.
	 */
	public static final String USE_JSOUP_TO_REMOVE_HTML_TAGS = "use.new.method.to.remove.html.tags";

	public static final String MAX_CACHE_SIZE_FOR_DOMAIN_SIZE = "max.cache.size.for.domain.size";

	public static final String OPENSSL_DOWNLOAD_URL = "openssl.download.url.win32";

	public static final String DETAIL_REASON_FOR_FUZZY_SEARCH = "detailed.reason.for.fuzzy.scan";

	public static final String ENABLE_BUFFERING_4_USER_EMAIL = "enable.buffering.4.user.email";
	public static final String SORT_IP_ADDRESSES_NUMERICALLY = "sort.ip.addresses.numerically";
	/**
	 * The constant ends in ALREADY_FOUND while the key ends in already.exist. Copy the literal
	 * rather than rebuilding it from the name.
	 */
	public static final String SKIP_EXT_SUBJECT_TAG_IF_ALREADY_FOUND = "skip.ext.subject.tag.if.already.exist";

	public static final String ADD_LIST_SUBSCRIBE_TO_OB_CAMPAIGN = "add.list.subscribe.to.ob.campaign";

	public static final String OMIT_REVERSE_DNS_IN_HEADER = "omit.reverse.dns.in.header";
	public static final String FIXUP_THRESHOLD = "fixup.association.threshold";

	public static final String MIN_SCORE_FOR_SENDER_HISTORY = "min.score.for.sender.history";

	public static final String DISABLE_FORGERY_ALERTS = "disable.forgery.alerts";

	public static final String DO_NOT_SYNC_DISTRIBUTION_LIST = "do.not.sync.distribution.list.from.ad";

	public static final String MAX_DOMAINS_4_DOMAIN_INSPECTOR = "max.domains.4.domain.inspector";

	/**
	 * The key shortens envelope to envl and reply-to to replyto. It cannot be derived from the
	 * constant name.
	 */
	public static final String USE_ENVELOPE_FROM_IN_INCONSISTENT_REPLY_TO_FILTER = "use.envl.from.inconsistent.replyto";
	public static final String USER_FOR_TLSRPT = "user.email.for.tlsrpt";

	public static final String MAX_LEVEL_FOR_DISTRIBUTION_LIST = "max.levels.for.distribution.list";

	public static final String IMPORT_WIZARD_BATCH_SIZE = "import.wizard.batch.size";

	public static final String VALIDATE_MY_SERVER = "validate.my.server";
	public static final String ALLOW_TC_TO_SCAN_JARS = "allow.tc.to.scann.jar";

	public static final String ENABLE_EMAIL_VALIDATION = "enable.email.validation.4.smtp.servers";
	public static final String RESTART_AFTER_AUTO_PATCHING = "restart.after.auto.patching";
	public static final String ALLOW_WATCHDOG_IN_CE = "allow.watchdog.in.ce";
	public static final String SUBMIT_DIAGNOSTIC_DATA_WITH_SUPPORT_EMAILS = "submit.diagnostic.data.with.support.emails";

	public static final String HELO_BYPASS_DOMAINS = "helo.bypass.domains";
	public static final String RENEWAL_DAYS_FOR_LETSENCRYPT = "renewal.days.for.letsencrypt";
	public static final String SCORE_FOR_AUTH_USERS = "score.for.auth.users";
	public static final String BROADCAST_TEMPL_FOLDER = "broadcast.template.folder";
	public static final String MAX_PROCESSING_TIME_IN_PR_QUEUE = "max.processing.time.in.pr.queue";
	public static final String USE_CACHE_4_DOMAIN_INSPECTOR = "use.cache.4.domain.inspector";

	public static final String DISABLE_IMAP_LOGIN_WHEN_NOT_ENCRYPTED = "disable.imap.login.when.not.encrypted";
	public static final String RESTRICT_ADMIN_ACCESS_TO_LAN = "restrict.admin.to.lan";

	/**
	 * The key has underscores in its tail (notifications_for_junk) after dotted words. Both
	 * separators must stay as written.
	 */
	public static final String SEND_OOF_NOTIFICATIONS_FOR_JUNK = "send.oof.notifications_for_junk";

	public static final String IGNORE_RBL_4_WELLKNOWN_DOMAINS = "ignore.rbl.4.wellknown.domains";
	public static final String ENABLE_WEEKLY_USER_REP_CLEANUP = "auto.purge.user.repositories.once.a.week";
	/**
	 * The key shortens download to dnload, unlike most keys, which spell words in full.
	 */
	public static final String DOWNLOAD_SYNH2P_MD5_MISMATCH = "dnload.synh2p.on.md5.mismatch";
	public static final String USE_ENVELOPE_MAIL_FROM_IN_FUZZY_SEARCH = "use.envelope.from.in.fuzzy.search";
	public static final String SEND_LOGIN_ALERTS_FOR_EVERY_ATTEMPT = "send.login.alerts.for.every.attempt";
	public static final String INCLUDE_SUBJECT_IN_FUZZY_SEARCH = "include.subject.in.fuzzy.search";
	public static final String CONV_PDF_TO_HTML_FOR_PARSING_URLS = "conv.pdf.to.html.for.parsing.urls";
	public static final String SKIP_REJECTED_IN_OBCAMPAIGN = "skip.rejected.in.obcampaign";

	/**
	 * One of the few keys in camel case with no dots. OB_STATS_REPORTS_FOLDER, a related folder
	 * setting, uses the dotted style, so the two do not share a naming pattern.
	 */
	public static final String REPORTS_FOLDER = "ReportsDirectory";
	public static final String SENDER_EMAIL_ADDRESS_FOR_SGM = "sender.email.address.for.sgm";

	public static final String SENDER_DOMAIN_FOR_TLS_REPORT = "domain.name.for.tls.reporting";

	public static final String EXCLUDE_RECPIENT_DOMAIN_FOR_GREY_LISTING = "exclude.recipient.domain.for.grey.listing";

	public static final String HARMFUL_EXTENSIONS_IN_ZIP = "harmful.ext.in.zipped";

	public static final String CHECK_USER_INFO_IN_PDF_URLS = "check.user.info.in.pdf.urls";
	public static final String ADD_STATS_WITH_SMTP_WATCHDOG = "add.stats.with.smtp.watchdog";

	/**
	 * The end-to-end keys are written in several forms: e2eenc here, e2e.pwd in
	 * GLOBAL_E2E_PWD_ARE_PER_DOMAIN and E2E_PASSWORD_INVITATION_SUBJECT, and e2e.shelve in
	 * E2E_SHELVE_PATH. A search for one form will miss the others.
	 */
	public static final String FILE_NAME_FOR_E2EENC = "file.name.for.e2eenc";
	public static final String NUM_DAYS_TO_RETAIN_CAMPAIGNS = "num.days.to.retain.campaigns";
	public static final String COUNT_EMAILS_ASYNCRONOUSLY = "count.user.emails.asynchronously";
	public static final String PREVENT_MAIL_MERGE_FOR_INBOUND = "prevent.mail.merge.for.inbound";
	public static final String DEEP_FETCH_FILTER_ENABLED = "deep.fetch.filter.enabled";
	public static final String DISABLE_FILTERING_FOR_SUPPORT_ONLY_LICS = "disable.filtering.for.support.only.lics";

	public static final String THREAD_COUNT_4_INPUT_MESSAGE_QUEUE = "thread.count.4.input.message.queue";

	public static final String NUM_DAYS_TO_RETAIN_MAILMERGE = "num.days.to.retain.mailmerge";

	public static final String SAVE_OB_DMARC_REPORTS = "save.ob.dmarc.reports";
	public static final String OB_STATS_REPORTS_FOLDER = "outbound.stats.report.folder";
	public static final String TROUBLESHOOTING_HELPER_EMAIL = "troubleshooting.helper.email";

	public static final String GLOBAL_E2E_PWD_ARE_PER_DOMAIN = "global.e2e.pwd.are.per.domain";
	/**
	 * One of four rna keys covering manual or auto combined with monthly or yearly:
	 * RNA_AUTO_RENEW_MONTHLY, RNA_MANUAL_RENEW_MONTHLY, RNA_AUTO_RENEW_YEARLY and this one. They
	 * are scattered through the interface, so check all four when changing one.
	 */
	public static final String RNA_MANUAL_RENEW_YEARLY = "rna.manual.renew.yearly";
	public static final String SILENCE_ALERT_FOR_OLDER_JRE = "silence.alert.4.older.jre";

	public static final String QUARANTINE_REPORT_TIMEOUT = "quarantine.report.timeout.in.minutes";
	public static final String SKIP_AUTO_REPLY_IF_REPLY_TO_IS_DIFFERENT = "skip.auto.reply.if.replyto.is.different";
	public static final String EMAIL_IMPORT_DRY_RUN = "email.import.dry.run";
	/**
	 * The key reads block.tricky.excel.sheets, which adds a verb the constant name lacks. Logs and
	 * settings show the key, not the name.
	 */
	public static final String TRICK_EXCEL_SHEET = "block.tricky.excel.sheets";
	public static final String REMOVE_UNWANTED_HEADERS_B4_QUEUEING = "remove.unwanted.headers.b4.queuing";
	public static final String ALLOW_USERS_TO_RESTORE_EMAILS = "allow.users.to.restore.emails";
	public static final String RNA_AUTO_RENEW_MONTHLY = "rna.auto.renew.monthly";
	public static final String USE_MULTIPLE_AD = "use.multiple.ad";

	public static final String ONLY_USE_FUZZY_INI_IF_FOUND = "only.use.fuzzy.ini.if.found";
	public static final String SUPPRESS_LICENSING_ALERT = "suppress.licensing.alert";
	public static final String OB_DIAGNOSTIC_HOST = "ob.diagnostic.host";
	public static final String UPGRADE_MISSING_AD_TO_FIRST_AVAIALBLE = "upgrade.missing.ad.to.first.available";

	public static final String VALIDATE_MAIL_MERGE_OBCAMPAIGN = "validate.mail.merge.obcampaign";

	/**
	 * A different key from DISPLAY_PWD_IN_ENCLOG (display.pwd.in.enclog). The two are separate
	 * settings and are looked up independently.
	 */
	public static final String SHOW_PWD_IN_LOG = "show.pwd.in.logs";
	public static final String TLS_REPORT_COMPANY_NAME = "tls.report.company.name";

	public static final String USE_TIMEZONE_OFFSET = "use.timezone.offset";

	public static final String MATCH_ENTIRE_EMAIL_FOR_INCONSISTENT_SENDER_FILTER = "match.entire.email.for.inconsistent.sender.filter";

	public static final String DISABLE_MODIFYING_MIDNIGHT_REPORT = "disable.modifying.midnigth.report";
	public static final String RNA_MANUAL_RENEW_MONTHLY = "rna.manual.renew.monthly";

	/**
	 * The key continues past the constant's name with with.dkim.sign. Searching settings for
	 * save.ob.emails alone would match only the start of it.
	 */
	public static final String SAVE_OB_EMAILS = "save.ob.emails.with.dkim.sign";
	public static final String DEFAULT_SUBJECT_FOR_OOF = "default.subject.for.off";
	public static final String ENABLE_DEEP_EXCEL_INSPECTION = "enable.deep.excel.inspection";

	public static final String TEST_FILE_NAME_FOR_LETSENC = "test.file.name.for.letsencrypt";
	public static final String SKIP_2FA_FROM_LOCALHOST = "skip.2fa.from.localhost";
	public static final String ENABLE_DOMAIN_BASED_DRV = "enable.domain.based.drv";
	/**
	 * The constant ends in WHEN_MARKING but the key ends in when.restoring. Go by the key text
	 * when matching stored values.
	 */
	public static final String AUTO_ADD_SENDER_TO_BUDDY_LIST_WHEN_MARKING = "auto.add.sender.to.buddylist.when.restoring";

	/**
	 * The constant name and the key share no words. The key reads outbound.email.credit.score, so
	 * only this constant connects that setting to its use in code.
	 */
	public static final String SCORE_FOR_AUTO_LEARN_SENDER = "outbound.email.credit.score";

	public static final String PERFORM_CONNECT_CHECK_HTTP = "perform.connect.check.http";
	public static final String SPAM_NDR_SUBJECT = "spam.ndr.subject";

	public static final String LOOK_FOR_BASE64_END_IN_FROM = "lookfor.base64.end.in.from.header";

	public static final String CHECK_HEADER_FROM_IF_ENV_MISSING_IN_SPF = "check.header.from.if.env.missing.in.spf";
	public static final String SHOW_IMAP_AC = "show.imap.activecount";

	public static final String MAX_PDF_COUNT_4_URL_INSPECTOR = "max.pdf.count.4.url.inspector";

	public static final String IGNORE_LOCAL_INVALID_ASSOCIATIONS = "ignore.local.invalid.associations";
	public static final String NEW_LOGIN_ALERT = "new.login.alert.subject";

	/**
	 * The key is default.pwd.for.auto.created.user, which the constant name rephrases. Only the
	 * constant's name, not a secret, lives here.
	 */
	public static final String DEFAULT_PWD_USER_NEW_USER = "default.pwd.for.auto.created.user";

	public static final String FORGED_SENDER_REPLACEMENT = "forged.sender.replacement.text";

	public static final String ENABLE_OPEN_PHISHING = "enable.open.phishing.pull";

	/**
	 * The key is use.cache.for.drv, spelling out "for", while USE_CACHE_4_DOMAIN_INSPECTOR uses
	 * the digit 4. Similar settings do not follow one pattern.
	 */
	public static final String DRV_CACHE = "use.cache.for.drv";
	public static final String IGNORE_FORWARED_IP_WHEN_BLACKLISTING = "ignore.forwardedip.header.when.black.listing";

	public static final String CR_EMAIL_IS_HTML = "challenge.response.email.is.in.html";

	public static final String DMARC_REPORTING_DAYS = "dmarc.reporting.days";
	public static final String SIGN_DKIM_FOR_INTERNAL_EMAILS = "sign.dkim.for.internal.emails";

	public static final String DELAYED_IP_BLACKLISTING_ENABLED = "delayed.ip.blacklisting.enabled";
	public static final String XEAMS_LOG_PATTERN = "xeams.log.pattern";

	public static final String ENABLE_DEBUG_FOR_ADMIN_EMAIL_TEST = "enable.debug.for.admin.email.test";
	public static final String HIDE_WATCHDOG_STATS = "hide.watchdog.stats";
	public static final String SMTP_SOCKET_TIMEOUT_SECONDS = "smtp.socket.timeout.seconds";

	/**
	 * Pairs with GENERATE_NDR_FOR_INBOUND_SPAM. Both keys start with generate.ndr.for.spam and
	 * differ only in the final segment, internal or inbound.
	 */
	public static final String GENERATE_NDR_FOR_INTERNAL_SPAM = "generate.ndr.for.spam.internal";
	public static final String SKIP_DOT_LOCAL_ADDRESSES = "skip.dot.local.addresses.from.ad";
	public static final String TEMP_EMAIL_HOLDER_FOLDER = "temp.email.persistence.folder";
	public static final String SKIP_SPF_FOR_RELAY = "skip.spf.check.for.ip.allowed.to.relay";

	public static final String FILTERING_RESTRICTED_TO_GOOD_EMAILS = "filtering.restricted.to.good.emails";
	public static final String RNA_AUTO_RENEW_YEARLY = "rna.auto.renew.yearly";

	/**
	 * Works with MAIL_MERGE_VAR_SUFFIX, declared near the end. The two keys share the
	 * mail.merge.var prefix and differ in the last word.
	 */
	public static final String MAIL_MERGE_VAR_PREFIX = "mail.merge.var.prefix";

	public static final String SKIP_MARKED_DELETED_WHEN_IN_POP3 = "skip.marked.deleted.in.pop3";
	public static final String MSG_PER_PAGE_DV = "msg.per.page.dv";

	public static final String DOMAIN_AGE_USAGE_STALE = "domain.age.usage.stale";

	public static final String FIXUP_RECIPIENT_EMAIL = "fixup.recipient.email";
	public static final String SCORE_FOR_RELAYED = "score.for.relayed.host";
	public static final String FIX_OUTBOUND_HEADERS_IF_MISSING = "fix.outbound.headers.if.missing";
	public static final String FETCH_WEB_BUGS = "fetch.web.bugs";
	public static final String USE_RELAY_AUTH_4_DIRECTION = "use.relay.auth.4.direction";
	public static final String CLAM_AV_TIMEOUT = "clamav.timeout";
	public static final String MAX_SIZE_TO_FILER_MACRO = "max.size.to.filter.macro";

	/**
	 * The key begins with print., a word the constant name leaves out. A search for dmarc.missing
	 * would still find it, but one for the full constant wording would not.
	 */
	public static final String DMARC_MISSING_DOMAINS = "print.dmarc.missing.domains";
	public static final String MAX_FILES_IN_ZIP_FOR_VIRUSES = "max.files.in.zip.for.viruses";

	public static final String JUNK_NDR_CC_RECIPIENT = "junk.ndr.cc.recipient";

	public static final String DEEP_FETCH_IMAGE_SIZE = "deep.fetch.image.size";

	public static final String SKIP_QUARANTINE_REPORTS_IN_SLAVES = "skip.quarantine.reports.in.slaves";
	public static final String DISPLAY_WELL_KNOWN_DOMAINS_IN_OPT_WIZARD = "display.well.known.domains.in.opt.wizard";
	public static final String SAVE_ALERTS_TO_LOCAL_REPOSITORY_IN_HYBRID = "save.alerts.to.local.repository.in.hybrid";

	// The Let's Encrypt certificate password
	public static final String LET_ENC_CERT_PASSWORD = "lets.encrypt.cert.pwd";

	public static final String DISPLAY_PWD_IN_ENCLOG = "display.pwd.in.enclog";
	/**
	 * The lower end of a pair with MAX_THREADS_OUTBOUND_QUEUE. Both keys share the
	 * threads.4.outbound.queue tail after min or max.
	 */
	public static final String MIN_THREADS_OUTBOUND_QUEUE = "min.threads.4.outbound.queue";
	public static final String SKIP_DISTRIBUTION_LIST_FOR_LIC_COUNT = "skip.dist.list.for.lic.count";

	public static final String CHECK_TLD_FOR_URLS_IN_PDF = "check.tld.4.urls.in.pdf";

	public static final String SSL_PROTOCOLS_FOR_SECURE_SMTP = "ssl.protocols.for.secure.smtp";
	/**
	 * The key is camel case with no dots and omits the PLUG word from the constant. It is matched
	 * exactly, case included.
	 */
	public static final String HIDE_SYNAMAN_PLUG = "HideSynaMan";

	public static final String MAX_AGE_FOR_DOMAINS = "max.age.for.domains";
	public static final String USE_NEW_PURCHASE_LOGIC = "use.new.purchase.logic";
	public static final String BASE64_FILTER_ENABLED = "base64.filter.enabled";
	public static final String READ_RECEIPT_ALERT_SUBJECT = "read.receipt.email.subject";

	public static final String SCORE_FOR_ENCRYPTED_OFFICE_DOC = "score.for.encrypted.office.doc";

	public static final String IP_REP_NUM_DAYS_CACHE = "num.days.cache.4.ipreputation";

	public static final String ERROR_MSG_FOR_LARGE_EMAILS = "error.msg.4.large.emails";

	public static final String ALLOW_WEB_API_FROM_LOCAL_HOST = "allow.webapi.from.localhost";
	public static final String INVALID_PWD_BLOCKED_TIMEOUT = "invalid.pwd.blocked.time";
	public static final String SUBJECT_TAG_FOR_SYNAMAN_DETACHMENT = "subject.tag.for.synaman.detachment";
	public static final String SENDER_4_NDR_MESSAGES = "sender.4.ndr.message";

	public static final String OB_EMAIL_FOLDER_NAME = "ob.email.folder.name";
	public static final String DEFAULT_MIN_COUNT_EMAILS_FOR_USER_CREATION = "default.min.count.for.auto.create.users";
	public static final String ALERT_GAP_FOR_PROCESSING_QUEUE = "alert.gap.for.processing.queue";
	public static final String MERGE_REPORTS_FROM_MULTIPLE_PROFILES = "merge.reports.from.multiple.profiles";
	public static final String SIGN_OB_CAMPAIGN_WITH_DKIM = "sign.ob.campaign.with.dkim";

	/**
	 * This key uses underscores throughout and has no dots at all. It is the only key here written
	 * that way.
	 */
	public static final String DEFAULT_TIME_FOR_DLIST_QR = "default_time_for_dlist_qr";
	public static final String BLOCK_PWD_PROTECTED_RAR = "block.pwd.protected.rar";
	public static final String TLS_REPORT_CONTACT_INFO = "tls.report.contact.info";
	/**
	 * The key text says successfully.listening rather than the constant's plain LISTENING. It
	 * belongs with HTTPS_LISTENING_ON_PORT_443 and HOST_TO_CHECK_PORT_80, which are spread further
	 * down.
	 */
	public static final String HTTP_LISTENING_ON_PORT_80 = "http.successfully.listening.on.port.80";
	public static final String TLS_CIPHERS_FOR_SMTP = "tls.ciphers.4.smtp";

	public static final String REJECT_RECIPIENT_WHEN_DOMAIN_HANDLED_BY_AD_DRV = "reject.recipient.when.domain.handled.by.ad.drv";
	public static final String SUPPRESS_NEW_VERSION_AVAILABLE_EMAIL = "suppress.new.version.available.msg";
	public static final String PREVENT_ASSOCIATED_USERS_FROM_LOGGING = "prevent.associated.users.from.logging";
	public static final String CHECK_SYNTAX_ERRORS_WHEN_SEARCHING_MACROS = "check.syntax.errors.when.searching.macros";
	/**
	 * Like IP_REP_NUM_DAYS_CACHE (num.days.cache.4.ipreputation), this key puts ipreputation last
	 * and shortens before to b4. The IP_REP_ prefix of the constants is therefore not reflected in
	 * the keys.
	 */
	public static final String IP_REP_MIN_MESSAGE_COUNT = "min.messages.b4.spam.ipreputation";

	public static final String ENABLE_REPORT_AGGREGATOR = "enable.report.aggregator";

	public static final String IP_BLACKLISTED_THRESHOLD = "ip.blacklisted.threshold";
	public static final String E2E_SHELVE_PATH = "e2e.shelve.path";

	public static final String NUM_DAYS_TO_RESTRICT_USER_MESSAGES = "num.days.to.restrict.user.messages";
	public static final String SCORE_WHEN_WHITELISTING_DOMAIN = "score.when.whitelisting.domain";
	public static final String E2E_PASSWORD_INVITATION_SUBJECT = "e2e.pwd.invitation.subject";

	public static final String NUM_REPORTS_FOR_USERS = "num.reports.for.users";

	public static final String HTTPS_LISTENING_ON_PORT_443 = "https.successfully.listening.on.port.443";
	public static final String EXCLUDE_BYPASSED_RECIPIENTS_FROM_DLIST_CALC = "exclude.bypassed.recipients.from.dlist.calc";

	public static final String USE_NEW_DISCLAIMER_METHOD = "use.new.disclaimer.method";

	public static final String PREVENT_USERS_FROM_WHITELISTING_LOCAL_DOMAINS = "prevent.users.from.whitelisting.local.domains";
	public static final String DISABLE_OUTBOUND_REPORTING = "disable.ob.reporting";
	public static final String PDF_TO_TEXT_CMDLINE = "use.cmdline.for.pdf2text";
	public static final String MAX_THREADS_OUTBOUND_QUEUE = "max.threads.4.outbound.queue";

	public static final String EMBEDDED_DB_PORT_NUM = "embedded.db.port.num";
	public static final String GENERATE_NDR_FOR_INBOUND_SPAM = "generate.ndr.for.spam.inbound";
	/**
	 * The constant says NEWSLETTER while the key says stale.days and mailinglist. Neither word can
	 * be derived from the other.
	 */
	public static final String DAYS_FOR_RECEIVED_NEWSLETTER = "stale.days.for.received.mailinglist";

	public static final String SENDER_FOR_CHALLENGE_RESPONSE = "sender.for.challenge.response";

	public static final String ENABLE_EMAIL_TROUBLESHOOTING_RESPONSES = "enable.email.troubleshooting.response";
	public static final String FRONT_DOOR_IP_BLOCKER_ENABLED = "front.door.ip.blocker.enabled";
	/**
	 * The key is ensure.email.in.username.match, which drops the FROM_DOMAINS wording of the
	 * constant.
	 */
	public static final String ENSURE_FROM_DOMAINS_MATCH_WITH_USERNAME = "ensure.email.in.username.match";

	public static final String HOST_TO_CHECK_PORT_80 = "hostname.to.check.port.80";

	public static final String MAIL_MERGE_VAR_SUFFIX = "mail.merge.var.suffix";
	/**
	 * The key carries the hours wording of the constant name. This is the last declaration, so new
	 * keys added after it join the same flat namespace, where any duplicate text would read the
	 * same property.
	 */
	public static final String EXPIRATION_HOURS_FOR_AUTO_LOGIN = "expiration.hours.for.auto.login";
}
