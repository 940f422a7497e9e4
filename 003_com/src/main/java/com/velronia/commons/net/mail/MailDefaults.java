/*
 * Declares a public final class with no members, which therefore cannot be subclassed.
 */
package com.velronia.commons.net.mail;

public final class MailDefaults {
}
