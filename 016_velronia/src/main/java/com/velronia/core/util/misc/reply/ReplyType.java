package com.velronia.core.util.misc.reply;

/** Kind of an SMTP reply by its enhanced status code. */
public enum ReplyType {
	/** 5.1.1: the mailbox does not exist. */
	NOT_FOUND,
	OTHER
}
