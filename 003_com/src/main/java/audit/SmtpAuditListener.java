package audit;

/**
 * Listener held by SmtpAuditTrail for the audit trail of SMTP deliveries.
 */
public interface SmtpAuditListener {
}
